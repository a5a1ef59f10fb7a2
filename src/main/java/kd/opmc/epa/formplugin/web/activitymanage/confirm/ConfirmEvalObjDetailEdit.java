/*
 * Shows the result-confirmation details of one evaluation object that is in the confirming stage,
 * either alone or hosted in a workflow task page. Opening is refused when there is no parent page,
 * unless "skipValidate" is "true". After binding, the form adjusts the parent page's approval
 * controls and sets the title. It then opens a read-only child form in the "confirmap" container,
 * choosing the form from the activity's time-plan nodes and the object's finish type. The agree
 * and disagree buttons stay visible only while the record is CONFIRMING and the page is not from
 * the confirm list. Both actions reload the record with getModelFormDb and recheck its node and
 * status. "Confirm complete" is checked before its operation runs. "Disagree" is checked after its
 * operation, then a modal collects a reason, and its close callback runs "confirm_disagree".
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.permission.CommonUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * @Description 确认中人员绩效结果详情（单个进入）
 */

public class ConfirmEvalObjDetailEdit extends HRDataBaseEdit {

    /**
     * DISAGREE is both the disagree operation key and its button key. AGREE is used only as a
     * button key.
     */
    private static final String DISAGREE = "disagree";
    private static final String AGREE = "agree";
    private static final String CONFIRM_COMPLETE = "confirm_complete";
    /**
     * Serves as the reason dialog's form id and as the action id matched in closedCallBack.
     */
    private static final String EPA_CONFIRMTPL_DISAGREE = "epa_confirmtpl_disagree";
    /**
     * Only the value "1" is acted on, in getModelFormDb.
     */
    public static final String IS_FROM_PLATFORM_TASK = "isFromPlatformTask";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The platform-task permission call runs before the skip check, so it applies even when
        // validation is skipped.
        CommonUtils.setHasRightForPlatformTask(e);
        // 禁止用户直接输入链接访问打开页面
        String parentPageId = e.getFormShowParameter().getParentPageId();
        String skipValidate = (String) e.getFormShowParameter().getCustomParam("skipValidate");
        if (HRStringUtils.equals("true", skipValidate)) {
            return;
        }
        // An empty parent page id cancels opening and shows the message.
        if (HRStringUtils.isEmpty(parentPageId)) {
            e.setCancelMessage(ResManager.loadKDString("禁止直接链接访问。", "ConfirmEvalObjDetailEdit_10", "opmc-epa-formplugin"));
            e.setCancel(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //修改父页面样式
        workflowCssControl();
        // The title and child form are set up before the button visibility rules below.
        formRender();

        // The page id containing "confirmlist" is taken to mean the form was opened from the
        // confirm list.
        if (!AssessNodeStatusEnum.CONFIRMING.getStatus().equals(getModel().getValue("nodestatus"))||getView().getPageId().contains("confirmlist")) {
            //非确认中或来自确认列表，隐藏认同、不认同按钮
            getView().setVisible(Boolean.FALSE,DISAGREE,AGREE);
        }
        //非来自确认列表且流程不在进行中时，校验任务是否已失效
        if (!getView().getPageId().contains("confirmlist") && !WorkflowServiceHelper.inProcess(String.valueOf(getModel().getValue("id")))) {
            // An id of 0 counts as no node. A node id below the confirming node's id means the
            // record is at an earlier node, so the task is shown as no longer valid.
            DynamicObject assessNode = (DynamicObject) getModel().getValue("assessnode");
            if (assessNode != null && assessNode.getLong("id") != 0 && assessNode.getLong("id") < AssessNodeStatusEnum.CONFIRMING.getNodeId()) {
                getView().showErrorNotification(ResManager.loadKDString("该确认任务已失效", "ConfirmEvalObjDetailEdit_0", "opmc-epa-formplugin"));
                getView().setVisible(Boolean.FALSE,DISAGREE,AGREE);
            }
        }
    }

    private void workflowCssControl() {
        // Without a parent view nothing is changed there.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            Control toolbarap = parentView.getControl("flexpanelap6");
            // The host panel is hidden and the parent title set only when that panel exists on the
            // parent.
            if (toolbarap != null) {
                //隐藏父页面面板并设置标题
                parentView.setVisible(Boolean.FALSE, "flexpanelap6");
                parentView.setFormTitle(new LocaleString(ResManager.loadKDString("{0}的结果确认详情", "ConfirmEvalObjDetailEdit_1", "opmc-epa-formplugin", getModel().getDataEntity().getString("perffile.name"))));
            }
            //处理意见：修改标题
            ComboEdit comboDecision = parentView.getControl("combo_decision");
            if (comboDecision != null) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("caption", new LocaleString(ResManager.loadKDString("任务处理", "ConfirmEvalObjDetailEdit_2", "opmc-epa-formplugin")));
                // Only the caption of the parent's decision combo is replaced.
                parentView.updateControlMetadata("combo_decision", map);
            }
            //处理意见——备注
            Label labelap3 = parentView.getControl("labelap3");
            if (labelap3 != null) {
                labelap3.setText(ResManager.loadKDString("备注", "ConfirmEvalObjDetailEdit_3", "opmc-epa-formplugin"));
            }
            //处理意见-- msg_approval
            Control msgApproval = parentView.getControl("msg_approval");
            if (msgApproval != null) {
                //限制最多100个字符并设置空值提示
                Map<String, Object> map = new HashMap<>(16);
                Map<String, Object> item = new HashMap<>(16);
                // Note input is capped at 100 characters and given an empty-value hint.
                item.put("maxlength", 100);
                item.put("emptytip", ResManager.loadKDString("请输入备注", "ConfirmEvalObjDetailEdit_4", "opmc-epa-formplugin"));
                map.put("item", item);
                parentView.updateControlMetadata("msg_approval", map);
            }
            // Sends the updates made to the parent view, which is a different view from this one.
            getView().sendFormAction(parentView);
        }
    }

    private void formRender() {
        getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}的结果确认详情", "ConfirmEvalObjDetailEdit_1", "opmc-epa-formplugin", getModel().getDataEntity().getString("perffile.name"))));

        // 根据页签布局打开对应的界面
        DynamicObject evalObj = getModelFormDb();
        if (evalObj == null) {
            return;
        }
        Long pkId = evalObj.getLong("id");
        BaseShowParameter show = new BaseShowParameter();
        // The form id depends on the activity's nodes and the object's finish type; see getFormId.
        show.setFormId(getFormId(evalObj));
        show.setPkId(pkId);
        show.setCustomParam("id", pkId);
        show.getOpenStyle().setShowType(ShowType.InContainer);
        show.getOpenStyle().setTargetKey("confirmap");
        //自定义参数，包含权限等级
        show.setCustomParam("permMap", getPermMap(evalObj));
        show.setCustomParam("activity", evalObj.getLong("activity.id"));
        show.setHasRight(true);
        // The child always opens read-only with rights granted.
        show.setBillStatus(BillOperationStatus.VIEW);
        //来自平台待办时传递权限参数
        CommonUtils.setHasRightForPlatformTask(getView().getFormShowParameter(), show);
        getView().showForm(show);
    }

    private String getFormId(DynamicObject evalObj) {
        Long activityId = evalObj.getLong("activity.id");
        AssessActivityEntityService activityService = new AssessActivityEntityService();
        DynamicObject activityDy = activityService.queryScoreAndLevelConfigByActivity(activityId);
        DynamicObjectCollection timeplanentry = activityDy.getDynamicObjectCollection("timeplanentry");
        boolean isContainEval = false;
        boolean isContainMp = false;
        // Each flag is only ever set to true, so scanning backwards gives the same result as
        // scanning forwards.
        for (int i = timeplanentry.size()-1; i >= 0; i--) {
            DynamicObject entry = (DynamicObject) timeplanentry.get(i);
            if (entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId()){
                isContainEval = true;
            }else if(entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.PERF_SUM.getNodeId()){
                isContainMp = true;
            }
        }
        //不含绩效汇总：直接打开绩效确认项
        if (!isContainMp){
            if (HRStringUtils.equals(EvalfinishtypeEnum.HANDWORK_INPUT.getType(), evalObj.getString("evalfinishtype"))
                    || HRStringUtils.equals(EvalfinishtypeEnum.NOPART_EVAL.getType(), evalObj.getString("evalfinishtype"))
                    || ListUtils.calibImportNotContainEval(evalObj)
                    || evalObj.getBoolean("iscalibadd")) {
                // 只有汇总结果
                return "epa_confirmmsg_suminfo";
            } else {
                return "epa_confirmmsg_info";
            }
        }
        //直接打开综合绩效确认项
        if (isContainEval && !(HRStringUtils.equals(EvalfinishtypeEnum.HANDWORK_INPUT.getType(), evalObj.getString("evalfinishtype"))
                || HRStringUtils.equals(EvalfinishtypeEnum.NOPART_EVAL.getType(), evalObj.getString("evalfinishtype")))&& evalObj.getBoolean("iscurperiod")
                && !ListUtils.calibImportNotContainEval(evalObj)
                && !evalObj.getBoolean("iscalibadd")){
            //综合绩效等级+结果确认等级
            return "epa_confirmmsg_mpinfo";
        }else {
            // 只有汇总结果
            return "epa_confirmmsg_mpsuminfo";
        }
    }

    private Map<String, Object> getPermMap(DynamicObject evalObj) {
        // Opening from the confirm list passes an empty permission map.
        if (getView().getPageId().contains("confirmlist")) {
            return new HashMap<String, Object>(16);
        }
        // The person id comes from the reloaded record, and the activity id from the form's own
        // model.
        return ListUtils.queryPermSettingByPersonId(evalObj.getLong("person.id"), getModel().getDataEntity().getLong("activity.id"),
                AssessNodeStatusEnum.CONFIRMING.getNodeId());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        //结果确认完成
        if (HRStringUtils.equals(CONFIRM_COMPLETE, operateKey)) {
            agreeHandleBeforeDoOperation(args);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Any other operation key falls through to the default and is ignored.
        switch (operateKey) {
            case DISAGREE:
                //结果不认同
                disagreeHandle();
                break;
            case CONFIRM_COMPLETE:
                //结果确认完成
                agreeHandleAfterDoOperation(afterDoOperationEventArgs);
                break;
            default:
                break;
        }
    }

    private void disagreeHandle() {
        //结果不认同
        DynamicObject evalObj = getModelFormDb();
        if (evalObj == null) {
            return;
        }
        DynamicObject assessNode = evalObj.getDynamicObject("assessnode");
        // The record must sit at the confirming node and also still have CONFIRMING status. A
        // record at that node with another status gets a tip, and any other node gets the "task no
        // longer valid" error.
        if (assessNode != null && assessNode.getLong("id") == AssessNodeStatusEnum.CONFIRMING.getNodeId().longValue()) {
            if (!AssessNodeStatusEnum.CONFIRMING.getStatus().equals(evalObj.getString("nodestatus"))) {
                getView().showTipNotification(ResManager.loadKDString("确认状态已改变，不支持执行此操作。", "ConfirmEvalObjDetailEdit_5", "opmc-epa-formplugin"));
                return;
            }
            //弹窗输入不认同原因
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(EPA_CONFIRMTPL_DISAGREE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback is tagged with the dialog's form id so closedCallBack can
            // recognise it.
            showParameter.setCloseCallBack(new CloseCallBack(this, EPA_CONFIRMTPL_DISAGREE));
            //来自平台待办时传递权限参数
            CommonUtils.setHasRightForPlatformTask(getView().getFormShowParameter(),showParameter);
            getView().showForm(showParameter);
        } else {
            //当前不在确认节点，任务已失效
            getView().showErrorNotification(ResManager.loadKDString("该确认任务已失效", "ConfirmEvalObjDetailEdit_0", "opmc-epa-formplugin"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Closing the dialog without returning data does nothing.
        if (returnData == null) {
            return;
        }
        //结果不认同原因录入弹窗
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), EPA_CONFIRMTPL_DISAGREE)) {
            // The returned reason is stored as "description" before the entity is passed to the
            // locally invoked "confirm_disagree" operation.
            getModel().getDataEntity().set("description", returnData);
            OperationResult operationResult = new OperationServiceImpl().localInvokeOperation("confirm_disagree", new DynamicObject[]{getModel().getDataEntity(true)}, OperateOption.create());
            operationResultHandle(operationResult,
                    ResManager.loadKDString("结果不认同，已反馈。", "ConfirmEvalObjDetailEdit_6", "opmc-epa-formplugin"));
        }
    }

    /**
     * Repeats the node and status checks of disagreeHandle, but cancels the operation instead of
     * opening a dialog. A missing record also cancels it.
     */
    private void agreeHandleBeforeDoOperation(BeforeDoOperationEventArgs args) {
        //结果认同
        DynamicObject evalObj = getModelFormDb();
        if (evalObj == null) {
            args.setCancel(true);
            return;
        }
        DynamicObject assessNode = evalObj.getDynamicObject("assessnode");
        if (assessNode != null && assessNode.getLong("id") == AssessNodeStatusEnum.CONFIRMING.getNodeId().longValue()) {
            if (!AssessNodeStatusEnum.CONFIRMING.getStatus().equals(evalObj.getString("nodestatus"))) {
                getView().showTipNotification(ResManager.loadKDString("确认状态已改变，不支持执行此操作。", "ConfirmEvalObjDetailEdit_5", "opmc-epa-formplugin"));
                args.setCancel(true);
            }
        } else {
            //当前不在确认节点，任务已失效
            getView().showErrorNotification(ResManager.loadKDString("该确认任务已失效", "ConfirmEvalObjDetailEdit_0", "opmc-epa-formplugin"));
            args.setCancel(true);
        }
    }

    private void agreeHandleAfterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        operationResultHandle(operationResult,
                ResManager.loadKDString("结果确认已完成", "ConfirmEvalObjDetailEdit_7", "opmc-epa-formplugin"));
    }

    private void operationResultHandle(OperationResult operationResult, String successStr) {
        // On failure the error text comes from ListUtils.getOperationResultErrorMes. On success
        // both buttons are hidden so the action cannot be sent again from this form.
        if (!operationResult.isSuccess()) {
            String operationResultErrorMes = ListUtils.getOperationResultErrorMes(operationResult);
            getView().showErrorNotification(operationResultErrorMes);
        } else {
            getView().showSuccessNotification(successStr);
            //执行成功后，隐藏按钮
            getView().setVisible(Boolean.FALSE,AGREE,DISAGREE);
        }
    }

    private DynamicObject getModelFormDb() {
        FormShowParameter parameter = getView().getFormShowParameter();
        Long pkId = getModel().getDataEntity().getLong("id");
        // When the model has no id, the "pkId" custom parameter is parsed as a Long. For platform
        // tasks, flagged by "1", the bill's pkId is read instead.
        if (pkId == null || pkId == 0L) {
            String pkIdStr = (String) parameter.getCustomParam("pkId");
            if (pkIdStr == null) {
                String isFromPlatformTask = (String)parameter.getCustomParam(IS_FROM_PLATFORM_TASK);
                if ("1".equals(isFromPlatformTask)) {
                    BillShowParameter billShowParameter = (BillShowParameter)getView().getFormShowParameter();
                    pkIdStr = (String) billShowParameter.getPkId();
                }
            }
            if (pkIdStr != null) {
                pkId = Long.valueOf(pkIdStr);
            }
        }
        ActivityEvaluationObjectDomainService evalObjService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjs = evalObjService.queryEvalObjWithScoreById(Collections.singletonList(pkId));
        // A missing record shows an error with the person's name and returns null. Every caller
        // stops on null.
        if (evalObjs == null || evalObjs.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("{0}的评估记录不存在。", "ConfirmEvalObjDetailEdit_8", "opmc-epa-formplugin",
                    getModel().getDataEntity().getString("perffile.name")));
            return null;
        }
        return evalObjs[0];
    }

}
