/*
 * Backs the detail list of target-formulation tasks: it limits the rows to one activity, flow and
 * node, fills the duration and co-handler columns, and gates the handler, cooperator, urge, send
 * and return operations. A user's click is first intercepted in beforeDoOperation, which cancels
 * it and opens a confirm box or a modal dialog. confirmCallBack or closedCallBack then re-invokes
 * the same operation key with "systeminvoke" set to "true", so the second pass skips the
 * interception and reaches the server operation. afterDoOperation refreshes the list and restores
 * the row position cached before the operation. The cooperator map is shared state:
 * beforePackageData fills it for a page, and packageData reads it for each cell.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 制定任务明细列表
 */
public class FormulateDetailList extends FormulateBaseList {

    /**
     * Field key of the role-name filter field; filterContainerBeforeF7Select compares it to narrow
     * that field's F7 choices to the current flow node.
     */
    private static final String ROLE_NAME = "flowrurole.flowdefrole.rolename";  // 流程角色的名称的长编码
    /**
     * Task id to co-handler display text for the page being packaged; it is replaced only when a
     * page has rows, and packageData also checks it for null.
     */
    private Map<Long,String> COOPERATOR_MAP = new HashMap<>(16);

    /**
     * 列表查询过滤
     *
     * @param event the param event
     */
    @Override
    public void setFilter(SetFilterEvent event) {

        // 获取当前节点序号
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeseq");

        // The node sequence comes from the "nodeseq" show parameter and is cast to Integer, so the
        // opener must pass an Integer there.
        QFilter nodeIndexFilter = new QFilter("pbs_flowrunode.index", "=", nodeIndex);

        // Keeps only rows whose iscotask flag is "0"; co-handler data reaches the list through the
        // cohandler column instead.
        QFilter isCooperatorTask = new QFilter("iscotask", "=", "0");

        // Activity id from the show parameter; a value that is not a Long fails the cast here.
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        QFilter activityFilter = new QFilter("activity", "=", activityId);

        // Accepts two alternatives, each requiring status, assess node and node index to match the
        // same stage: either all three match the formulating stage or all three match the
        // formulated stage.
        QFilter nodeStatusFilter = new QFilter("epa_actevalobj.nodestatus",
                "=", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                .and("epa_actevalobj.assessnode", "=", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATING.getLabId()))
                .and("epa_actevalobj.nodeindex", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())
                .or(new QFilter("epa_actevalobj.nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                .and("epa_actevalobj.assessnode", "=", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATED.getLabId()))
                .and("epa_actevalobj.nodeindex", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()))
                ;

        // Limits rows to the formulation flow passed in by the opener under "formulateflow".
        Long evalFlowId = (Long) getView().getFormShowParameter().getCustomParam("formulateflow");
        QFilter evalFlowFilter = new QFilter("epa_actevalobj.formulateflow", "=", evalFlowId);

        // Appended to the event's filter list, so they combine with filters the list already
        // carries.
        event.getQFilters().add(isCooperatorTask);
        event.getQFilters().add(nodeIndexFilter);
        event.getQFilters().add(activityFilter);
        event.getQFilters().add(nodeStatusFilter);
        event.getQFilters().add(evalFlowFilter);
        // 查询-排序
        event.setOrderBy("taskstatus desc");

    }

    /**
     * Runs once per page before the cells are packaged, so the co-handler lookup costs one service
     * call per page rather than one per row.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        if (!pageData.isEmpty()){
            // Collects the primary keys of every row on the current page; these are the task ids
            // that the map is keyed by.
            List<Long> taskIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            // The map returned here is read back cell by cell in packageData for the "cohandler"
            // column.
            COOPERATOR_MAP = actEvalObjManageApplicationService.getTasksCooperator(taskIds);
        }
    }

    /**
     * Called once per cell; the column's field key decides which computed value, if any, replaces
     * the displayed text.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // 获取当前行对象
        DynamicObject rowData = evt.getRowData();
        // 当前列
        AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();
        // 列字段标识
        String fieldKey = source.getFieldKey();
        // The duration column shows the days since the row's last status change, e.g. an interval
        // of 3 days is displayed as "3d".
        if (HRStringUtils.equals(fieldKey, "duration")) {
            Date date = rowData.getDate("updatestatustime");
            int intervalDays = DateUtils.getIntervalDays(date, new Date());
            evt.setFormatValue(intervalDays + "d");
        }

        // 组装数据：协办人
        if (HRStringUtils.equals(fieldKey, "cohandler")) {
            // Blank by default, so tasks without a map entry, or an empty or null map, show
            // nothing instead of the raw field value.
            evt.setFormatValue("");
            if (COOPERATOR_MAP != null && !COOPERATOR_MAP.isEmpty()){
                Long taskId = rowData.getLong("id");
                // Looks up the row's own id; a task without co-handlers maps to null and is shown
                // as an empty string.
                evt.setFormatValue((COOPERATOR_MAP.get(taskId) == null) ? "":COOPERATOR_MAP.get(taskId));
            }
        }
    }

    /**
     * Dispatches the clicked operation to its pre-handler; most handlers cancel the first,
     * user-initiated call and resume it later through a callback.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 父界面需关闭时直接跳过
        if (super.isCloseParentView()) {
            // Nothing is intercepted or cached when the parent view is about to close.
            return;
        }

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // An operation key not listed here passes through unchanged and is left to the base class.
        switch (operateKey) {
            case "urging":// 催办
                handleUrging(args);
                break;
            case "sendprocessingtask": // 发送制定任务
                handleSendHandlerTask(args);
                break;
            case "addhandler": // 新增制定人
                handleSetFormulator(args, "addhandler");
                break;
            case "adjusthandler": // 调整制定人
                handleSetFormulator(args, "adjusthandler");
                break;
            case "delhandler": // 删除制定人
                delHandlerBeforeOp(args);
                break;
            case "returnformulate": // 退回制定人
                returnFormulateOp(args);
                break;
            case "adjcooperator": // 调整协办人
                if (!checkActivityPermission()) {
                    args.setCancel(true);
                    break;
                }
                cooperatorSetFormulator(args,"adjcooperator");
                break;
            case "delcooperator": // 删除协办人
                // Only adjcooperator, delcooperator and setcooperator check the permission before
                // any dialog opens; urging, send and delhandler check it after confirmation.
                if (!checkActivityPermission()) {
                    args.setCancel(true);
                    break;
                }
                delCooperatorBeforeOp(args);
                break;
            case "setcooperator": // 设置协办人
                if (!checkActivityPermission()) {
                    args.setCancel(true);
                    break;
                }
                cooperatorSetFormulator(args, "setcooperator");
                break;
            default:
                break;
        }
        // 操作前缓存行
        ActManageUtils.cacheRowBeforeOp((ListView) getView(), args, "addhandler", "adjusthandler");
    }

    /**
     * 退回制定人前置处理
     */
    private void returnFormulateOp(BeforeDoOperationEventArgs args) {
        // Primary keys of the selected rows, the task ids the service validates.
        List<Object> taskIdList = getSelectIdList();

        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // Each non-empty entry is a reason the selection cannot be returned; every message is
        // shown and the operation stops before the reason dialog opens.
        List<String> validateList = actEvalObjManageApplicationService.validateTaskOfReturnFormulate(taskIdList);
        if (!ObjectUtils.isEmpty(validateList)){
            args.setCancel(true);
            for (String validate : validateList) {
                this.getView().showTipNotification(validate);
            }
            return;
        }

        // 获取入参：退回原因
        AbstractOperate source = (AbstractOperate) args.getSource();
        // The reason is empty on the user's click and filled only when closedCallBack re-invokes
        // with the dialog's text, so this validation runs on both passes.
        String reason = source.getOption().getVariableValue("reason", "");
        // With no reason yet, the operation is cancelled and the reason dialog is opened; its
        // close callback id "returnformulate" routes back to closedCallBack.
        if (HRStringUtils.isEmpty(reason)) {
            args.setCancel(true);
            FormShowParameter parameter = new FormShowParameter();
            // 1. 设置配置的表单
            parameter.setFormId("epa_returntaskdialog");
            // 2. 样式设置为模态
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // Passes the selected-row count so the dialog can show how many tasks are being
            // returned.
            parameter.setCustomParam("dataCount", this.getSelectedRows().size());
            // 3. 设置回调处理
            parameter.setCloseCallBack(new CloseCallBack(this, "returnformulate"));
            // 4. 设置权限控制
            parameter.setHasRight(true);
            // 5. 打开表单

            this.getView().showForm(parameter);
        }

    }

    /**
     * 获取选中行的主键集合
     */
    private List<Object> getSelectIdList() {
        // Selection order is kept; the list holds the raw primary-key objects, not converted ids.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        return collect;
    }

    /**
     * 删除协办人-前置处理
     */
    private void delCooperatorBeforeOp(BeforeDoOperationEventArgs args) {
        // The "systeminvoke" variable defaults to "false", which marks the user's own click.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        // A user click is turned into a confirm box and cancelled; the confirmCallBack
        // "delcooperator" branch re-invokes with systeminvoke "true", which skips this block and
        // lets the deletion run.
        if (!HRStringUtils.equals(systemInvoke, "true")){
            CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
            // 确认删除该任务协办人？
            String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("确定删除该任务的协办人吗？","FormulateDetailList_8", "opmc-epa-formplugin"));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delcooperator",this));
            args.setCancel(true);
        }
    }

