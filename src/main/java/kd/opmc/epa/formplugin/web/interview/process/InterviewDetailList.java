/*
 * Lists the flow tasks of one interview activity at one node position, and drives the handler
 * operations on them. setFilter narrows the list in two queries: first the interview objects'
 * process instances, then the flow nodes at the requested index. Most operations run twice. The
 * first, user-started pass in beforeDoOperation is cancelled and opens a confirm box or a modal
 * form. confirmCallBack or closedCallBack then invokes the same operation again with
 * "systeminvoke" set to "true" (or with a "reason"), so the second pass goes through.
 * afterDoOperation refreshes the list once an operation that changes tasks has finished.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.formplugin.web.utils.InterviewSchemeSearchUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 面谈流程任务明细
 */
public class InterviewDetailList extends InterViewBaseList {

    @Override
    public void setFilter(SetFilterEvent event) {
        // The opener passes "nodeseq", "interact" and "interflow" as custom params, and the casts
        // expect Integer, Long and Long. Step one finds the process instances of the activity's
        // interview objects. Step two finds the flow nodes at position nodeIndex inside those
        // instances. The list is then held to both sets.
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeseq");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        Long evalFlowId = (Long) this.getView().getFormShowParameter().getCustomParam("interflow");
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_interobj");
        // Interview objects whose interstatus is "10" or "50" are left out, so their process
        // instances never reach the list.
        QFilter resultFilter = new QFilter("interact", QCP.equals, activityId)
            .and("interstatus", QCP.not_in, new String[]{"10", "50"})
            .and(new QFilter("interflow", QCP.equals, evalFlowId));
        DynamicObject[] dynamicObjects = baseServiceHelper.queryOriginalArray("interflowins", new QFilter[]{resultFilter});
        // A zero interflowins means the object has no process instance yet, so it is dropped
        // before it is used as an id.
        List<Long> interflowins = Stream.of(dynamicObjects)
            .filter(dynamicObject -> 0 != dynamicObject.getLong("interflowins"))
            .map(dynamicObject -> dynamicObject.getLong("interflowins")).collect(Collectors.toList());
        HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowrunode");
        // This matches every node whose index equals nodeIndex in any of the collected process
        // instances. For example, three instances and nodeIndex 2 give up to three node ids.
        QFilter nodeFilter = new QFilter("index", QCP.equals,nodeIndex).and("flowruproc.id",QCP.in,interflowins);
        DynamicObject[] ids = nodeHelper.queryOriginalArray("id",new QFilter[]{nodeFilter});
        // Zero ids are dropped, in the same way as the process instance ids above.
        List<Long> nodeids = Stream.of(ids)
            .filter(dynamicObject -> 0 != dynamicObject.getLong("id"))
            .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        QFilter nodeIndexFilter = new QFilter("flowrunode.id",QCP.in,nodeids);
        QFilter evalFlowFilter = new QFilter("flowruproc.id",QCP.in,interflowins);
        // Both filters are added to the list's own filters. A row must belong to one of the found
        // nodes and to one of the found process instances.
        event.getQFilters().add(nodeIndexFilter);
        event.getQFilters().add(evalFlowFilter);
        // The most recent status change is listed first, which matches the "duration" column
        // counting from that same time.
        event.setOrderBy("updatestatustime desc");
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        // The base class formats the row first; this override then replaces only the "duration"
        // cell.
        super.packageData(evt);
        DynamicObject rowData = evt.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();
        String fieldKey = source.getFieldKey();
        // 耗时（状态停留天数）
        if (HRStringUtils.equals(fieldKey, "duration")) {
            Date date = rowData.getDate("updatestatustime");
            // The cell shows the whole-day gap between updatestatustime and now, as counted by
            // DateUtils.getIntervalDays, plus a "d" suffix. A status set three days ago shows
            // "3d".
            int intervalDays = DateUtils.getIntervalDays(date, new Date());
            evt.setFormatValue(intervalDays+"d");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // If the base class has decided the parent view is closing, no operation handling runs
        // here.
        if (super.isCloseParentView()){
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Every operation except "closeinterview" needs the interview process permission. Without
        // it the operation is cancelled, so the view can still be closed.
        if(!HRStringUtils.equals(operateKey, "closeinterview")&&!InterViewObjUtils.checkInterViewProcessPermission(getView())){
            args.setCancel(true);
            return;
        }
        switch(operateKey){
            case "urging":
                handleUrging(args);
                break;
            case "adjusthandler":
                handleSetFormulator(args,"adjusthandler");
                break;
            case "returnformulate":
                // This check only does work when exactly one row is selected. With any other count
                // it passes, and the return goes on.
                if(!validateTaskStatus()){
                    args.setCancel(true);
                    return;
                }
                returnFormulateOp(args);
                break;
            case "closeinterview":
                // This view is closed first, then its parent. sendFormAction pushes the parent's
                // close to the client.
                getView().close();
                getView().getParentView().close();
                getView().sendFormAction(getView().getParentView());
                break;
            case "delhandler":
                delHandlerBeforeOp(args);
                break;
            default:
                break;
        }
    }

    /**
     *  删除处理人前弹出确认
     * @param args
     */
    private void delHandlerBeforeOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        // On the first pass "systeminvoke" is absent and defaults to "false". The user is asked to
        // confirm, and the operation is cancelled. The "delhandler" branch of confirmCallBack
        // re-invokes it with "true", so the second pass skips this block.
        String systemInvoke = source.getOption().getVariableValue("systeminvoke","false");
        if (!HRStringUtils.equals(systemInvoke,"true")){
            CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
            // The message carries the selected row count, and the custom terminology service
            // adjusts its wording.
            String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("已选择任务条数：{0}，删除后任务状态将变更为“已失效”，确定删除？","InterviewDetailList_0","opmc-epa-formplugin",getSelectedRows().size()));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delhandler",this));
            args.setCancel(true);
        }
    }

