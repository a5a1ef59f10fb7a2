/*
 * Runs the list of evaluation objects for the indicator-formulation step of one assessment
 * activity. The activity id comes from the form's "activity" custom parameter. The list is
 * filtered to that activity's formulated objects, and computed columns are filled from data loaded
 * once per page: beforePackageData fills the instance maps, and packageData reads them for each
 * cell. Operations work in two phases. beforeDoOperation checks the selection or swaps the
 * operation for a confirm dialog. afterDoOperation opens follow-up forms, whose results come back
 * through closedCallBack or confirmCallBack.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjPrintPaintDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * @Description 指标制定-列表页面
 */
public class TargetFormulatedList extends EvalObjBaseList {

    /**
     * Form id of the single-object indicator page opened when the person-name hyperlink is
     * clicked.
     */
    private static final String EPA_INDICATOR_SINGLE = "epa_indicator_single";
    //评估活动过程记录
    Map<Long, List<DynamicObject>> actRecordMap = new HashMap<>(16);

    /**
     * Key of the registered dynamic text column that shows the current formulator.
     */
    private static final String FORMULATE_FLOW_INFO = "formulateflowinfo";//制定流程信息

    /**
     * Display text keyed by formulate-flow instance id, as returned by getFlowInfo. It is replaced
     * only when the current page has at least one object with a formulate flow.
     */
    private Map<Long,String> evaluatorMap = new HashMap<>(16);//制定流程对应的当前评估人

    /**
     * Maps a row id to its formulateflowins.id. It is rebuilt from scratch for every packaged page
     * that passes the check in beforePackageData.
     */
    private Map<Long, Long> evalFlowMap = new HashMap<>(16);//考核对象对应流程

