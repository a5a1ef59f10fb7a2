/*
 * Drives a list of main evaluation tasks for one node of an assessment activity's evaluation flow.
 * It narrows the query with parameters passed by the opening view, fills two computed columns, and
 * checks each toolbar operation before it runs. Most operations run in two passes. The first pass
 * finds no option variable, checks the selected rows, cancels itself and opens a modal dialog. The
 * dialog's closed callback then re-invokes the same operation with the dialog result stored in an
 * OperateOption variable, which lets the before-hook pass it through. Setting cooperators is done
 * in this plugin once its dialog closes, and data-changing operations end with a refresh marked by
 * "systeminvoke".
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.utils.meta.MetaUtils;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * @Description 评估流程进度列表插件
 */
public class EvalPersonList extends QueryListPlugin {

    private final static Log LOG = LogFactory.getLog(EvalPersonList.class);

    /**
     * Operation keys compared in both beforeDoOperation and afterDoOperation; they must equal the
     * operation keys configured on the list for either switch to match.
     */
    private static final String RETURN_EVAL="returneval";
    private static final String ADD_EVAL_PERSON="addevalperson";
    private static final String MODIFY_EVAL_PERSON="modifyevalperson";
    private static final String DELETE_EVAL_TASK="deleteevaltask";
    private static final String SEND_EVAL_TASK="sendevaltask";
    /**
     * map<任务id, 协助人名称>
     */
    private Map<Long, String> COOPERATOR_MAP=new HashMap<>(16);

    /**
     * Adds five filters to the ones already set by super, all combined with AND: flow node index,
     * activity, evaluation flow, the activity's evaluated objects, and main (non-cooperator)
     * tasks. The custom parameters are cast directly, so "nodeseq" must arrive as an Integer and
     * "activity" and "evalflow" as Longs, or the cast throws ClassCastException.
     */
    @Override
    public void setFilter(SetFilterEvent event){
        super.setFilter(event);
        // 流程节点顺序索引号
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeseq");
        QFilter nodeIndexFilter = new QFilter("pbs_flowrunode.index", QCP.equals, nodeIndex);

        Long activityId=(Long)this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter activityFilter=new QFilter("activity",QCP.equals,activityId);

        Long evalFlowId=(Long)this.getView().getFormShowParameter().getCustomParam("evalflow");
        QFilter evalFlowFilter=new QFilter("epa_actevalobj.evalflow",QCP.equals,evalFlowId);

        // Restricts rows to the evaluated objects the service returns for this activity; this
        // query runs every time the list rebuilds its filter.
        ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
        DynamicObject[] objects=actEvalObjManageApplicationService.queryEvaluatedObj(activityId);
        List<Object>objIds=Arrays.stream(objects).map(DynamicObject::getPkValue).collect(Collectors.toList());
        QFilter objFilter=new QFilter("epa_actevalobj.id",QCP.in,objIds);

        // Tasks flagged as cooperator tasks are excluded, so each row is a main evaluation task;
        // cooperators appear only through the cohandler column filled in packageData.
        QFilter isCooperatorTask=new QFilter("iscotask","=","0");
        event.getQFilters().add(nodeIndexFilter);
        event.getQFilters().add(activityFilter);
        event.getQFilters().add(evalFlowFilter);
        event.getQFilters().add(objFilter);
        event.getQFilters().add(isCooperatorTask);
        // Most recently modified evaluated objects come first, and the id tiebreak keeps all tasks
        // of one object next to each other, sorted by task status and then flow instance.
        event.setOrderBy("epa_actevalobj.modifytime desc,epa_actevalobj.id,taskstatus,evalflowins asc");
    }

