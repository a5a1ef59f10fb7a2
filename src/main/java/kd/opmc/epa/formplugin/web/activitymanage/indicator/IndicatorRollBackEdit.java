/*
 * Runs the rollback dialog for indicator tasks. beforeDoOperation blocks the operation when the
 * single task has already expired. After a successful "confirm", a single task is rolled back
 * synchronously. A batch, given as comma-separated ids in batchTaskIds, is handed to a background
 * job whose result comes back in closedCallBack. confirmCallBack refreshes the opener after the
 * expired-task message is dismissed. The taskId, batchTaskIds and objId custom parameters and the
 * model's "reason" field are read by several of these methods.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.task.RollbackBatchIndicatorTask;
import kd.opmc.epa.common.utils.DispatchUtil;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 指标数据退回
 */
public class IndicatorRollBackEdit extends AbstractFormPlugin {
    /**
     * Close-back id handed to the background dispatch so the job's result returns through
     * closedCallBack.
     */
    private static final String ROLLBACK_TASK_CLOSE_BACK = "rollback_task_close_back";
    /**
     * Callback id of the expired-task message; confirmCallBack matches on it to refresh the parent
     * views.
     */
    private static final String CHECK_EXPIRED = "checkExpired";

    /**
     * Runs before every operation on this form, not only the rollback, and checks only the single
     * taskId. Batch openings without a taskId skip the check entirely.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String taskIdStr = (String)formShowParameter.getCustomParam("taskId");
        if (HRStringUtils.isEmpty(taskIdStr)) {
            // 校验任务id是否为空
            return;
        }
        // A non-numeric taskId makes parseLong throw; a value of 0 skips the status check.
        Long taskId = Long.parseLong(taskIdStr);
        if (taskId != null && taskId != 0) {
            // 每次点击退回，都需要校验当前任务是否已经被处理或失效了
            ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
            DynamicObject task = activityEvaluationObjectDomainService.getTask(taskId);
            int taskStatus = task.getInt("taskstatus");
            // The enum code is a string, so it is parsed before being compared with the stored
            // integer status.
            if (Integer.parseInt(FlowRuTaskStatusEnum.EXPIRED.getCode()) == taskStatus) {
                String text = ResManager.loadKDString("该任务处理失败\r\n失败原因可能有以下2点：\r\n1、该任务已被同一处理角色处理人处理，提交失效\r\n2、您当前任务处理权限已被修改", "IndicatorRollBackEdit_0", "opmc-epa-formplugin", new Object[0]);
                this.getView().showMessage(text, "", MessageTypes.Default, new ConfirmCallBackListener(CHECK_EXPIRED, this));
                //中断操作
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only a successful "confirm" starts a rollback; any other operation key, or a failed or
        // empty result, does nothing here.
        boolean isOperationSuccess = HRStringUtils.equals(operateKey, "confirm") && !HRObjectUtils.isEmpty(operationResult) && operationResult.isSuccess();
        if(isOperationSuccess){
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String batchTaskIds = (String)parameter.getCustomParam("batchTaskIds");
            // A non-empty batchTaskIds selects the batch path even when a taskId is also present.
            if (HRStringUtils.isEmpty(batchTaskIds)) {
                // 单条
                rollbackEvaTask();

            } else {
                // 批量
                batchRollback(args);
            }
        }
    }

    /**
     * Wraps the single id in a list for batchRollbackTasks. A code of "-1" reports the service
     * message. A code of "1" succeeds unless the validate map holds a message for this task. Any
     * other code, or a null result, shows nothing and leaves the dialog open.
     */
    private void rollbackEvaTask() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String taskId = (String) formShowParameter.getCustomParam("taskId");
        if(HRStringUtils.isBlank(taskId)){
            return;
        }
        Long taskIdLong = Long.parseLong(taskId);
        List<Long> taskList = new ArrayList<>(10);
        taskList.add(taskIdLong);

