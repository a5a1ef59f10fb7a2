/*
 * Counts and reads of the evaluation objects of an activity by the node they are at and their
 * status at it, as the process management page shows them.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;

public class ActEvalObjManageDomainService {

    /** The status of the objects waiting to start a node. */
    private static final String WAITING_STATUS = "10";

    private final ActivityEvaluationObjectEntityService evalObjEntityService = new ActivityEvaluationObjectEntityService();

    public DynamicObject[] queryActEvalObjByIds(List<Long> ids) {
        return evalObjEntityService.loadDynamicObjectArray(ids.toArray());
    }

    /** The index of a run node in its process, 0 when there is no such node. */
    public Integer getIndexByNodeId(Long runNodeId) {
        DynamicObject node = new FlowRuNodeEntityService().queryOne("index", new QFilter[]{new QFilter("id", "=", runNodeId)});
        return node == null ? 0 : node.getInt("index");
    }

    /** Whether the performance workflow shows a performance summary node, so its results depend on it. */
    public boolean isDependentSummary(long perfWorkflowId) {
        DynamicObject workflow = new HRBaseServiceHelper("epa_perfworkflow").queryOne(perfWorkflowId);
        return workflow != null && workflow.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(entry -> entry.getBoolean("isshow") && PassNodeConstants.SUMMARY_PERFORMANCE.equals(entry.getLong("node.id")));
    }

    /**
     * The objects at the node with that index, counted by their status at the node, keyed by the
     * status label ("tobeevaluated", "evaluating"...); every status of the node is present. The
     * waiting status ("10": to be evaluated, to be confirmed) also counts the objects waiting to
     * start the node: those in hand that finished their node at the index before, or, before the
     * first node, those that joined.
     */
    public Map<String, Integer> queryNodeCountByActId(Long activityId, Integer nodeIndex, Long nodeId) {
        Map<String, Integer> counts = new HashMap<>(16);
        for (AssessNodeStatusEnum status : AssessNodeStatusEnum.values()) {
            if (status.getNodeId().equals(nodeId)) {
                counts.put(status.getLabelName(), evalObjEntityService.count(new QFilter[]{inHand(activityId),
                    new QFilter("nodeindex", "=", nodeIndex), new QFilter("assessnode", "=", nodeId),
                    new QFilter("nodestatus", "=", status.getStatus())})
                    + (WAITING_STATUS.equals(status.getStatus()) ? countWaiting(activityId, nodeIndex) : 0));
            }
        }
        return counts;
    }

    private int countWaiting(Long activityId, Integer nodeIndex) {
        return queryWaitingIds(activityId, nodeIndex).size();
    }

    /**
     * The objects waiting to start the node with that index: those in hand that finished their node
     * at the index before, or, before the first node, those that joined.
     */
    public List<Long> queryWaitingIds(Long activityId, Integer nodeIndex) {
        if (nodeIndex <= 1) {
            return Arrays.stream(evalObjEntityService.queryOriginalArray("id", new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessstaus", "=", AssessStausEnum.JOINED.getStatus())}))
                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
        }
        return Arrays.stream(evalObjEntityService.queryOriginalArray("id,assessnode,nodestatus", new QFilter[]{inHand(activityId),
            new QFilter("nodeindex", "=", nodeIndex - 1)})).filter(obj -> {
                AssessNodeStatusEnum done = AssessNodeStatusEnum.getLastNodeStatus(obj.getLong("assessnode"));
                return done != null && done.getStatus().equals(obj.getString("nodestatus"));
            }).map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    /** queryNodeCountByActId for each node of the time plan (index i+1 for the i-th node), keyed by node. */
    public Map<Long, Map<String, Integer>> batchQueryNodeCountByActId(Long activityId, List<Long> nodeIndexes, List<Long> nodeIds) {
        Map<Long, Map<String, Integer>> counts = new HashMap<>(16);
        for (int i = 0; i < nodeIds.size(); i++) {
            counts.put(nodeIds.get(i), queryNodeCountByActId(activityId, nodeIndexes.get(i).intValue(), nodeIds.get(i)));
        }
        return counts;
    }

    /**
     * The objects between two nodes: "completedCount" have finished the current node,
     * "notcompletedCount" have finished the node before it or are still at the current one.
     */
    public Map<String, Integer> queryPerformSummaryLabCount(Long activityId, Long preNode, Long currNode) {
        String currDone = AssessNodeStatusEnum.getLastNodeStatus(currNode).getStatus();
        int completed = evalObjEntityService.count(new QFilter[]{new QFilter("activity", "=", activityId),
            new QFilter("assessnode", "=", currNode), new QFilter("nodestatus", "=", currDone)});
        int notCompleted = evalObjEntityService.count(new QFilter[]{inHand(activityId),
            new QFilter("assessnode", "=", currNode), new QFilter("nodestatus", "!=", currDone)});
        AssessNodeStatusEnum preDone = AssessNodeStatusEnum.getLastNodeStatus(preNode);
        if (preDone != null) {
            notCompleted += evalObjEntityService.count(new QFilter[]{inHand(activityId),
                new QFilter("assessnode", "=", preNode), new QFilter("nodestatus", "=", preDone.getStatus())});
        }
        Map<String, Integer> counts = new HashMap<>(4);
        counts.put("completedCount", completed);
        counts.put("notcompletedCount", notCompleted);
        return counts;
    }

    /**
     * The objects of the activity: "all" (not exited), "exited", "completed", "joined" (not started)
     * and "coorCount", the co-organizers of the activity.
     */
    public Map<String, Integer> queryJoinInCountByActId(Long activityId) {
        Map<String, Integer> counts = new HashMap<>(16);
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        counts.put("all", evalObjEntityService.count(new QFilter[]{activityFilter,
            new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())}));
        counts.put("exited", countByStatus(activityId, AssessStausEnum.Exited));
        counts.put("completed", countByStatus(activityId, AssessStausEnum.COMPLETED));
        counts.put("joined", countByStatus(activityId, AssessStausEnum.JOINED));
        counts.put("coorCount", countCoorganizerByActivityId(activityId));
        return counts;
    }

    public int countCoorganizerByActivityId(Long activityId) {
        return new HRBaseServiceHelper("epa_cooporganizer").queryOriginalCollection("id",
                new QFilter[]{new QFilter("activity", "=", activityId)}).size();
    }

    private int countByStatus(Long activityId, AssessStausEnum status) {
        return evalObjEntityService.count(new QFilter[]{new QFilter("activity", "=", activityId),
            new QFilter("assessstaus", "=", status.getStatus())});
    }

    /** Whether the status's node is the last of the activity's time plan, and whether the activity has ended. */
    public Tuple<Boolean, Boolean> queryIsLastNodeNActEnd(Long activityId, AssessNodeStatusEnum nodeStatus) {
        DynamicObject activity = new AssessActivityEntityService().queryOne(activityId);
        if (activity == null) {
            return Tuple.create(Boolean.FALSE, Boolean.FALSE);
        }
        List<DynamicObject> timePlan = activity.getDynamicObjectCollection("timeplanentry");
        boolean last = !timePlan.isEmpty()
                && nodeStatus.getNodeId().equals(timePlan.get(timePlan.size() - 1).getLong("activity.id"));
        return Tuple.create(last, ActivityStatusEnum.COMPLETED.getValue().equals(activity.getString("activitystatus")));
    }

    /** The activity's objects that are in the flow (in hand). */
    private static QFilter inHand(Long activityId) {
        return new QFilter("activity", "=", activityId).and("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus());
    }
}