    /**
     * Runs once per page, before packageData is called for each cell, so the cooperator names for
     * the whole page are fetched in one service call instead of once per row. The map is keyed by
     * task id, which is the row's "id". When the page is empty the map from the previous page is
     * left unchanged.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent){
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData=dataEvent.getPageData();
        if(!pageData.isEmpty()){
            List<Long> taskIds=pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
            ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
            COOPERATOR_MAP=actEvalObjManageApplicationService.getTasksCooperator(taskIds);
        }
    }

    /**
     * Called per cell; only the two computed columns are formatted here, and every other column
     * keeps the value set by super.
     */
    @Override
    public void packageData(PackageDataEvent evt){
        super.packageData(evt);
        DynamicObject rowData = evt.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();
        String fieldKey=source.getFieldKey();
        // Waiting time is the number of days DateUtils.getIntervalDays reports between the task's
        // last status change and now, with a "d" suffix; for example an interval of 3 is shown as
        // "3d".
        if(HRStringUtils.equals(fieldKey,"evalwaittime")){
            Date date=rowData.getDate("updatestatustime");
            int intervalDays= DateUtils.getIntervalDays(date,new Date());
            evt.setFormatValue(intervalDays+"d");
        }
        if(HRStringUtils.equals(fieldKey,"cohandler")){
            // Blank is set first, so a task with no cooperator, or a page whose map is empty or
            // null, shows an empty cell rather than a leftover value.
            evt.setFormatValue("");
            if(COOPERATOR_MAP!=null && !COOPERATOR_MAP.isEmpty() ){
                Long taskId=rowData.getLong("id");
                evt.setFormatValue(COOPERATOR_MAP.get(taskId)==null ? "" : COOPERATOR_MAP.get(taskId));
            }
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setGripMargin(this.getView());
    }

    /**
     * Every operation passes through here before running; the switch routes it to a per-operation
     * check that may cancel it and open a dialog instead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // The list expects to sit two levels below another view; when the grandparent view is
        // gone, every operation is cancelled and the user is asked to close the page, with the
        // answer handled under "closeView" in confirmCallBack.
        if(this.getView().getParentView().getParentView()==null){
            args.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "EvalPersonList_0",
                            "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return;
        }
        switch(operateKey){
            case RETURN_EVAL:
                returnEvalOpBeforeProcess(args);
                break;
            case MODIFY_EVAL_PERSON:
                beforeModifyEvaluator(args);
                break;
            case ADD_EVAL_PERSON:
                beforeAddEvaluator(args);
                break;
            // A refresh raised by this plugin carries systeminvoke "true" and runs normally; a
            // refresh the user triggers is cancelled and sent to the parent view instead, and
            // sendFormAction pushes the parent's pending client actions out with this view's
            // response.
            case "refresh":
                FormOperate source=(FormOperate)args.getSource();
                String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
                if(HRStringUtils.equals(systemInvoke,"true")){
                    return;
                }
                args.setCancel(true);
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case "delcooperator":
                delCooperatorBeforeOp(args);
                break;
            case "setcooperator":
                cooperatorSetEval(args,"setcooperator");
                break;
            default:
                break;
        }
    }

    /**
     * 删除协助人前置操作
     * @param args
     */
    private void delCooperatorBeforeOp(BeforeDoOperationEventArgs args){
        // systeminvoke "true" marks the second pass raised from confirmCallBack; only then is the
        // delete left to run.
        AbstractOperate source=(AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if(!HRStringUtils.equals(systemInvoke,"true")){
            Object[] primaryKeyValues=getSelectedRows().getPrimaryKeyValues();
            // getPrimaryKeyValues may return null, in which case the confirmation reports a count
            // of 0.
            int count=primaryKeyValues==null ? 0 : primaryKeyValues.length;
            String msgTxt= ResManager.loadKDString("已选择数据：{0}，删除后协办人的评估任务将全部失效，确定删除？","EvalPersonList_1","opmc-epa-formplugin",new Object[]{count});

            CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
            // Passes the text through the custom terminology service, so configured terms can
            // replace the standard wording before it is shown.
            String msg = customTerminologyDomainService.getCusTerminology(msgTxt);

            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delcooperator", this));
            // The first pass is always cancelled; the delete only runs when the user confirms and
            // confirmCallBack re-invokes it.
            args.setCancel(true);
            }
    }

    /**
     * 设置协助人
     * @param args
     * @param operateKey
     */
    private void cooperatorSetEval(BeforeDoOperationEventArgs args,String operateKey){
        // The first pass checks the selected tasks' statuses and opens the cooperator dialog; the
        // cooperators are then stored by setCooperator from closedCallBack, not by this operation.
        AbstractOperate source=(AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if(!HRStringUtils.equals(systemInvoke,"true")){

            // Primary keys are turned into Long through their string form, so every selected key
            // must be numeric or parseLong throws.
            Object[] primaryKeyValues=getSelectedRows().getPrimaryKeyValues();
            List<Long> idLongs=Arrays.stream(primaryKeyValues)
                    .map(row->Long.parseLong(row.toString()))
                    .collect(Collectors.toList());
            ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
            DynamicObject[] taskDys= actEvalObjManageApplicationService.queryTaskByIds(idLongs);
            // Task statuses that block setting a cooperator; one selected task in any of these
            // statuses rejects the whole selection.
            String[] noPassStatus={FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
                    FlowRuTaskStatusEnum.PROCESSED.getCode(),FlowRuTaskStatusEnum.EXPIRED.getCode(),
                    FlowRuTaskStatusEnum.RETURNED.getCode(), FlowRuTaskStatusEnum.PENDING.getCode()};
            List<String> noPassStatusList= Arrays.stream(noPassStatus).collect(Collectors.toList());
            // Collects each blocking status once, in the order first met, so there are at most six
            // entries whatever the number of rows.
            List<String> selectedNoPassStatusList=new ArrayList<>(6);
            for(DynamicObject taskDy:taskDys){
                String taskStatus=taskDy.getString("taskstatus");
                if(noPassStatusList.contains(taskStatus) && !selectedNoPassStatusList.contains(taskStatus)){
                    selectedNoPassStatusList.add(taskStatus);
                }
            }
            // 如果选择了“没通过状态的数据”
            if(selectedNoPassStatusList.size()>0){
                StringBuilder statusStb=new StringBuilder();
                // Status codes are turned into display text from the taskstatus drop-down of
                // epa_evalflowrutask; codes with no text are skipped.
                Map<String,String> comboPropItemMap= MetaUtils.getDropDownListItemMap("epa_evalflowrutask","taskstatus");
                for(String statusCode:selectedNoPassStatusList){
                    String statusText=comboPropItemMap.get(statusCode);
                    if(statusText!=null){
                        statusStb.append(statusText);
                        statusStb.append("、");
                    }
                }
                String statusStr="";
                if(statusStb.length()>0){
                    // Removes the trailing separator; for example two statuses build "A、B、" and
                    // leave "A、B".
                    statusStr=statusStb.substring(0,statusStb.length()-1);
                }
                String errMsg=ResManager.loadKDString("评估状态为“待评估、评估中”的数据才可以设置协办人，请重新选择。","EvalPersonList_19","opmc-epa-formplugin",new Object[]{statusStr});
                getView().showTipNotification(errMsg);
                args.setCancel(true);
                return;

            }
            // Opens the cooperator dialog modally with the row count, the keys and the operation
            // key; the close callback id is the operation key, which closedCallBack matches as
            // "setcooperator".
            FormShowParameter baseShowParameter = new FormShowParameter();
            baseShowParameter.setFormId("epa_evalsetcooperator");
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
            String setCaption = customTerminologyDomainService.getCusTerminology(ResManager.getLocaleString("设置协办人", "EvalPersonList_6",
                    "opmc-epa-formplugin").getLocaleValue());
            baseShowParameter.setCaption(setCaption);
            baseShowParameter.setCustomParam("SELECTED_ROW", primaryKeyValues.length);
            baseShowParameter.setCustomParam("ROW_DATA", primaryKeyValues);
            baseShowParameter.setCustomParam("operateKey",operateKey);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this,operateKey));
            this.getView().showForm(baseShowParameter);
            // Cancelled even when every task passes, because the cooperators are written only
            // after the dialog returns.
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        // Two callback ids are handled: "closeView" from the stale-parent prompt in
        // beforeDoOperation and "delcooperator" from the delete confirmation.
        super.confirmCallBack(event);
        String callBackId=event.getCallBackId();
        // On Yes the parent view is closed, and sendFormAction pushes that close to the client,
        // since the request belongs to this view.
        if(HRStringUtils.equals(callBackId,"closeView")){
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }

        switch(callBackId){
            case "delcooperator":
                MessageBoxResult result = event.getResult();
                // The permission check runs only after the user confirms; on failure an error is
                // shown and nothing is re-invoked.
                if (MessageBoxResult.Yes == result && checkActivityPermission()) {
                    OperateOption delCoOp = OperateOption.create();
                    // systeminvoke lets delCooperatorBeforeOp pass the second call through, and
                    // OP_SOURCE is handed on to the operation with the value "formulate".
                    delCoOp.setVariableValue("systeminvoke","true");
                    delCoOp.setVariableValue("OP_SOURCE","formulate");
                    getView().invokeOperation("delcooperator", delCoOp);
                }
                break;
            default: break;
        }


    }

    /**
     * 删除协助人前置操作，验证考核活动功能权限
     * @return
     */
    private boolean checkActivityPermission(){
        // Asks OpmcPermissionUtils for a function permission on the epa_activity entity; the two
        // ids are passed unchanged to that check.
        boolean isPass= OpmcPermissionUtils.checkPermission("24E05ECYZ6K0","epa_activity","37LTQSOQE94P");
        if(!isPass){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。","EvalPersonList_5","opmc-epa-formplugin",new Object[]{})
            );
        }
        return isPass;
    }

    /**
     * Returns the primary keys of the selected rows in selection order, as raw objects.
     */
    private List<Object> getSelectIdList() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Object> idList = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        return idList;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After each operation that changes tasks or cooperators, the list is refreshed with
        // systeminvoke set, so beforeDoOperation runs the refresh here and does not pass it to the
        // parent view.
        switch(args.getOperateKey()){
            case RETURN_EVAL:
            case ADD_EVAL_PERSON:
            case DELETE_EVAL_TASK:
            case MODIFY_EVAL_PERSON:
            case SEND_EVAL_TASK:
            case "delcooperator":
                OperateOption operateOption=OperateOption.create();
                operateOption.setVariableValue("systeminvoke","true");
                this.getView().invokeOperation("refresh",operateOption);
                break;
            default:
                break;
        }
    }

