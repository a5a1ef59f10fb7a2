/*
 * Serves a list of evaluation tasks that are still waiting to be sent, scoped to one assessment
 * activity, flow definition and node index passed in by the opening view. setFilter limits the
 * rows. The send operation first shows a confirm box, and confirmCallBack then re-checks activity
 * permission and calls sendTaskToFlow. That method loads the selected tasks and their evaluation
 * objects, starts the waiting ones in one batch, reports each failed row and refreshes the list.
 * Filter combos and F7 lookups for groups, flow nodes and roles are built from the activity and
 * from the flow process found through the parent view's page cache key "flowDefId", and node ids
 * are cached in this view's page cache under "nodeIds".
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 等待执行评估任务列表插件
 */
public class SendEvalTaskListPlugin extends QueryListPlugin {

    /**
     * Paths prefixed with epa_actevalobj reach the evaluation object joined to each task row;
     * setFilter and the filter panel use them.
     */
    private static final String DEFPROC = "epa_actevalobj.evalflow";

    private static final String NODESTATUS = "epa_actevalobj.nodestatus";

    private static final String ASSESSNODE = "epa_actevalobj.assessnode";

    private static final String QUERY_NODEINDEX = "epa_actevalobj.nodeindex";

    private static final String QUERY_ASSGROUP_NAME = "epa_actevalobj.assgroup.name";

    /**
     * Unlike the paths above, taskstatus is a field of the task row itself.
     */
    private static final String TASKSTATUS = "taskstatus";

    private static final String SEND_TASK_CONFIRM_BACK = "sendTaskConfirmBack";

    /**
     * Operation keys that beforeDoOperation compares against.
     */
    private static final String NOTHING_SENDTASK = "donothing_sendtask";

    private static final String NOTHING_CLOSE = "donothing_close";

    /**
     * Key of the dynamic text column whose display value packageData computes from the row field
     * UPDATE_STATUS_TIME.
     */
    private static final String WAIT_TIME = "waittime";
    private static final String UPDATE_STATUS_TIME = "updatestatustime";
    /**
     * Milliseconds in one day, 86,400,000, which still fits in int before it is widened to long.
     */
    private static final long dayLong = 1000 * 60 * 60 * 24;

    @Override
    public void setFilter(SetFilterEvent event) {
        // The custom params are cast directly, so activity must be a Long, nodeindex a non-null
        // Integer for unboxing, and flowDefId any object whose toString parses as a long.
        Long activityId = (Long) this.getView().getFormShowParameter()
                .getCustomParam("activity");
        Object flowId = this.getView().getFormShowParameter()
                .getCustomParam("flowDefId");
        int nodeIndex = (int) this.getView().getFormShowParameter()
                .getCustomParam("nodeindex");

        // All conditions are ANDed. A row shows only if its evaluation object is in EVALUATING
        // node status at the EVALUATING assess node with the given node index, and its task status
        // is BE_WAITTING.
        QFilter filter = new QFilter("activity", "=",
                activityId).and(DEFPROC, "=", Long.parseLong(flowId.toString()))
                .and(NODESTATUS, "=", AssessNodeStatusEnum.EVALUATING.getStatus())
                .and(ASSESSNODE, "=", ProcessManageApEnum.EVALUATING.getLabId())
                .and(QUERY_NODEINDEX, "=", nodeIndex)
                .and(TASKSTATUS, "=", FlowRuTaskStatusEnum.BE_WAITTING.getCode());

        event.getQFilters().add(filter);
        // Evaluation objects modified most recently come first.
        event.setOrderBy("epa_actevalobj.modifytime desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Sending is not done here. After the permission check, an OK/Cancel confirm is shown
        // whose callback id SEND_TASK_CONFIRM_BACK leads to confirmCallBack, which does the actual
        // send.
        if (StringUtils.equals(operateKey, NOTHING_SENDTASK)) {
            boolean actPerm = EvalObjUtils.checkActivityPermission(getView());
            if (!actPerm) {
                // Without activity permission the operation is cancelled and no confirm is shown.
                args.setCancel(true);
                return;
            }
            ConfirmCallBackListener confirmListener = new ConfirmCallBackListener(SEND_TASK_CONFIRM_BACK, this);
            this.getView().showConfirm(ResManager.loadKDString("将发送评估任务及消息给评估人，确定发送？", "SendEvalTaskListPlugin_0", "opmc-epa-formplugin"),
                    MessageBoxOptions.OKCancel, confirmListener);
        } else if (StringUtils.equals(operateKey, NOTHING_CLOSE)) {
            // Closes this view and its parent, then sendFormAction pushes the parent view's queued
            // actions, including its close, to the client.
            this.getView().close();
            this.getView().getParentView().close();
            this.getView().sendFormAction(this.getView().getParentView());
        } else if (StringUtils.equals(operateKey, "refresh")) {
            // Copies the parent's cached flowDefId into this view's show parameters, so the
            // setFilter that runs for the refreshed list uses the parent's current flow definition
            // instead of the one given at opening.
            final String flowId = this.getView().getParentView().getPageCache().get("flowDefId");
            this.getView().getFormShowParameter().setCustomParam("flowDefId", flowId);
        }

    }

    @Override
    public void packageData(PackageDataEvent evt) {
        final Object source = evt.getSource();
        // Only dynamic text columns are handled, and only the waittime key among them; other
        // columns keep their default value.
        if (source instanceof DynamicTextColumnDesc) {
            final DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc)source;
            switch(columnDesc.getKey()) {
                case WAIT_TIME:
                    setWaitTimeFormatValue(evt);
                    break;
            }


        }
    }

