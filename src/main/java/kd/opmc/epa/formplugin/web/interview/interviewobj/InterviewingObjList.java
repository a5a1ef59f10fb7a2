/*
 * Drives the list of interview objects that are still in progress for one activity, whose id
 * arrives as the "interact" custom parameter of the form. setFilter limits rows to that activity
 * and status. beforeDoOperation and afterDoOperation route the toolbar operations: reset goes
 * through a confirm round trip, interprocess opens the process page, and interend and pushobj call
 * services and report their counts. For each page, beforePackageData queries flow instances,
 * current nodes and tasks for the visible rows and caches display strings in two instance maps.
 * packageData then reads those maps cell by cell, so it depends on beforePackageData having run
 * for the same page.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.interview.entity.EndInterResultBo;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.InterviewSchemeSearchUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 面谈对象列表-面谈中
 *
 */
public class InterviewingObjList extends HRDataBaseList {
    /**
     * Operation key matched in afterDoOperation to run the reminder push for the selected objects.
     */
    private static final String PUSH_OBJ = "pushobj";

    /**
     * Keyed by interview object id; each inner map holds the currentnode, duration, currenthandler
     * and assessprocess strings. The whole map is replaced on every beforePackageData, and
     * packageData reads only duration and currenthandler from it.
     */
    private Map<Long,Map<String,String>> CUR_NODE_MAP=new HashMap<>(16);

    /**
     * Flow info text per interview object id, filled in beforePackageData and shown in the
     * ruflowinfo column.
     */
    private Map<Long,String> OBJ_FLOWINFO_MAP = new HashMap<>(16);

    /**
     * Control key whose clicks are registered in initialize.
     */
    private static final String INTER_PROCESS_AP = "interprocessap";

    @Override
    public void initialize() {
        super.initialize();
        // 注册控件点击事件
        this.addClickListeners(INTER_PROCESS_AP);
    }

