/*
 * Background task that returns indicator tasks with the reason given: each task's node goes back
 * to the node before it, and the object's indicator weights are worked out again. Reports
 * "total", "success", "fail" and the reasons of the failures ("msgList").
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;

public class RollbackBatchIndicatorTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The task ids and the map from task id to evaluation object id arrive Base64 serialized.
        List<Long> taskIds = SerializationUtils.deSerializeFromBase64((String) params.get("taskIds"));
        Map<Long, Long> objMap = SerializationUtils.deSerializeFromBase64((String) params.get("objMap"));
        String reason = (String) params.get("reason");
        FlowRuProcApplicationService flowService = new FlowRuProcApplicationService();
        List<String> msgList = new ArrayList<>(4);
        int success = 0;
        for (Long taskId : taskIds) {
            // Tasks are rolled back one per call, so each error can be tied to its task and one
            // failure does not stop the rest.
            FlowValidateResultBo result = flowService.batchRollbackTasks(Collections.singletonList(taskId), reason);
            // Code "-1" means the call itself failed and its message is the error; otherwise the
            // error is the validate map's entry for this task, none when the map is null.
            String error = "-1".equals(result.getCode()) ? result.getMessage()
                    : result.getValidateMap() == null ? null : result.getValidateMap().get(taskId);
            // A null or blank error counts as success, and only then are the object's weights and
            // indicator scores worked out again.
            if (error == null || error.trim().isEmpty()) {
                success++;
                new ActivityEvaluationObjectApplicationService().updateWeightAndIndctrScore(objMap.get(taskId));
            } else {
                msgList.add(error);
            }
        }
        Map<String, Object> resultMap = ActivityAddActObjTask.result(success, taskIds.size());
        // With 5 tasks and 4 rolled back, "fail" is 1 and "msgList" holds the one error.
        resultMap.put("fail", taskIds.size() - success);
        resultMap.put("msgList", msgList);
        feedbackCustomdata(resultMap);
    }
}
