/*
 * Performance summary calculation: the summary score of an evaluation object from the results of
 * its summary items, as the average of the scores (average mode) or their sum weighted by the
 * percentage of each period (custom proportion), rounded as the activity keeps summary results;
 * the level is the one the score maps to in the summary level system.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumRuleCalBo;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;

public class PerfSumCalDomainService {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final MpCalcItemEntityService itemService = new MpCalcItemEntityService();

    /** Calculates the object's summary with the items, weights and mode given; returns an error message, or "" when done. */
    public String ruleCalPerfSumData(PerfSumRuleCalBo ruleCalBo) {
        DynamicObject evalObj = BusinessDataServiceHelper.loadSingle(ruleCalBo.getEvalObjId(), PerfSumResultDomainService.EVAL_OBJ);
        if (evalObj == null) {
            return ResManager.loadKDString("评估对象不存在。", "PerfSumCalDomainService_0", "opmc-epa-business");
        }
        DynamicObject[] items = itemService.loadDynamicObjectArray(new QFilter[]{
            new QFilter("id", "in", new ArrayList<>(ruleCalBo.getMpCalcItemWeights().keySet()))});
        String message = calculate(evalObj, items, ruleCalBo.getMpModeEnum(), ruleCalBo.getMpCalcItemWeights(), ruleCalBo.getActicityId());
        if (message.isEmpty()) {
            SaveServiceHelper.save(new DynamicObject[]{evalObj});
        }
        return message;
    }

    /** Calculates the summary of the objects by their rules; a group change leaves objects whose summary has ended. */
    public void batchCalPerfSumData(List<Long> evalObjIds, PerfSumTaskTypeEnum taskType) {
        List<DynamicObject> done = new ArrayList<>(evalObjIds.size());
        for (DynamicObject evalObj : BusinessDataServiceHelper.load(evalObjIds.toArray(),
                EntityMetadataCache.getDataEntityType(PerfSumResultDomainService.EVAL_OBJ))) {
            boolean ended = evalObj.getLong("assessnode.id") == PassNodeConstants.SUMMARY_PERFORMANCE
                && AssessNodeStatusEnum.MPED.getStatus().equals(evalObj.getString("nodestatus"));
            if (!(taskType == PerfSumTaskTypeEnum.GROUP_MODIFY && ended) && calculateByRule(evalObj).isEmpty()) {
                done.add(evalObj);
            }
        }
        SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
    }

    /** Calculates the summary of objects just added (objects or their ids). */
    public void sumCalByAdd(Object[] evalObjs) {
        batchCalPerfSumData(Arrays.stream(evalObjs).map(obj -> obj instanceof DynamicObject
            ? ((DynamicObject) obj).getLong("id") : Long.valueOf(obj.toString())).collect(java.util.stream.Collectors.toList()), null);
    }

    /**
     * Calculates the object's summary (not saved) from its used items by the rule of the object
     * (mprealrule, else mprule) or else of its activity; returns an error message or "".
     */
    String calculateByRule(DynamicObject evalObj) {
        DynamicObject[] items = itemService.loadDynamicObjectArray(new QFilter[]{new QFilter("evaobj", "=", evalObj.getLong("id")),
            new QFilter("isused", "=", Boolean.TRUE)});
        long ruleId = evalObj.getLong("mprealrule.id") != 0L ? evalObj.getLong("mprealrule.id")
            : evalObj.getLong("mprule.id") != 0L ? evalObj.getLong("mprule.id") : evalObj.getLong("activity.mprule.id");
        DynamicObject rule = PerfSumResultDomainService.load(ruleId, "epa_mpruleset");
        MpModeEnum mode = rule != null && MpModeEnum.CUSTOM_PROPORTION.getCode().equals(rule.getString("mpmode"))
            ? MpModeEnum.CUSTOM_PROPORTION : MpModeEnum.AVG_WEIGHT;
        Map<String, BigDecimal> periodWeights = new HashMap<>(8);
        if (rule != null) {
            rule.getDynamicObjectCollection("entryentity").forEach(entry -> periodWeights.put(entry.getString("timetag"), entry.getBigDecimal("weight")));
        }
        Map<Long, BigDecimal> weights = new HashMap<>(8);
        for (DynamicObject item : items) {
            weights.put(item.getLong("id"), periodWeights.get(item.getString("timetag")));
        }
        return calculate(evalObj, items, mode, weights, evalObj.getLong("activity.id"));
    }

    private static String calculate(DynamicObject evalObj, DynamicObject[] items, MpModeEnum mode, Map<Long, BigDecimal> weights, long activityId) {
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (DynamicObject item : items) {
            BigDecimal score = item.getBigDecimal("sop");
            BigDecimal weight = weights.get(item.getLong("id"));
            if (score == null || mode == MpModeEnum.CUSTOM_PROPORTION && weight == null) {
                continue;
            }
            sum = sum.add(mode == MpModeEnum.CUSTOM_PROPORTION ? score.multiply(weight).divide(HUNDRED) : score);
            count++;
        }
        if (count == 0) {
            return ResManager.loadKDString("汇总计算失败，未找到汇总计算所需要的数据。", "PerfSumCalDomainService_1", "opmc-epa-business");
        }
        PerfSumResultSetBo setBo = new PerfSumResultDomainService().getPerfSumDataDealSetByActivityId(activityId, false);
        int scale = Integer.parseInt(setBo.getNumAccuracy());
        int rounding = ScalaTypeEnum.get(setBo.getScaleType()).getType();
        BigDecimal score = mode == MpModeEnum.CUSTOM_PROPORTION ? sum.setScale(scale, rounding)
            : sum.divide(new BigDecimal(count), scale, rounding);
        DynamicObject level = setBo.getPerfLevelId() == null || setBo.getScoreSystemId() == null ? null
            : CalibGroupNordisRuleHelper.levelEntryByScore(setBo.getPerfLevelId(), setBo.getScoreSystemId(), score);
        evalObj.set("mpsop", score);
        evalObj.set("mplop", level == null ? null : level.getString("seq"));
        evalObj.set("mpsopgenway", MpSopGenWayEnum.RULE_CALC.getCode());
        return "";
    }
}