    /**
     *  校验任务状态
     */
    private boolean validateTaskStatus(){
        // The single selected task is loaded. tasks[0] expects the query to return the task for
        // that id.
        List<Object> selectIdList = getSelectIdList();
        if(selectIdList.size()==1) {
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            DynamicObject[] tasks = actEvalObjManageApplicationService.queryTaskById(selectIdList);
            DynamicObject task = tasks[0];
            String taskStatus = task.getString("taskstatus");
            // The interview object is reached through the task's process instance field
            // flowruproc.actevalobj. The object's main status decides the first check.
            Long objId = task.getLong("flowruproc.actevalobj");
            String handlerName = task.getString("handler.name");
            InterviewObjApplication interviewObjApplication = new InterviewObjApplication();
            // 面谈对象
            Map<Long, DynamicObject> objMap = interviewObjApplication.queryEvalObjById(Collections.singletonList(objId));
            DynamicObject objDy = objMap.get(objId);
            // 面谈对象主状态
            String activityStatus = objDy.getString("interstatus");
            // A return is only allowed while the object is in the TO_BE_EXECUTE status. Any other
            // status is rejected before the task status is looked at.
            if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("{0}（{1}）：已不在“面谈中”，不支持退回。", "InterviewDetailList_1", "opmc-epa-formplugin", objDy.getString("perffile.name"), objDy.getString("perffile.billno")));
                return false;
            }
            // Each rejected task status gets its own message and returns false at once. A status
            // not listed here, for example one already finished, falls through to true.
            if (FlowRuTaskStatusEnum.PENDING.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“已挂起”，不支持退回。", "InterviewDetailList_2", "opmc-epa-formplugin", objDy.getString("person.name"), objDy.getString("person.number"), handlerName));
                return false;
            }
            if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("{0}（{1}）：处理人“{2}”的任务状态为“已失效”，不支持退回。", "InterviewDetailList_3", "opmc-epa-formplugin", objDy.getString("perffile.name"), objDy.getString("perffile.billno"), handlerName));
                return false;
            }
            if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("{0}（{1}）：处理人“{2}”的任务状态为“已退回”，不支持重复退回。", "InterviewDetailList_4", "opmc-epa-formplugin", objDy.getString("perffile.name"), objDy.getString("perffile.billno"), handlerName));
                return false;
            }
            if (FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("{0}（{1}）：处理人“{2}”的任务状态为“处理中”，不支持退回。", "InterviewDetailList_5", "opmc-epa-formplugin", objDy.getString("perffile.name"), objDy.getString("perffile.billno"), handlerName));
                return false;
            }
            if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("{0}（{1}）：处理人“{2}”的任务状态为“未激活”，不支持退回。", "InterviewDetailList_6", "opmc-epa-formplugin", objDy.getString("perffile.name"), objDy.getString("perffile.billno"), handlerName));
                return false;
            }
            if (FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("{0}（{1}）：处理人“{2}”的任务状态为“等待中”，不支持退回。", "InterviewDetailList_7", "opmc-epa-formplugin", objDy.getString("perffile.name"), objDy.getString("perffile.billno"), handlerName));
                return false;
            }
            if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("{0}（{1}）：处理人“{2}”的任务状态为“待处理”，不支持退回。", "InterviewDetailList_8", "opmc-epa-formplugin", objDy.getString("perffile.name"), objDy.getString("perffile.billno"), handlerName));
                return false;
            }
        }
        return true;
    }

    /**
     *  退回面谈活动
     * @param args
     */
    private void returnFormulateOp(BeforeDoOperationEventArgs args){
        AbstractOperate source = (AbstractOperate) args.getSource();
        // A non-empty "reason" only arrives on the second pass, which closedCallBack starts. In
        // that case nothing here cancels, and the operation proceeds. validateTaskStatus has
        // already run again for that pass in beforeDoOperation.
        String reason = source.getOption().getVariableValue("reason","");
        if(HRStringUtils.isEmpty(reason)){
            args.setCancel(true);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("epa_interviewreturn");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The return dialog gets the number of selected rows, so it can show the count. Its
            // close callback id "returnformulate" routes the typed reason back to closedCallBack.
            formShowParameter.setCustomParam("dataCount",getSelectedRows().size());
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "returnformulate"));
            formShowParameter.setHasRight(true);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 获取选中行id
     * @return
     */
    private List<Object> getSelectIdList(){
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // The primary keys come back in selection order. validateTaskStatus uses this list as the
        // task ids.
        return (List<Object>)selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
    }
    /**
     * 设置处理人
     * @param args
     */
    private void handleSetFormulator(BeforeDoOperationEventArgs args,String operateKey){
        AbstractOperate source = (AbstractOperate) args.getSource();
        // This follows the same two-pass pattern as delete. The first pass opens the handler form
        // in edit mode and cancels. The second pass carries "systeminvoke" "true" from
        // closedCallBack and runs.
        String systemInvoke = source.getOption().getVariableValue("systeminvoke","false");
        if (!HRStringUtils.equals(systemInvoke,"true")) {
            FormShowParameter baseShowParameter = new FormShowParameter();
            baseShowParameter.setFormId("epa_setupinterviewer");
            baseShowParameter.getOpenStyle().setShowType( ShowType.Modal);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
            String addCaption = customTerminologyDomainService.getCusTerminology(ResManager.getLocaleString("新增处理人", "InterviewDetailList_9", "opmc-epa-formplugin").getLocaleValue());
            String adjustCaption = customTerminologyDomainService.getCusTerminology(ResManager.getLocaleString("调整处理人", "InterviewDetailList_10", "opmc-epa-formplugin").getLocaleValue());
            // In this class the method is called only with "adjusthandler", so the "addhandler"
            // caption is chosen only for an operateKey passed that way.
            baseShowParameter.setCaption(HRStringUtils.equals(operateKey,"addhandler")?addCaption:adjustCaption);
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            // The form receives the selected count as SELECTED_ROW, the key array as ROW_DATA, and
            // the operation key. The close callback uses the same key, so closedCallBack
            // re-invokes the matching operation.
            baseShowParameter.setCustomParam("SELECTED_ROW",primaryKeyValues.length);
            baseShowParameter.setCustomParam("ROW_DATA",primaryKeyValues);
            baseShowParameter.setCustomParam("operateKey",operateKey);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this,operateKey));
            this.getView().showForm(baseShowParameter);
            args.setCancel(true);
        }
    }

    /**
     * 催办
     * @param args
     */
    private void handleUrging(BeforeDoOperationEventArgs args){
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke","false");
        if (!HRStringUtils.equals(systemInvoke,"true")) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            int size = selectedRows.size();
            // With no row selected nothing is cancelled, and the urging operation goes on at once
            // without a confirm box.
            if (size > 0) {
                String msg = MessageFormat.format(ResManager.loadKDString("将发送催办消息给面谈任务未处理完成的处理人，确定催办？", "InterviewDetailList_11", "opmc-epa-formplugin",new Object[]{}), getSelectedRows().size(), size);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("urging",this));
                // Cancelling holds the operation until the user answers the "urging" confirm. The
                // answer arrives in confirmCallBack.
                args.setCancel(true);
            }
        }
    }

    /**
     * 提示框回调
     *
     * @param messageBoxClosedEvent 确认回调事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // "closeView" is handled before the Yes check. Any other answer to it just returns without
        // closing the parent.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(HRStringUtils.equals(callBackId,"closeView")){
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes == result) {
                getView().getParentView().close();
                getView().sendFormAction(getView().getParentView());
            }
            return;
        }
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // For every other callback only Yes continues. Cancel or No leaves the operation undone,
        // because its first pass was already cancelled.
        if (!MessageBoxResult.Yes.equals(result)){
            return;
        }
        switch (callBackId){
            case "urging":
                // The permission is checked again because it could change while the confirm box
                // was open. Without it the operation is simply not re-invoked.
                if(!InterViewObjUtils.checkInterViewProcessPermission(getView())){
                    break;
                }
                OperateOption operateOption = OperateOption.create();
                // "systeminvoke" set to "true" makes handleUrging skip its confirm on this second
                // pass. OP_SOURCE marks where the operation came from.
                operateOption.setVariableValue("systeminvoke","true");
                // 操作来源
                operateOption.setVariableValue("OP_SOURCE", "formulate");
                this.getView().invokeOperation("urging",operateOption);
                break;
            case "sendprocessingtask":
                if(!InterViewObjUtils.checkInterViewProcessPermission(getView())){
                    break;
                }
                OperateOption sendOp = OperateOption.create();
                sendOp.setVariableValue("systeminvoke","true");
                // 操作来源
                sendOp.setVariableValue("OP_SOURCE", "formulate");
                this.getView().invokeOperation("sendprocessingtask",sendOp);
                break;
            case "delhandler":
                // The check and re-invoke follow the urging branch. The re-invoked "delhandler"
                // skips the confirm in delHandlerBeforeOp.
                if(!InterViewObjUtils.checkInterViewProcessPermission(getView())){
                    break;
                }
                OperateOption delOp = OperateOption.create();
                delOp.setVariableValue("systeminvoke","true");
                // 操作来源
                delOp.setVariableValue("OP_SOURCE", "formulate");
                this.getView().invokeOperation("delhandler",delOp);
                break;
            default:break;
        }

    }
    /**
     *  字段关闭回调参数
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object childMap = event.getReturnData();
        // A child form closed without return data leaves nothing to do, so no operation is
        // re-invoked.
        if (HRObjectUtils.isEmpty(childMap)) {
            return;
        }
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        switch (actionId){
            case "returnformulate":
                // For the return dialog the return data is the reason string. Passing it as
                // "reason" lets returnFormulateOp let the second pass through.
                String reason = (String) event.getReturnData();
                if(!HRStringUtils.isEmpty(reason)){
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("reason", reason);
                    this.getView().invokeOperation("returnformulate",operateOption);
                }
                break;
            case "adjusthandler":
            case "addhandler":
                Map<String,List<Long>> handlers = (Map<String,List<Long>>) childMap;
                // The handler form returns a map whose "handlers" entry holds the chosen user ids.
                // Each user is checked before anything changes.
                List<Long> userIds = handlers.get("handlers");
                List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageApplicationService.verifyUserIsValid(userIds);
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    // The first result with code "-1" shows its message and stops the whole
                    // operation. No handler is changed if any user fails.
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        return;
                    }
                }
                OperateOption option = OperateOption.create();
                // The whole returned map travels to the operation as a Base64 string in
                // "return_str", together with the selected row count. The operation named by
                // actionId ("adjusthandler" or "addhandler") is invoked with "systeminvoke"
                // "true", so the form is not opened again.
                String returnStr = SerializationUtils.serializeToBase64(childMap);
                option.setVariableValue("return_str",returnStr);
                option.setVariableValue("select_size",String.valueOf(getSelectedRows().size()));
                option.setVariableValue("systeminvoke","true");
                // 操作来源
                option.setVariableValue("OP_SOURCE", "epa_interprocess");
                this.getView().invokeOperation(actionId,option);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The list reloads only after a successful handler change, send, delete or return. Failed
        // or empty results leave the rows as they are.
        if(!HRObjectUtils.isEmpty(operationResult)&&operationResult.isSuccess()){
            if("adjusthandler".equals(key) || "sendprocessingtask".equals(key) || "addhandler".equals(key) || "delhandler".equals(key) || "returnformulate".equals(key)){
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke","true");
                this.getView().invokeOperation("refresh",operateOption);
            }
        }
        // Urging refreshes the list whether or not the operation succeeded. "systeminvoke" is set
        // on the refresh like on the other internal calls.
        if("urging".equals(key)){
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke","true");
            this.getView().invokeOperation("refresh",operateOption);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The person's head image, the perffile name and the perffile billno are pinned as fixed
        // columns. The null check skips any of them the list does not contain.
        List<String> fixedColumnList = Arrays.asList("epa_interobj.person.headsculpture", "epa_interobj.perffile.name",
            "epa_interobj.perffile.billno");
        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    /**
     * 设置过滤查询
     *
     * @param args
     * @see BeforeFilterF7SelectEvent
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 面谈方案列表查询过滤
        InterviewSchemeSearchUtils.filterF7Select(this.getView(),args);
        // The interview scheme filter from InterviewSchemeSearchUtils is applied first, and then
        // the base class's own F7 filtering runs on the same event.
        super.filterContainerBeforeF7Select(args);
    }
}