    /**
     * Validation runs on both passes, before the reason is read, so the selection is checked again
     * when closedCallBack re-invokes the return with a reason.
     */
    private void returnEvalOpBeforeProcess(BeforeDoOperationEventArgs args) {
        List<Object> taskIdList = getSelectIdList();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService= new ActEvalObjManageApplicationService();
        List<String> validateList= actEvalObjManageApplicationService.validateTaskOfReturnEval(taskIdList);
        // Each validation message is shown as its own tip, and any message cancels the operation.
        if (!ObjectUtils.isEmpty(validateList)) {
            args.setCancel(true);
            for (String validate : validateList) {
                this.getView().showTipNotification(validate);
            }
            return;
        }
        AbstractOperate source = (AbstractOperate) args.getSource();
        // 退回原因
        String reason = source.getOption().getVariableValue("reason", "");
        // No reason means the first pass: the operation is cancelled and the reason dialog opens
        // with the selected row count; once a reason is present the method ends without cancelling
        // and the return goes ahead.
        if (HRStringUtils.isEmpty(reason)) {
            args.setCancel(true);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_returntaskdialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("dataCount", getSelectedRows().size());
            parameter.setCloseCallBack(new CloseCallBack(this, "epa_returntaskdialog"));
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event){
        super.closedCallBack(event);
        String actionId=event.getActionId();
        Object childMap=event.getReturnData();
        // An empty return value, which covers a dialog closed without a result, ends here before
        // any action id is checked.
        if(HRObjectUtils.isEmpty(childMap)){return;}
        switch(actionId){
            case "epa_returntaskdialog":
                // The reason dialog returns a plain String, which becomes the "reason" variable
                // that returnEvalOpBeforeProcess reads on the second pass.
                String reason=(String)event.getReturnData();
                if(!HRStringUtils.isEmpty(reason)){
                    OperateOption operateOption=OperateOption.create();
                    operateOption.setVariableValue("reason",reason);
                    this.getView().invokeOperation("returneval",operateOption);
                }
                break;
            case "epa_modifyevaldialog":
                Object returnData=event.getReturnData();
                if(!ObjectUtils.isEmpty(returnData)){
                    OperateOption operateOption=OperateOption.create();
                    // The modify dialog's result is passed on as a string under "evaluaties",
                    // which is the variable beforeModifyEvaluator checks to let the operation run.
                    operateOption.setVariableValue("evaluaties",returnData.toString());
                    this.getView().invokeOperation("modifyevalperson",operateOption);
                }
                break;
            case "epa_addevaldialog":
                Object data=event.getReturnData();
                if(!ObjectUtils.isEmpty(data)){
                    OperateOption operateOption=OperateOption.create();
                    // The add dialog's result becomes "evalPersonList", which beforeAddEvaluator
                    // checks to let the operation run.
                    operateOption.setVariableValue("evalPersonList",data.toString());
                    this.getView().invokeOperation("addevalperson", operateOption);
                }
                break;
            case "setcooperator":
                // The returned map is serialized to Base64 and read back in setCooperator; the
                // task ids are taken from the current selection, so they are the rows selected
                // when the dialog closes.
                String returnStr=SerializationUtils.serializeToBase64(childMap);
                Object[] primaryKeyValues=getSelectedRows().getPrimaryKeyValues();
                Long[] taskIdArr=Arrays.stream(primaryKeyValues).map(row->Long.parseLong(row.toString())).collect(Collectors.toList()).toArray(new Long[0]);
                setCooperator(returnStr,taskIdArr);
                OperateOption operateOption=OperateOption.create();
                operateOption.setVariableValue("systeminvoke","true");
                // The refresh is marked as system-invoked so it reloads this list and is not
                // passed to the parent.
                this.getView().invokeOperation("refresh", operateOption);
                break;
            default:break;
        }
    }

    /**
     * 设置协助人
     * @param returnStr
     * @param taskIdArr
     */
    private void setCooperator(String returnStr,Long[] taskIdArr){
        // Sorts each selected task into passed or failed, stores the shared cooperator list for
        // the passed tasks, and reports the result. Failures are counted per requested cooperator:
        // with 3 tasks and 2 cooperators there are 6 attempts, and a task that fails adds 2 to
        // coFailCount.
        List<Long> taskIds=Arrays.stream(taskIdArr).collect(Collectors.toList());
        ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
        DynamicObject[] ruTaskDys= actEvalObjManageApplicationService.queryTaskByIds(taskIds);
        // Each task leads to its evaluated object through flowruproc.actevalobj; the objects are
        // loaded at once and looked up in the loop by that id.
        List<Long> objIds= Arrays.stream(ruTaskDys).map(dy->(Long)dy.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap= actEvalObjManageApplicationService.queryEvalObjById(objIds);

        // The dialog result is read as a map whose "handlers" entry holds the user ids to add; a
        // null map ends the method without any message.
        Map<String,List<Long>> handlerInfo=(Map<String,List<Long>>)SerializationUtils.deSerializeFromBase64(returnStr);
        if (handlerInfo==null){ return; }
        List<Long> handlers=handlerInfo.get("handlers");
        Set<Long> passIds=new HashSet<>();

        Map<Long,String> taskIdDescMap=new HashMap<>(16);
        Map<Long,String> taskIdFailMsgMap=new HashMap<>(16);
        int coFailCount=0;
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        for(DynamicObject task:ruTaskDys){
            long objId=task.getLong("flowruproc.actevalobj");
            DynamicObject objDy=objMap.get(objId);
            String roleStatus=task.getString("flowrurole.rolestatus");
            String handlerNameStr=task.getString("handler.name");
            Long handlerId=task.getLong("handler.id");
            String handlerName=HRStringUtils.isEmpty(handlerNameStr)?"":handlerNameStr;
            String desc=objDy.getString("person.name")+" "+objDy.getString("person.number");
            // The object's person name and number become the line prefix for this task in the
            // failure text built below.
            taskIdDescMap.put(task.getLong("id"),desc);
            // 验证被考核人当前所在流程节点及状态
            boolean canModify = !HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.EVALUATING.getStatus())
                    || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.EVALUATING.getLabId());

            if(!canModify){
                // 验证任务状态
                if(FlowRuRoleStatusEnum.FINISHED.getCode().equals(roleStatus)){// 角色已完成
                    taskIdFailMsgMap.put(task.getLong("id"),
                            ResManager.loadKDString(customTerminologyDomainService.getCusTerminology("{0}任务对应角色状态处于“已完成”不能新增协办人。"),"EvalPersonList_21","opmc-epa-formplugin",new Object[]{handlerName}));
                    coFailCount+=handlers.size();
                }else if(FlowRuRoleStatusEnum.EXPIRED.getCode().equals(roleStatus)){
                    taskIdFailMsgMap.put(task.getLong("id"),
                            ResManager.loadKDString(customTerminologyDomainService.getCusTerminology("{0}任务对应角色状态处于“已失效”不能新增协办人。"),"EvalPersonList_22","opmc-epa-formplugin",new Object[]{handlerName}));
                    coFailCount+=handlers.size();
                }else if(FlowRuRoleStatusEnum.RETURNED.getCode().equals(roleStatus)){
                    taskIdFailMsgMap.put(task.getLong("id"),
                            ResManager.loadKDString(customTerminologyDomainService.getCusTerminology("{0}任务对应角色状态处于“已退回”不能新增协办人。"),"EvalPersonList_23","opmc-epa-formplugin",new Object[]{handlerName}));
                    coFailCount+=handlers.size();
                }else {
                    // 验证设置的人员是否是评估人
                    if(handlers!=null && handlers.contains(task.getLong("handler.id"))){
                        taskIdFailMsgMap.put(task.getLong("id"),
                                ResManager.loadKDString(customTerminologyDomainService.getCusTerminology("{0}已是评估人，不能作为协办人。"),"EvalPersonList_24","opmc-epa-opplugin",new Object[]{handlerName}));
                        coFailCount+=handlers.size();
                    }else{
                        passIds.add(task.getLong("id"));
                    }
                }
            }else{
                taskIdFailMsgMap.put(task.getLong("id"),
                        ResManager.loadKDString(customTerminologyDomainService.getCusTerminology("评估对象当前活动状态已不在“评估中”，不能新增协办人。"),"EvalPersonList_20","opmc-epa-formplugin",new Object[]{}));
                coFailCount+=handlers.size();
            }
        }
        // Every passed task gets the same cooperator list; for example tasks 11 and 12 with
        // cooperators [7, 8] give {11=[7,8], 12=[7,8]}.
        Map<Long, List<Long>> cooperatorMap=new HashMap<>(16); // 设置协助人
        for(Long mainTaskId:passIds){
            cooperatorMap.put(mainTaskId,handlers);
        }
        CommonResultBo commonResultBo=actEvalObjManageApplicationService.setCooperator(cooperatorMap, FlowCooperatorEnum.ADJUST_COOPERATOR);
        if(commonResultBo!=null){
            // A result code of 1 means the call ran but may hold errors per task and per
            // cooperator in getErroMsgMap; user names for those errors come from the bos_user
            // cache.
            if(commonResultBo.getCode()==1){
                Map<Object, DynamicObject> idUserMap=new HashMap<>(16);
                if(handlers!=null){
                    idUserMap= BusinessDataServiceHelper.loadFromCache(handlers.toArray(),"bos_user");
                }
                Map<Long,Map<Long,String>> errorMsgMap=commonResultBo.getErroMsgMap();
                for(Long taskId:passIds){
                    if(errorMsgMap!=null && cooperatorMap.get(taskId)!=null &&errorMsgMap.get(taskId)!=null){
                        Map<Long,String> cooperatorMsg=errorMsgMap.get(taskId);
                        List<Long> cooperator=cooperatorMap.get(taskId);
                        String msgDesc="";
                        String errMsg="";
                        StringBuilder errMsgStrB=new StringBuilder();
                        for(Long cooperatorId:cooperator){
                            if(idUserMap!=null && !HRObjectUtils.isEmpty(idUserMap.get(cooperatorId))){
                                DynamicObject dynamicObject = idUserMap.get(cooperatorId);
                                // The prefix is only replaced when the user record is found, and
                                // it is added only before cooperators that have an error message.
                                msgDesc=MessageFormat.format("{0} {1}:",dynamicObject.getString("name"),dynamicObject.getString("number"));
                            }
                            if(cooperatorMsg.get(cooperatorId)!=null){
                                errMsgStrB.append(msgDesc).append(cooperatorMsg.get(cooperatorId));
                                errMsgStrB.append("、");
                            }
                        }
                        if(errMsgStrB.length()>0){
                            errMsg=errMsgStrB.substring(0,errMsgStrB.length()-1);
                        }
                        // When a task has any error entry, all of its cooperators are counted as
                        // failed, not only those with a message.
                        coFailCount+=cooperator.size();
                        taskIdFailMsgMap.put(taskId,errMsg);
                    }
                }
            }else{
                // Any other code fails every passed task with the summary message and counts
                // passIds size times handlers size failures.
                for(Long taskId:passIds){
                    taskIdFailMsgMap.put(taskId,commonResultBo.getSumResult());
                }
                coFailCount+=passIds.size()*handlers.size();
            }
            StringBuilder failMessageStb=new StringBuilder();
            String failReasonMessage="";
            // Failure lines follow the order of the selected task ids, each as "name number :
            // message" on its own line.
            for(Long taskId:taskIds){
                if(taskIdFailMsgMap.get(taskId)!=null){
                    failMessageStb.append(taskIdDescMap.get(taskId)).append(" : ");
                    failMessageStb.append(taskIdFailMsgMap.get(taskId));
                    failMessageStb.append("\r\n");
                }
            }
            if(failMessageStb.length()>0){
                failReasonMessage=failMessageStb.substring(0,failMessageStb.length()-2);
            }

            // No failures shows success; a single task whose every attempt failed shows only its
            // reasons as a tip; any other case shows a summary, for example 3 tasks and 2
            // cooperators with 2 failures gives 6 needed, 4 succeeded and 2 failed.
            if(coFailCount==0){
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("设置协办人成功","EvalPersonList_25","opmc-epa-formplugin",new Object[]{}));
            }else if(coFailCount==taskIds.size()*handlers.size() && taskIds.size()==1){
                this.getView().showTipNotification(failReasonMessage);
            }else{
                String title= ResManager.loadKDString("已选数据条数：{0}。其中，需新增协办人的数据条数：{1}，成功：{2}，失败：{3}。",
                        "EvalPersonList_26",
                        "opmc-epa-formplugin",
                        new Object[]{taskIds.size(),taskIds.size()*handlers.size(),(taskIds.size()*handlers.size())-coFailCount,coFailCount});
                this.getView().showMessage(title,failReasonMessage, MessageTypes.Default);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if(HRStringUtils.equals("epa_actevalobj.assgroup.name",fieldName)
                || "epa_actevalobj.assgroup.id".equals(fieldName)){
            List<QFilter> qFilters = args.getQfilters();
            Long activityId=(Long) getView().getFormShowParameter().getCustomParam("activity");
            AssessActivityApplicationService assessActivityApplicationService=new AssessActivityApplicationService();
            DynamicObject activity=assessActivityApplicationService.queryOne(activityId);
            DynamicObjectCollection assgroupentry=activity.getDynamicObjectCollection("assgroupentry");
            // Each entry must hold an assgroup reference, because getLong is called on it without
            // a null check.
            List<Long> ids= assgroupentry.stream().map(dy->dy.getDynamicObject("assgroup").getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("id","in",ids));
        }else{
            if(HRStringUtils.equals("flowrurole.flowdefrole.rolename",fieldName)
                    || HRStringUtils.equals("flowrurole.flowdefrole.id",fieldName)){
                List<QFilter> qFilters = args.getQfilters();
                Long nodeDefId=(Long) getView().getFormShowParameter().getCustomParam("nodeId");
                ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
                DynamicObject[] roles=actEvalObjManageApplicationService.queryRoleByNodeDefId(nodeDefId);
                List<Long> ids=Arrays.stream(roles).map(obj->obj.getLong("flowdefrole.id")).collect(Collectors.toList());
                qFilters.add(new QFilter("id","in",ids));
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The combo items are built once and shared by the scheme and common filter columns, so
        // both list the same groups and roles.
        List<ComboItem> groupCombos=buildAssGroupComboItems();
        List<ComboItem> roleCombos=buildRoleComboItems();
        // The elements are cast to SchemeFilterColumn; an element of any other type would throw
        // ClassCastException when it is read.
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream().map((x) -> {
            FilterColumn item = (FilterColumn)x;
            return (SchemeFilterColumn)item;
        }).collect(Collectors.toList());
        Iterator iterator=schemeFilterCols.iterator();
        while(iterator.hasNext()){
            SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) iterator.next();
            String fieldName= schemeFilterColumn.getFieldName();
            if(HRStringUtils.equals(fieldName,"epa_actevalobj.assgroup.name")){
                schemeFilterColumn.setComboItems(groupCombos);
            }else if(HRStringUtils.equals(fieldName,"flowrurole.flowdefrole.rolename")){
                schemeFilterColumn.setComboItems(roleCombos);
            }
        }

        // Common filter columns get the same two combo lists keyed by the same field names.
        List<CommonFilterColumn> commonFilterCols=(List<CommonFilterColumn>) args.getCommonFilterColumns().stream().map(commonFilterCol->{
            FilterColumn filterColumn=(FilterColumn)commonFilterCol;
            return (CommonFilterColumn)filterColumn;
        }).collect(Collectors.toList());
        Iterator commonIt=commonFilterCols.iterator();
        while (commonIt.hasNext()){
            CommonFilterColumn commonFilterColumn=(CommonFilterColumn)commonIt.next();
            String fieldName=commonFilterColumn.getFieldName();
            if(HRStringUtils.equals(fieldName,"epa_actevalobj.assgroup.name")){
                commonFilterColumn.setComboItems(groupCombos);
            }else if(HRStringUtils.equals(fieldName,"flowrurole.flowdefrole.rolename")){
                commonFilterColumn.setComboItems(roleCombos);
            }
        }
    }

    /**
     * @return role item list
     */
    private List<ComboItem> buildRoleComboItems(){
        // Builds one item per role definition for the node, with the role's primary key as both id
        // and value and its rolename as caption. Roles are collected into a Set, so the order of
        // the items is not fixed, and tasks with no flowdefrole are skipped.
        List<ComboItem> combos=new ArrayList<>(10);
        // choose role list
        Long nodeDefId=(Long) getView().getFormShowParameter().getCustomParam("nodeId");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
        DynamicObject[] roles=actEvalObjManageApplicationService.queryRoleByNodeDefId(nodeDefId);
        Set<DynamicObject> defRoles=Arrays.stream(roles).map(role->role.getDynamicObject("flowdefrole")).collect(Collectors.toSet());
        for (DynamicObject role:defRoles){
            if(role==null){
                continue;
            }
            ComboItem item=new ComboItem();
            item.setId(String.valueOf(role.getPkValue()));
            item.setCaption(new LocaleString(role.getString("rolename")));
            item.setValue(String.valueOf(role.getPkValue()));
            combos.add(item);

        }
        return combos;
    }


    /**
     * @return assgroup item list
     */
    private List<ComboItem> buildAssGroupComboItems(){
        // Builds one item per group in the activity's group entries, in entry order, with the
        // group's primary key as id and value and its name as caption; entries with no group are
        // skipped.
        List<ComboItem> combos=new ArrayList<>(10);
        Long activityId=(Long) getView().getFormShowParameter().getCustomParam("activity");
        AssessActivityApplicationService assessActivityApplicationService=new AssessActivityApplicationService();
        DynamicObject activity=assessActivityApplicationService.queryOne(activityId);
        DynamicObjectCollection assgroupentry=activity.getDynamicObjectCollection("assgroupentry");
        DynamicObject[] groups=assgroupentry.stream().map(dy->dy.getDynamicObject("assgroup")).toArray(DynamicObject[]::new);
        for (DynamicObject group:groups){
            if(group!=null){
                ComboItem item=new ComboItem();
                item.setId(String.valueOf(group.getPkValue()));
                item.setCaption(new LocaleString(group.getString("name")));
                item.setValue(String.valueOf(group.getPkValue()));
                combos.add(item);
            }
        }
        return combos;
    }

    /**
     * 评估人-添加评估人
     * @param args
     *      对选中记录增加评估人
     */
    private void beforeAddEvaluator(BeforeDoOperationEventArgs args){
        // An empty evalPersonList means the first pass: check the selected tasks, then open the
        // add dialog; once closedCallBack sets the variable, the operation runs without these
        // steps.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String addPersonListStr= op.getOption().getVariableValue("evalPersonList","");
        if(StringUtils.isBlank(addPersonListStr)) {
            List<Object> taskIdList = getSelectIdList();
            ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
            DynamicObject[] taskDys = actEvalObjManageApplicationService.queryTaskById(taskIdList);
            // checkActObj returns true when the check fails, so true cancels the operation after
            // its message has been shown.
            if(checkActObj(taskDys)){
                args.setCancel(true);
                return;
            }
            // Only roles that are pending, running or not active are passed to the dialog; tasks
            // whose role is in any other status add no role id.
            List<Long> roleIds=Arrays.stream(taskDys).filter(task->{
                String roleStatus=task.getDynamicObject("flowrurole").getString("rolestatus");
                return FlowRuRoleStatusEnum.PENDING.getCode().equals(roleStatus)
                        || FlowRuRoleStatusEnum.RUNNING.getCode().equals(roleStatus)
                        || FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(roleStatus);
            }).map(task->task.getLong("flowrurole.id")).collect(Collectors.toList());
            // Cancelled even when the check passes, because the add itself runs only after the
            // dialog returns its persons.
            args.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_addevaldialog");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("roleIds", roleIds);
            showParameter.setCloseCallBack(new CloseCallBack(this,"epa_addevaldialog"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 验证已选择记录被考核人当前所在流程节点及状态
     * @param taskDys
     * @return
     */
    private boolean checkActObj(DynamicObject[] taskDys){
        // Returns true when any selected task's evaluated object is not at the EVAL_PROCESS node
        // with evaluating status, after showing one line per such object in a single message box;
        // false means every object is in evaluation.
        Object[] pKvalues=Arrays.stream(taskDys).map(dy->(Long)(dy.getLong("flowruproc.actevalobj"))).toArray();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
        DynamicObject[] actObjs= actEvalObjManageApplicationService.queryByPkValues(pKvalues);
        StringBuilder message=new StringBuilder();
        for(DynamicObject objDy:actObjs){
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) &&
                    AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            if(!inEval){
                // A newline is added before every line except the first, so the message has no
                // leading or trailing blank line.
                if (StringUtils.isNotBlank(message)) {
                    message.append("\n");
                }
                message.append(ResManager.loadKDString("%1$s（%2$s）：已不在评估中，不可添加评估人。",
                        "EvalPersonList_13",
                        "opmc-epa-formplugin",
                        new Object[]{objDy.getString("person.name"),objDy.getString("person.number")}));
            }
        }
        if (StringUtils.isNotBlank(message)) {
            String title=ResManager.loadKDString("操作失败，请联系管理员。","EvalPersonList_14","opmc-epa-formplugin",new Object[]{});
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            return true;
        }
        return false;
    }

    /**
     * 评估人-调整评估人 before do operation
     * @param args
     *      对选中记录调整评估人
     */
    private void beforeModifyEvaluator(BeforeDoOperationEventArgs args){
        // An empty evaluaties means the first pass: check statuses and selection, then open the
        // modify dialog.
        AbstractOperate source = (AbstractOperate)args.getSource();
        String evaluator= (String) source.getOption().getVariableValue("evaluaties","");
        if(HRStringUtils.isEmpty(evaluator)){
            List<Object> taskIdList = getSelectIdList();
            ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
            DynamicObject[] taskDys = actEvalObjManageApplicationService.queryTaskById(taskIdList);
            // Only not-active, be-waiting, waiting, processing and pending tasks may be changed;
            // one selected task in any other status blocks the whole selection.
            boolean failStatus = Arrays.stream(taskDys).anyMatch(task -> !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode()) &&
                    !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.BE_WAITTING.getCode()) &&
                    !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()) &&
                    !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode()) &&
                    !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode())
            );
            // The first pass is always cancelled, whether or not the checks pass; the change runs
            // only when closedCallBack re-invokes it with evaluaties set.
            args.setCancel(true);
            if(failStatus){
                this.getView().showTipNotification(
                        ResManager.loadKDString("评估状态为“未激活、等待中、待评估、评估中、已挂起”的数据，才能调整评估人，请重新选择。","EvalPersonList_15","opmc-epa-formplugin",new Object[]{})
                );
                return;
            }
            // Unlike checkActObj, checkSelectRows returns true when the selection is valid.
            boolean isCheck = checkSelectRows(taskDys);
            if(!isCheck){
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_modifyevaldialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("count",this.getSelectedRows().size());
            parameter.setCloseCallBack(new CloseCallBack(this, "epa_modifyevaldialog"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 验证选择行是否合法
     * @param taskDys
     * @return
     */
    private boolean checkSelectRows(DynamicObject[] taskDys){
        // Groups the tasks by evaluated object and adds a message line for each object that is out
        // of evaluation or has more than one selected task in the same role. Returns true only
        // when there is no line; otherwise it shows them under one title and returns false.
        Map<Long,List<DynamicObject>> taskByObjMap=Arrays.stream(taskDys).collect(Collectors.groupingBy(task->task.getLong("flowruproc.actevalobj")));
        ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
        Map<Long,DynamicObject> objMap= actEvalObjManageApplicationService.queryEvalObjById(new ArrayList<>(taskByObjMap.keySet()));
        StringBuilder message=new StringBuilder();
        for(Map.Entry<Long,List<DynamicObject>> set:taskByObjMap.entrySet()){
            DynamicObject objDy=objMap.get(set.getKey());
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) &&
                    AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            if(!inEval){
                if (StringUtils.isNotBlank(message)) {
                    message.append("\n");
                }
                message.append(ResManager.loadKDString("%1$s（%2$s）：绩效流程进度已不在“绩效评估-评估中”，不支持调整评估人。",
                        "EvalPersonList_16",
                        "opmc-epa-formplugin",
                        new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
            }
            // Within one object, two or more selected tasks of the same role give one message
            // line, named after the first task's role, because one evaluator would be given to all
            // of them.
            Map<Long,List<DynamicObject>> roleMap=set.getValue().stream().collect(Collectors.groupingBy(dy->dy.getLong("flowrurole.id")));
            for(Map.Entry<Long,List<DynamicObject>> roleSet:roleMap.entrySet()){
                List<DynamicObject> value=roleSet.getValue();
                if(value.size()>1){
                    DynamicObject roleDy=value.get(0);
                    if (StringUtils.isNotBlank(message)) {
                        message.append("\n");
                    }
                    message.append(ResManager.loadKDString("%1$s（%2$s）：勾选了角色“%3$s”的多条数据，不支持对评估对象中“角色”一致的多个评估任务调整为同一个评估人。",
                            "EvalPersonList_3",
                            "opmc-epa-formplugin",
                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number"),roleDy.getString("flowrurole.flowdefrole.rolename")}));
                }
            }
        }
        if (StringUtils.isNotBlank(message)) {
            String title=ResManager.loadKDString("所选数据不支持调整评估人，请重新选择。","EvalPersonList_18","opmc-epa-formplugin",new Object[]{});
            this.getView().showMessage(title,message.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * 列表字段固定
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        // Fixes the listed columns when they exist in this list; a missing column is skipped and
        // does not throw.
        List<String> fixedColumnList = Arrays.asList("fseq", "epa_actevalobj.person.headsculpture", "epa_actevalobj.perffile.name", "epa_actevalobj.perffile.billno");
        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }


    /**
     * 按参数控制协办人按钮的显示
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        // The toolbar item is shown when the EPA_ISENABLE_COOP parameter is empty or "1" and
        // hidden for any other value, so an unset parameter leaves it visible.
        String isenableCoop = perfParamConfAppService.getPerfCustomerParamConfig("EPA_ISENABLE_COOP");
        if (HRStringUtils.isEmpty(isenableCoop) || isenableCoop.equals("1")) {
            this.getView().setVisible(Boolean.TRUE, "baritemap6");
        }else {
            this.getView().setVisible(Boolean.FALSE, "baritemap6");
        }

    }

}