        String reason = this.getView().getModel().getDataEntity().getString("reason");
        FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
        FlowValidateResultBo resultBo = flowRuProcApplicationService.batchRollbackTasks(taskList,reason);
        if(resultBo != null) {
            String resultBoCode = resultBo.getCode();
            if ("-1".equals(resultBoCode)) {
                // When the parent was opened from the workbench, the error is shown on the
                // workbench two levels up; otherwise it is shown as a tip on this dialog.
                if(HRStringUtils.equals(getView().getParentView().getFormShowParameter().getParentFormId(),"epa_indicatorworkbench")){
                    getView().getParentView().getParentView().showErrorNotification(resultBo.getMessage());
                }else{
                    getView().showTipNotification(resultBo.getMessage());
                }
            } else if ("1".equals(resultBoCode)) {
                Map<Long, String> validateMap = resultBo.getValidateMap();
                // For example, for task 5, an empty map or {6:"x"} counts as success, while
                // {5:"locked"} shows "locked" and keeps the dialog open.
                if (validateMap == null || validateMap.isEmpty() || HRStringUtils.isBlank(validateMap.get(taskIdLong))) {
                    Long objId = (Long) formShowParameter.getCustomParam("objId");
                    //权重更新
                    ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
                    // Weights and indicator scores are recomputed before the parent is refreshed,
                    // so the refresh shows the updated values.
                    appService.updateWeightAndIndctrScore(objId);

                    //成功信息
                    String tips = ResManager.loadKDString("退回成功", "IndicatorRollBackEdit_1", "opmc-epa-formplugin", new Object[0]);
                    getView().getParentView().showSuccessNotification(tips);

                    getView().getParentView().setStatus(OperationStatus.VIEW);
                    //刷新父页面数据
                    getView().getParentView().invokeOperation("refresh");
                    // The parent's status change and refresh are issued from this view's request,
                    // so sendFormAction is needed to push them to the parent on the client.
                    getView().sendFormAction(getView().getParentView());

                    if(HRStringUtils.equals(getView().getParentView().getFormShowParameter().getParentFormId(),"epa_indicatorworkbench")){

                        getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("退回成功", "IndicatorRollBackEdit_1", "opmc-epa-formplugin", new Object[0]));
                        getView().getParentView().getParentView().invokeOperation("refresh_entry");
                        getView().sendFormAction(getView().getParentView().getParentView());
                    }
                    getView().close();

                } else {
                    String msg = validateMap.get(taskIdLong);
                    getView().showTipNotification(msg);
                }
            }
        }

    }

    /**
     * Task ids are parsed from the comma string, so "11,12" gives [11, 12]. A leading comma, as in
     * ",11", yields an empty piece and parseLong throws. Only the tasks returned by queryTaskInfos
     * are dispatched, each keyed to its evaluation object through "flowruproc.actevalobj".
     * Collectors.toMap throws IllegalStateException if the query returns the same id twice.
     */
    private void batchRollback(AfterDoOperationEventArgs args) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String taskIdsStr = (String) formShowParameter.getCustomParam("batchTaskIds");
        String[] taskIds = taskIdsStr.split(",");
        List<Long> taskList = Arrays.stream(taskIds).map(taskIdStr -> Long.parseLong(taskIdStr)).collect(Collectors.toList());
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
        DynamicObject[] taskDys = actEvalObjDetailApplicationService.queryTaskInfos(taskList);
        List<Long> objIds = Arrays.stream(taskDys).map(dyc -> dyc.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        List<Long> taskDysIds = Arrays.stream(taskDys).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        Map<Long, Long> objMap = Arrays.stream(taskDys).collect(Collectors.toMap(dyc -> dyc.getLong("id"), dyc -> dyc.getLong("flowruproc.actevalobj")));
        String reason = this.getView().getModel().getDataEntity().getString("reason");
        // 派发批量退回后台任务
        validateDispatch(objIds, taskDysIds, objMap, reason);
    }

    /**
     * Lists and the task-to-object map go to the job as Base64 strings, while the reason is passed
     * as plain text. The job runs in the background and reports back under
     * ROLLBACK_TASK_CLOSE_BACK.
     */
    private void validateDispatch(List<Long> objIds, List<Long> taskIds, Map<Long, Long> objMap, String reason) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("evaluationObjectIds", SerializationUtils.serializeToBase64(objIds));
        params.put("taskIds", SerializationUtils.serializeToBase64(taskIds));
        params.put("objMap",SerializationUtils.serializeToBase64(objMap));
        params.put("reason", reason);
        String kdString = ResManager.loadKDString("指标制定", "IndicatorRollBackEdit_2","opmc-epa-formplugin", new Object[0]);
        DispatchUtil.dispatch(this, params , RollbackBatchIndicatorTask.class.getName(), kdString,false, ROLLBACK_TASK_CLOSE_BACK);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Returns without a "taskinfo" key are ignored. Otherwise the "data" string inside
        // taskinfo is parsed a second time as JSON to read msgList, success, fail and total.
        if(!ObjectUtils.isEmpty(returnData)){
            if(returnData instanceof Map ) {
                Map<String, Object> resultMap = (Map<String, Object>) returnData;
                if(!resultMap.containsKey("taskinfo")){
                    return;
                }
                JSONObject taskInfo = JSONObject.parseObject(String.valueOf(resultMap.get("taskinfo")));
                JSONObject resultDate = JSONObject.parseObject((String) taskInfo.get("data"));
                List<String> msGs = (List<String>) resultDate.get("msgList");
                Integer success = (Integer) resultDate.get("success");
                Integer fail = (Integer) resultDate.get("fail");
                Integer total = (Integer) resultDate.get("total");
                IFormView view = this.getView();
                // For example, total 3, success 2 and fail 1 give "数据总条数：3，退回成功：2，失败：1。", with
                // each per-task message on its own line in the details.
                view.showMessage(ResManager.loadKDString("数据总条数：{0}，退回成功：{1}，失败：{2}。", "IndicatorRollBackEdit_3", "opmc-epa-formplugin", new Object[]{total, success, fail}), String.join("\n",msGs), MessageTypes.Default);
                // The parent refresh is pushed before this dialog closes, and the close itself is
                // pushed with sendFormAction on this view.
                getView().getParentView().invokeOperation("refresh");
                getView().sendFormAction(getView().getParentView());
                view.close();
                view.sendFormAction(view);
            }
        }

    }

    /**
     * In the workbench case only the workbench entry list is refreshed and this dialog stays open.
     * Otherwise the parent is switched to view mode and refreshed, and this dialog closes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(HRStringUtils.equals(CHECK_EXPIRED, callBackId)) {

            //刷新父页面数据
            if(HRStringUtils.equals(getView().getParentView().getFormShowParameter().getParentFormId(),"epa_indicatorworkbench")){
                //刷新列表
                getView().getParentView().getParentView().invokeOperation("refresh_entry");
                getView().sendFormAction(getView().getParentView().getParentView());
            }else {
                getView().getParentView().setStatus(OperationStatus.VIEW);
                //刷新父页面数据
                getView().getParentView().invokeOperation("refresh");
                getView().sendFormAction(getView().getParentView());

                getView().close();
            }
        }
    }
}