    private void setWaitTimeFormatValue(PackageDataEvent dataEvent){
        final DynamicObject taskDy = (DynamicObject)dataEvent.getRowData();
        final Date updateStatusTime = taskDy.getDate(UPDATE_STATUS_TIME);
        final Date today = new Date();
        // Whole days since the row's updatestatustime, truncated by integer division. For example,
        // a gap of 3 days 20 hours is 331,200,000 ms, divided by 86,400,000 gives 3, shown as
        // "3d". The row must carry a non-null updatestatustime.
        long diffTime = today.getTime() - updateStatusTime.getTime();
        long days = diffTime / (dayLong);
        dataEvent.setFormatValue(MessageFormat.format("{0}{1}", String.valueOf(days), "d"));

    }

    /**
     * 发送评估任务
     */
    private void sendTaskToFlow() {
        final ListSelectedRowCollection selectedRows = getSelectedRows();
        // Selected primary keys, kept in selection order and cast to Long; this list drives the
        // loop and the total count.
        List<Long> taskIdList = selectedRows.stream().map(selectedRow -> ((Long) selectedRow.getPrimaryKeyValue()))
            .collect(Collectors.toList());
        // Collects only the tasks that are still waiting; only these are handed to the batch start
        // below.
        final List<Long> taskIds = Lists.newArrayListWithCapacity(10);
        // Task rows are keyed by task id, and evaluation objects by evaluation object id as
        // referenced through flowruproc.actevalobj.
        Map<Long, DynamicObject> taskMap = queryTaskMapByTaskIds();
        Map<Long, DynamicObject> evalMap = queryEvalByTaskIds(taskMap);
        // If either lookup yields nothing (queryEvalByTaskIds returns null for an empty task map),
        // nothing is sent and only a generic failure notification is shown.
        if (MapUtils.isEmpty(taskMap)||MapUtils.isEmpty(evalMap)) {
            getView().showErrorNotification(ResManager.loadKDString("发送失败", "SendEvalTaskListPlugin_1", "opmc-epa-formplugin"));
            return;
        }

        final List<String> failMessage = new ArrayList<>(16);
        int totalSize = taskIdList.size();
        // success starts at the total and drops by one for each non-waiting row and for each false
        // start result. For example, 5 selected with 1 not waiting and 1 failed start gives
        // success 3 and a summary of 5, 3 and 2.
        int success = totalSize;
        for (Long id : taskIdList) {
            final DynamicObject taskInfo = taskMap.get(id);
            String taskstatus = Objects.isNull(taskInfo) ? null : taskInfo.getString("taskstatus");
            // A task whose status is no longer BE_WAITTING is not sent. Its failure message names
            // the evaluated person and the handler, using blanks when the handler or its name or
            // number is missing.
            if (StringUtils.equals(taskstatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode())) {//等待处理
                taskIds.add(id);
            } else {
                if (!Objects.isNull(taskInfo)) {
                    final DynamicObject handler = taskInfo.getDynamicObject("handler");
                    // The failure line is added only when the evaluation object is found, but the
                    // row is counted as failed either way.
                    final DynamicObject actevalobj = evalMap.get(taskInfo.get("flowruproc.actevalobj"));
                    if (!HRObjectUtils.isEmpty(actevalobj)) {
                        final String name = Objects.isNull(handler) || HRStringUtils.isEmpty(handler.getString("name")) ? "" : handler.getString("name");
                        final String number = Objects.isNull(handler) || HRStringUtils.isEmpty(handler.getString("number")) ? "" : handler.getString("number");
                        failMessage.add(ResManager.loadKDString("%1$s （%2$s） ：评估人“%3$s” （%4$s ）的评估任务状态不为“等待中”。", "SendEvalTaskListPlugin_2", "opmc-epa-formplugin", actevalobj.get("person.name"), actevalobj.get("person.number"), name, number));
                    }
                }
                success--;
            }
        }

        FlowHandlerDomainService flowHandlerDomainService = new FlowHandlerBatchDomainService();

        // The batch start returns one result per task id. Only an explicit false counts as a
        // failure, so null values or ids missing from the map count as successes.
        Map<Long, Boolean> resultMap = flowHandlerDomainService.startProcessAfterWaiting(taskIds);
        if (!MapUtils.isEmpty(resultMap)) {
            for (Map.Entry<Long, Boolean> entry : resultMap.entrySet()) {
                if (!Objects.isNull(entry.getValue()) && !entry.getValue()) {//发送失败
                    final DynamicObject taskInfo = taskMap.get(entry.getKey());
                    if (!Objects.isNull(taskInfo)) {
                        final DynamicObject handler = taskInfo.getDynamicObject("handler");
                        final DynamicObject actevalobj = evalMap.get(taskInfo.get("flowruproc.actevalobj"));
                        if (!HRObjectUtils.isEmpty(actevalobj)) {
                            final String name = Objects.isNull(handler) || HRStringUtils.isEmpty(handler.getString("name")) ? "" : handler.getString("name");
                            final String number = Objects.isNull(handler) || HRStringUtils.isEmpty(handler.getString("number")) ? "" : handler.getString("number");
                            failMessage.add(ResManager.loadKDString("%1$s（%2$s）：评估人“%3$s ( %4$s）”的评估任务发送失败。", "SendEvalTaskListPlugin_3", "opmc-epa-formplugin", actevalobj.get("person.name"), actevalobj.get("person.number"), name, number));
                        }
                    }

                    success--;
                }
            }
        }
        // If every row succeeded, a short notification is shown. Otherwise a message box shows the
        // counts as its title and the failure lines joined by newlines; the count text is loaded
        // from the opmc-epa-business resource project.
        if(totalSize==success){
            getView().showSuccessNotification(ResManager.loadKDString("发送成功", "SendEvalTaskListPlugin_4", "opmc-epa-formplugin"));
        }else{
            String title = MessageFormat.format(
                ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。",
                    "SendEvalTaskListPlugin_5", "opmc-epa-business"), totalSize,success,totalSize-success);
            Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
            getView().showMessage(message.item1, message.item2, MessageTypes.Default);
        }
        // Reloads the list, and because setFilter requires waiting status, tasks that were sent no
        // longer appear.
        getView().invokeOperation("refresh");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Pins the sequence column and the handler name and number columns; each key must exist
        // among the list columns.
        List<String> fixedColumnList = Arrays.asList("fseq", "handler.name", "handler.number");
        fixedColumnList.forEach(
            column -> args.getListColumn(column).setFixed(true));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(SEND_TASK_CONFIRM_BACK, callBackId)) {
            // Only a Yes answer sends. Permission is checked again at this point, and on failure
            // the method returns without any message.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                boolean actPerm = EvalObjUtils.checkActivityPermission(getView());
                if (!actPerm) {
                    return;
                }
                sendTaskToFlow();
            }
        }
    }

    private Map<Long, DynamicObject> queryEvalByTaskIds(Map<Long, DynamicObject> taskMap) {
        // Returns null rather than an empty map; sendTaskToFlow treats both the same through
        // MapUtils.isEmpty.
        if (MapUtils.isEmpty(taskMap)) {
            return null;
        }
        // One evaluation object id per task, so tasks that share an evaluation object repeat its
        // id.
        final List<Long> evalIds =  taskMap.values().stream().map(taskObj -> taskObj.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        return evaluationObjectDomainService.queryEvalObjectsByIds(evalIds);
    }

    private Map<Long, DynamicObject> queryTaskMapByTaskIds() {
        // Reads the selected keys again, parsing them from strings, so the resulting map is keyed
        // by the same Long task ids that sendTaskToFlow looks up.
        final List<Long> taskIdMap = Arrays.stream(getSelectedRows().getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
        FlowHandlerDomainService flowHandlerDomainService = new FlowHandlerBatchDomainService();
        return flowHandlerDomainService.queryEvalIdsByTaskIds(taskIdMap);
    }


    /**
     * 筛选字段初始化
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The flow process is loaded once and shared by the node and role combos.
        final List<ComboItem> groupCombos = buildGroupComboItems();
        final DynamicObject flowProc = getFlowProcDy();
        final List<ComboItem> nodeCombos = buildNodeComboItems(flowProc);
        final List<ComboItem> roleCombos = buildRoleComboItems(flowProc);
        //给字段绑定值
        final List<CommonFilterColumn> commonFilterCols =
            args.getCommonFilterColumns().stream().map(commonFilterCol -> (CommonFilterColumn)commonFilterCol)
                .collect(Collectors.toList());
        // Combos are matched to filter columns by field name; each matched column's options are
        // replaced by the prepared list.
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            final String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, QUERY_ASSGROUP_NAME)) {
                commonFilterColumn.setComboItems(groupCombos);
            }
            if (HRStringUtils.equals(fieldName, "flowrurole.flowdefrole.rolename")) {
                commonFilterColumn.setComboItems(roleCombos);
            }
            if (HRStringUtils.equals(fieldName, "flowrunode.flownodedef.nodename")) {
                commonFilterColumn.setComboItems(nodeCombos);
            }
        }

    }

    /**
     * 评估小组选项
     * @return
     */
    private List<ComboItem> buildGroupComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        Long activityId = (Long) this.getView().getFormShowParameter()
                .getCustomParam("activity");
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        final DynamicObject activity = assessActivityApplicationService.queryOne(activityId);
        // Options come from the activity's assgroupentry rows, and rows with no group are skipped.
        // Id and value are both the group's primary key string, so the chosen value is matched by
        // id. The activity id must resolve to an existing activity.
        DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
        DynamicObject[] assessGroup = assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup")).toArray(DynamicObject[]::new);
        for (DynamicObject group : assessGroup) {
            if (group == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(group.getPkValue()));
            item.setCaption(new LocaleString(group.getString("name")));
            item.setValue(String.valueOf(group.getPkValue()));
            combos.add(item);
        }
        return combos;
    }

    /**
     * 当前流程节点
     * @param flowProc
     * @return
     */
    private List<ComboItem> buildNodeComboItems(DynamicObject flowProc) {
        List<ComboItem> combos = new ArrayList<>(10);
        // With no flow process found, the node filter gets an empty option list.
        if (Objects.isNull(flowProc)) {
            return combos;
        }

        DynamicObjectCollection nodeDy = flowProc.getDynamicObjectCollection("nodeentry");
        for (DynamicObject node : nodeDy) {
            if (node == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(node.getPkValue()));
            item.setCaption(new LocaleString(node.getString("nodename")));
            item.setValue(String.valueOf(node.getPkValue()));
            combos.add(item);
        }
        return combos;
    }

    /**
     * 角色
     * @param flowProc
     * @return
     */
    private List<ComboItem> buildRoleComboItems(DynamicObject flowProc) {
        List<ComboItem> combos = new ArrayList<>(10);
        if (Objects.isNull(flowProc)) {
            return combos;
        }
        // Roles are looked up by the ids of all nodes in the flow process; a null result from the
        // service also yields an empty list.
        List<Long> nodeIds = flowProc.getDynamicObjectCollection("nodeentry").stream().map(dy -> dy.getLong("id"))
            .collect(Collectors.toList());
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        DynamicObject[] roleDy = flowRunSupDomainService.queryRoleDefByNodeDef(nodeIds);
        if (Objects.isNull(roleDy)) {
            return combos;
        }
        for (DynamicObject role : roleDy) {
            if (role == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(role.getPkValue()));
            item.setCaption(new LocaleString(role.getString("rolename")));
            item.setValue(String.valueOf(role.getPkValue()));
            combos.add(item);
        }
        return combos;
    }

    private DynamicObject getFlowProcDy() {
        // flowDefId is read from the parent view's page cache, not from this view's parameters,
        // and must parse as a long.
        final String flowId = this.getView().getParentView().getPageCache().get("flowDefId");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService =
            new ActEvalObjManageApplicationService();
        final DynamicObject[] flows =
            actEvalObjManageApplicationService.queryFlowByPkValue(Sets.newHashSet(Long.parseLong(flowId)));
        if (!Objects.isNull(flows) && flows.length > 0) {
            // Only the first flow returned and the first row of its entryentity give the flow
            // process id.
            Long flowProcId =
                flows[0].getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
            final DynamicObject flowProc = actEvalObjManageApplicationService.queryFlowProcPkValue(flowProcId);
            // Returns null when the flow process is not found, and callers then build empty combos
            // or apply no F7 filter.
            if (Objects.isNull(flowProc)) {
                return null;
            }
            return flowProc;
        }
        return null;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        final String fieldName = args.getFieldName();
        // The node F7 is limited to nodes of the current flow process; with no node ids, it is
        // left unfiltered.
        if ("flowrunode.flownodedef.id".equals(fieldName) || "flowrunode.flownodedef.nodename".equals(fieldName)) {
            final List<Long> nodeIds = getNodeIdLists();
            if (CollectionUtils.isEmpty(nodeIds)) {
                return;
            }
            final List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("id", "in", nodeIds));
        }
        if ("flowrurole.flowdefrole.id".equals(fieldName) || "flowrurole.flowdefrole.rolename".equals(fieldName)) {
            // The role F7 reuses node ids that getNodeIdLists cached as JSON. If none are cached
            // yet, they are computed and cached now, and roles are matched on their defnode field.
            final String nodeIDsStr = getView().getPageCache().get("nodeIds");
            List<Long> nodeIds = null;
            if (HRStringUtils.isEmpty(nodeIDsStr)) {
                nodeIds = getNodeIdLists();
            } else {
                nodeIds = (List<Long>)SerializationUtils.fromJsonString(nodeIDsStr, List.class);
            }
            if (CollectionUtils.isEmpty(nodeIds)) {
                return;
            }
            final List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("defnode", "in", nodeIds));
        }

        // The group F7 is limited to the ids of the groups listed in the activity's assgroupentry.
        if(QUERY_ASSGROUP_NAME.equals(fieldName)){
            final List<QFilter> qFilters = args.getQfilters();
            Long activityId = (Long) this.getView().getFormShowParameter()
                .getCustomParam("activity");
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            final DynamicObject activity = assessActivityApplicationService.queryOne(activityId);
            DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
            List<Long> ids = assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup"))
                .filter(Objects::nonNull).map(group -> group.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    /**
     * Returns null when there is no flow process, and callers treat that as no filter. The node id
     * list is also stored as JSON under "nodeIds", so later role F7 lookups skip the service
     * calls.
     */
    private List<Long> getNodeIdLists(){
        final DynamicObject flowProc = getFlowProcDy();
        if (flowProc == null) {
            return null;
        }
        final List<Long> nodeIds = flowProc.getDynamicObjectCollection("nodeentry").stream().map(dy -> dy.getLong("id"))
            .collect(Collectors.toList());
        getView().getPageCache().put("nodeIds",SerializationUtils.toJsonString(nodeIds));
        return nodeIds;
    }
}
