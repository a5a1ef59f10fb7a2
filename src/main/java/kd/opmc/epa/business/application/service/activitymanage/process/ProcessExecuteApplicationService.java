/*
 * Application service of the process management page of an activity: the counts of its objects by
 * node and status, its current node, its co-organizers and the tips of the page.
 */
package kd.opmc.epa.business.application.service.activitymanage.process;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

public class ProcessExecuteApplicationService {

    private final ActEvalObjManageDomainService manageDomainService = new ActEvalObjManageDomainService();

    public Map<String, Integer> queryJoinInCountByActId(Long activityId) {
        return manageDomainService.queryJoinInCountByActId(activityId);
    }

    public int countCoorganizerByActivityId(Long activityId) {
        return manageDomainService.countCoorganizerByActivityId(activityId);
    }

    public Map<String, Integer> queryNodeCountByActId(Long activityId, Integer nodeIndex, Long nodeId) {
        return manageDomainService.queryNodeCountByActId(activityId, nodeIndex, nodeId);
    }

    public Map<String, Integer> queryPerformSummaryCountByActId(Long activityId, Long preNode, Long currNodeId) {
        return manageDomainService.queryPerformSummaryLabCount(activityId, preNode, currNodeId);
    }

    public Map<String, Integer> queryPerfCalibrationCountByActId(Long activityId, Long preNode, Long currNodeId) {
        return manageDomainService.queryPerformSummaryLabCount(activityId, preNode, currNodeId);
    }

    public Tuple<Boolean, Boolean> queryIsLastNodeNActEnd(Long activityId, AssessNodeStatusEnum nodeStatus) {
        return manageDomainService.queryIsLastNodeNActEnd(activityId, nodeStatus);
    }

    /** The index (from 0) of the furthest node the activity's objects in hand have reached. */
    public int getNowNodeIndex(Long activityId) {
        return Arrays.stream(new ActivityEvaluationObjectEntityService().queryOriginalArray("nodeindex", new QFilter[]{
            new QFilter("activity", "=", activityId), new QFilter("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus())}))
                .mapToInt(obj -> obj.getInt("nodeindex") - 1).max().orElse(0);
    }

    /**
     * Whether the object took part in the evaluation flow: it was not left out of it nor given its
     * result by hand, and, when asked, it has an evaluation flow instance.
     */
    public boolean checkEvalFinishType(Object evalObjId, boolean needFlowInstance) {
        DynamicObject evalObj = new ActivityEvaluationObjectEntityService().queryOriginalOne("evalfinishtype,evalflowins", evalObjId);
        if (evalObj == null) {
            return false;
        }
        String finishType = evalObj.getString("evalfinishtype");
        boolean inFlow = !EvalfinishtypeEnum.NOPART_EVAL.getType().equals(finishType)
                && !EvalfinishtypeEnum.HANDWORK_INPUT.getType().equals(finishType);
        return inFlow && (!needFlowInstance || evalObj.getLong("evalflowins") != 0L);
    }

    /** The tip texts set up for that element of the page, one per line. */
    public String getTips(String key, DynamicObject dataEntity) {
        return String.join("\n", IHRCSTipService.getInstance().getTips(dataEntity.getDataEntityType().getName(), key, dataEntity));
    }
}
