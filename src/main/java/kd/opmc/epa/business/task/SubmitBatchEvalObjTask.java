/*
 * Background task that submits the evaluation tasks of several evaluation objects, each with the
 * tasks merged with it. A finished, returned or expired task is not submitted and is reported
 * under its kind; a submitted one moves its flow on, and an object whose evaluation flow ends is
 * evaluated. Reports "total", "success" and "failMap" (processed, returned, expired, errorList).
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class SubmitBatchEvalObjTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Each key is a flow task id and each value is the evaluation object id of that task. The
        // loop below visits the entries in whatever order this map gives them.
        Map<Long, Long> taskMap = SerializationUtils.deSerializeFromBase64((String) params.get("taskMap"));
        // This map may be null; the check before mergeTaskIds guards that. Each value is a
        // comma-separated list of task ids merged with the key task.
        Map<Long, String> mergeTaskMap = SerializationUtils.deSerializeFromBase64((String) params.get("mergeTaskMap"));
        ActivityEvaluationObjectEntityService objService = new ActivityEvaluationObjectEntityService();
        FlowRuProcApplicationService flowService = new FlowRuProcApplicationService();
        Map<String, List<String>> failMap = new HashMap<>(8);
        // All four lists are created before the loop, so the reported failMap always holds every
        // key, even when its list is empty.
        Arrays.asList("processed", "returned", "expired", "errorList").forEach(key -> failMap.put(key, new ArrayList<>(4)));
        int success = 0;
        for (Map.Entry<Long, Long> entry : taskMap.entrySet()) {
            // The task status is fetched even for a missing object. A missing object is skipped
            // with no message, yet it still counts in the total.
            DynamicObject obj = objService.queryOne(entry.getValue());
            String status = flowService.getTaskStatus(entry.getKey());
            if (obj == null) {
                continue;
            } else if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(status)) {
                failMap.get("processed").add(StartFormulateTask.message("{0}（{1}）：任务状态为“已完成”。", "SubmitBatchEvalObjTask_0", obj));
            } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(status)) {
                failMap.get("returned").add(StartFormulateTask.message("{0}（{1}）：任务状态为“已退回”。", "SubmitBatchEvalObjTask_1", obj));
            } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(status)) {
                failMap.get("expired").add(StartFormulateTask.message("{0}（{1}）：任务状态为“已失效”。", "SubmitBatchEvalObjTask_2", obj));
            } else if (Boolean.TRUE.equals(new ActEvalObjDetailApplicationService().submitEvalTask(String.valueOf(entry.getKey()),
                    mergeTaskIds(mergeTaskMap == null ? null : mergeTaskMap.get(entry.getKey()))).get("submitSuccess"))) {
                // A task counts as a success only when the returned map holds Boolean.TRUE under
                // "submitSuccess". A null value or a missing key falls through to the errorList
                // branch.
                success++;
                // The object moves to EVALUATED, keeping its own nodeindex, only if it is still
                // EVALUATING and its evaluation flow instance has finished after this submit. In
                // every other case it is left unchanged and not saved.
                if (AssessNodeStatusEnum.EVALUATING.getStatus().equals(obj.getString("nodestatus"))
                        && StartFormulateTask.isFlowFinished(obj, "evalflowins")) {
                    StartFormulateTask.setNode(obj, AssessNodeStatusEnum.EVALUATED, obj.getInt("nodeindex"));
                    objService.updateOne(obj);
                }
            } else {
                // This message reuses the resource key of the indicator batch task's generic
                // failure text.
                failMap.get("errorList").add(StartFormulateTask.message("{0}（{1}）：提交失败。", "SubmitBatchIndicatorTask_1", obj));
            }
        }
        // The total is taskMap.size(), so skipped missing objects lower success without showing up
        // in any failure list.
        Map<String, Object> result = ActivityAddActObjTask.result(success, taskMap.size());
        result.put("failMap", failMap);
        feedbackCustomdata(result);
    }

    /**
     * For example, " 12, 34 " gives [12, 34], and null or blank gives an empty list. Any element
     * that is not a number makes Long.valueOf throw a NumberFormatException.
     */
    private static List<Long> mergeTaskIds(String mergeTaskIds) {
        return mergeTaskIds == null || mergeTaskIds.trim().isEmpty() ? new ArrayList<>(0)
                : Arrays.stream(mergeTaskIds.split(",")).map(id -> Long.valueOf(id.trim())).collect(Collectors.toList());
    }
}
