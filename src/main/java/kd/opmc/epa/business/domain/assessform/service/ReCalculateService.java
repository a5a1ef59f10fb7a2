/*
 * Figures the recalculation of an evaluation total needs: the scores and weights of the general
 * areas of an object that take no part in the total, and the plus limits of its plus/minus areas.
 */
package kd.opmc.epa.business.domain.assessform.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;

public class ReCalculateService {

    /**
     * Over the general area instances given: "score" and "weight" of those whose configuration
     * takes no part in the total, "indScore" of those among them that are scored, "totalScore" of
     * all, and whether any excluded one counts points in reverse.
     */
    public Map<String, Object> getExcludeWeightAndScore(List<Long> areaInstanceIds) {
        BigDecimal score = BigDecimal.ZERO;
        BigDecimal weight = BigDecimal.ZERO;
        BigDecimal indScore = BigDecimal.ZERO;
        BigDecimal totalScore = BigDecimal.ZERO;
        boolean reversePoints = false;
        for (DynamicObject instance : instances(AreaRegEnum.NORM_INDCTR_AREA, areaInstanceIds)) {
            DynamicObject conf = conf(IndAreaRegEnum.NORM_INDCTR_AREA, instance);
            BigDecimal areaScore = zeroIfNull(instance.getBigDecimal("areascore"));
            totalScore = totalScore.add(areaScore);
            if (!conf.getBoolean("ispartin")) {
                score = score.add(areaScore);
                weight = weight.add(zeroIfNull(instance.getBigDecimal("areaweight")));
                indScore = conf.getBoolean("isalloweval") ? indScore.add(areaScore) : indScore;
                reversePoints = reversePoints || conf.getBoolean("reversepoints");
            }
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("score", score);
        result.put("weight", weight);
        result.put("indScore", indScore);
        result.put("totalScore", totalScore);
        result.put("isExistReversePoints", reversePoints);
        return result;
    }

    /** The sum of the plus limits of the configurations of the plus/minus area instances given. */
    public BigDecimal getAddSubAreaUpperLimit(List<Long> areaInstanceIds) {
        BigDecimal limit = BigDecimal.ZERO;
        for (DynamicObject instance : instances(AreaRegEnum.PLUS_MINUS_AREA, areaInstanceIds)) {
            limit = limit.add(zeroIfNull(conf(IndAreaRegEnum.PLUS_MINUS_AREA, instance).getBigDecimal("pluslimit")));
        }
        return limit;
    }

    /** Whether the form has scored areas, general or plus/minus, whose scores make up the total. */
    public boolean isRecalculate(Long assessFormId) {
        DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormId);
        return assessForm != null && assessForm.getDynamicObjectCollection("areaconfentry").stream()
                .anyMatch(area -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(area.getLong("areareg.id"))
                        || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(area.getLong("areareg.id")));
    }

    private static DynamicObject[] instances(AreaRegEnum area, List<Long> instanceIds) {
        return new HRBaseServiceHelper(area.getEvalObjAreaPageIdOfAssign()).loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", instanceIds)});
    }

    private static DynamicObject conf(IndAreaRegEnum area, DynamicObject instance) {
        DynamicObject conf = new HRBaseServiceHelper(area.getAreaConfEntity()).queryOne(instance.getLong("areaconf"));
        return conf == null ? instance : conf;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
