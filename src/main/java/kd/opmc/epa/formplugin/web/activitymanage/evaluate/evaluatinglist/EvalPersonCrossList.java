/*
 * Lists the evaluation tasks of one flow node of an assessment activity and handles the toolbar
 * actions on them: changing the evaluator, returning tasks, and adding or removing cooperators.
 * The node index, activity, flow and node definition come from the form's custom parameters, and
 * setFilter narrows the rows to them. beforePackageData loads the current page's cooperator names
 * into COOPERATOR_MAP, and packageData then formats the wait-time and cooperator columns from that
 * map. Most actions run in two passes: beforeDoOperation cancels the user's click and opens a
 * dialog or a confirmation. The dialog's close or confirm callback then reruns the same operation
 * with an option (systeminvoke, evaluaties or reason) that lets it through. After a changing
 * operation the list refreshes itself, and only a refresh started by the user also refreshes the
 * parent view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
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
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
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
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * @Description: 评估对象信息-自定义插件
 */
public class EvalPersonCrossList extends QueryListPlugin {

    /**
     * 设置Logger
     */
    private static final Log LOG = LogFactory.getLog(EvalPersonCrossList.class);

    /**
     * Operation keys matched in beforeDoOperation and afterDoOperation; ADD_EVAL_CROSS is also the
     * close-callback id of the add dialog, and ADD and MODIFY are passed to
     * ActManageUtils.cacheRowBeforeOp.
     */
    private static final String ADD_EVAL_CROSS = "addevalcross";

    private static final String MODIFY_EVAL_CROSS = "modifyevalcross";

    /**
     * Only matched in afterDoOperation, where it triggers an internal refresh.
     */
    private static final String DELETE_EVAL_CROSS = "delevalcross";

    private static final String CROSS_EVAL_PUSH = "crossevalpush";
    /**
     * Rerun from closedCallBack with a "reason" option once the return dialog yields a reason.
     */
    private static final String RETURN_EVAL = "returneval";
    /**
     * Maps a task entry id (the list row id) to the cooperator names of its main task;
     * beforePackageData replaces it only when the page has rows, and packageData reads it per
     * cell.
     */
    private Map<Long, String> COOPERATOR_MAP = new HashMap<>(16);

