/*
 * Background task that starts the evaluation of the selected evaluation objects: each object that
 * has finished formulating its indicators (or, in an activity without that node, is still joined)
 * gets a run process of its evaluation flow (its own, else the activity's first one), whose first
 * node starts, and is evaluating at the evaluation node. Reports in "data" the counts (totalcount,
 * sucesscount, failcount, suspendcount: started but no task handler can act), the object ids
 * ("id") and the reasons by object ("failMessageMap").
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;

public class StartEvaluatedTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> ids = ActivityAddActObjTask.toLongs((Collection<?>) params.get("evalObjectIds"));
        int nodeIndex = ((Number) params.get("nodeindex")).intValue();
        ActivityEvaluationObjectEntityService objService = new ActivityEvaluationObjectEntityService();
        Map<Long, String> failMessages = new HashMap<>(16);
        List<DynamicObject> started = new ArrayList<>(ids.size());
        int suspended = 0;
        for (DynamicObject obj : objService.loadDynamicObjectArray(ids.toArray())) {
            if (!canStart(obj)) {
                failMessages.put(obj.getLong("id"), StartFormulateTask.message("{0}（{1}）：“绩效评估>待启动”列表找不到该数据，请检查后再执行。",
                        "StartEvaluatedTask_0", obj));
            } else if (StartFormulateTask.startFlow(obj, "evalflow", "evalflowins", "2")) {
                obj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
                StartFormulateTask.setNode(obj, AssessNodeStatusEnum.EVALUATING, nodeIndex);
                started.add(obj);
                suspended += isSuspended(obj.getLong("evalflowins")) ? 1 : 0;
            } else {
                failMessages.put(obj.getLong("id"), StartFormulateTask.message("{0}（{1}）：评估流程或流程处理人未设置，无法启动。",
                        "StartEvaluatedTask_1", obj));
            }
        }
        objService.save(started.toArray(new DynamicObject[0]));
        Map<String, Object> data = new HashMap<>(8);
        data.put("totalcount", ids.size());
        data.put("sucesscount", started.size());
        data.put("failcount", ids.size() - started.size());
        data.put("suspendcount", suspended);
        data.put("id", ids);
        data.put("failMessageMap", failMessages);
        Map<String, Object> result = new HashMap<>(4);
        result.put("operationType", "1");
        result.put("data", data);
        feedbackCustomdata(result);
    }

    private static boolean canStart(DynamicObject obj) {
        long node = obj.getLong("assessnode");
        return node == AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()
                && AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(obj.getString("nodestatus"))
                || node == 0L && AssessStausEnum.JOINED.getStatus().equals(obj.getString("assessstaus"));
    }

    /** Whether none of the waiting tasks of the process has a handler who may act. */
    private static boolean isSuspended(long procId) {
        FlowHandlerDomainService handlerService = new FlowHandlerDomainService();
        return Arrays.stream(new FlowRuTaskEntityService().query("handler", new QFilter[]{new QFilter("flowruproc", "=", procId),
            new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.WAITING.getCode())})).noneMatch(task -> handlerService.queryUserIsEnable(task.getLong("handler")));
    }
}
