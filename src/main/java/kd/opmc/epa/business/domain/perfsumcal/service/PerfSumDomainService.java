/*
 * The performance summary node of evaluation objects: calculating their summary (which puts them
 * in summary), ending it (the summary result becomes the final result, with an activity record of
 * the ended node) and resetting an ended summary (its record dropped); putting objects into a
 * summary group; and dropping the synchronized summary items of an activity.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumDataSourceEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;

public class PerfSumDomainService {

    private static final String APP = "opmc-epa-business";

    private final PerfSumResultDomainService resultService = new PerfSumResultDomainService();

    /** Summary items of the activity's objects that were not imported from outside are dropped. */
    public void clearPerfSumDataSyncScheme(long activityId) {
        List<Long> ids = Arrays.stream(new MpCalcItemEntityService().queryOriginalArray("id", new QFilter[]{
            new QFilter("evaobj.activity", "=", activityId), new QFilter("datasource", "!=", PerfSumDataSourceEnum.OUTER_IMPORT.getCode())}))
            .map(item -> item.getLong("id")).collect(Collectors.toList());
        DeleteServiceHelper.delete(MpCalcItemEntityService.ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** Calculates the summary of the objects waiting for it; they are then summarizing. Returns the failures. */
    public int dealSumCal(StringBuilder message, DynamicObject[] evalObjs, int nodeIndex, Long activityId) {
        PerfSumCalDomainService calService = new PerfSumCalDomainService();
        return change(message, evalObjs, nodeIndex, activityId, evalObj -> {
            if (resultService.checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                return ResManager.loadKDString("“结果汇总>待汇总”列表找不到该数据。", "PerfSumDomainService_0", APP);
            }
            String error = calService.calculateByRule(evalObj);
            if (!error.isEmpty()) {
                return error;
            }
            evalObj.set("assessnode", PassNodeConstants.SUMMARY_PERFORMANCE);
            evalObj.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
            return null;
        });
    }

    /** Ends the summary of summarizing objects with a summary result, which becomes their final result. */
    public int dealEndEvalSum(StringBuilder message, DynamicObject[] evalObjs, int nodeIndex, Long activityId) {
        List<DynamicObject> records = new ArrayList<>(evalObjs.length);
        int failures = change(message, evalObjs, nodeIndex, activityId, evalObj -> {
            if (!isAt(evalObj, AssessNodeStatusEnum.MPING)) {
                return ResManager.loadKDString("评估对象不在“汇总中”。", "PerfSumDomainService_1", APP);
            }
            String genWay = evalObj.getString("mpsopgenway");
            if (genWay == null || genWay.isEmpty()) {
                return ResManager.loadKDString("评估对象未进行汇总计算。", "PerfSumDomainService_2", APP);
            }
            evalObj.set("fsop", evalObj.get("mpsop"));
            evalObj.set("fsopisnull", evalObj.get("mpsop") == null);
            evalObj.set("flop", evalObj.get("mplop"));
            evalObj.set("fsopsource", "mpsop");
            evalObj.set("mpsopendway", MpSopEndWayEnum.END_SUMMARY.getCode());
            evalObj.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
            records.add(EvalObjUtils.addActivityRecord(nodeIndex, evalObj, new Date(), RequestContext.get().getCurrUserId()));
            return null;
        });
        new ActivityObjRecordEntityService().save(records.toArray(new DynamicObject[0]));
        return failures;
    }

    /** Objects whose summary has ended are summarizing again. */
    public int dealResetEvalSum(StringBuilder message, DynamicObject[] evalObjs, int nodeIndex, Long activityId) {
        return change(message, evalObjs, nodeIndex, activityId, evalObj -> {
            if (!isAt(evalObj, AssessNodeStatusEnum.MPED)) {
                return ResManager.loadKDString("评估对象不在“已汇总”。", "PerfSumDomainService_3", APP);
            }
            evalObj.set("mpsopendway", null);
            evalObj.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
            DeleteServiceHelper.delete(ActivityObjRecordEntityService.ENTITY, new QFilter[]{new QFilter("actevalobj", "=", evalObj.getLong("id")),
                new QFilter("assessnode", "=", PassNodeConstants.SUMMARY_PERFORMANCE), new QFilter("nodestatus", "=", AssessNodeStatusEnum.MPED.getStatus())});
            return null;
        });
    }

    /**
     * Puts the objects waiting for summary at the node into the summary group: they take the group's
     * summary rule when it sets one, else no rule of a group, and their summary is calculated again.
     * Returns a line for each object no longer waiting, and then changes nothing.
     */
    public List<String> setMpGroup(List<Long> evalObjIds, long groupId, int nodeIndex) {
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "epa_mpgroup");
        DynamicObject[] evalObjs = BusinessDataServiceHelper.load(evalObjIds.toArray(),
                EntityMetadataCache.getDataEntityType(PerfSumResultDomainService.EVAL_OBJ));
        List<String> errors = new ArrayList<>(4);
        for (DynamicObject evalObj : evalObjs) {
            if (resultService.checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                errors.add(evalObj.getString("perffile.name") + "（" + evalObj.getString("perffile.billno") + "）："
                        + ResManager.loadKDString("“结果汇总>待汇总”列表找不到该数据。", "PerfSumDomainService_0", APP));
            }
        }
        if (group == null || !errors.isEmpty()) {
            return errors;
        }
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("mpgroup", groupId);
            if (group.getBoolean("ismpruleset")) {
                evalObj.set("mprealrule", group.getLong("mprule.id"));
                evalObj.set("ismprmodify", true);
                evalObj.set("mprsource", "3");
            } else {
                evalObj.set("ismprmodify", false);
                evalObj.set("mprealrule", 0L);
            }
            evalObj.set("modifytime", new Date());
        }
        SaveServiceHelper.save(evalObjs);
        new PerfSumCalDomainService().batchCalPerfSumData(evalObjIds, PerfSumTaskTypeEnum.GROUP_MODIFY);
        return errors;
    }

    private static boolean isAt(DynamicObject evalObj, AssessNodeStatusEnum status) {
        return evalObj.getLong("assessnode.id") == status.getNodeId() && status.getStatus().equals(evalObj.getString("nodestatus"));
    }

    /**
     * Applies the change to the stored objects of the activity; a change that gives a reason
     * fails, with a line in message. Returns the failures.
     */
    private static int change(StringBuilder message, DynamicObject[] evalObjs, int nodeIndex, Long activityId,
            Function<DynamicObject, String> change) {
        List<Long> ids = Arrays.stream(evalObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> changed = new ArrayList<>(ids.size());
        for (DynamicObject evalObj : new HRBaseServiceHelper(PerfSumResultDomainService.EVAL_OBJ).loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("activity", "=", activityId)})) {
            String reason = change.apply(evalObj);
            if (reason != null) {
                message.append(evalObj.getString("perffile.name")).append("（").append(evalObj.getString("perffile.billno"))
                    .append("）：").append(reason).append("\r\n");
                continue;
            }
            evalObj.set("nodeindex", nodeIndex);
            evalObj.set("modifytime", new Date());
            changed.add(evalObj);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return ids.size() - changed.size();
    }
}