    /**
     * Resolves the formulator text in two lookups: row id to flow instance id, then flow instance
     * id to text. If either lookup misses, the value set is null.
     */
    public void setFormulateLowInfo(PackageDataEvent evt) {
        Object key = evt.getSource();
        if (key instanceof DynamicTextColumnDesc) {
            // 列表中有注册列
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) key;
            if(FORMULATE_FLOW_INFO.equals(columnDesc.getKey())){
                DynamicObject rowData = evt.getRowData();
                // An empty evaluatorMap means no page row had a formulate flow, so the cell is
                // left untouched.
                if(rowData != null && !evaluatorMap.isEmpty()) {
                    Long id = rowData.getLong("id");
                    // Example: row 1001 maps to instance 2002 in evalFlowMap, and
                    // evaluatorMap.get(2002) gives the text shown.
                    String formulator = evaluatorMap.get(evalFlowMap.get(id));
                    evt.setFormatValue(formulator);
                }
            }
        }
    }

    /**
     * Loads everything the computed columns need for the whole page in batch queries, so
     * packageData can format each cell from memory without querying per cell.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        DynamicObjectCollection pageData = dataEvent.getPageData();
        boolean selectedAllRows = ((ListModel)dataEvent.getSource()).isSelectedAllRows();
        // An empty page skips the reload, and so does a list whose rows are all selected. In those
        // cases the maps from the previous page stay in place.
        if (!pageData.isEmpty()&&!selectedAllRows) {
            evalFlowMap = new HashMap<>(16);
            List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
            //获取评估活动过程记录
            AssessActivityDomainService activityDomainService = new AssessActivityDomainService();
            // One query for the process records of every row id on the page.
            actRecordMap = activityDomainService.queryActRecordByActId(actObjIds);
            ActEvalObjManageApplicationService actEvalObjManageApplicationService =
                    new ActEvalObjManageApplicationService();
            Map<Long, DynamicObject> objectMap = actEvalObjManageApplicationService.queryEvalObjById(actObjIds);
            List<Long> flowInsIds = new ArrayList<>(16);
            for (DynamicObject datum : pageData) {
                DynamicObject dynamicObject = objectMap.get(datum.getLong("id"));
                // Rows missing from objectMap get no evalFlowMap entry, so their flow column
                // resolves to nothing.
                if (!HRObjectUtils.isEmpty(dynamicObject)) {
                    evalFlowMap.put(datum.getLong("id"), dynamicObject.getLong("formulateflowins.id"));
                    // Every found row records its flow instance in evalFlowMap. Only rows with a
                    // non-zero formulateflow.id add that instance to the list sent to getFlowInfo.
                    if (dynamicObject.getLong("formulateflow.id") != 0) {
                        flowInsIds.add(dynamicObject.getLong("formulateflowins.id"));
                    }
                }
            }
            // getFlowInfo is called only with a non-empty id list.
            if(!flowInsIds.isEmpty()){
                evaluatorMap = actEvalObjManageApplicationService.getFlowInfo(flowInsIds);
            }
        }
    }
    /**
     * Narrows two lookup lists in the filter panel. Indicator groups are limited to the current
     * activity. Formulate flows are limited to the ids that queryFlowById returns for the
     * activity's performance workflow, with argument "1".
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if ("indigroup.name".equals(fieldName)) {
            // The cast expects the "activity" custom parameter to be stored as a Long.
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("activity", "=", activityId));
        }else if ("formulateflow.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long activityId = (Long) customParams.get("activity");
            AssessActivityApplicationService assessActivityApplicationService =
                    new AssessActivityApplicationService();
            DynamicObject activityDy = assessActivityApplicationService.queryOne(activityId);
            PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
            List<Long> ids = perfWorkFlowDomainService.queryFlowById(activityDy.getLong("perfworkflow.id"), "1");
            // When no flow ids come back, no filter is added, so the flow lookup is not narrowed
            // at all.
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            qFilters.add(new QFilter("id", "in", ids));
        }

    }

    /**
     * Dispatches each dynamic text cell by column key. The start and end date columns copy the
     * createtime and endTime fields of the matching process record. The flow column uses the maps
     * prepared in beforePackageData.
     */
    @Override
    public void packageData(PackageDataEvent dataEvent) {
        Object source = dataEvent.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            switch (columnDesc.getKey()) {
                case "formulatestartdate":
                    setFormatValue("createtime", dataEvent);
                    break;
                case "formulateenddate":
                    setFormatValue("endTime", dataEvent);
                    break;
                case FORMULATE_FLOW_INFO:
                    setFormulateLowInfo(dataEvent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @description 设置当前节点的自定义信息值
     * @param fieldKey 字段Key
     * @param dataEvent 事件参数
     * @return void
     */
    private void setFormatValue(String fieldKey, PackageDataEvent dataEvent) {
        // Takes the row's process records from actRecordMap and writes the named field of the
        // first one that matches. When there are no records or no match, the cell keeps its
        // default value.
        DynamicObject actEvalObj = dataEvent.getRowData();
        List<DynamicObject> actRecords = this.actRecordMap.get(actEvalObj.getLong("id"));
        if (ObjectUtils.isEmpty(actRecords)) {
            return;
        }
        // A record qualifies only when the node id, node index and node status all match the
        // target-formulated constants. findFirst then takes the earliest qualifying record in list
        // order.
        DynamicObject record = actRecords.stream()
                .filter(actRecord -> actRecord.getLong("assessnode") == AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodeindex"), ProcessManageApEnum.TARGET_FORMULATED.getLabId()))
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()))
                .findFirst().orElse(null);
        if (record == null) {
            return;
        }
        dataEvent.setFormatValue(record.get(fieldKey));
    }

    /**
     * Limits the list to the object ids returned for the activity and sorts the rows by
     * modifytime, newest first. A user filter on formulateflow.id is rewritten to compare
     * formulateflow.boid instead.
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ActEvalObjAdjApplicationService actEvalObjAdjApplicationService = new ActEvalObjAdjApplicationService();
        List<Long> objIds = actEvalObjAdjApplicationService.queryFormulatedObjIdByActivityId(activityId);
        QFilter filter = new QFilter("id", "in", objIds);
        List<QFilter> qFilters = filterEvent.getQFilters();
        QFilter flowFilter = null;
        // The loop stops at the first formulateflow.id filter. Because it breaks straight after
        // remove, the index shift from removal never affects the iteration.
        for (int index = 0; index < qFilters.size(); index++) {
            QFilter qfilter = qFilters.get(index);
            if (HRStringUtils.equals(qfilter.getProperty(), "formulateflow.id")) {
                // The operator and value are kept as they are. For example, formulateflow.id in
                // (5,6) becomes formulateflow.boid in (5,6).
                flowFilter = new QFilter("formulateflow.boid", qfilter.getCP(), qfilter.getValue());
                qFilters.remove(index);
                break;
            }
        }
        // The rewritten filter is appended to the end of the filter list, taking the place of the
        // removed one.
        if (!Objects.isNull(flowFilter)) {
            filterEvent.getQFilters().add(flowFilter);
        }
        // The activity's id restriction is added on every call, whatever else the user filtered
        // on.
        filterEvent.getQFilters().add(filter);
        filterEvent.setOrderBy("modifytime desc");
    }

    /**
     * For indicatorprint, one to 100 rows must be selected. For reset, the decision is handed to
     * beforeResetOp. Other operations pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("indicatorprint".equals(operateKey)) {
            Object[] selectedRows = this.getSelectedRows().getPrimaryKeyValues();
            if (selectedRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择打印的评估对象",
                        "TargetFormulatedList_0", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // Example: 101 selected rows cancel the print with an error, while exactly 100 are
            // allowed.
            if (selectedRows.length > 100) {
                this.getView().showErrorNotification(ResManager.loadKDString("最多支持打印考核表份数：100。",
                        "TargetFormulatedList_1", "opmc-epa-formplugin"));
                args.setCancel(true);
            }
        }else if("reset".equals(operateKey)){
            beforeResetOp(args);
        }
    }

    /**
     * A reset started by the user is cancelled here and replaced by a confirm dialog.
     * confirmCallBack then runs reset again with systeminvoke set to "true", which skips this
     * branch the second time. With no rows selected, the operation is not cancelled here.
     */
    private void beforeResetOp(BeforeDoOperationEventArgs args){
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if(!HRStringUtils.equals(systemInvoke,"true")){
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            int size = selectedRows.size();
            if(size>0){
                CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
                // The message embeds the selected count, for example 3. It is then passed through
                // getCusTerminology before display.
                String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("选中的{0}个制定对象将退回至指标制定环节“待制定”状态，同时通过制定流程制定的指标将被保留，确定要“重置”吗？", "TargetFormulatedList_14", "opmc-epa-formplugin",size));
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reset", this));
                // Without this cancel, the reset would run straight away, before the user answered
                // the dialog.
                args.setCancel(true);
            }
        }
    }

    /**
     * Follow-up steps after an operation. The print opens only if the operation succeeded. The two
     * rollback cases open their dialogs without checking the operation result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "refresh":
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                // Updates the formulated-object count shown on the view for the current activity.
                ActManageUtils.refreshFormulatedCount(this.getView(), activityId);
                break;
            case "indicatorprint":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    handleIndicatorPrint();
                }
                break;
            case "reset":
                // Triggers refresh, which comes back through this method and so also updates the
                // formulated count.
                this.getView().invokeOperation("refresh");
                break;
            case "rollbacknode":
                showRollBackNodeConfirm();
                break;
            case "rollbackhandler":
                showRollBackHandlerConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the selection before opening the rollback-node dialog. An activity id must be
     * present. Every object must sit at the target-formulated node with its completed status and
     * have a formulate flow. All objects must share one flow id. Only then is epa_rollbacknode
     * opened as a modal.
     */
    private void showRollBackNodeConfirm(){
        Object[] selectedRows = this.getSelectedRows().getPrimaryKeyValues();
        if (selectedRows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择退回的评估对象",
                    "TargetFormulatedList_3", "opmc-epa-formplugin"));
            return;
        }
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activity");
        // A parameter that is missing or not a Long leaves 0, which leads to the system-error tip
        // below.
        Long activityId = 0L;
        if (activityIdObj instanceof Long) {
            activityId = (Long) activityIdObj;
        }
        if (activityId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("系统错误，请联系管理员。",
                    "TargetFormulatedList_4", "opmc-epa-formplugin"));
            return;
        }
        AssessActivityDomainService activityDomainService = new AssessActivityDomainService();
        DynamicObject activityDy = activityDomainService.loadSingle(activityId);
        ActivityEvaluationObjectDomainService objectDomainService = new ActivityEvaluationObjectDomainService();
        // Loads all selected objects in one query by their primary keys.
        DynamicObject[] dynamicObjects = objectDomainService.queryActevalObjs(selectedRows);
        List<Long> flowIds = new ArrayList<>(16);
        List<String> errorMsg = new ArrayList<>(16);
        Map<Long, String> nodeNameMap = new HashMap<>(16);
        if (activityDy != null) {
            long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
            PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
            DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);
            if (workFlowDynObj != null) {
                DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
                if (workEntryEntity != null) {
                    // Maps a workflow node id to its custom name, used only in error messages.
                    // When a node id appears twice, the later entry wins.
                    nodeNameMap = workEntryEntity.stream().collect(Collectors.toMap(o -> ((DynamicObject) o).getDynamicObject("node").getLong("id"), o -> ((DynamicObject) o).getString("customname"), (k1, k2) -> k2));
                }
            }
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject formulateFlow = dynamicObject.getDynamicObject("formulateflow");
            Long accessNode = dynamicObject.getLong("assessnode.id");
            String nodeStatus = dynamicObject.getString("nodestatus");
            // An object with no node or no status stops all checking at once, with a tip naming
            // that object. Objects after it are not checked.
            if (accessNode == null || accessNode == 0 || HRStringUtils.isEmpty(nodeStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“指标制定-已完成”，不支持退回制定。",
                        "TargetFormulatedList_5", "opmc-epa-formplugin",
                        new Object[]{dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno")}));
                return;
            }
            // This is the only node and status pair accepted. Within it, an object without a
            // formulate flow is rejected as having indicators from unified distribution.
            if (AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId().equals(accessNode) && AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(nodeStatus)) {
                if (HRObjectUtils.isEmpty(formulateFlow)) {
                    errorMsg.add(ResManager.loadKDString("{0}（{1}）：该制定对象的指标由“统一派发”产生，不支持退回，建议使用“重置”功能。",
                            "TargetFormulatedList_7", "opmc-epa-formplugin",
                            new Object[]{dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno")}));
                    // A flow id of 0 stands for "no flow" so that the distinct-flow check counts
                    // it. For example, flows [7, 0] give two distinct ids and trigger the
                    // same-flow error.
                    flowIds.add(0L);
                } else {
                    flowIds.add(formulateFlow.getLong("id"));
                }
            } else {
                String nodeErrMsg = ResManager.loadKDString("{0}（{1}）：制定流程当前所在的“节点”及“状态”不支持退回制定（节点：{2}，状态：{3}）。",
                        "TargetFormulatedList_6", "opmc-epa-formplugin",
                        new Object[]{dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno"),
                                nodeNameMap.get(accessNode), AssessNodeStatusEnum.getEnumByIdAndStatus(accessNode, nodeStatus).getText()});
                errorMsg.add(nodeErrMsg);
                if (formulateFlow != null) {
                    flowIds.add(formulateFlow.getLong("id"));
                } else {
                    flowIds.add(0L);
                }
            }
        }
        List<Long> collect = flowIds.stream().distinct().collect(Collectors.toList());
        // The same-flow check runs before the per-object errors, so mixed flows show only this
        // message.
        if (collect.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString
                    (" 需要选择同一流程下的制定对象，请重新选择。", "TargetFormulatedList_8", "opmc-epa-formplugin"));
            return;
        }
        if (!errorMsg.isEmpty()) {
            // Several errors appear as one summary: N total, 0 succeeded, N failed, with each
            // error on its own line. A single error appears as a notification.
            if (errorMsg.size() > 1) {
                this.getView().showMessage(
                        ResManager.loadKDString("数据总条数：{0}，退回成功：{1}，失败：{2}。",
                                "TargetFormulatedList_9", "opmc-epa-formplugin",
                                new Object[]{selectedRows.length, 0, selectedRows.length }),
                        String.join("\n", errorMsg), MessageTypes.Default);
            } else {
                this.getView().showErrorNotification(errorMsg.get(0));
            }
            return;
        }
        // Reached only when every selected object passed all checks.
        List<Long> evalIds = Arrays.stream(dynamicObjects).map(dyc -> dyc.getLong("id"))
                .collect(Collectors.toList());
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("actevalobj", evalIds);
        // "0" marks a single-object rollback and "1" marks several objects.
        showParameter.setCustomParam("type", evalIds.size() == 1 ? "0" : "1");
        // The activity id and flow instance id are taken from the first object only.
        showParameter.setCustomParam("activityId", dynamicObjects[0].getLong("activity.id"));
        showParameter.setCustomParam("PROC_RU_ID", dynamicObjects[0].getLong("formulateflowins.id"));
        showParameter.setFormId("epa_rollbacknode");
        // The dialog's result comes back to closedCallBack under the action id "rollbacknode".
        showParameter.setCloseCallBack(new CloseCallBack(this, "rollbacknode"));
        this.getView().showForm(showParameter);
    }

    /**
     * Runs the same checks as the node rollback but requires exactly one selected row. It opens
     * epa_rollbackhandler and passes no type parameter.
     */
    private void showRollBackHandlerConfirm() {
        Object[] selectedRows = this.getSelectedRows().getPrimaryKeyValues();
        if (selectedRows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择退回的评估对象",
                    "TargetFormulatedList_3", "opmc-epa-formplugin"));
            return;
        }
        // More than one row is refused before any data is loaded.
        if (selectedRows.length >1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持对单个制定对象退回制定人，请重新选择。",
                    "TargetFormulatedList_10", "opmc-epa-formplugin"));
            return;
        }
        // Reads and checks the activity id the same way as the node rollback. A value of 0 stops
        // with a system-error tip.
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activity");
        Long activityId = 0L;
        if (activityIdObj instanceof Long) {
            activityId = (Long) activityIdObj;
        }
        if (activityId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("系统错误，请联系管理员。",
                    "TargetFormulatedList_4", "opmc-epa-formplugin"));
            return;
        }
        AssessActivityDomainService activityDomainService = new AssessActivityDomainService();
        DynamicObject activityDy = activityDomainService.loadSingle(activityId);
        Map<Long, String> nodeNameMap = new HashMap<>(16);
        if (activityDy != null) {
            long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
            PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
            DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);
            if (workFlowDynObj != null) {
                DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
                if (workEntryEntity != null) {
                    nodeNameMap = workEntryEntity.stream().collect(Collectors.toMap(o -> ((DynamicObject) o).getDynamicObject("node").getLong("id"), o -> ((DynamicObject) o).getString("customname"), (k1, k2) -> k2));
                }
            }
        }
        // Loads the selected object, then checks it against the same node, status and flow rules
        // as the node rollback.
        ActivityEvaluationObjectDomainService objectDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] dynamicObjects = objectDomainService.queryActevalObjs(selectedRows);
        List<Long> flowIds = new ArrayList<>(16);
        List<String> errorMsg = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject formulateFlow = dynamicObject.getDynamicObject("formulateflow");
            Long accessNode = dynamicObject.getLong("assessnode.id");
            String nodeStatus = dynamicObject.getString("nodestatus");
            if (accessNode == null || accessNode == 0 || HRStringUtils.isEmpty(nodeStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“指标制定-已完成”，不支持退回制定。",
                        "TargetFormulatedList_5", "opmc-epa-formplugin",
                        new Object[]{dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno")}));
                return;
            }
            if (AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId().equals(accessNode) && AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(nodeStatus)) {
                if (HRObjectUtils.isEmpty(formulateFlow)) {
                    errorMsg.add(ResManager.loadKDString("{0}（{1}）：该制定对象的指标由“统一派发”产生，不支持退回，建议使用“重置”功能。",
                            "TargetFormulatedList_7", "opmc-epa-formplugin",
                            new Object[]{dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno")}));
                    flowIds.add(0L);
                } else {
                    flowIds.add(formulateFlow.getLong("id"));
                }
            } else {
                String nodeErrMsg = ResManager.loadKDString("{0}（{1}）：制定流程当前所在的“节点”及“状态”不支持退回制定（节点：{2}，状态：{3}）。",
                        "TargetFormulatedList_6", "opmc-epa-formplugin",
                        new Object[]{dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno"),
                                nodeNameMap.get(accessNode), AssessNodeStatusEnum.getEnumByIdAndStatus(accessNode, nodeStatus).getText()});
                errorMsg.add(nodeErrMsg);
                if (formulateFlow != null) {
                    flowIds.add(formulateFlow.getLong("id"));
                } else {
                    flowIds.add(0L);
                }
            }
        }
        // Applies the same distinct-flow check used by the node rollback before any per-object
        // error is shown.
        List<Long> collect = flowIds.stream().distinct().collect(Collectors.toList());
        if (collect.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString
                    (" 需要选择同一流程下的制定对象，请重新选择。", "TargetFormulatedList_8", "opmc-epa-formplugin"));
            return;
        }
        // The error-reporting rule is the same as in the node rollback: a summary for several
        // errors, a notification for one.
        if (!errorMsg.isEmpty()) {
            if (errorMsg.size() > 1) {
                this.getView().showMessage(
                        ResManager.loadKDString("数据总条数：{0}，退回成功：{1}，失败：{2}。",
                                "TargetFormulatedList_9", "opmc-epa-formplugin",
                                new Object[]{selectedRows.length, 0, selectedRows.length }),
                        String.join("\n", errorMsg), MessageTypes.Default);
            } else {
                this.getView().showErrorNotification(errorMsg.get(0));
            }
            return;
        }
        List<Long> evalIds = Arrays.stream(dynamicObjects).map(dyc -> dyc.getLong("id"))
                .collect(Collectors.toList());
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("actevalobj", evalIds);
        showParameter.setCustomParam("activityId", dynamicObjects[0].getLong("activity.id"));
        showParameter.setCustomParam("PROC_RU_ID", dynamicObjects[0].getLong("formulateflowins.id"));
        showParameter.setFormId("epa_rollbackhandler");
        // The dialog's result comes back to closedCallBack under the action id "rollbackhandler".
        showParameter.setCloseCallBack(new CloseCallBack(this, "rollbackhandler"));
        this.getView().showForm(showParameter);
    }


    /**
     * Both rollback dialogs return a Map with "title" and "detail" entries. That message is shown
     * and the list is refreshed. A null return, such as closing the dialog without a result, does
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (HRStringUtils.equals("rollbackhandler", actionId)) {
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                Map<String, String> resultMap = (Map<String, String>) returnData;
                this.getView().showMessage(resultMap.get("title"), resultMap.get("detail"), MessageTypes.Default);
                this.getView().invokeOperation("refresh");
            }
        }
        if (HRStringUtils.equals("rollbacknode", actionId)) {
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                Map<String, String> resultMap = (Map<String, String>) returnData;
                this.getView().showMessage(resultMap.get("title"), resultMap.get("detail"), MessageTypes.Default);
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 指标打印
     */
    private void handleIndicatorPrint() {
        // Builds the indicator PDF for the selected rows and gets back a preview URL. An empty URL
        // ends with a tip instead of opening the preview.
        Object[] selectedRows = this.getSelectedRows().getPrimaryKeyValues();
        ActEvalObjPrintPaintDomainService evalObjPrintPaintDomainService = new ActEvalObjPrintPaintDomainService();
        String previewUrl = evalObjPrintPaintDomainService.buildIndicatorPrintPdf(selectedRows);
        if (HRStringUtils.isEmpty(previewUrl)) {
            this.getView().showTipNotification(ResManager.loadKDString("上传文件出错，请联系管理员。",
                    "TargetFormulatedList_11", "opmc-epa-formplugin"));
            return;
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("epa_printpreview");
        // The preview opens in a new main tab, with the URL passed as the "src" custom parameter.
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, String> reservedSpace = Maps.newHashMap();
        // The reservedSpace flag is passed through the open style's custom parameters, not the
        // form's custom parameters.
        reservedSpace.put("reservedSpace", "true");
        para.getOpenStyle().setCustParam(reservedSpace);
        para.setCustomParam("src", previewUrl);
        this.getView().showForm(para);
    }

    /**
     * A click on perffile_name cancels the default link action and opens the single indicator page
     * in view mode for the focused row, marked as a batch page opened from epa_targetformulated.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();
        if (HRStringUtils.equals(fieldName, "perffile_name")) {
            args.setCancel(true);
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(getFocusRowPkId());
            baseShowParameter.setFormId(EPA_INDICATOR_SINGLE);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setCustomParam("is_batch", "true");
            baseShowParameter.setCustomParam("from", "epa_targetformulated");
            baseShowParameter.setStatus(OperationStatus.VIEW);
            // The page id is built from the row key. For example, key 123 gives
            // "epa_targetformulated_123", so the same row always uses one page id.
            String pageId = "epa_targetformulated_" + getFocusRowPkId();
            baseShowParameter.setPageId(pageId);
            this.getView().showForm(baseShowParameter);
        }
    }

    /**
     * Only a Yes result goes on. For reset, the activity permission is checked, then reset is
     * invoked again with the options that let it skip the confirm step.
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
                if (!checkActivityPermission()) {
                    return;
                }
                OperateOption resetOp = OperateOption.create();
                // This flag makes beforeResetOp let the operation through, so the confirm dialog
                // does not appear again in a loop.
                resetOp.setVariableValue("systeminvoke", "true");
                // Tells the operation that it came from the target-formulated step.
                resetOp.setVariableValue("OP_SOURCE", ProcessManageApEnum.TARGET_FORMULATED.getFormId());
                this.getView().invokeOperation("reset", resetOp);
                break;
            default:
                break;
        }
    }
    /**
     * 考核活动-执行过程管理工作项
     * @return 通过 true
     */
    private boolean checkActivityPermission() {
        // Checks a fixed permission item against the epa_activity entity. On failure it shows an
        // error and returns false, which stops the reset.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                    "TargetFormulatedList_12", "opmc-epa-formplugin"));
        }
        return isPass;
    }
}
