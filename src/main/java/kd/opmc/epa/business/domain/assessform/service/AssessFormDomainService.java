/*
 * Rules of an assessment form: the performance level a total score maps to, through the score
 * mapping its summary level sets up for the form's score system.
 */
package kd.opmc.epa.business.domain.assessform.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

public class AssessFormDomainService {

    private final AssessFormEntityService assessFormEntityService = new AssessFormEntityService();

    public DynamicObject queryScoreSystemByAssessForm(long assessFormId) {
        return assessFormEntityService.queryAssessFormByPk(assessFormId);
    }

    /** Whether the form's summary level maps scores of its score system to levels. */
    public boolean isScoreMappingLeval(Long assessFormId) {
        return scoreMap(assessFormEntityService.queryAssessFormByPk(assessFormId)) != null;
    }

    /** The level (its seq) the score falls in, or null when the form maps no level. */
    public String calculateLevel(Long assessFormId, BigDecimal score) {
        DynamicObject scoreMap = scoreMap(assessFormEntityService.queryAssessFormByPk(assessFormId));
        if (scoreMap == null || score == null) {
            return null;
        }
        for (DynamicObject range : scoreMap.getDynamicObjectCollection("scoresubentryentity")) {
            if (inBound(range.getBigDecimal("maxscore"), range.getString("scoremaxoperation"), score, true)
                    && inBound(range.getBigDecimal("minscore"), range.getString("scoreminoperation"), score, false)) {
                return range.getString("seq");
            }
        }
        return null;
    }

    /** The name of the level the score falls in. */
    public String calculateLevelName(Long assessFormId, BigDecimal score) {
        DynamicObject level = levelEntry(assessFormId, score);
        return level == null ? null : level.getString("levelname");
    }

    /** The id of the level the score falls in, as text. */
    public String requireLevelPk(Long assessFormId, BigDecimal score) {
        DynamicObject level = levelEntry(assessFormId, score);
        return level == null ? null : String.valueOf(level.getPkValue());
    }

    private DynamicObject levelEntry(Long assessFormId, BigDecimal score) {
        String seq = calculateLevel(assessFormId, score);
        DynamicObject assessForm = assessFormEntityService.queryAssessFormByPk(assessFormId);
        if (seq == null || assessForm.getDynamicObject("sumperflevel") == null) {
            return null;
        }
        DynamicObject perfLevel = new PerfLevelEntityService().loadSingle(assessForm.getLong("sumperflevel.id"));
        return perfLevel.getDynamicObjectCollection("entryentity").stream()
                .filter(level -> seq.equals(level.getString("seq"))).findFirst().orElse(null);
    }

    /** The score mapping row of the form's summary level for its score system, when it maps scores. */
    private DynamicObject scoreMap(DynamicObject assessForm) {
        if (assessForm == null || assessForm.getDynamicObject("sumperflevel") == null) {
            return null;
        }
        DynamicObject perfLevel = new PerfLevelEntityService().loadSingle(assessForm.getLong("sumperflevel.id"));
        if (perfLevel == null || !perfLevel.getBoolean("isscoremap")) {
            return null;
        }
        long scoreSystemId = assessForm.getLong("scoresystem.id");
        return perfLevel.getDynamicObjectCollection("scoremapentryentity").stream()
                .filter(map -> map.getLong("scoresystem.id") == scoreSystemId && !"20".equals(map.getString("levelscoremap")))
                .findFirst().orElse(null);
    }

    /** "10" is a strict bound, "20" an inclusive one; an empty or zero bound does not limit. */
    private static boolean inBound(BigDecimal bound, String operation, BigDecimal score, boolean upper) {
        if (bound == null || bound.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        int compare = upper ? bound.compareTo(score) : score.compareTo(bound);
        return "10".equals(operation) ? compare > 0 : compare >= 0;
    }
}
