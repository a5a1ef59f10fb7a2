/*
 * Background task that submits indicator tasks (formulation, audit, confirmation) of several
 * evaluation objects: a task must be waiting or in hand; with validation on, the object's
 * indicators must fill the must-input fields of their areas and their weights must add up (an
 * object the user let through without indicators is not checked). A submitted task moves its flow
 * on, the object's weights are worked out again, and an object whose formulation flow ends is
 * formulated. The result (msgList, success, fail, total, successObj...) passes the extension point
 * SubmitBatchIndicatorResultService before it is reported.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService;
import kd.opmc.epa.business.task.extpoint.impl.SubmitBatchIndicatorResultServiceImpl;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class SubmitBatchIndicatorTask extends AbstractTask {

    /**
     * The full key is this prefix, then the area's areareg id, "_", and its areaconf id. For
     * example, areareg 1 and areaconf 5 give "indicatorMustInput_1_5".
     */
    private static final String MUST_INPUT_KEY = "indicatorMustInput_";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The task ids set the order of processing. taskMap turns each task id into its evaluation
        // object id.
        List<Long> taskIds = SerializationUtils.deSerializeFromBase64((String) params.get("taskIds"));
        Map<Long, Long> taskMap = SerializationUtils.deSerializeFromBase64((String) params.get("taskMap"));
        Map<String, List<String>> mustInputMap = SerializationUtils.deSerializeFromBase64((String) params.get("indicatorMustInputMap"));
        // Objects listed here were let through by the user, so validation skips them. A null list
        // means none were.
        List<Long> confirmed = SerializationUtils.deSerializeFromBase64((String) params.get("verifyEvalObjIds"));
        // Validation is skipped only when doValidate is exactly the String "false". An absent
        // value, or Boolean.FALSE, still validates, because String.equals returns false for a
        // Boolean.
        boolean validate = !"false".equals(params.get("doValidate"));
        FlowRuProcApplicationService flowService = new FlowRuProcApplicationService();
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        ActivityEvaluationObjectEntityService objService = new ActivityEvaluationObjectEntityService();
        List<String> msgList = new ArrayList<>(4);
        List<Long> objIds = new ArrayList<>(taskIds.size());
        List<Long> successObj = new ArrayList<>(taskIds.size());
        for (Long taskId : taskIds) {
            DynamicObject obj = objService.queryOne(taskMap.get(taskId));
            // A missing object gets no message, but it still counts in the total and in fail.
            if (obj == null) {
                continue;
            }
            // The id is recorded before any check, so evaluationObjectIds also holds the objects
            // that fail.
            objIds.add(obj.getLong("id"));
            String status = flowService.getTaskStatus(taskId);
            List<String> errors = new ArrayList<>(2);
            // Only waiting or in-hand tasks can be submitted. For any other status, the message
            // shows the enum's text, or the raw code when the code matches no enum value.
            if (!FlowRuTaskStatusEnum.WAITING.getCode().equals(status) && !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status)) {
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(status);
                errors.add(StartFormulateTask.message("{0}（{1}）：任务状态为“{2}”，不支持提交。", "SubmitBatchIndicatorTask_0", obj,
                        taskStatus == null ? status : taskStatus.getText()));
            } else if (validate && (confirmed == null || !confirmed.contains(obj.getLong("id")))) {
                // Both checks run, so the user sees every indicator problem and every empty
                // must-input field in one pass instead of the first one only.
                errors.addAll(appService.checkSubmitIndicator(new DynamicObject[]{obj}));
                errors.addAll(checkMustInput(obj, mustInputMap));
            }
            // submitTask is reached only when there are no errors. A false return from it leads to
            // the generic failure message.
            if (errors.isEmpty() && flowService.submitTask(taskId)) {
                successObj.add(obj.getLong("id"));
                // Weights and indicator scores are worked out again for each submitted object,
                // including objects whose node does not change.
                appService.updateWeightAndIndctrScore(obj.getLong("id"));
                // The object becomes TARGET_FORMULATED, keeping its own nodeindex, only if it is
                // still formulating and its formulation flow instance has finished. Otherwise
                // nothing is saved here.
                if (AssessNodeStatusEnum.TARGET_FORMULATING.getStatus().equals(obj.getString("nodestatus"))
                        && StartFormulateTask.isFlowFinished(obj, "formulateflowins")) {
                    StartFormulateTask.setNode(obj, AssessNodeStatusEnum.TARGET_FORMULATED, obj.getInt("nodeindex"));
                    objService.updateOne(obj);
                }
            } else {
                // A failed object adds its own error messages, or one generic message when the
                // only failure was submitTask returning false.
                msgList.addAll(errors.isEmpty() ? Collections.singletonList(
                        StartFormulateTask.message("{0}（{1}）：提交失败。", "SubmitBatchIndicatorTask_1", obj)) : errors);
            }
        }
        // The extension method takes a HashMap, so the base result is copied into one before the
        // extra keys are added.
        HashMap<String, Object> resultMap = new HashMap<>(ActivityAddActObjTask.result(successObj.size(), taskIds.size()));
        // Fail is the total minus the submitted objects. For example, 5 tasks with 1 missing
        // object, 1 rejected task and 3 submitted give fail 2 but only one message in msgList.
        resultMap.put("fail", taskIds.size() - successObj.size());
        resultMap.put("msgList", msgList);
        resultMap.put("evaluationObjectIds", objIds);
        resultMap.put("taskMap", taskMap);
        resultMap.put("successObj", successObj);
        // SubmitBatchIndicatorResultServiceImpl is passed as the default implementation. The
        // result of a registered replacement is reported if present.
        List<Map<String, Object>> reported = HRPlugInProxyFactory.create(new SubmitBatchIndicatorResultServiceImpl(),
                SubmitBatchIndicatorResultService.class, "kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService#submitTaskResult",
                null).callReplaceIfPresent(service -> service.submitTaskResult(resultMap));
        // An empty list or a null first element falls back to the map built here.
        feedbackCustomdata(reported.isEmpty() || reported.get(0) == null ? resultMap : reported.get(0));
    }

    /** A message for each must-input field (by area kind and configuration) an indicator of the object leaves empty. */
    private static List<String> checkMustInput(DynamicObject obj, Map<String, List<String>> mustInputMap) {
        List<String> errors = new ArrayList<>(2);
        for (DynamicObject area : obj.getDynamicObjectCollection("areaentry")) {
            // An area with no must-input configuration, or with no map at all, is skipped without
            // any check.
            List<String> fields = mustInputMap == null ? null
                    : mustInputMap.get(MUST_INPUT_KEY + area.getLong("areareg") + "_" + area.getLong("areaconf"));
            // An areareg with no matching AreaRegEnum leaves the instance null, so that area is
            // skipped too.
            AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg"));
            // The area's indicator instance is loaded from the page that its area kind uses, by
            // the area's "areains" id.
            DynamicObject instance = fields == null || areaReg == null ? null
                    : new HRBaseServiceHelper(areaReg.getEvalObjAreaPageIdOfAssign()).queryOne(area.getLong("areains"));
            if (instance == null) {
                continue;
            }
            for (DynamicObject indicator : instance.getDynamicObjectCollection("entryentity")) {
                // A field counts as empty when it is null or its string is blank. Only the first
                // empty field of each indicator gives a message, so an indicator with three empty
                // fields reports one, naming that field's key.
                fields.stream().filter(field -> indicator.get(field) == null || indicator.getString(field).trim().isEmpty()).findFirst()
                        .ifPresent(field -> errors.add(StartFormulateTask.message("{0}（{1}）：指标的必填项“{2}”未填写。",
                                "SubmitBatchIndicatorTask_2", obj, field)));
            }
        }
        return errors;
    }
}
