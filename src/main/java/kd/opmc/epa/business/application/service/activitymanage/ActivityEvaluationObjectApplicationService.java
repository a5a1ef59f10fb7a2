/*
 * Application service of the evaluation objects of an activity and their assessment tables: reading
 * objects, their area instances and records, and the checks and weight updates on the indicators of
 * their general areas before indicators are submitted.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

/**
 * Reads an activity's evaluation objects, their assessment forms and their area instances, and
 * checks and rewrites the indicators of their general indicator areas. Most reads pass straight to
 * an entity service. The general-area work goes through generalInstances: it collects the
 * "areains" ids of the object's "areaentry" rows registered as the general area and loads those
 * instances with the shared genInstanceService. The check methods only build messages and save
 * nothing. averageIndicatorWeight and updateWeightAndIndctrScore end in updateRealWeight, which
 * computes each indicator's real weight and saves the instance.
 */
public class ActivityEvaluationObjectApplicationService {

    /**
     * 100 has three uses: the total an area's indicator weights must reach, the divisor that turns
     * a percentage into a fraction, and the area weight used when an instance has none.
     */
    private static final BigDecimal ALL_WEIGHT = new BigDecimal(100);

    private final ActivityEvaluationObjectEntityService evalObjEntityService = new ActivityEvaluationObjectEntityService();

    /**
     * One helper over the general area's instance entity serves the reads, the loads in
     * generalInstances and the saves in updateRealWeight; other area kinds get a new helper on
     * each call.
     */
    private final HRBaseServiceHelper genInstanceService = new HRBaseServiceHelper(AreaRegEnum.NORM_INDCTR_AREA.getEvalObjAreaPageIdOfAssign());

    public DynamicObject queryActevalObj(Object evalObjId) {
        return evalObjEntityService.queryOne(evalObjId);
    }

    public DynamicObject[] queryById(String selectProperties, List<Long> evalObjIds) {
        return evalObjEntityService.queryActivityEvaluationObjectById(selectProperties, evalObjIds);
    }

    public DynamicObject[] queryEvaluationObjectByActId(Long activityId) {
        return evalObjEntityService.queryEvaObjByActivityId(activityId);
    }

    /** Whether the activity has objects taking part in the assessment (in hand or completed). */
    public boolean isExistsEvalObj(Long activityId) {
        // Objects in any other status do not make this true, even if they belong to the activity.
        return evalObjEntityService.isExists(new QFilter[]{new QFilter("activity", "=", activityId), new QFilter("assessstaus", "in",
            Arrays.asList(AssessStausEnum.HAVE_IN_HAND.getStatus(), AssessStausEnum.COMPLETED.getStatus()))});
    }

    public Map<Long, List<DynamicObject>> queryActRecordByActObjIds(List<Long> evalObjIds) {
        return new AssessActivityDomainService().queryActRecordByActId(evalObjIds);
    }

    public DynamicObject queryAssessForm(long assessFormId) {
        return new AssessFormEntityService().queryAssessFormByPk(assessFormId);
    }

    public DynamicObject loadAssessForm(Long assessFormId) {
        return new AssessFormEntityService().queryAssessFormByPk(assessFormId);
    }

    public DynamicObject getObjGenAreaIns(Long instanceId) {
        return genInstanceService.queryOne(instanceId);
    }

    public DynamicObject getObjGenareaIns(Long instanceId) {
        return genInstanceService.queryOne(instanceId);
    }

    public DynamicObject loadObjGenAreaIns(Long instanceId) {
        return genInstanceService.queryOne(instanceId);
    }

    public DynamicObject getObjAddSubareaIns(Long instanceId) {
        return new HRBaseServiceHelper(AreaRegEnum.PLUS_MINUS_AREA.getEvalObjAreaPageIdOfAssign()).queryOne(instanceId);
    }

    public DynamicObject getObjAttachareaIns(Long instanceId) {
        return new HRBaseServiceHelper(AreaRegEnum.ATTACH_AREA.getEvalObjAreaPageIdOfAssign()).queryOne(instanceId);
    }