    /**
     * 过滤条件：①数据范围：当前流程节点对应的评估任务 ②评估对象范围：当前活动下的评估对象
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // The base filters are kept, and the ones built below are appended to the same list.
        super.setFilter(event);
        // ①数据范围：当前流程节点对应的评估任务，取传参
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeseq");
        // Keeps only tasks whose run node has the index passed as "nodeseq", so one list shows one
        // flow node.
        QFilter nodeIndexFilter = new QFilter("epa_evalflowrutask.flowrunode.index", "=", nodeIndex);
        // ②评估对象范围 取传参
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter activityFilter = new QFilter("epa_actevalobjind.actevalobj.activity", "=", activityId);
        ActEvalObjManageApplicationService actEvalObjManageService =
                new ActEvalObjManageApplicationService();
        // The evaluated objects of the activity; their primary keys limit the objects and their
        // "evalflowins.id" values limit the flow instances below.
        DynamicObject[] objects = actEvalObjManageService.queryEvaluatedObj(activityId);

        Long evalFlowId = (Long) this.getView().getFormShowParameter().getCustomParam("evalflow");
        QFilter evalFlowFilter = new QFilter("epa_actevalobjind.actevalobj.evalflow", "=", evalFlowId);

        // 评估对象id和评估流程实例id
        Map<Object, Long> objMap = Arrays.stream(objects)
                .collect(Collectors.toMap(DataEntityBase::getPkValue,
                        dy -> dy.getLong("evalflowins.id"), (k1, k2) -> k1));
        // objMap keeps the first flow instance id when the query yields an object twice, so each
        // object adds one key and one value to these two filters.
        QFilter objFilter = new QFilter("epa_actevalobjind.actevalobj", "in", objMap.keySet());
        QFilter evalFlowInsFilter = new QFilter("epa_evalflowrutask.flowruproc", "in", objMap.values());
        // 协助人（只展示权属任务，即0）
        QFilter isCooperatorTask = new QFilter("epa_evalflowrutask.iscotask", "=", "0");
        // Six conditions are added in all: node index, activity, flow, flow instance, evaluated
        // object and owner-task flag "0", which leaves cooperator tasks out of the list.
        event.getQFilters().add(nodeIndexFilter);
        event.getQFilters().add(activityFilter);
        event.getQFilters().add(evalFlowFilter);
        event.getQFilters().add(evalFlowInsFilter);
        event.getQFilters().add(objFilter);
        event.getQFilters().add(isCooperatorTask);
        LOG.info("EvalPersonCrossList.setFilter,filter is :  {}", event.getQFilters().toString());
        // Recently modified objects come first, then higher task status; within an object, rows
        // run by indicator and then by the role's turnover sort, so one object's rows stay
        // together in flow order.
        event.setOrderBy("epa_actevalobjind.actevalobj.modifytime desc," +
                "epa_evalflowrutask.taskstatus desc,epa_actevalobjind.actevalobj asc,epa_actevalobjind.indicator asc," +
                "epa_evalflowrutask.flowrurole.turnoversort asc");

    }

    /**
     * 评估活动管理-人员指标-数据准备(同一节点下)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        // 此时QFilter已经过滤
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // A null or empty page skips the lookup and leaves COOPERATOR_MAP as the previous page
        // left it.
        if (pageData != null && !pageData.isEmpty()) {
            // 当前页数据的id，即任务分录的id
            Long[] taskEntryIds = ((List<Long>) pageData.stream().map(actObj -> actObj.getLong("id"))
                    .collect(Collectors.toList())).toArray(new Long[0]);
            // 协助人任务分录服务
            FlowRuTaskIndEntryService flowRuTaskIndEntryService = new FlowRuTaskIndEntryService();
            // 协助人任务分录map(key:entryId，value:主任务id)
            DynamicObject[] taskEntryDys = flowRuTaskIndEntryService.loadDynamicObjectArray(taskEntryIds);
            // Keys are the entry ids loaded just above; each value is the main task the entry
            // belongs to.
            Map<Long, Long> entryIdTaskIdMap = Arrays.stream(taskEntryDys)
                    .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("rutask.id")));
            // 对应主任务id集合（多个entry可能由同一个主任务创建）
            List<Long> taskIds = Arrays.stream(taskEntryDys)
                    .map(entryDy -> entryDy.getLong("rutask.id")).collect(Collectors.toList());
            // 对应主任务的协助人清单map(key:taskid,value:协助人姓名)
            ActEvalObjManageApplicationService actEvalObjManageService =
                    new ActEvalObjManageApplicationService();
            // Several entries can share one main task, so taskIds may repeat ids; the service
            // returns one name string per main task id.
            Map<Long, String> idCoopMap = actEvalObjManageService.getTasksCooperator(taskIds);
            // Re-keys the names by entry id, because packageData only knows the row id. Example:
            // entries 11 and 12 both on task 5 with cooperator "A" both map to "A"; a task without
            // cooperators maps to null.
            Map<Long, String> entryIdCoopMap = new HashMap<>(16);
            entryIdTaskIdMap.forEach((entryId, taskId) -> entryIdCoopMap.put(entryId, idCoopMap.get(taskId)));
            this.COOPERATOR_MAP = entryIdCoopMap;
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        DynamicObject rowData = evt.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc)evt.getSource();
        // Field key of the column whose cell is being formatted; the checks below act only on two
        // computed columns.
        String fieldKey = source.getFieldKey();
        // 等待时长
        if (HRStringUtils.equals(fieldKey, "evalwaittime")) {
            Date date = rowData.getDate("epa_evalflowrutask.updatestatustime");
            // Whole days from the task's last status change to now, rendered with a "d" suffix,
            // e.g. 3 days gives "3d".
            int intervalDays = DateUtils.getIntervalDays(date, new Date());
            evt.setFormatValue(intervalDays + "d");
        }
        if (HRStringUtils.equals(fieldKey, "cohandler")) {
            // Cleared first so rows missing from COOPERATOR_MAP, or an empty map, show a blank
            // cell rather than any default value.
            evt.setFormatValue("");
            if (this.COOPERATOR_MAP != null && !this.COOPERATOR_MAP.isEmpty()) {
                Long taskId = rowData.getLong("id");
                // The row id is the task entry id, which is the key beforePackageData used.
                evt.setFormatValue(this.COOPERATOR_MAP.get(taskId) == null ? "" : this.COOPERATOR_MAP.get(taskId));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 隐藏左右分栏
        BosListUtil.setGripMargin(this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // The operation key selects which pre-check below runs.
        String operateKey = op.getOperateKey();
        // 父页面的父页面为空时，取消操作并提示重新打开页面
        if (null == this.getView().getParentView().getParentView()){
            args.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。",
                    "EvalPersonCrossList_0", "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return;
        }
        // Each handler below either returns at once for an internal rerun or cancels the click and
        // opens a dialog or confirmation whose callback reruns the operation.
        switch (operateKey) {
            case ADD_EVAL_CROSS:
                addEvalCross(args);
                break;
            case MODIFY_EVAL_CROSS:
                this.beforeModifyEvaluator(args);
                break;
            case RETURN_EVAL:
                this.beforeReturnEval(args);
                break;
            case "delcooperator":
                this.delCooperatorBeforeOp(args);
                break;
            case "setcooperator":
                this.cooperatorSetEval(args, "setcooperator");
                break;
            default:
                break;
        }
        // Runs for every operation that passed the parent check, including ones cancelled above;
        // afterDoOperation pairs it with ActManageUtils.locationOriginalRowAfterOp.
        ActManageUtils.cacheRowBeforeOp((ListView) this.getView(), args, ADD_EVAL_CROSS, MODIFY_EVAL_CROSS);
    }

    private void delCooperatorBeforeOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        //参数flag:来自系统内部传递
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        // The rerun from confirmCallBack carries systeminvoke=true and must go ahead without
        // asking again.
        if (HRStringUtils.equals(systemInvoke, "true")) {
            return;
        }
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        // A null key array counts as zero selected rows in the message.
        int count = primaryKeyValues == null ? 0 : primaryKeyValues.length;
        String msgTxt = ResManager.loadKDString("已选择数据条数：{0}，删除后其协助人评估任务将全部失效，确定删除？",
                "EvalPersonCrossList_1", "opmc-epa-formplugin", count);
        // 自定义术语显示
        CustomTerminologyDomainService customTerminologyService =  new CustomTerminologyDomainService();
        // Applies the custom terminology to the finished message, after the count has been filled
        // in.
        String msg = customTerminologyService.getCusTerminology(msgTxt);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,new ConfirmCallBackListener("delcooperator", this));
        // Always cancelled here; the deletion itself only runs from confirmCallBack after Yes and
        // a passed permission check.
        args.setCancel(true);
    }

    private void cooperatorSetEval(BeforeDoOperationEventArgs args, String operateKey) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        //参数flag:来自系统内部传递
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        // Lets an invocation carrying systeminvoke=true pass without opening the dialog.
        if (HRStringUtils.equals(systemInvoke, "true")) {
            return;
        }
        // 动态表单
        FormShowParameter baseShowParameter = new FormShowParameter();
        // 设置协助人
        baseShowParameter.setFormId("epa_evalsetcooperator");
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Opens the cooperator dialog modally in edit status.
        baseShowParameter.setStatus(OperationStatus.EDIT);
        ResManager.getLocaleString("新增协助人","EvalPersonCrossList_7","opmc-epa-formplugin").getLocaleValue();
        CustomTerminologyDomainService customTerminologyService = new CustomTerminologyDomainService();
        // The caption also goes through custom terminology before it is shown.
        String setCaption = customTerminologyService.getCusTerminology(
                ResManager.getLocaleString("设置协助人","EvalPersonCrossList_8","opmc-epa-formplugin").getLocaleValue());
        baseShowParameter.setCaption(setCaption);
        // 选择要新增协助人的评估任务
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        // 协助人任务分录id
        Long[] entryIdLongs = Arrays.stream(primaryKeyValues).map(row -> Long.parseLong(row.toString()))
                .collect(Collectors.toList()).toArray(new Long[0]);
        // Selected rows are task entry ids, so each main task is loaded through its entry before
        // its status is checked.
        ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
        // 获取主任务，状态不为待评估、评估中的任务不允许设置协助人
        DynamicObject[] taskDys = actEvalObjManageService.loadTaskByEntryId(entryIdLongs);
        // 不允许设置协助人的任务状态
        String[] noPassStatus = {
                FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
                FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.EXPIRED.getCode(),
                FlowRuTaskStatusEnum.RETURNED.getCode(), FlowRuTaskStatusEnum.PENDING.getCode()
        };
        // Any task in one of these six statuses blocks the whole selection; only the remaining
        // statuses may get cooperators.
        List<String> noPassStatusList = Arrays.stream(noPassStatus).collect(Collectors.toList());
        // Collects each blocking status once, in the order first met, so the name list below has
        // no repeats.
        List<String> selectedNoPassStatusList = new ArrayList<>(6);
        for (DynamicObject taskDy : taskDys) {
            String taskStatus = taskDy.getString("taskstatus");
            if (noPassStatusList.contains(taskStatus) && !selectedNoPassStatusList.contains(taskStatus)) {
                selectedNoPassStatusList.add(taskStatus);
            }
        }
        if (selectedNoPassStatusList.size() > 0) {
            StringBuilder statusStb = new StringBuilder();
            // Maps status codes to their display texts for the task status field; a code with no
            // text is skipped.
            Map<String, String> comboPropItemMap = MetaUtils.getDropDownListItemMap("epa_evalflowrutask", "taskstatus");
            for (String statusCode : selectedNoPassStatusList) {
                String statusText = comboPropItemMap.get(statusCode);
                if (statusText != null) {
                    statusStb.append(statusText);
                    statusStb.append("、");
                }
            }
            String statusStr = "";
            if (statusStb.length() > 0) {
                // Drops the trailing "、", e.g. "X、Y、" becomes "X、Y".
                statusStr = statusStb.substring(0, statusStb.length() - 1);
            }
            String errMsg = ResManager
                    .loadKDString("状态为“待评估、评估中”的数据才能设置协助人，请重新选择。",
                    "EvalPersonCrossList_3", "opmc-epa-formplugin", statusStr);
            this.getView().showTipNotification(errMsg);
            // Stops the click here, so the dialog never opens for a blocked selection.
            args.setCancel(true);
            return;
        }
        // 通过协助人任务分录实体找到主任务
        DynamicObject[] taskEntryDys = actEvalObjManageService.loadTaskEntryDy(entryIdLongs);
        // Distinct main task ids; several selected entries can belong to one task.
        List<Long> taskIds = Arrays.stream(taskEntryDys).map(dataEntity -> dataEntity.getLong("rutask.id"))
                .collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        Long[] idLongs = taskIds.toArray(new Long[0]);
        // Counts distinct main tasks, not selected rows: three rows from two tasks give 2.
        baseShowParameter.setCustomParam("SELECTED_ROW", idLongs.length);
        // 关联主任务的ID
        baseShowParameter.setCustomParam("ROW_DATA", idLongs);
        baseShowParameter.setCustomParam("operateKey", operateKey);
        // The callback id equals the operation key, so closedCallBack matches it under
        // "setcooperator".
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
        this.getView().showForm(baseShowParameter);
        // The cooperators are only applied later, when the dialog closes with data and
        // closedCallBack calls setCooperator.
        args.setCancel(true);
    }

    private void addEvalCross(BeforeDoOperationEventArgs args) {
        // 参数flag:来自系统内部传递
        FormOperate source = (FormOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        // The rerun from closedCallBack carries systeminvoke=true and proceeds to the real add
        // operation.
        if (HRStringUtils.equals(systemInvoke, "true")) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_addevalcross_dv");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Its close callback reruns ADD_EVAL_CROSS only if the dialog returns the string "true".
        parameter.setCloseCallBack(new CloseCallBack(this, ADD_EVAL_CROSS));
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
        // Cancels the user's click, so nothing is added until the dialog confirms.
        args.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();

        // Reply to the confirmation shown when the grandparent view is missing; Yes closes the
        // parent page, and sendFormAction pushes that close to the parent's client.
        if (HRStringUtils.equals(callBackId, "closeView")){
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                // 关闭父页面
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
        // "closeView" also reaches this switch and falls to the default branch.
        switch (callBackId) {
            case "delcooperator":
                MessageBoxResult result = event.getResult();
                // The deletion needs both a Yes answer and the activity permission; either failing
                // leaves the data untouched.
                if (MessageBoxResult.Yes == result && this.checkActivityPermission()) {
                    OperateOption delCoOp = OperateOption.create();
                    // systeminvoke=true makes delCooperatorBeforeOp return early, so the rerun
                    // does not ask again; OP_SOURCE is set for the operation as well.
                    delCoOp.setVariableValue("systeminvoke", "true");
                    delCoOp.setVariableValue("OP_SOURCE", "formulate");
                    this.getView().invokeOperation("delcooperator", delCoOp);
                }
                break;
            default:
                break;
        }
    }

    private boolean checkActivityPermission() {
        // Checks one fixed permission item on epa_activity; on failure it shows an error and
        // returns false, so the caller skips the operation.
        boolean isPass = OpmcPermissionUtils.checkPermission(
                "24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                    "EvalPersonCrossList_5", "opmc-epa-formplugin"));
        }
        return isPass;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperateOption operateOption;
        switch (args.getOperateKey()) {
            // After any of these data-changing operations the list reloads; systeminvoke=true
            // marks the refresh as internal so the refresh branch below does not also refresh the
            // parent.
            case ADD_EVAL_CROSS:
            case MODIFY_EVAL_CROSS:
            case DELETE_EVAL_CROSS:
            case RETURN_EVAL:
            case "delcooperator":
                operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                this.getView().invokeOperation("refresh", operateOption);
                break;
            // A refresh started by the user also refreshes the parent view and pushes that to its
            // client.
            case "refresh":
                FormOperate source = (FormOperate) args.getSource();
                String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
                if (HRStringUtils.equals(systemInvoke, "true")) {
                    // Internal refreshes end here, which also skips the row relocation at the end
                    // of this method.
                    return;
                }
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            default:
                break;
        }
        // Runs after every other operation, pairing with ActManageUtils.cacheRowBeforeOp in
        // beforeDoOperation.
        ActManageUtils.locationOriginalRowAfterOp((ListView) this.getView());
    }

    /**
     * 新增协助人
     */
    @SuppressWarnings("unchecked")
    private void setCooperator(String returnStr, Long[] entryIds) {
        // 通过协助人任务分录实体id的选中记录找到主任务id
        ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
        // Entry ids come from the list selection; each entry names its main task through
        // "rutask.id".
        DynamicObject[] taskEntryDys = actEvalObjManageService.loadTaskEntryDy(entryIds);
        // Distinct main task ids; they set the order of the failure lines and the totals in the
        // final message.
        List<Long> taskIds = Arrays.stream(taskEntryDys).map(dataEntity -> dataEntity.getLong("rutask.id"))
                .collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        // entryId和id对应关系
        Map<Long, Long> entryIdIdMap = Arrays.stream(taskEntryDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("rutask.id")));
        // 主任务集合（用于主任务的权属人和权属对象）
        DynamicObject[] ruTaskDys = actEvalObjManageService.queryTaskByIds(taskIds);
        // id和主任务对应关系
        Map<Long, DynamicObject> idTaskDyMap = Arrays.stream(ruTaskDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        // taskId-evalObjId
        Map<Long, Long> taskIdObjIdMap = Arrays.stream(ruTaskDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flowruproc.actevalobj")));
        // These entry-keyed maps are filled here, but the checks below read only the task-keyed
        // maps.
        Map<Long, Long> entryIdObjIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> entryIdTaskDyMap = new HashMap<>(16);
        entryIdIdMap.forEach((entryId, id) -> {
            entryIdObjIdMap.put(entryId, taskIdObjIdMap.get(id));
            entryIdTaskDyMap.put(entryId, idTaskDyMap.get(id));
        });
        // 评估对象map(Key-id,Value-DY）
        List<Long> objIds = Arrays.stream(ruTaskDys).map(dy -> dy.getLong("flowruproc.actevalobj"))
                .collect(Collectors.toList());
        // The evaluated objects of the main tasks, keyed by id; their node status and assessment
        // node decide the first check below.
        Map<Long, DynamicObject> objMap = actEvalObjManageService.queryEvalObjById(objIds);
        // Restores the dialog's return map, which closedCallBack serialized to Base64; the person
        // ids picked in the dialog sit under "handlers".
        Map<String, List<Long>> handlerInfo = (Map<String, List<Long>>)
                SerializationUtils.deSerializeFromBase64(returnStr);
        // Nothing is set and no message is shown when the map cannot be restored.
        if (handlerInfo == null) {
            return;
        }
        List<Long> handlers = handlerInfo.get("handlers");
        // 通过逻辑校验的接收参数设置协助人的主任务id
        Set<Long> passIds = new HashSet<>();
        // Per main task: "name number" of the owner for message prefixes, and the failure text, if
        // any.
        Map<Long, String> taskIdDescMap = new HashMap<>(16);
        Map<Long, String> taskIdFailMsgMap = new HashMap<>(16);
        // Counts failed task-person pairs; each pair is one main task and one chosen person, so
        // the full set is taskIds.size() * handlers.size().
        int coFailCount = 0;
        // The first failing check fixes a task's message: object not evaluating or not at the
        // evaluation node, role finished, expired or returned, or a chosen person already being
        // the task's handler. Any failure counts all chosen persons against that task.
        for (DynamicObject task : ruTaskDys) {
            long objId = task.getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String roleStatus = task.getString("flowrurole.rolestatus");
            String handlerNameStr = task.getString("handler.name");
            // 处理人姓名
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // 权属人姓名和工号
            String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
            // The owner's name and number, separated by a space, open this task's line in the
            // failure message.
            taskIdDescMap.put(task.getLong("id"), desc);
            // 自定义术语显示
            CustomTerminologyDomainService customTerminologyService = new CustomTerminologyDomainService();
            // 或者:工作流实例所属人员所关联的“流程评估对象”，不在“评估中”
            if (!HRStringUtils.equals(objDy.getString("nodestatus"),
                    AssessNodeStatusEnum.EVALUATING.getStatus())
                    || !HRStringUtils.equals(objDy.getString("assessnode.id"),
                    ProcessManageApEnum.EVALUATING.getLabId())) {
                // Both the object's node status and its assessment node id must match the
                // evaluating values; a mismatch on either rejects the task.
                taskIdFailMsgMap.put(task.getLong("id"), customTerminologyService
                        .getCusTerminology(ResManager.loadKDString(
                        "评估对象当前活动状态已不在“评估中”，不支持新增协助人。",
                        "EvalPersonCrossList_10", "opmc-epa-formplugin")));
                coFailCount += handlers.size();
            } else if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(roleStatus)) {
                // 已完成
                taskIdFailMsgMap.put(task.getLong("id"),
                        customTerminologyService.getCusTerminology(ResManager.loadKDString(
                                "{0}任务对应角色状态处于“已完成”，不支持新增协助人。",
                                "EvalPersonCrossList_11",
                                "opmc-epa-formplugin",
                                handlerName)));
                coFailCount += handlers.size();
            } else if (FlowRuRoleStatusEnum.EXPIRED.getCode().equals(roleStatus)) {
                // 已失效
                taskIdFailMsgMap.put(task.getLong("id"),
                        customTerminologyService.getCusTerminology(ResManager.loadKDString(
                                "处理人“{0}”的任务对应角色的状态为“已失效”，不支持新增协助人。",
                                "EvalPersonCrossList_12",
                                "opmc-epa-formplugin",
                                handlerName)));
                coFailCount += handlers.size();
            } else if (FlowRuRoleStatusEnum.RETURNED.getCode().equals(roleStatus)) {
                // 已退回
                taskIdFailMsgMap.put(task.getLong("id"),
                        customTerminologyService.getCusTerminology(ResManager.loadKDString(
                                "{0}任务对应角色状态处于“已退回”不支持新增协助人。",
                                "EvalPersonCrossList_19",
                                "opmc-epa-formplugin",
                                handlerName)));
                coFailCount += handlers.size();
            } else if (handlers != null && handlers.contains(task.getLong("handler.id"))) {
                taskIdFailMsgMap.put(task.getLong("id"), customTerminologyService
                        .getCusTerminology(ResManager.loadKDString(
                        "“{0}”已是评估人，不支持“评估人”与“协助人”设置为同一人。",
                        "EvalPersonCrossList_14",
                        "opmc-epa-formplugin",
                        handlerName)));
                coFailCount += handlers.size();
            } else {
                // Only tasks that pass every check are sent to the service.
                passIds.add(task.getLong("id"));
            }
        }
        // Every passing task gets the same list of chosen persons.
        Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
        for (Long mainTaskId : passIds) {
            cooperatorMap.put(mainTaskId, handlers);
        }
        // Sets the cooperators in one call with the adjust-cooperator type; a null result shows no
        // message at all.
        CommonResultBo commonResultBo =
                actEvalObjManageService.setCooperator(cooperatorMap, FlowCooperatorEnum.ADJUST_COOPERATOR);
        if (commonResultBo != null) {
            // Code 1 means the call ran, but single pairs may still have failed; their texts come
            // from getErroMsgMap, keyed by task and then by person.
            if (commonResultBo.getCode() == 1) {
                Map<Object, DynamicObject> idUserMap = new HashMap<>(16);
                if (handlers != null){
                    // Loads the chosen users from cache so that each error line can start with the
                    // user's name and number.
                    idUserMap = BusinessDataServiceHelper
                            .loadFromCache(handlers.toArray(), "bos_user");
                }
                Map<Long, Map<Long, String>> errorMsgMap = commonResultBo.getErroMsgMap();
                for (Long taskId : passIds) {
                    // Tasks without an entry in the error map count as fully successful.
                    if (errorMsgMap == null || cooperatorMap.get(taskId) == null) {
                        continue;
                    }
                    if (errorMsgMap.get(taskId) == null) {
                        continue;
                    }
                    Map<Long, String> cooperatorMsg = errorMsgMap.get(taskId);
                    List<Long> cooperator = cooperatorMap.get(taskId);
                    String msgDesc = "";
                    String errMsg = "";
                    StringBuilder errMsgStrB = new StringBuilder();
                    for (Long cooperatorId : cooperator) {
                        if (idUserMap != null && !HRObjectUtils.isEmpty(idUserMap.get(cooperatorId))) {
                            DynamicObject dynamicObject = idUserMap.get(cooperatorId);
                            msgDesc = MessageFormat.format("{0} {1}:", dynamicObject.getString("name"),
                                    dynamicObject.getString("number"));
                        }
                        if (cooperatorMsg.get(cooperatorId) != null) {
                            // Only persons with an error text are listed, joined by "、", each
                            // after the prefix built most recently.
                            errMsgStrB.append(msgDesc).append(cooperatorMsg.get(cooperatorId));
                            errMsgStrB.append("、");
                        }
                    }
                    if (errMsgStrB.length() > 0) {
                        errMsg = errMsgStrB.substring(0, errMsgStrB.length() - 1);
                    }
                    // A task with any error entry adds its full person count to the failures,
                    // however many persons actually failed.
                    coFailCount += cooperator.size();
                    taskIdFailMsgMap.put(taskId, errMsg);
                }
            } else {
                // Any other code fails every passing task with the service's summary text, adding
                // one failure per task-person pair.
                for (Long taskId : passIds) {
                    taskIdFailMsgMap.put(taskId, commonResultBo.getSumResult());
                }
                coFailCount += passIds.size() * handlers.size();
            }
            StringBuilder failMessageStb = new StringBuilder();
            String failReasonMessage = "";
            // Failure lines follow the order of taskIds, each written as owner description, " : ",
            // then the reason.
            for (Long taskId : taskIds) {
                if (taskIdFailMsgMap.get(taskId) != null) {
                    failMessageStb.append(taskIdDescMap.get(taskId)).append(" : ");
                    failMessageStb.append(taskIdFailMsgMap.get(taskId));
                    failMessageStb.append("\r\n");
                }
            }
            if (failMessageStb.length() > 0) {
                failReasonMessage = failMessageStb.substring(0, failMessageStb.length() - 2);
            }
            // 提示
            if (coFailCount == 0) {
                // No failed pair at all gives a plain success notice.
                this.getView().showSuccessNotification(ResManager.loadKDString("协助人设置成功。",
                        "EvalPersonCrossList_4",
                        "opmc-epa-formplugin"));
            } else if (coFailCount == taskIds.size() * handlers.size() && taskIds.size() == 1) {
                // With one task and every pair failed, only the reasons are shown, in a tip.
                this.getView().showTipNotification(failReasonMessage);
            } else {
                // Otherwise a summary is shown. Example: 2 tasks and 3 persons give 6 pairs; if
                // one task fails a check, 3 pairs fail, so the counts read success 3 and failure
                // 3.
                String title = ResManager.loadKDString("数量总条数：{0}，涉及需新增协助人的数据条数：{1}，成功：{2}，失败：{3}。",
                        "EvalPersonCrossList_22",
                        "opmc-epa-formplugin",
                        taskIds.size(),
                        taskIds.size() * handlers.size(),
                        taskIds.size() * handlers.size() - coFailCount,
                        coFailCount);
                this.getView().showMessage(title, failReasonMessage, MessageTypes.Default);
            }
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object childMap = event.getReturnData();
        // A dialog closed without returning data stops here, whatever its action id.
        if (HRObjectUtils.isEmpty(childMap)) {
            return;
        }
        switch (actionId) {
            // The evaluator dialog returns the new evaluators; rerunning MODIFY_EVAL_CROSS with
            // them under "evaluaties" makes beforeModifyEvaluator let the operation through.
            case "epa_modifyevaldialog":
                Object returnData = event.getReturnData();
                if (!ObjectUtils.isEmpty(returnData)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("evaluaties", returnData.toString());
                    this.getView().invokeOperation(MODIFY_EVAL_CROSS,operateOption);
                }
                break;
            case ADD_EVAL_CROSS:
                String opResult = (String) event.getReturnData();
                // Only the exact string "true" from the add dialog reruns the add, with
                // systeminvoke set so addEvalCross does not reopen the dialog.
                if (!ObjectUtils.isEmpty(opResult) && HRStringUtils.equals("true", opResult)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("systeminvoke", "true");
                    this.getView().invokeOperation(ADD_EVAL_CROSS,operateOption);
                }
                break;
            case "epa_returntaskdialog":
                String reason = (String) event.getReturnData();
                // A non-empty reason reruns the return operation, which beforeReturnEval then lets
                // pass.
                if (!HRStringUtils.isEmpty(reason)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("reason", reason);
                    this.getView().invokeOperation(RETURN_EVAL, operateOption);
                }
                break;
            case "setcooperator":
                // 1、动态表单-设置协助人
                String returnStr = SerializationUtils.serializeToBase64(childMap);
                // 2、通过选中记录关联到的评估对象id，关联主任务的处理人，设置成多个协助人
                Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                // The selection is read again when the dialog closes; setCooperator needs entry
                // ids, while the dialog only received main task ids.
                Long[] entryIdLongs = Arrays.stream(primaryKeyValues).map(row -> Long.parseLong(row.toString()))
                        .collect(Collectors.toList()).toArray(new Long[0]);
                // Applies the chosen persons and shows the outcome message before the list
                // reloads.
                this.setCooperator(returnStr, entryIdLongs);
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                // The refresh is marked internal, so the parent view is not refreshed as well.
                this.getView().invokeOperation("refresh", operateOption);
                break;
        }


    }

    /**
     * 过滤F7选择范围：分组和角色
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 若为“分组”
        if (HRStringUtils.equals("epa_actevalobjind.actevalobj.assgroup.name", fieldName) ||
                HRStringUtils.equals("epa_actevalobjind.actevalobj.assgroup.id", fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            // 活动
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
            DynamicObject activity = assessActivityService.queryOne(activityId);
            DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
            List<Long> ids = assgroupentry.stream()
                    .map(dy -> dy.getDynamicObject("assgroup").getLong("id")).collect(Collectors.toList());
            // Appends to the event's own filter list, so the picker only offers these group ids.
            qFilters.add(new QFilter("id", "in", ids));
        } else if (HRStringUtils.equals("epa_evalflowrutask.flowrurole.flowdefrole.rolename", fieldName) ||
                HRStringUtils.equals("epa_evalflowrutask.flowrurole.flowdefrole.id", fieldName)) {
            // 若为“角色”
            List<QFilter> qFilters = args.getQfilters();
            // The node definition id passed as "nodeId" sets which flow roles the role picker
            // offers.
            Long nodeDefId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeId");
            ActEvalObjManageApplicationService actEvalObjManageService =
                    new ActEvalObjManageApplicationService();
            DynamicObject[] roles = actEvalObjManageService.queryRoleByNodeDefId(nodeDefId);
            List<Long> ids = Arrays.stream(roles)
                    .map(obj -> obj.getLong("flowdefrole.id")).collect(Collectors.toList());
            // Limits the role picker to the defined roles behind the run roles of this node.
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Both option lists are built once and shared by the advanced filter columns and the
        // common filter columns.
        List<ComboItem> groupCombos = this.buildAssGroupComboItems();
        List<ComboItem> roleCombos = this.buildRoleComboItems();
        // 处理高级过滤
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream()
                .map(schemeFilterCol -> (SchemeFilterColumn) schemeFilterCol).collect(Collectors.toList());
        for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            // Only the group-name and role-name columns get fixed options; other columns keep
            // their defaults.
            if (HRStringUtils.equals(fieldName, "epa_actevalobjind.actevalobj.assgroup.name")) {
                schemeFilterColumn.setComboItems(groupCombos);
            } else if (HRStringUtils
                    .equals(fieldName, "epa_evalflowrutask.flowrurole.flowdefrole.rolename")) {
                schemeFilterColumn.setComboItems(roleCombos);
            }
        }
        // 通用过滤
        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream()
                .map(commonFilterCol -> (CommonFilterColumn) (commonFilterCol)).collect(Collectors.toList());
        // The same option lists are applied to the common filter bar.
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "epa_actevalobjind.actevalobj.assgroup.name")) {
                commonFilterColumn.setComboItems(groupCombos);
            } else if (HRStringUtils
                    .equals(fieldName, "epa_evalflowrutask.flowrurole.flowdefrole.rolename")) {
                commonFilterColumn.setComboItems(roleCombos);
            }
        }
    }

    private List<ComboItem> buildRoleComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        // 当前流程节点定义
        Long nodeDefId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeId");
        ActEvalObjManageApplicationService actEvalObjManageService =
                new ActEvalObjManageApplicationService();
        DynamicObject[] roles = actEvalObjManageService.queryRoleByNodeDefId(nodeDefId);
        // Takes the defined role behind each run role of the node.
        Set<DynamicObject> defRoles = Arrays.stream(roles)
                .map(role -> role.getDynamicObject("flowdefrole")).collect(Collectors.toSet());
        for (DynamicObject role : defRoles) {
            // A run role without a defined role adds no option.
            if (role == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            // Id and value are both the role's primary key as a string, so a chosen option filters
            // by id.
            item.setId(String.valueOf(role.getPkValue()));
            item.setCaption(new LocaleString(role.getString("rolename")));
            item.setValue(String.valueOf(role.getPkValue()));
            combos.add(item);
        }
        return combos;
    }


    /**
     * 构建分组下拉选项
     */
    private List<ComboItem> buildAssGroupComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        // 活动
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
        DynamicObject activity = assessActivityService.queryOne(activityId);
        DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
        // One group per entry of the activity's group entry list, null where an entry has no
        // group.
        DynamicObject[] groups =
                (DynamicObject[]) assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup")).toArray(DynamicObject[]::new);
        for (DynamicObject group : groups) {
            if (group != null) {
                ComboItem item = new ComboItem();
                // As with roles, id and value are the group's primary key as a string and the
                // caption is the group name.
                item.setId(String.valueOf(group.getPkValue()));
                item.setCaption(new LocaleString(group.getString("name")));
                item.setValue(String.valueOf(group.getPkValue()));
                combos.add(item);
            }
        }
        return combos;
    }