    /**
     * 删除制定人
     */
    private void delHandlerBeforeOp(BeforeDoOperationEventArgs args) {
        // Same two-pass pattern as the co-handler deletion, under the callback id "delhandler".
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
            // The selected-row count fills {0}, e.g. 3 selected rows give "删除选中的3条任务".
            String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("删除制定人是以任务为维度，删除选中的{0}条任务后，任务状态变更为“失效”，确定要删除吗？",
                    "FormulateDetailList_0", "opmc-epa-formplugin", this.getSelectedRows().size()));

            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delhandler",this));
            args.setCancel(true);
        }
    }


    /**
     * Opens the formulator dialog for both add and adjust; the operation key picks the caption and
     * becomes the close callback id, so closedCallBack routes the result back to the matching
     * operation.
     */
    private void handleSetFormulator(BeforeDoOperationEventArgs args, String operateKey) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            // 打开设置制定人表单
            FormShowParameter baseShowParameter = new FormShowParameter();
            baseShowParameter.setFormId("epa_setformulator");
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
            String addCaption = customTerminologyDomainService.getCusTerminology(ResManager.getLocaleString("新增制定人", "FormulateDetailList_2", "opmc-epa-formplugin").getLocaleValue());
            String adjustCaption = customTerminologyDomainService.getCusTerminology(ResManager.getLocaleString("调整制定人", "FormulateDetailList_1", "opmc-epa-formplugin").getLocaleValue());
            baseShowParameter.setCaption(HRStringUtils.equals(operateKey, "addhandler") ? addCaption : adjustCaption);

            // The dialog receives both the count ("SELECTED_ROW") and the selected keys themselves
            // ("ROW_DATA").
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            baseShowParameter.setCustomParam("SELECTED_ROW", primaryKeyValues.length);
            baseShowParameter.setCustomParam("ROW_DATA", primaryKeyValues);
            baseShowParameter.setCustomParam("operateKey",operateKey);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            this.getView().showForm(baseShowParameter);
            // 取消操作
            args.setCancel(true);
        }
    }

    /**
     * 设置协办人
     */
    private void cooperatorSetFormulator(BeforeDoOperationEventArgs args, String operateKey) {
        // Mirrors handleSetFormulator for the co-handler dialog; "setcooperator" gets the set
        // caption and any other key gets the adjust caption.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            // 打开设置协办人表单
            FormShowParameter baseShowParameter = new FormShowParameter();
            baseShowParameter.setFormId("epa_setcooperator");
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
            String addCaption = customTerminologyDomainService.getCusTerminology(ResManager.getLocaleString("设置协办人", "FormulateDetailList_6", "opmc-epa-formplugin").getLocaleValue());
            String adjustCaption = customTerminologyDomainService.getCusTerminology(ResManager.getLocaleString("调整协办人", "FormulateDetailList_7", "opmc-epa-formplugin").getLocaleValue());
            baseShowParameter.setCaption(HRStringUtils.equals(operateKey, "setcooperator") ? addCaption : adjustCaption);

            // The same selected-row parameters as the formulator dialog, so both dialogs receive
            // the task ids the same way.
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            baseShowParameter.setCustomParam("SELECTED_ROW", primaryKeyValues.length);
            baseShowParameter.setCustomParam("ROW_DATA", primaryKeyValues);
            baseShowParameter.setCustomParam("operateKey",operateKey);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            this.getView().showForm(baseShowParameter);
            // 取消操作
            args.setCancel(true);
        }
    }

    /**
     * 发送制定任务
     */
    private void handleSendHandlerTask(BeforeDoOperationEventArgs args) {
        // The confirmation names how many rows are selected; its callback id "sendprocessingtask"
        // resumes the operation.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            // 准备数据-选中数据
            ListSelectedRowCollection selectedRows = this.getSelectedRows();

            int size = selectedRows.size();
            // With no selected rows the operation is neither confirmed nor cancelled here and goes
            // on as invoked.
            if (size > 0) {
                CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
                String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("您已选择{0}人，点击“发送制定任务”会将处理状态为“等待中”的任务激活发送给制定人，确认是否继续操作？"
                        , "FormulateTaskList_2", "opmc-epa-formplugin", size));
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("sendprocessingtask",this));
                args.setCancel(true);
            }
        }
    }

    /**
     * 催办
     */
    private void handleUrging(BeforeDoOperationEventArgs args) {
        // Same confirm-then-resume flow as sending tasks, under the callback id "urging".
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            // 准备数据-选中数据
            ListSelectedRowCollection selectedRows = this.getSelectedRows();

            int size = selectedRows.size();
            if (size > 0) {
                // MessageFormat fills {0} with the selected-row count, e.g. 5 selected rows give
                // "你已经选择5人".
                String msg = MessageFormat.format(ResManager.loadKDString("你已经选择{0}人，点击”催办“将发送消息给对应执行中的处理人。确认是否继续催办？", "FormulateTaskList_1", "opmc-epa-formplugin")
                        , this.getSelectedRows().size(), size);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("urging",this));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Receives the answers to the confirm boxes opened by the pre-handlers and by the base
        // class.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // 关闭界面确认：关闭父界面
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
            return;
        }

        // 仅在确认后继续
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Any answer other than Yes drops the operation, which was already cancelled in
        // beforeDoOperation.
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        // Every branch rechecks the permission, then re-invokes the same key with systeminvoke
        // "true" so its pre-handler skips the confirmation, and with OP_SOURCE "formulate".
        switch (callBackId) {
            case "urging": // 催办
                if (!checkActivityPermission()){
                    break;
                }
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                operateOption.setVariableValue("OP_SOURCE","formulate");
                this.getView().invokeOperation("urging", operateOption);
                break;
            case "sendprocessingtask": // 发送制定任务
                if (!checkActivityPermission()){
                    break;
                }
                OperateOption sendOp = OperateOption.create();
                sendOp.setVariableValue("systeminvoke", "true");
                sendOp.setVariableValue("OP_SOURCE","formulate");
                this.getView().invokeOperation("sendprocessingtask", sendOp);
                break;
            case "delhandler": // 删除制定人
                if (!checkActivityPermission()){
                    break;
                }
                OperateOption delOp = OperateOption.create();
                delOp.setVariableValue("systeminvoke", "true");
                delOp.setVariableValue("OP_SOURCE","formulate");
                this.getView().invokeOperation("delhandler", delOp);
                break;
            case "delcooperator": // 删除协办人
                if (!checkActivityPermission()){
                    break;
                }
                OperateOption delCoOp = OperateOption.create();
                delCoOp.setVariableValue("systeminvoke", "true");
                delCoOp.setVariableValue("OP_SOURCE","formulate");
                this.getView().invokeOperation("delcooperator", delCoOp);
                break;
            default:
                break;
        }
    }

    /**
     * 校验是否拥有“考核活动”的“执行过程管理”权限
     */
    private boolean checkActivityPermission() {
        // Passes the fixed identifiers as given with the entity key "epa_activity"; a denial shows
        // an error notification and returns false.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity",
                "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。","FormulateTaskList_3", "opmc-epa-formplugin"));
        }
        return isPass;
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles data returned by the modal dialogs; the action id is the close callback id set
        // when the dialog opened.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // 获取参数
        Object childMap = event.getReturnData();
        // A dialog closed without return data, e.g. cancelled, ends the flow here.
        if (HRObjectUtils.isEmpty(childMap)) {
            return;
        }
        // 回调设置
        switch (actionId) {
            // The return data is the reason text; re-invoking "returnformulate" with it makes
            // returnFormulateOp validate again and then let the operation proceed.
            case "returnformulate":
                // 获取原因
                String reason = (String) event.getReturnData();
                if (!HRStringUtils.isEmpty(reason)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("reason", reason);
                    this.getView().invokeOperation("returnformulate", operateOption);
                }
                break;
            case "adjusthandler":
            case "addhandler":
                // 获取参数
                Map<String, List<Long>> handlers = (Map)childMap;
                // 获取用户id
                List<Long> userIds = handlers.get("handlers");
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                // Any result with code "-1" shows its message and stops the operation; only a
                // fully valid list falls through to the shared invocation below.
                List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageApplicationService.verifyUserIsValid(userIds);
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    if ("-1".equals(flowCommonResultBo.getCode())){
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        return;
                    }
                }
                // 校验通过后继续执行操作
            case "setcooperator":
            case "adjcooperator":

                OperateOption option = OperateOption.create();
                // The whole dialog result travels to the server operation as a Base64-serialized
                // string in "return_str", together with the selected-row count.
                String returnStr = SerializationUtils.serializeToBase64(childMap);
                option.setVariableValue("return_str", returnStr);
                option.setVariableValue("select_size", String.valueOf(this.getSelectedRows().size()));
                option.setVariableValue("systeminvoke", "true");
                option.setVariableValue("OP_SOURCE","epa_formulatedetailview");
                // The action id doubles as the operation key, and systeminvoke "true" keeps the
                // pre-handler from opening the dialog again.
                this.getView().invokeOperation(actionId, option);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Refreshes the list after state-changing operations so the task statuses and co-handler
        // column reflect the server result.
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The listed keys refresh only when the operation reports success; an empty result
        // triggers no refresh here.
        if (!HRObjectUtils.isEmpty(operationResult) && operationResult.isSuccess()) {
            if ("adjusthandler".equals(key) || "sendprocessingtask".equals(key)
                    || "addhandler".equals(key) || "delhandler".equals(key)
                    || "returnformulate".equals(key) || "setcooperator".equals(key)
                    || "adjcooperator".equals(key) || "delcooperator".equals(key)
            ) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke","true");
                // systeminvoke "true" marks the refresh as internal rather than a user click.
                this.getView().invokeOperation("refresh", operateOption);
            }
        }

        // These three keys refresh even when the operation failed or returned no result; when they
        // succeed, both refresh calls run.
        if ("adjcooperator".equals(key) || "delcooperator".equals(key)
                || "sendprocessingtask".equals(key)
        ) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke","true");
            this.getView().invokeOperation("refresh", operateOption);
        }
        // 操作后 控制当前行不漂移
        ActManageUtils.locationOriginalRowAfterOp((ListView) getView());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // When the filter container's role-name F7 opens, its choices are limited to roles defined
        // on the current flow node.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if (ROLE_NAME.equals(fieldName)) {
            // 流程节点
            Object nodeId = getView().getFormShowParameter().getCustomParam("flownode");
            List<QFilter> qFilters = args.getQfilters();
            // Added to the F7's own filter list, so it combines with filters already on that
            // selection.
            qFilters.add(new QFilter("defnode", "=", nodeId));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Pins the photo, performance-file name and file number columns; a column not present in
        // the list layout is skipped, not an error.
        List<String> fixedColumnList =   Arrays.asList("epa_actevalobj.person.headsculpture", "epa_actevalobj.perffile.name", "epa_actevalobj.perffile.billno");
        fixedColumnList.forEach(column->{
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }
}