    /** The objects whose assessment table has a general indicator area. */
    public List<Long> hasNormalArea(DynamicObject[] evalObjs) {
        // An object passes when at least one of its area rows is a general area; the ids keep the
        // order of the input array.
        return Arrays.stream(evalObjs).filter(obj -> !areaInstanceIds(obj, AssessRuleConstants.NORM_INDCTR_AREA_PK).isEmpty())
                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    /** The objects that have indicators in any indicator area. */
    public Set<Long> checkHaveIndicatorArea(List<Long> evalObjIds) {
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject evalObj : evalObjEntityService.loadDynamicObjectArray(evalObjIds.toArray())) {
            for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
                AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id"));
                // Custom areas and rows with an unknown registration are skipped without a query;
                // every other row costs one query for its instance.
                DynamicObject instance = areaReg == null || areaReg == AreaRegEnum.CUSTOM_AREA ? null
                        : new HRBaseServiceHelper(areaReg.getEvalObjAreaPageIdOfAssign()).queryOne(area.getLong("areains"));
                // An object with indicators in several areas is still listed once, because the
                // result is a set.
                if (instance != null && !instance.getDynamicObjectCollection("entryentity").isEmpty()) {
                    result.add(evalObj.getLong("id"));
                }
            }
        }
        return result;
    }

    /**
     * Whether every object has indicators in its general areas: "result", and when not, the objects
     * without ("actEvalObjIds") and a message asking whether to go on.
     */
    public Map<String, Object> batchCheckIndicatorExist(List<Long> evalObjIds) {
        List<Long> withoutIndicator = new ArrayList<>(16);
        for (DynamicObject evalObj : evalObjEntityService.loadDynamicObjectArray(evalObjIds.toArray())) {
            // An object with no general area has no instances, so it counts as having no
            // indicators.
            boolean hasIndicator = generalInstances(evalObj).stream().anyMatch(ins -> !ins.getDynamicObjectCollection("entryentity").isEmpty());
            if (!hasIndicator) {
                withoutIndicator.add(evalObj.getLong("id"));
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        // The message is filled even when every object has indicators; then its count is 0 and
        // "result" is true.
        result.put("result", withoutIndicator.isEmpty());
        result.put("actEvalObjIds", withoutIndicator);
        result.put("message", ResManager.loadKDString("{0}个制定对象没有指标，确定继续？", "ActivityEvaluationObjectApplicationService_0",
                "opmc-epa-business", new Object[]{withoutIndicator.size()}));
        return result;
    }

    /** Messages for the general areas whose indicator weights do not add up to 100% (or whose scores miss the area score). */
    public List<String> checkSubmitIndicator(DynamicObject[] evalObjs) {
        return checkGeneralAreas(evalObjs, false);
    }

    /** Messages for the general areas whose indicator weights exceed 100% (or whose scores exceed the area score). */
    public List<String> checkSurpassSubmitIndicator(DynamicObject[] evalObjs) {
        return checkGeneralAreas(evalObjs, true);
    }

    /** Messages for the objects whose assessment table lacks general areas of their assessment form. */
    public List<String> checkAreaEqual(DynamicObject[] evalObjs) {
        List<String> messages = new ArrayList<>(4);
        for (DynamicObject evalObj : evalObjs) {
            // There is one form query per object, and an object whose form is not found gives no
            // message.
            DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(evalObj.getLong("activity.assessform.id"));
            if (assessForm == null) {
                continue;
            }
            Set<Long> objConfs = evalObj.getDynamicObjectCollection("areaentry").stream().map(area -> area.getLong("areaconf"))
                    .collect(Collectors.toSet());
            // Only the form's general areas are compared by "areaconf". Extra areas on the object,
            // or missing areas of other kinds, pass. An object gets at most one message however
            // many areas it lacks.
            boolean missing = assessForm.getDynamicObjectCollection("areaconfentry").stream()
                    .filter(area -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(area.getLong("areareg.id")))
                    .anyMatch(area -> !objConfs.contains(area.getLong("areaconf")));
            if (missing) {
                messages.add(ResManager.loadKDString("{0}（{1}）：考核表的区域与考核规则不一致，请重新制定。", "ActivityEvaluationObjectApplicationService_1",
                        "opmc-epa-business", new Object[]{evalObj.getString("perffile.name"), evalObj.getString("perffile.billno")}));
            }
        }
        return messages;
    }

    /** Shares the weight of each general area of the object evenly among its indicators. */
    public void averageIndicatorWeight(Long evalObjId) {
        for (DynamicObject instance : generalInstances(evalObjEntityService.queryOne(evalObjId))) {
            List<DynamicObject> indicators = instance.getDynamicObjectCollection("entryentity");
            if (indicators.isEmpty()) {
                continue;
            }
            // Example: with 3 indicators the share is 100/3 rounded down to 33.33.
            BigDecimal share = ALL_WEIGHT.divide(new BigDecimal(indicators.size()), 2, RoundingMode.DOWN);
            for (int i = 0; i < indicators.size(); i++) {
                boolean last = i == indicators.size() - 1;
                // At the last indicator, i equals the number of indicators before it. The
                // remainder is 100 − 33.33×2 = 33.34, so the weights add up to exactly 100.
                indicators.get(i).set("weight", last ? ALL_WEIGHT.subtract(share.multiply(new BigDecimal(i))) : share);
            }
            // The instance is saved inside updateRealWeight, so the new weights are stored
            // together with the real weights derived from them.
            updateRealWeight(instance);
        }
    }

    /** Works out again the real weight of each indicator of the object's general areas (area weight × weight). */
    public void updateWeightAndIndctrScore(Long evalObjId) {
        for (DynamicObject instance : generalInstances(evalObjEntityService.queryOne(evalObjId))) {
            // Indicator weights are left unchanged; only the real weights are computed again and
            // each instance saved.
            updateRealWeight(instance);
        }
    }

    /** A message when the general area instance already requires that indicator type, or null. */
    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        DynamicObject instance = genInstanceService.queryOne(instanceId);
        // A missing instance or a null type gives no message, the same as a type not yet required.
        if (instance == null || indicatorType == null) {
            return null;
        }
        boolean exists = instance.getDynamicObjectCollection("indreqentity").stream()
                .anyMatch(req -> req.getLong("indicatortype.id") == indicatorType.getLong("id"));
        return exists ? ResManager.loadKDString("指标类型“{0}”已存在。", "ActivityEvaluationObjectApplicationService_2",
                "opmc-epa-business", new Object[]{indicatorType.getString("name")}) : null;
    }

    private void updateRealWeight(DynamicObject instance) {
        // A missing area weight counts as 100, so the real weight then equals the weight. A
        // missing indicator weight counts as 0.
        BigDecimal areaWeight = instance.getBigDecimal("areaweight") == null ? ALL_WEIGHT : instance.getBigDecimal("areaweight");
        for (DynamicObject indicator : instance.getDynamicObjectCollection("entryentity")) {
            BigDecimal weight = indicator.getBigDecimal("weight") == null ? BigDecimal.ZERO : indicator.getBigDecimal("weight");
            // Example: area weight 40 and weight 25 give 40×25/100 = 10.0000, kept to four decimal
            // places.
            indicator.set("realweight", areaWeight.multiply(weight).divide(ALL_WEIGHT, 4, RoundingMode.HALF_UP));
        }
        // The whole instance is saved, including any weights the caller set on it before this
        // call.
        genInstanceService.updateOne(instance);
    }

    private List<String> checkGeneralAreas(DynamicObject[] evalObjs, boolean surpassOnly) {
        List<String> messages = new ArrayList<>(4);
        for (DynamicObject evalObj : evalObjs) {
            for (DynamicObject instance : generalInstances(evalObj)) {
                List<DynamicObject> indicators = instance.getDynamicObjectCollection("entryentity");
                BigDecimal weights = sum(indicators, "weight");
                BigDecimal scores = sum(indicators, "indctrscore");
                BigDecimal areaScore = instance.getBigDecimal("areascore");
                // Scores are compared only when no indicator weight is set (the sum is 0) and the
                // area has a positive score; otherwise the weights are compared with 100. Example:
                // weights 0, scores 30 and 50, area score 100 give compare < 0.
                boolean byScore = weights.signum() == 0 && areaScore != null && areaScore.signum() > 0;
                int compare = byScore ? scores.compareTo(areaScore) : weights.compareTo(ALL_WEIGHT);
                // Areas without indicators never give a message. With surpassOnly, only a sum
                // above the target gives a message; otherwise any sum other than the target does.
                // Example: weights 60 and 50 sum to 110, which is reported in both modes, while 60
                // and 30 are reported only by the plain check.
                if (indicators.isEmpty() || (surpassOnly ? compare <= 0 : compare == 0)) {
                    continue;
                }
                // The sum is shown without trailing zeros, so 110.00 appears as "110". There is
                // one message per failing area, so an object can appear more than once.
                messages.add(ResManager.loadKDString(byScore ? "{0}（{1}）：指标分值之和（{2}）与区域分值不一致。" : "{0}（{1}）：指标权重之和（{2}%）不等于100%。",
                        byScore ? "ActivityEvaluationObjectApplicationService_3" : "ActivityEvaluationObjectApplicationService_4", "opmc-epa-business",
                        new Object[]{evalObj.getString("perffile.name"), evalObj.getString("perffile.billno"),
                            (byScore ? scores : weights).stripTrailingZeros().toPlainString()}));
            }
        }
        return messages;
    }

    private static BigDecimal sum(List<DynamicObject> rows, String field) {
        // Null values are skipped, and an empty list sums to 0.
        return rows.stream().map(row -> row.getBigDecimal(field)).filter(value -> value != null).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private List<DynamicObject> generalInstances(DynamicObject evalObj) {
        // A null object, as queryOne may give for an unknown id, yields no instances, so callers
        // then loop over nothing.
        List<Long> ids = evalObj == null ? new ArrayList<>(0) : areaInstanceIds(evalObj, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        return ids.isEmpty() ? new ArrayList<>(0)
                : Arrays.asList(genInstanceService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)}));
    }

    private static List<Long> areaInstanceIds(DynamicObject evalObj, Long areaRegId) {
        // Each matching row gives one id, and duplicates are kept.
        return evalObj.getDynamicObjectCollection("areaentry").stream().filter(area -> areaRegId.equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areains")).collect(Collectors.toList());
    }
}
