/*
 * Fills a form view's page cache with the scoring settings of an assessment activity, and forwards
 * level and score lookups unchanged to BizScoreAndLevelUtils. cacheScoreConfig first writes
 * default precision and rounding values. It then loads the activity, attaches its performance
 * workflow and scans the time plan for the evaluation and summary nodes. Next it lets the
 * assessment form overwrite precision, rounding and score bounds. Last, when only the summary node
 * is present, the workflow's summary precision and rounding overwrite the form's. Each step
 * overwrites the same cache keys, so this order decides which source wins.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

@kd.sdk.annotation.SdkDeprecated
public class ScoreAndLevelUtils {

    /**
     * All members are static, and the private constructor blocks instantiation.
     */
    private ScoreAndLevelUtils() {
    }

    private static final Log log = LogFactory.getLog(ScoreAndLevelUtils.class);

    public static final String ACT_OBJ_F_PERF_LEVEL_ID = "floplevel.id";

    public static final String ACT_OBJ_F_SCORE_SYSTEM_ID = "fsopscoresystem.id";

    public static final String ACT_OBJ_CF_PERF_LEVEL_ID = "cfloplevel.id";

    public static final String ACT_OBJ_CF_SCORE_SYSTEM_ID = "cfsopscoresystem.id";

    /**
     * This method and the three after it pass their arguments straight to BizScoreAndLevelUtils
     * and return its result as is.
     */
    public static Map<Long, Map<String, String>> getPerfLevelIdLevelSeqLevelNameMap(long activityId, String keyStr, String valueStr) {
        return BizScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(activityId, keyStr, valueStr);
    }

    public static Map<Long, Map<String, String>> getPerfLevelEntryMapByPerfLevelIds(List<Long> perfLevelIds, String keyStr, String valueStr) {
        return BizScoreAndLevelUtils.getPerfLevelEntryMapByPerfLevelIds(perfLevelIds, keyStr, valueStr);
    }

    public static List<DynamicObject> getPerfLevelByNodeIdAndActivityId(long assessNodeId, long activityId) {
        return BizScoreAndLevelUtils.getPerfLevelByNodeIdAndActivityId(assessNodeId, activityId);
    }

    @kd.sdk.annotation.SdkDeprecated
    public static Map<String, String> getLevelMapByPerfLevelDyn(DynamicObject perfLevelDyn, String keyStr, String valueStr) {
        return BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelDyn, keyStr, valueStr);
    }

    /**
     * @Description获取activityId对应的方案的等级
     */
    public static Map<String, String> getAssessFormLevelMap(long activityId, String keyStr, String valueStr) {
        // The result is built locally, so a caller gets an empty map, not null, when no level
        // record is found.
        Map<String, String> resultMap = new HashMap<>(16);
        // Levels are always looked up against the evaluation-process node, whatever nodes the
        // activity contains.
        List<DynamicObject> perfLevelDyns = BizScoreAndLevelUtils.getPerfLevelByNodeIdAndActivityId(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), activityId);
        // Only the first level record is used, and any further records are ignored.
        if(CollectionUtils.isNotEmpty(perfLevelDyns)){
            resultMap.putAll(getLevelMapByPerfLevelDyn(perfLevelDyns.get(0), keyStr, valueStr));
        }
        return resultMap;
    }

    public static void cacheScoreConfig(IFormView view, long activityId) {
        // Defaults go in first so both keys exist even when the activity is not found or its form
        // is null. Later steps overwrite them.
        view.getPageCache().put("numAccuracy", "2");
        view.getPageCache().put("scaleType", ScalaTypeEnum.ROUND_HALF_UP.getValue());

        AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
        // When no activity is found, only the two defaults are cached, and the node flags and
        // score bounds are never written.
        DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryScoreAndLevelConfigByActivity(activityId);
        if (activityDy != null) {
            PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = new PerfWorkFlowEntityService();
            DynamicObject perfWorkflow = PERF_WORK_FLOW_ENTITY_SERVICE.queryOne("ismplevelexchange,mplevelset,mpnumaccuracy,mpscaletype,sumperflevel,scoresystem",
                    activityDy.getLong("perfworkflow.id"));
            // Attaching the loaded workflow lets the "perfworkflow.mp..." path reads below resolve
            // against the fields selected just above.
            activityDy.set("perfworkflow", perfWorkflow);

            DynamicObjectCollection timeplanentry = activityDy.getDynamicObjectCollection("timeplanentry");
            boolean isContainEval = false;
            boolean isContainMp = false;
            // The scan direction does not matter, because the flags only ever change from false to
            // true. Every entry must carry an activity reference, or the dereference fails.
            for (int i = timeplanentry.size() - 1; i >= 0; i--) {
                DynamicObject entry = timeplanentry.get(i);
                if (entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId().longValue()) {
                    isContainEval = true;
                } else if (entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.PERF_SUM.getNodeId().longValue()) {
                    isContainMp = true;
                }
            }
            // The flags are cached as the strings "true" or "false".
            view.getPageCache().put("isContainEval", String.valueOf(isContainEval));
            view.getPageCache().put("isContainMp", String.valueOf(isContainMp));
            AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = new AssessFormEntityService();
            DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(activityDy.getLong("assessform.id"));
            // This overwrites the defaults with the form's settings. A null form leaves the
            // defaults and writes no score bounds.
            cacheScoreConfigByAssessForm(view, assessForm);
            // Example: a time plan holding only the summary node gives isContainMp true and
            // isContainEval false. The workflow's values then replace the form's, but an empty
            // workflow value keeps the form's value.
            if (isContainMp && !isContainEval) {
                //无评估过流程，有绩效汇总，则取绩效汇总的单据体配置精度等
                String mpNumAccuracy = activityDy.getString("perfworkflow.mpnumaccuracy");
                String mpScaleType = activityDy.getString("perfworkflow.mpscaletype");
                if (HRStringUtils.isNotEmpty(mpNumAccuracy)) {
                    view.getPageCache().put("numAccuracy", mpNumAccuracy);
                    // The mp-prefixed keys are written only here, so they are absent from the
                    // cache in every other case.
                    view.getPageCache().put("mpNumAccuracy", mpNumAccuracy);
                }
                if (HRStringUtils.isNotEmpty(mpScaleType)) {
                    view.getPageCache().put("scaleType", mpScaleType);
                    view.getPageCache().put("mpScaleType", mpScaleType);
                }
            }
        }
    }

    /**
     * Caches precision and rounding under both plain and sop-prefixed keys. It then picks the
     * max/min score bounds according to the form's evasumlimit and calls
     * ObjEvaluationUtils.ExtPointSetScope. The scoresystem reference must be present.
     */
    private static void cacheScoreConfigByAssessForm(IFormView view, DynamicObject assessForm) {
        if (assessForm != null) {
            view.getPageCache().put("assessFormId", String.valueOf(assessForm.getLong("id")));
            String numAccuracy = assessForm.getString("numaccuracy");
            String scaleType = assessForm.getString("scaletype");
            // Unlike the summary override, these puts happen even when the form values are empty
            // or null.
            view.getPageCache().put("numAccuracy", numAccuracy);
            view.getPageCache().put("scaleType", scaleType);
            view.getPageCache().put("sopNumAccuracy", numAccuracy);
            view.getPageCache().put("sopScaleType", scaleType);
            DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
            String limitmaxscore = assessForm.getString("limitmaxscore");
            String limitminscore = assessForm.getString("limitminscore");
            String maxscore = scoresystem.getString("maxscore");
            String minscore = scoresystem.getString("minscore");
            String evaSumLimit = assessForm.getString("evasumlimit");
            // An empty limit type is treated like SUM_LIMIT, using the score system's bounds as
            // they are.
            if (HRStringUtils.isEmpty(evaSumLimit) || HRStringUtils.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT.getValue())) {
                maxscore = scoresystem.getString("maxscore");
                minscore = scoresystem.getString("minscore");
            } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
                // With APPOINT_SUM_LIMIT the form's own limit values are used, even if they are
                // empty.
                maxscore = limitmaxscore;
                minscore = limitminscore;
            } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.NOT_LIMIT.getValue())) {
                DynamicObjectCollection areaEntry = assessForm.getDynamicObjectCollection("areaconfentry");
                // Only area entries whose area type matches PLUS_MINUS_AREA_PK count, and only the
                // first match is used. With no match, the score system bounds stay.
                List<DynamicObject> plusMinusList = areaEntry.stream().filter(entry -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(entry.getDynamicObject("areareg")
                        .getPkValue())).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(plusMinusList)) {
                    Long areaConf = plusMinusList.get(0).getLong("areaconf");
                    AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = new AssessRuleApplicationService();
                    DynamicObject plusMinusConfigDy = ASSESS_RULE_APP_SERVICE.queryPlusMinusConfigByPk(areaConf);
                    // Both limits are added as stored. Example: maxscore 100 and pluslimit 10 give
                    // 110, and minscore 0 and minuslimit 5 give 5.
                    BigDecimal maxScore = scoresystem.getBigDecimal("maxscore").add(plusMinusConfigDy.getBigDecimal("pluslimit"));
                    BigDecimal minScore = scoresystem.getBigDecimal("minscore").add(plusMinusConfigDy.getBigDecimal("minuslimit"));
                    maxscore = maxScore.toString();
                    minscore = minScore.toString();
                }
            } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue())) {
                BigDecimal limitMaxRatio = assessForm.getBigDecimal("limitmaxratio");
                if (limitMaxRatio != null) {
                    // Only the maximum changes here. Example: maxscore 100, ratio 120 and
                    // precision 2 give 100×120/100 = 120.00. Dividing by 100 always terminates,
                    // and numAccuracy must parse as an int.
                    BigDecimal maxScore = scoresystem.getBigDecimal("maxscore").multiply(limitMaxRatio).divide(new BigDecimal(100)).setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                    maxscore = maxScore.toString();
                }
            }
            // The same bounds are cached under plain and sop-prefixed keys.
            view.getPageCache().put("maxscore", maxscore);
            view.getPageCache().put("minscore", minscore);
            view.getPageCache().put("sopmaxscore", maxscore);
            view.getPageCache().put("sopminscore", minscore);

            //控制评估对象范围字段在页面展示
            ObjEvaluationUtils.ExtPointSetScope(assessForm, view);
        }
    }

    public static String calculateLevel(Long scoreSystemId, Long sumPerfLevelId, BigDecimal score) {
        return BizScoreAndLevelUtils.calculateLevel(scoreSystemId, sumPerfLevelId, score);
    }

}
