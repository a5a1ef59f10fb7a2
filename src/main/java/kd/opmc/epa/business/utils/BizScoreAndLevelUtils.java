/*
 * Performance levels of an activity and the level a score falls in: the level systems
 * (hbss_perflevel) its assessment form (evaluation) and performance workflow (summary) use, their
 * level rows by the fields asked for, and the range of the score mapping that holds a score.
 */
package kd.opmc.epa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

public class BizScoreAndLevelUtils {

    /** Bound operations of a score range: "10" strict, "20" inclusive. */
    private static final String STRICT = "10";

    private BizScoreAndLevelUtils() {
    }

    /** The seq of the level the score falls in, by the assessment form's summary level. */
    public static String calculateLevel(Long assessFormId, BigDecimal score) {
        return new AssessFormDomainService().calculateLevel(assessFormId, score);
    }

    /** The seq of the level the score falls in, by the level system's score mapping for the score system; null outside all ranges. */
    public static String calculateLevel(Long scoreSystemId, Long sumPerfLevelId, BigDecimal score) {
        DynamicObject perfLevel = sumPerfLevelId == null ? null : new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        if (perfLevel == null || score == null || scoreSystemId == null || !perfLevel.getBoolean("isscoremap")) {
            return null;
        }
        for (DynamicObject scoreMap : perfLevel.getDynamicObjectCollection("scoremapentryentity")) {
            if (scoreMap.getLong("scoresystem") != scoreSystemId || "20".equals(scoreMap.getString("levelscoremap"))) {
                continue;
            }
            for (DynamicObject range : scoreMap.getDynamicObjectCollection("scoresubentryentity")) {
                if (inBound(range.getBigDecimal("maxscore"), range.getString("scoremaxoperation"), score, true)
                        && inBound(range.getBigDecimal("minscore"), range.getString("scoreminoperation"), score, false)) {
                    return range.getString("seq");
                }
            }
        }
        return null;
    }

    /** The level systems of the activity at the node: the summary node's from its workflow, the others' from its form. */
    public static List<DynamicObject> getPerfLevelByNodeIdAndActivityId(long nodeId, long activityId) {
        List<DynamicObject> perfLevels = new ArrayList<>(1);
        DynamicObject activity = new AssessActivityApplicationService().queryOne(activityId);
        if (activity == null) {
            return perfLevels;
        }
        DynamicObject owner = nodeId == NodeTabMapEnum.PERF_SUM.getNodeId()
                ? new PerfWorkFlowEntityService().queryOne(activity.getLong("perfworkflow"))
                : new AssessFormEntityService().queryAssessFormByPk(activity.getLong("assessform"));
        DynamicObject perfLevel = owner == null ? null : new PerfLevelEntityService().loadSingle(owner.getLong("sumperflevel"));
        if (perfLevel != null) {
            perfLevels.add(perfLevel);
        }
        return perfLevels;
    }

    /** By level system of the activity (evaluation and summary): its levels, keyStr to valueStr. */
    public static Map<Long, Map<String, String>> getPerfLevelIdLevelSeqLevelNameMap(long activityId, String keyStr, String valueStr) {
        Map<Long, Map<String, String>> result = new HashMap<>(4);
        List<DynamicObject> perfLevels = getPerfLevelByNodeIdAndActivityId(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), activityId);
        perfLevels.addAll(getPerfLevelByNodeIdAndActivityId(NodeTabMapEnum.PERF_SUM.getNodeId(), activityId));
        perfLevels.forEach(perfLevel -> result.put(perfLevel.getLong("id"), levelMap(perfLevel, keyStr, valueStr)));
        return result;
    }

    /** By level system given: its levels, keyStr to valueStr. */
    public static Map<Long, Map<String, String>> getPerfLevelEntryMapByPerfLevelIds(List<Long> perfLevelIds, String keyStr, String valueStr) {
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        for (DynamicObject perfLevel : new PerfLevelEntityService().loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", perfLevelIds)})) {
            result.put(perfLevel.getLong("id"), levelMap(perfLevel, keyStr, valueStr));
        }
        return result;
    }

    /** The levels of the level system, keyStr to valueStr, in level order. */
    public static Map<String, String> getLevelMapByPerfLevelDyn(DynamicObject perfLevelDyn, String keyStr, String valueStr) {
        DynamicObject perfLevel = perfLevelDyn == null ? null : new PerfLevelEntityService().loadSingle(perfLevelDyn.getPkValue());
        return perfLevel == null ? new LinkedHashMap<>(0) : levelMap(perfLevel, keyStr, valueStr);
    }

    private static Map<String, String> levelMap(DynamicObject perfLevel, String keyStr, String valueStr) {
        Map<String, String> levels = new LinkedHashMap<>(16);
        perfLevel.getDynamicObjectCollection("entryentity").forEach(level -> levels.put(level.getString(keyStr), level.getString(valueStr)));
        return levels;
    }

    /** An empty or zero bound does not limit. */
    private static boolean inBound(BigDecimal bound, String operation, BigDecimal score, boolean upper) {
        if (bound == null || bound.signum() == 0) {
            return true;
        }
        int compare = upper ? bound.compareTo(score) : score.compareTo(bound);
        return STRICT.equals(operation) ? compare > 0 : compare >= 0;
    }
}