    /**
     * Pins the sequence, avatar and performance file name and number columns; the null check skips
     * any of them that the list layout does not contain.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<String> fixedColumnList = Arrays.asList("fseq", "person.headsculpture",
                "perffile.name", "perffile.billno");
        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    /**
     * Appends the scheme search conditions first, then lets the base class add its filters, and
     * then restricts rows to the current activity and the in-progress status. Rows are sorted so
     * the most recently modified object comes first.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        List<QFilter> filters = evt.getQFilters();
        InterviewSchemeSearchUtils.assembleSchemeSearchFilter(filters);
        super.setFilter(evt);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        QFilter statusFilter = new QFilter("interact", "=", activityId).and("interstatus", "=",
                InterStatusEnum.HAVE_IN_HAND.getStatus());
        evt.getQFilters().add(statusFilter);
        evt.setOrderBy("modifytime desc");

    }

    /**
     * Every operation first passes the interview process permission check; if that fails the
     * operation is cancelled and no branch below runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();

        if(!InterViewObjUtils.checkInterViewProcessPermission(this.getView())){
            args.setCancel(true);
            return;
        }

        String operateKey = op.getOperateKey();
        if ("reset".equals(operateKey)) {
            beforeResetOp(args);
        }else if ("interprocess".equals(operateKey)) {
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
            InterviewObjDomainService INTERVIEW_OBJ_DOMAIN_SERVICE = new InterviewObjDomainService();
            // Fetches ids of this activity's objects whose interflowins is neither of the two
            // listed values; the process page only opens when at least one exists.
            DynamicObject[] dynamicObjects = INTERVIEW_OBJ_DOMAIN_SERVICE.queryByActAndNotEqualInterflowins("id", activityId,new String[]{"10","50"});
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据。", "InterviewingObjList_0",
                        "opmc-epa-formplugin"));
                return;
            }

            //打开面谈流程界面
            FormShowParameter baseShowParameter = new FormShowParameter();
            baseShowParameter.setFormId("epa_interprocess");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //设置为编辑状态
            baseShowParameter.setStatus(OperationStatus.EDIT);
            //按活动设置页面标识
            baseShowParameter.setPageId("epa_interprocess" + activityId.toString());
            //添加自定义参数
            baseShowParameter.setCustomParam("interact", activityId);
            //打开指定界面
            this.getView().showForm(baseShowParameter);
        }
    }


    /**
     * Reset runs in two passes. A user click has no systeminvoke option, so it defaults to
     * "false". With rows selected, the confirm box is shown and this run is cancelled.
     * confirmCallBack then re-invokes reset with systeminvoke "true", which skips this block and
     * lets the operation proceed. With no rows selected, nothing is cancelled and no confirm is
     * shown.
     */
    private void beforeResetOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            int size = selectedRows.size();
            if (size > 0) {
                CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = new CustomTerminologyDomainService();
                // The size placeholder shows the selected row count, and the text passes through
                // the custom terminology service before display.
                String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("已选择人数：{0}，重置后面谈对象将退回至待面谈，确定重置？", "InterviewingObjList_2",
                        "opmc-epa-formplugin", size));
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reset", this));
                args.setCancel(true);
            }
        }
    }

    /**
     * Runs only after the platform has executed the operation. Refresh and end also ask the parent
     * view to recount through refreshnum. sendFormAction is needed because the action is queued on
     * the parent view, not on this one.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "reset":
                this.getView().invokeOperation("refresh");

                break;
            case "interend":
                // The end service runs here, after the operation, and the list is refreshed
                // afterwards so that ended objects drop out of the in-progress filter.
                doInterEndOp();
                this.getView().invokeOperation("refresh");
                this.getView().getParentView().invokeOperation("refreshnum");
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case PUSH_OBJ:
                interObjPush();
                break;
            case "refresh":
                this.getView().getParentView().invokeOperation("refreshnum");
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            default:
                break;
        }
    }

    /**
     * Anything other than Yes ends the callback, so cancelling the reset confirm leaves the data
     * untouched.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        switch (callBackId) {
            case "reset":
                // 重置操作
                OperateOption resetOp = OperateOption.create();
                // Setting systeminvoke to "true" stops beforeResetOp from asking for confirmation
                // again, and OP_SOURCE tells the reset operation which list called it.
                resetOp.setVariableValue("systeminvoke", "true");
                resetOp.setVariableValue("OP_SOURCE", "epa_interviewingobj");
                this.getView().invokeOperation("reset", resetOp);

                break;
            default:
                break;

        }

    }


    /**
     * Ends the interview for the selected objects in the current activity and reports the outcome.
     * When nothing fails, a success toast is shown. When the only object fails, its fail message
     * is shown on its own. Otherwise a summary is shown, for example 5 objects with 3 succeeded
     * and 2 failed, with the fail details as the message body.
     */
    private void doInterEndOp() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Primary keys are converted to Long through their string form, so any key type whose text
        // is numeric is accepted.
        List<Long> objIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        InterviewObjDomainService INTERVIEW_OBJ_DOMAIN_SERVICE = new InterviewObjDomainService();
        EndInterResultBo endInterResultBo = INTERVIEW_OBJ_DOMAIN_SERVICE.endEvaObjInterview(objIds,activityId);
        if(endInterResultBo.getFailCount()==0){
            this.getView().showSuccessNotification(ResManager.loadKDString("结束成功",
                    "InterviewingObjList_3", "opmc-epa-formplugin"));
        }else {
            String failMessage = endInterResultBo.getFailMessage();
            if(endInterResultBo.getObjCount()==1){
                this.getView().showTipNotification(failMessage);
            }else {
                String title = ResManager.loadKDString("数据总条数：{0}，结束成功：{1}，失败：{2}。", "InterviewingObjList_4",
                        "opmc-epa-formplugin",endInterResultBo.getObjCount(),endInterResultBo.getSuccessCount(),endInterResultBo.getFailCount());
                this.getView().showMessage(title,failMessage, MessageTypes.Default);
            }
        }
    }

    /**
     * Sends reminders for the interview tasks of the selected objects. A mix of successes and
     * failures gives a summary dialog with the task count and fail details. Zero successes gives a
     * warning whose task count is fixed at 0, including when fail count is also 0, for example
     * when no remindable task existed. Only a run with successes and no failures reaches the
     * success toast.
     */
    private void interObjPush() {
        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        List<Long> objIds = Arrays.stream(primaryKeyValues).map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        PushResultBo pushResultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.pushByInterObjIds(objIds,activityId);

        if(pushResultBo.getFailCount()>0 && pushResultBo.getSuccessCount()>0){

            String title = ResManager.loadKDString("共选择数据条数：{0}，可催的办面谈任务总条数：{1}，催办成功：{2}，失败：{3}。", "InterviewingObjList_5",
                    "opmc-epa-formplugin",pushResultBo.getObjCount(),pushResultBo.getTaskCount(),pushResultBo.getSuccessCount(),pushResultBo.getFailCount());
            this.getView().showMessage(title, pushResultBo.getFailMessage(), MessageTypes.Default);
        }else if (pushResultBo.getSuccessCount()==0){
            this.getView().showTipNotification(ResManager.loadKDString("共选择面谈对象个数：{0}，可催办的面谈任务条数：0，催办失败。",
                    "InterviewingObjList_6", "opmc-epa-formplugin",pushResultBo.getObjCount()));
        }else {
            this.getView().showSuccessNotification(ResManager.loadKDString("共选择数据条数：{0}，可催办的面谈任务总条数：{1}，全部催办成功。",
                    "InterviewingObjList_7", "opmc-epa-formplugin",pushResultBo.getObjCount(),pushResultBo.getTaskCount()));
        }

    }

    /**
     * Builds the per-row node data before any cell is packaged. An empty page, or a page where all
     * rows are selected, returns early, and the maps keep their contents from the previous call.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection datas = evt.getPageData();
        boolean selectedAllRows = ((ListModel) evt.getSource()).isSelectedAllRows();
        if (datas.isEmpty() || selectedAllRows) {
            return;
        }
        Map<Long, Long> objIdProcMap = new HashMap<>(16);
        List<Long> procIds = new ArrayList<>(10);

        // The ids of the page rows drive both the flow instance query and the flow info query
        // below.
        List<Long> interObjIds = datas.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
        String selectFiled="id,interflowins";
        InterviewObjEntityService INTERVIEW_OBJ_ENTITY_SERVICE = new InterviewObjEntityService();
        DynamicObject[] interObjs = INTERVIEW_OBJ_ENTITY_SERVICE.queryInterviewobjsById(selectFiled,interObjIds);
        // Maps each object id to its flow instance id. The ids come from a query by id, so the map
        // keys are the distinct object ids.
        objIdProcMap = Arrays.stream(interObjs).collect(Collectors.toMap(obj1->obj1.getLong("id"),obj2->obj2.getLong("interflowins.id")));
        procIds = Arrays.stream(interObjs).map(obj->obj.getLong("interflowins.id")).collect(Collectors.toList());

        Map<Long,Map<String,String>> ret=new HashMap<>(objIdProcMap.size());
        FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = new FlowRuProcApplicationService();
        DynamicObject[] procs = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcByProcIds(procIds);
        // Keyed by flow instance id, so an object finds its current node through its instance id.
        Map<Long, DynamicObject> curNodeMap = new HashMap<>(procs.length);
        for(DynamicObject proc:procs){
            curNodeMap.put(proc.getLong("id"),proc.getDynamicObject("currentnode"));
        }
        List<Long> curNodeIds = Arrays.stream(procs).map(x->x.getLong("currentnode.id")).collect(Collectors.toList());
        // Tasks are grouped by current node id, which lets each object look up its node's tasks
        // directly.
        Map<Long,List<DynamicObject>> curNodeTaskMap =FLOW_RU_PROC_APPLICATION_SERVICE.queryTaskByNodeIds(curNodeIds);
        // A single timestamp is taken, so every row on the page measures its duration against the
        // same moment.
        Date date =new Date();
        for (Map.Entry<Long, Long> objIdProc:objIdProcMap.entrySet()){
            Map<String,String> tempMap =new HashMap<>(4);
            DynamicObject currentNode = curNodeMap.get(objIdProc.getValue());
            // Objects without a flow instance, or whose instance has no current node, get
            // placeholders: "-" for text, "0d" for duration and "0/0" for progress.
            if(currentNode!=null){
                tempMap.put("currentnode",currentNode.getString("name"));
                // Whole days between now and the node's start time, with "d" appended; a node that
                // started three days ago gives "3d".
                tempMap.put("duration",DateUtils.getIntervalDays(date,currentNode.getDate("starttime"))+"d");
                List<DynamicObject> tasks = curNodeTaskMap.get(currentNode.getLong("id"));
                // A node with no task list shows "-" as handler and "0/0" as progress instead of
                // calling the helpers.
                tempMap.put("currenthandler",tasks==null?"-":getCurrentHandlerStr(tasks));
                tempMap.put("assessprocess",tasks==null?"0/0":getNodeHandlerNumber(tasks));
            }else{
                tempMap.put("currentnode","-");
                tempMap.put("duration","0d");
                tempMap.put("currenthandler","-");
                tempMap.put("assessprocess","0/0");
            }
            ret.put(objIdProc.getKey(),tempMap);
        }
        // Replaces the previous page's map rather than merging into it, so rows from earlier pages
        // are not kept.
        this.CUR_NODE_MAP = ret;

        InterviewObjApplication INTERVIEW_OBJ_APPLICATION = new InterviewObjApplication();
        OBJ_FLOWINFO_MAP = INTERVIEW_OBJ_APPLICATION.getFlowInfoByObjIds(interObjIds);
    }

    /**
     * Only dynamic text columns are filled here, and the row's id selects the cached entry built
     * in beforePackageData.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            Map<String, String> map = this.CUR_NODE_MAP.get(evt.getRowData().getLong("id"));
            switch (columnDesc.getKey()) {
                case "duration":
                    setNodeFormatValue(evt, map,"duration");
                    break;
                case "currenthandler":
                    setNodeFormatValue(evt, map,"currenthandler");
                    break;
                case "ruflowinfo":
                    // The flow info is set directly, so a row with no entry gets a null format
                    // value.
                    evt.setFormatValue(OBJ_FLOWINFO_MAP.get(evt.getRowData().getLong("id")));
                default:
                    break;
            }
        }
    }

    /**
     * Leaves the cell's default value in place when the row has no cached entry or the entry's
     * value is empty.
     */
    private void setNodeFormatValue(PackageDataEvent evt, Map<String, String> map,String fieldKey) {
        if(map==null|| ObjectUtils.isEmpty(map.get(fieldKey))){
            return;
        }
        evt.setFormatValue(map.get(fieldKey));
    }

    /**
     * 统计流程上当前节点处理人姓名
     */
    private String getCurrentHandlerStr(List<DynamicObject> tasks) {
        // Builds text such as "Role：Name（Number），Name；Role2：Name" from the open tasks, grouped by
        // flow role. A handler without a number gets no brackets.
        StringBuilder sb = new StringBuilder();
        //按照角色分组
        Map<Long, List<DynamicObject>> taskMap = tasks.stream().filter(task -> {
            FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
            return status == FlowRuTaskStatusEnum.NOT_ACTIVE
                    || status == FlowRuTaskStatusEnum.WAITING
                    || status == FlowRuTaskStatusEnum.PROCESSING
                    || status == FlowRuTaskStatusEnum.BE_WAITTING
                    || status == FlowRuTaskStatusEnum.RETURNED
                    || status == FlowRuTaskStatusEnum.PENDING;
        }).collect(Collectors.groupingBy(tas -> tas.getLong("flowrurole.id")));

        for (Map.Entry<Long, List<DynamicObject>> entry : taskMap.entrySet()) {
            if (CollectionUtils.isNotEmpty(entry.getValue())) {
                // The role label comes from the first task in each group, because all tasks in a
                // group share the same flow role id.
                sb.append(entry.getValue().get(0).getString("flowrurole.roletype.name")).append('：');

                for (DynamicObject taskDeail : entry.getValue()) {
                    sb.append(taskDeail.getString("handler.name"));
                    String handlerNumber = taskDeail.getString("handler.number");
                    if (!HRStringUtils.isBlank(handlerNumber)) {
                        sb.append('（').append(handlerNumber).append('）').append('，');
                    }else {
                        sb.append('，');
                    }

                }
                // Removes the trailing full-width comma left after the last handler of a role
                // before the role separator is appended.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '，') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append('；');
            }
        }
        // No open task gives an empty string, which setNodeFormatValue treats as empty and so
        // leaves the cell unchanged.
        if (sb.length() < 1) {
            return "";
        }
        // Drops the trailing role separator, so one role with handlers A（001） and B gives
        // "Role：A（001），B".
        return sb.charAt(sb.length() - 1) == '；' ? sb.deleteCharAt(sb.length() - 1).toString() : sb.toString();
    }

    /**
     * 统计节点处理人已处理人数/应处理人数
     */
    private String getNodeHandlerNumber(List<DynamicObject> tasks) {
        // Numerator counts processed tasks, and denominator counts tasks in the open states plus
        // processed. For example, one processed, one waiting and one task with a status outside
        // the set gives "1/2".
        return tasks.stream().filter(x -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(x.getString("taskstatus"))).count() + "/" + tasks.stream().filter(task -> {
            FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
            return status == FlowRuTaskStatusEnum.NOT_ACTIVE
                    || status == FlowRuTaskStatusEnum.WAITING
                    || status == FlowRuTaskStatusEnum.PROCESSING
                    || status == FlowRuTaskStatusEnum.BE_WAITTING
                    || status == FlowRuTaskStatusEnum.RETURNED
                    || status == FlowRuTaskStatusEnum.PROCESSED
                    || status == FlowRuTaskStatusEnum.PENDING;
        }).count();
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Applies the scheme search restrictions to the filter container's F7 lookup before the
        // base class handles the event.
        InterviewSchemeSearchUtils.filterF7Select(getView(), args);
        super.filterContainerBeforeF7Select(args);

    }


    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Sets a white list background and the grip and margin settings from the shared list
        // utility before the data is bound.
        BosListUtil.setListBgColor(getView(), "#ffffff");
        BosListUtil.setGripAndMargin(getView());
    }


}