    private void beforeModifyEvaluator(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String evaluator = source.getOption().getVariableValue("evaluaties", "");
        // An empty "evaluaties" marks the user's click: it is cancelled, checked, and the dialog
        // opens; the rerun from closedCallBack carries evaluators and skips this block.
        if (HRStringUtils.isEmpty(evaluator)){
            args.setCancel(true);
            // Selected row keys are loaded as relation records, each giving its task, role and
            // indicator.
            List<Object> relationIdList = this.getSelectIdList();
            ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
            DynamicObject[] relations = actEvalObjManageService.queryRelationById(relationIdList);
            // 校验选中数据的权属对象和指标在评估流程中
            boolean isCheck = checkSelectRows(relations);
            // checkSelectRows has already shown its own message when it fails.
            if (!isCheck){
                return;
            }
            // 评估状态为“未激活、等待中、待评估、评估中、已挂起”的数据
            boolean failStatus = Arrays.stream(relations).anyMatch(dy -> {
                // Only tasks that are not active, waiting, pending evaluation, evaluating or
                // suspended can change evaluator; one task in any other status blocks the whole
                // selection.
                String taskStatus = dy.getDynamicObject("rutask").getString("taskstatus");
                return !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                        && !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode())
                        && !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
                        && !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())
                        && !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PENDING.getCode());
            });
            if (failStatus){
                this.getView().showTipNotification(ResManager.loadKDString("评估状态为“未激活、等待中、待评估、评估中、已挂起”的数据，才能调整评估人，请重新选择。"
                        , "EvalPersonCrossList_13", "opmc-epa-formplugin"));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_modifyevaldialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog gets the count of selected rows, and its callback id matches the
            // "epa_modifyevaldialog" case in closedCallBack.
            parameter.setCustomParam("count", this.getSelectedRows().size());
            parameter.setCloseCallBack(new CloseCallBack(this, "epa_modifyevaldialog"));
            this.getView().showForm(parameter);
        }
    }

    private boolean checkSelectRows(DynamicObject[] relations) {
        // Role and indicator ids of all rows are gathered so the lookups below run once for the
        // whole selection.
        List<Long> ruRoleIds = Arrays.stream(relations)
                .map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        List<Long> indicatorIds = Arrays.stream(relations)
                .map(dy -> dy.getLong("indicator")).collect(Collectors.toList());
        ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
        // roleId和PbsFlowRuRole对应关系map
        Map<Object, DynamicObject> roleMap = actEvalObjManageService.getRoleMap(ruRoleIds);
        // roleId-objId(关联的评估对象)
        Map<Object, Long> roleToObjMap = actEvalObjManageService.getEvalObjMap(ruRoleIds);
        // objId- objDy(评估对象map，含有评估对象、当前定位节点信息)
        Map<Long, DynamicObject> objMap = actEvalObjManageService
                .queryEvalObjById(new ArrayList<>(roleToObjMap.values()));
        Map<Object, String> indicatorIdNameMap = actEvalObjManageService.getIndicatorIdNameMap(indicatorIds);

        // Collects one line per failed check, so one row can give two lines; lines are joined with
        // "\n".
        StringBuilder message = new StringBuilder();
        for (DynamicObject dy : relations) {
            long roleId = dy.getLong("rutask.flowrurole.id");
            // 关联的权属对象Id
            Long objId = roleToObjMap.get(roleId);
            DynamicObject objDy = objMap.get(objId);
            // 评估对象所在节点是否在评估中
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
                    && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            // Fails unless the object sits at the evaluation process node and its node status is
            // evaluating.
            if (!inEval) {
                if (StringUtils.isNotBlank(message)) {
                    message.append("\n");
                }
                message.append(ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“绩效评估-评估中”，不支持调整评估人。",
                        "EvalPersonCrossList_20", "opmc-epa-formplugin",
                        objDy.getString("person.name"),
                        objDy.getString("person.number")));
            }
            // 角色状态不满足
            String roleStatus = roleMap.get(roleId).getString("rolestatus");
            // Only pending, running or not-active roles allow an evaluator change.
            boolean inStatus = FlowRuRoleStatusEnum.PENDING.getCode().equals(roleStatus)
                    || FlowRuRoleStatusEnum.RUNNING.getCode().equals(roleStatus)
                    || FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(roleStatus);
            if (!inStatus) {
                if (StringUtils.isNotBlank(message)) {
                    message.append("\n");
                }
                // Shows the display name of the role status, not its code.
                String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("pbs_flowrurole","rolestatus",roleStatus);
                String indicatorName = indicatorIdNameMap.get(dy.getLong("indicator"));
                String roleName = roleMap.get(roleId).getString("flowdefrole.rolename");
                message.append(ResManager.loadKDString("{0}（{1}）：指标“{2}”在当前节点的角色“{3}”的状态为“{4}”，不支持调整评估人。",
                        "EvalPersonCrossList_21", "opmc-epa-formplugin",
                        objDy.getString("person.name"),
                        objDy.getString("person.number"),
                        indicatorName, roleName, taskStatusStr));
            }
        }
        // Any line at all rejects the whole selection; the lines are shown under one title and the
        // caller stops.
        if (StringUtils.isNotBlank(message)) {
            String title = ResManager.loadKDString("所选数据不支持调整评估人，请重新选择。",
                    "EvalPersonCrossList_16", "opmc-epa-formplugin");
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    private List<Object> getSelectIdList() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Primary keys of the selected rows in selection order; the callers treat them as relation
        // ids.
        return selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Pins the sequence, avatar, name and number columns of the evaluated person.
        List<String> fixedColumnList = Arrays.asList("fseq",
                "epa_actevalobjind.person.headsculpture",
                "epa_actevalobjind.person.name",
                "epa_actevalobjind.person.number");
        fixedColumnList.forEach(column -> {
            // A column missing from the list is skipped, not created.
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // 当前活动的Id
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // The fast search is rerun against the activity's evaluated objects, scoped by the
        // activity id.
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        List<QFilter> filters = new ArrayList<>(Collections.singletonList(activityFilter));
        List<QFilter> fastQFilters = args.getFastQFilters();
        for (QFilter qFilter : fastQFilters) {
            // 替换评估对象名和编码字段
            Object value = qFilter.getValue();
            // String values naming "epa_actevalobjind." fields lose that prefix, e.g.
            // "epa_actevalobjind.person.name" becomes "person.name", so they fit the object query
            // below.
            if (value instanceof String && ((String) value).contains("epa_actevalobjind")) {
                qFilter.__setValue(((String) value).replace("epa_actevalobjind.", ""));
            }
        }
        filters.addAll(fastQFilters);
        ActEvalObjManageApplicationService actEvalObjManageService =
                new ActEvalObjManageApplicationService();
        // 符合过滤条件的指标id
        List<Long> indicatorIds = actEvalObjManageService.queryIndicatorByObject(filters);
        // The event's own list is cleared in place and holds one indicator filter afterwards, so
        // the list is searched by indicator.
        fastQFilters.clear();
        fastQFilters.add(new QFilter("indicator", "in", indicatorIds));
    }

    private void beforeReturnEval(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String reason = source.getOption().getVariableValue("reason", "");
        // An empty "reason" marks the user's click; the rerun from closedCallBack carries the
        // reason and passes straight through.
        if (HRStringUtils.isEmpty(reason)){
            args.setCancel(true);
            List<Object> relationIdList = this.getSelectIdList();
            ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
            DynamicObject[] relations = actEvalObjManageService.queryRelationById(relationIdList);
            // 校验选中任务的角色流转顺序是否相同
            Set<Long> roleIdSet = Arrays.stream(relations)
                    .map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toSet());
            // Every selected task must share one role turnover sort; a mixed selection is refused
            // before the status check.
            boolean isCommonSort = actEvalObjManageService.checkCommonSort(roleIdSet);
            if (!isCommonSort){
                this.getView().showTipNotification(ResManager.loadKDString("请选择角色的“流转顺序”相同的评估任务。",
                        "EvalPersonCrossList_17", "opmc-epa-formplugin"));
                return;
            }
            boolean failStatus = Arrays.stream(relations).anyMatch(dy -> {
                String taskStatus = dy.getDynamicObject("rutask").getString("taskstatus");
                // An expired task still counts as returnable if its "isskipexpired" flag is set.
                boolean isSkipedTask = HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode()) &&
                        dy.getDynamicObject("rutask").getBoolean("isskipexpired");
                // Any other task that is not processed blocks the whole selection.
                return !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSED.getCode()) && !isSkipedTask;
            });
            if (failStatus){
                this.getView().showTipNotification(ResManager
                        .loadKDString("状态为“已评估”的任务才能退回，请重新选择。"
                        , "EvalPersonCrossList_18", "opmc-epa-formplugin"));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_returntaskdialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog gets the number of selected rows; its callback id matches the
            // "epa_returntaskdialog" case in closedCallBack.
            parameter.setCustomParam("dataCount", this.getSelectedRows().size());
            parameter.setCloseCallBack(new CloseCallBack(this, "epa_returntaskdialog"));
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 根据绩效参数是否启用协助人控制按钮可见性
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        PerfParamConfigApplicationService perfParamConfAppService =new PerfParamConfigApplicationService();
        // 获取绩效参数中的是否启用“协助人”
        String isenableCoop = perfParamConfAppService.getPerfCustomerParamConfig("EPA_ISENABLE_COOP");
        // The "baritemap6" button is hidden only when the cooperator parameter is set to a value
        // other than "1"; an empty or missing value leaves it shown.
        if (!HRStringUtils.isEmpty(isenableCoop) && !isenableCoop.equals("1")) {
            this.getView().setVisible(Boolean.FALSE, "baritemap6");
        } else {
            this.getView().setVisible(Boolean.TRUE, "baritemap6");
        }
    }

}
