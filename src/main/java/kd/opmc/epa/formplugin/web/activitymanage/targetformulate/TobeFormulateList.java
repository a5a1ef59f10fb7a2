/*
 * Lists the evaluation objects of one assessment activity that have joined it and are waiting for
 * their indicators to be formulated. The activity id is read from the form's "activity" custom
 * parameter throughout the class. Row rendering happens in two steps: beforePackageData caches
 * each page row's formulate flow instance and the formulator text of those instances, and
 * packageData writes that text into the formulateflowinfo column. Operations such as group setting
 * and group deletion run in two passes: the first pass cancels and asks the user, and a page cache
 * flag or a confirm callback lets the second pass reach afterDoOperation. Long jobs (unified
 * distribution, starting the formulate flow, copying history indicators) are dispatched as tasks,
 * and their results come back through closedCallBack.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.task.CopyHisIndicatorTask;
import kd.opmc.epa.business.task.StartFormulateTask;
import kd.opmc.epa.business.task.UnifiedDistTask;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.utils.DispatchUtil;
import kd.opmc.epa.formplugin.web.activity.extpoint.TaskClickPluginService;
import kd.opmc.epa.formplugin.web.activity.extpoint.impl.TaskClickPluginServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * 指标制定》待制定列表
 */
public class TobeFormulateList extends EvalObjBaseList {

    /**
     * Keys of the two controls that both trigger the "sethandler" operation in click.
     */
    private static final String SET_FORMULATOR_AP = "setformulatorap";
    private static final String SET_FORMULATOR_AB = "setformulatorab";
    /**
     * Keys of the two controls that both trigger the "indicatorgroupset" operation in click.
     */
    private static final String GROUP_FORMULATE_AP = "groupformulateap";
    private static final String GROUP_FORMULATE_AB = "groupformulateab";
    /**
     * Key of the dynamic text column that packageData fills from the two maps below.
     */
    private static final String FORMULATE_FLOW_INFO = "formulateflowinfo";
    /**
     * Maps a formulate flow instance id to the formulator text shown in the formulateflowinfo
     * column. beforePackageData replaces it whenever the current page yields at least one flow
     * instance id, and packageData reads it.
     */
    private Map<Long, String> EVALUATOR_MAP = new HashMap<>(16);
    /**
     * Maps an evaluation object id (the list row id) to its formulate flow instance id.
     * beforePackageData fills it. This class only ever adds entries, so rows of earlier pages stay
     * in the map.
     */
    private final Map<Long, Long> EVAL_FLOW_MAP = new HashMap<>(16);
    /**
     * Form ids used by showCopyHisIndicate: the F7 list form and the bill form whose records it
     * lists.
     */
    private static final String EPA_COPYHISINDECATOLISTF7 = "epa_copyhisindecatolistf7";
    private static final String EPA_COPYHISACTIVITY = "epa_copyhisactivity";

    /**
     * Prepares per-page lookup data before the list rows are packaged. When the page is empty, or
     * every row is selected through select-all, nothing is queried, and packageData works only
     * from what the maps already hold.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();
        boolean selectedAllRows = ((ListModel) event.getSource()).isSelectedAllRows();
        if (!pageData.isEmpty() && !selectedAllRows) {
            // Only the ids of rows on the current page are used. The objects are re-queried so
            // that their formulateflowins reference is available.
            List<Long> objIds =
                    pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
            ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
                    new ActEvalObjManageApplicationService();
            Map<Long, DynamicObject> objectMap =
                    ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
            List<Long> flowInsIds = new ArrayList<>(16);
            // 当前页
            for (DynamicObject datum : pageData) {
                DynamicObject dynamicObject = objectMap.get(datum.getLong("id"));
                // A row whose object is not found is skipped. It gets no EVAL_FLOW_MAP entry and
                // so shows no formulator.
                if (!HRObjectUtils.isEmpty(dynamicObject)) {
                    EVAL_FLOW_MAP.put(datum.getLong("id"),
                            dynamicObject.getLong("formulateflowins.id"));
                    flowInsIds.add(dynamicObject.getLong("formulateflowins.id"));
                }
            }
            // When no row on the page has a flow instance, the service is not called and
            // EVALUATOR_MAP keeps its previous contents.
            if (!flowInsIds.isEmpty()) {
                EVALUATOR_MAP = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getFlowInfo(flowInsIds);
            }
        }
    }

    /**
     * Fills only the formulateflowinfo dynamic column. Every other column keeps the value set by
     * the superclass.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            if (FORMULATE_FLOW_INFO.equals(columnDesc.getKey())) {
                DynamicObject rowData = evt.getRowData();
                if (rowData != null && !EVALUATOR_MAP.isEmpty()) {
                    Long id = rowData.getLong("id");
                    // Uses a two-step lookup: row id to flow instance id through EVAL_FLOW_MAP,
                    // then instance id to formulator text. For example, row 1001 maps to instance
                    // 5001, which maps to the text stored for 5001. A row missing from either map
                    // gets null as its formatted value.
                    String formulator = EVALUATOR_MAP.get(EVAL_FLOW_MAP.get(id));
                    evt.setFormatValue(formulator);
                }
            }
        }
    }

    /**
     * Registers click listeners for the four controls. Without this registration, click would
     * never receive events from them.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{SET_FORMULATOR_AP, SET_FORMULATOR_AB, GROUP_FORMULATE_AP, GROUP_FORMULATE_AB});
    }

    /**
     * Routes each pair of controls to a list operation, so that operation's beforeDoOperation and
     * afterDoOperation handling runs exactly as it would from the toolbar item.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (SET_FORMULATOR_AP.equals(source.getKey()) || SET_FORMULATOR_AB.equals(source.getKey())) {
            getView().invokeOperation("sethandler");
        } else if (GROUP_FORMULATE_AP.equals(source.getKey()) || GROUP_FORMULATE_AB.equals(source.getKey())) {
            getView().invokeOperation("indicatorgroupset");
        }
    }

    /**
     * Narrows the F7 choices of two filter fields to data belonging to the current activity.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if ("indigroup.name".equals(fieldName)) {
            // Indicator groups are limited to those whose activity equals the form's "activity"
            // parameter.
            Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("activity", "=", activityId));
        } else if ("formulateflow.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Long activityId = (Long) customParams.get("activity");
            AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
            // The activity is loaded to read its perfworkflow id. The flows offered are the ids
            // that queryFlowById returns for that workflow id and the argument "1".
            DynamicObject activityDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
            List<Long> ids = PERF_WORK_FLOW_DOMAIN_SERVICE.queryFlowById(activityDy.getLong("perfworkflow.id"),
                            "1")
                    ;
            // With no flow ids, no filter is added. The F7 then opens without this restriction
            // rather than with an empty "in" list.
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            qFilters.add(new QFilter("id",
                    "in", ids));
        }
    }

    /**
     * Clicking the perffile_name link cancels the default link action and opens the single-object
     * indicator page for the clicked row in edit mode.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName =
                event.getFieldName();
        if (HRStringUtils.equals(fieldName, "perffile_name")) {
            args.setCancel(true);
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(getFocusRowPkId());
            baseShowParameter.setFormId("epa_indicator_single");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setCustomParam("is_batch", "true");
            baseShowParameter.setCustomParam("from", "epa_tobetargetformulate");
            baseShowParameter.setStatus(OperationStatus.EDIT);
            // The page id is built from the row's primary key, so a repeat click on the same row
            // produces the same page id. The custom params "is_batch" and "from" tell the target
            // page it was opened from this list.
            String pageId = "epa_tobetargetformulate_" + this.getFocusRowPkId();
            baseShowParameter.setPageId(pageId);
            getView().showForm(baseShowParameter);
        }
    }

    /**
     * Replaces the query condition so the list only holds objects of this activity whose
     * assessstaus is JOINED.
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        // 只查考核对象状态 =已加入 待制定
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("assessstaus", "=", AssessStausEnum.JOINED.getStatus());
        // 处理流程字段
        List<QFilter> qFilters = filterEvent.getQFilters();
        QFilter flowFilter = null;
        // A user filter on formulateflow.id is rewritten to formulateflow.boid, keeping the same
        // comparison and value. Only the first such filter is rewritten, and the loop stops right
        // after removing it, so the index shift caused by remove never affects the scan.
        for (int index = 0; index < qFilters.size(); index++) {
            QFilter qfiter = qFilters.get(index);
            if (HRStringUtils.equals(qfiter.getProperty(), "formulateflow.id")) {
                flowFilter = new QFilter("formulateflow.boid", qfiter.getCP(), qfiter.getValue());
                qFilters.remove(index);
                break;
            }
        }
        if (!Objects.isNull(flowFilter)) {
            filterEvent.getQFilters().add(flowFilter);
        }
        // The activity and status filter is always added last, after any rewritten flow filter.
        filterEvent.getQFilters().add(filter);
    }

    /**
     * Validates or defers operations before they run. Cancelling here stops the operation, so
     * afterDoOperation does not fire for that call.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        switch (operateKey) {
            // Runs twice. A user call (no "systeminvoke" = "true" in the cache) is cancelled and
            // opens the group picker. closedCallBack then sets the flag and invokes groupsetting
            // again, which takes the else branch.
            case "groupsetting":
                String isSystemInvoke = this.getView().getPageCache().get("systeminvoke");
                if (HRStringUtils.isEmpty(isSystemInvoke) || !HRStringUtils.equals(isSystemInvoke, "true")) {
                    args.setCancel(true);
                    showGroupSettingPage();
                } else {
                    // count is the number of selected objects that already have an indigroup. For
                    // example, 5 selected with 2 grouped gives count 2: the confirm shows 5 and 2,
                    // and the operation is cancelled. If the user accepts, confirmCallBack calls
                    // groupSetting directly.
                    DynamicObject[] evalObjs = getEvaluationObjects();
                    long count =
                            Arrays.stream(evalObjs).filter(evalObj -> !ObjectUtils.isEmpty(evalObj.getDynamicObject("indigroup"))).count();
                    if (count > 0) {
                        String msg = ResManager.loadKDString("已选择制定对象个数：{0}，其中已有“{2}”的制定对象个数：{1}，这些制定对象的指标将被新“{3}”的指标覆盖，确定重新指定“{4}”？", "TobeFormulateList_0", "opmc-epa-formplugin",
                                getSelectedRows().size(), count, groupName, groupName, groupName);
                        getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("groupsetting", this));
                        args.setCancel(true);
                    }
                    // The flag is reset whether or not a confirm was shown, so the next user click
                    // starts from the picker again.
                    getView().getPageCache().put("systeminvoke", "false");
                    source.getOption().setVariableValue("batchop_batchsize", "0");
                }
                break;
            // Works like groupsetting. With no "groupdelete" cache entry, the call is cancelled
            // and a confirm is shown. Confirming puts "true" in the cache and invokes the
            // operation again, and afterDoOperation removes the entry after deleting.
            case "groupdelete":
                if (HRStringUtils.isEmpty(getPageCache().get("groupdelete"))) {
                    args.setCancel(true);
                    // 共选择制定对象个数：X。制定对象中，通过“”派发生成的指标将被删除，是否删除？（二次确认）
                    String msg = ResManager.loadKDString("共选择制定对象个数：{0}。制定对象中，通过“{1}”派发生成的指标将被删除，确定删除？",
                            "TobeFormulateList_4", "opmc-epa-formplugin",
                            getSelectedRows().size(), groupName);
                    getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("groupdelete",
                            this));
                }
                break;
            // Checks every to-be-formulated object of the activity, not only the selected rows.
            case "sethandler":
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
                DynamicObject[] objects = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryToBeFormulateObjs(activityId);
                if (ObjectUtils.isEmpty(objects)) {
                    getView().showTipNotification(ResManager.loadKDString("暂无数据", "TobeFormulateList_2", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // An empty result was already handled above; allMatch on an empty array would
                // return true. The operation is cancelled only when no object has a formulateflow.
                boolean allMatch = Arrays.stream(objects).allMatch(obj -> ObjectUtils.isEmpty(obj.getDynamicObject("formulateflow")));
                if (allMatch) {
                    getView().showTipNotification(ResManager.loadKDString("当前列表的制定对象均无指标制定流程，不支持设置制定人。", "TobeFormulateList_3", "opmc-epa-formplugin"));
                    args.setCancel(true);
                }
                break;
            case "changeprocess":
                // 已结束，不支持切换制定流程操作
                DynamicObject[] evaluationObjects = getEvaluationObjects();
                if (ObjectUtils.isEmpty(evaluationObjects)) {
                    return;
                }
                for (DynamicObject evaluationObj : evaluationObjects) {
                    String activityStatus =
                            evaluationObj.getString("activity.activitystatus");
                    if (HRStringUtils.equals(activityStatus, AssessStausEnum.Exited.getStatus())) {
                        String errMsg = ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "TobeFormulateList_1", "opmc-epa-formplugin");
                        getView().showTipNotification(errMsg);
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            // These keys need no pre-check and fall through to the default.
            case "copyhisindicator":
            case "unifieddist":
            default:
                break;
        }
    }

    /**
     * Runs the follow-up of each operation that passed beforeDoOperation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        Map<String, Object> params = new HashMap<>(16);
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // The selected primary keys are parsed from their string form into a List for the
        // indicator check and into an array for the task params.
        List<Long> actEvalObjIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
        Long[] evalObjectIdList =
                Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        params.put("evalObjectIds", evalObjectIdList);
        // The nodeindex custom parameter is unboxed to int for every operation key, so the form
        // must be opened with that parameter set.
        int nodeIndex = (int) getView().getFormShowParameter().getCustomParam("nodeindex");
        params.put("nodeindex", nodeIndex);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        params.put("activityId", activityId);
        switch (operateKey) {
            case "groupdelete":
                deleteIndicator();
                getView().getPageCache().remove("groupdelete");
                break;
            case "indicatorgroupset":
                showIndicatorGroupSetPage();
                break;
            case "groupsetting":
                groupSetting();
                break;
            case "changeprocess":
                DynamicObject[] evaluationObjectList = getEvaluationObjects();
                if (ObjectUtils.isEmpty(evaluationObjectList)) {
                    return;
                }
                // Only the first selected object's activity is read to find the perf workflow.
                // setFilter limits the list rows to one activity.
                DynamicObject activityDy =
                        evaluationObjectList[0].getDynamicObject("activity");
                long perfworkflow =
                        activityDy.getLong("perfworkflow.id");
                showAssFlowPage(perfworkflow);
                break;
            case "refresh":
                ActManageUtils.refreshFormulatedCount(this.getView(), activityId);
                break;
            case "sethandler":
                showSetHandlerPage();
                break;
            case "unifieddist":
                // 校验选中的考核对象是否已存在考核指标，存在则弹出二次确认框
                // 二次确认框确认之后，再执行派发任务
                ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();
                // The returned map carries "result". When it is false, some objects already have
                // indicators: "message" is shown in a confirm, and the ids in "actEvalObjIds" are
                // cached as JSON so confirmCallBack can pass them on as verifyEvalObjIds.
                Map<String, Object> res = APP_SERVICE.batchCheckIndicatorExist(actEvalObjIdList);
                boolean isvalid = (boolean) res.get("result");
                if (!isvalid) {
                    String message = (String) res.get("message");
                    List<Long> actEvalObjIds = (List<Long>) res.get("actEvalObjIds");
                    getPageCache().put("verifyEvalObjIds", JSON.toJSONString(actEvalObjIds));
                    getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unifieddist", this));
                } else {
                    // Without any conflict, the task is dispatched at once, and no
                    // verifyEvalObjIds entry is sent.
                    DispatchUtil.dispatch(this, params, UnifiedDistTask.class.getName(), ResManager.loadKDString("统一派发", "TobeFormulateList_5", "opmc-epa-formplugin"), false, "unifieddist");
                }
                break;
            case "startprocess":

                // TaskClickPluginService extensions receive the same params map through
                // setCustomTaskClick via the plugin proxy. That map is then handed to the task
                // dispatch below.
                TaskClickPluginService taskClickPluginService = new TaskClickPluginServiceImpl();
                HRPluginProxy<TaskClickPluginService> pluginProxy = HRPlugInProxyFactory.create(taskClickPluginService, TaskClickPluginService.class, "kd.opmc.epa.formplugin.web.activity.extpoint.TaskClickPluginService#setCustomTaskClick", (PluginFilter) null);
                pluginProxy.callAfter((service) -> {
                    ((TaskClickPluginService) service).setCustomTaskClick(params);
                    return null;
                });
                // The task result returns to closedCallBack under the action id "startprocess".
                DispatchUtil.dispatch(this, params, StartFormulateTask.class.getName(), ResManager.loadKDString("启动制定流程", "TobeFormulateList_6", "opmc-epa-formplugin"), true, "startprocess");
                break;
            case "copyhisindicator":
                showCopyHisIndicate();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a modal lookup of other activities that share the current activity's scheme, so the
     * user can pick one to copy indicators from.
     */
    private void showCopyHisIndicate() {
        // Clears the "copyhisindicator" cache flag that confirmCallBack sets before it re-invokes
        // the operation.
        getPageCache().remove("copyhisindicator");
        DynamicObject[] evaluationObjects = getEvaluationObjects();
        if (HRArrayUtils.isEmpty(evaluationObjects)) {
            return;
        }
        // The scheme comes from the activity of the first selected object. If that activity cannot
        // be loaded, nothing opens.
        DynamicObject dynamicObject = evaluationObjects[0];
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        DynamicObject activity =
                ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(dynamicObject.getLong("activity.id"));
        if (HRObjectUtils.isEmpty(activity)) {
            return;
        }
        // 展示历史活动数据
        QFilter qFilter = new QFilter("scheme",
                "=", activity.getLong("scheme.id"));
        // Excludes the current activity itself from the candidates.
        qFilter.and("id", "!=", activity.getLong("id"));
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        listShowParameter.setBillFormId(EPA_COPYHISACTIVITY);
        listShowParameter.setFormId(EPA_COPYHISINDECATOLISTF7);
        // The selected object ids are passed to the lookup as JSON. The user's pick comes back to
        // closedCallBack as a ListSelectedRowCollection under the action id "copyhisindicator".
        listShowParameter.setCustomParam("selectIds", JSON.toJSONString(getSelectedRows().getPrimaryKeyValues()));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        CloseCallBack closeCallBack = new CloseCallBack(this, "copyhisindicator");
        listShowParameter.setCloseCallBack(closeCallBack);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Deletes the indicators preset from an indicator group for the selected objects, after
     * sorting the objects into deletable ones and error messages.
     */
    private void deleteIndicator() {
        DynamicObject[] evaluationObjectList = getEvaluationObjects();
        if (ObjectUtils.isEmpty(evaluationObjectList)) {
            return;
        }

        List<DynamicObject> successObj = new ArrayList<>(16);
        List<String> errorMsg = new ArrayList<>(16);
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        for (DynamicObject dynamicObject : evaluationObjectList) {
            // An object without indigroup fails. A grouped object whose assessstaus is not JOINED
            // fails with a not-in-list message. All remaining objects are collected and deleted in
            // one service call.
            if (HRObjectUtils.isEmpty(dynamicObject.getDynamicObject("indigroup"))) {
                // 没有xx，不支持删除
                errorMsg.add(ResManager.loadKDString("{0}（{1}）：该制定对象没有“{2}”，不支持删除。", "TobeFormulateList_7", "opmc-epa-formplugin", dynamicObject.getString("perffile.name"),
                        dynamicObject.getString("perffile.billno"),groupName));
            } else {
                if (!HRStringUtils.equals(dynamicObject.getString("assessstaus"),
                        AssessStausEnum.JOINED.getStatus())) {
                    // 列表找不到该数据，请检查后删除分组“{2}”。
                    errorMsg.add(ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后删除分组“{2}”。",
                            "TobeFormulateList_8", "opmc-epa-formplugin", dynamicObject.getString("perffile.name"),
                            dynamicObject.getString("perffile.billno"),groupName));
                } else {
                    successObj.add(dynamicObject);
                }
            }
        }
        if (successObj.size() > 0) {
            ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
            EVALUATION_OBJECT_DOMAIN_SERVICE.deletePreinstallIndicator(successObj.stream().map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList()));
        }

        // A single selection is reported with a notification. Several selections get one summary
        // dialog. For example, with 3 selected and 1 ungrouped, deletion runs on 2; the title
        // reads total 3, success 2, failure 1, and the body lists the one error line.
        if (evaluationObjectList.length == 1) {
            if (successObj.size() == 1) {
                getView().showSuccessNotification(ResManager.loadKDString("删除“{0}”成功。", "TobeFormulateList_9", "opmc-epa-formplugin",groupName));
            }
            if (errorMsg.size() == 1) {
                getView().showErrorNotification(errorMsg.get(0));
            }
        } else {
            // 数据总条数：X，删除成功：X，失败：X。
            String title = ResManager.loadKDString("数据总条数：{0}，删除成功：{1}，失败：{2}。", "TobeFormulateList_10",
                    "opmc-epa-formplugin", evaluationObjectList.length, successObj.size(), errorMsg.size());
            String msg = String.join("\n", errorMsg);
            getView().showMessage(title, msg, MessageTypes.Default);
        }

        // Refreshes this list, then exchanges form actions with the parent view so both pages pick
        // up the change. The parent view is used without a null check, so this list is expected to
        // be opened from a parent page.
        IFormView parentView = this.getView().getParentView();
        this.getView().invokeOperation("refresh");
        parentView.sendFormAction(this.getView());
        this.getView().sendFormAction(parentView);
    }

    /**
     * Applies the indicator group chosen in the picker to the selected objects. The group id is
     * read from the "indicatorGroupId" page cache entry written by closedCallBack, so that
     * callback must have run first.
     */
    private void groupSetting() {
        DynamicObject[] evaluationObjectList = getEvaluationObjects();
        if (ObjectUtils.isEmpty(evaluationObjectList)) {
            return;
        }
        List<DynamicObject> successObj = new ArrayList<>(16);
        List<String> errorMsg = new ArrayList<>(16);
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        for (DynamicObject dynamicObject : evaluationObjectList) {
            // Only JOINED objects are processed. Each of the others adds one error line naming its
            // file name and bill number.
            if (!HRStringUtils.equals(dynamicObject.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
                // 列表找不到该数据，请检查后在执行该操作。
                errorMsg.add(ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。",
                        "TobeFormulateList_11", "opmc-epa-formplugin", dynamicObject.getString("perffile.name"),
                        dynamicObject.getString("perffile.billno"),groupName));
            } else {
                successObj.add(dynamicObject);
            }
        }
        // 批量调用领域服务方法
        //初始化考核表为指定的模板
        if (successObj.size() > 0) {
            // One query loads the group, then one batch call initialises every valid object's
            // assessment table from it.
            String indicatorGroupId = this.getView().getPageCache().get("indicatorGroupId");
            IndicatorGroupEntityService INDICATOR_GROUP_ENTITY_SERVICE = new IndicatorGroupEntityService();
            DynamicObject indiGroup = INDICATOR_GROUP_ENTITY_SERVICE.queryOne(indicatorGroupId);
            ActivityEvaluationObjectDomainService OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
            OBJECT_DOMAIN_SERVICE.initEvalObjAssessTableFromIndicatorGroup(indiGroup, successObj.toArray(new DynamicObject[0]));
        }
        if (evaluationObjectList.length == 1) {
            if (successObj.size() == 1) {
                getView().showSuccessNotification(ResManager.loadKDString("指定{0}成功", "TobeFormulateList_12", "opmc-epa-formplugin", groupName));
            }
            if (errorMsg.size() == 1) {
                getView().showErrorNotification(errorMsg.get(0));
            }
        } else {
            // Unlike deletion, a multi-row run with no errors shows only a success notification.
            // For example, 4 selected with 1 not joined gives the summary 4, 3, 1 plus that
            // object's error line.
            if (errorMsg.size() == 0) {
                getView().showSuccessNotification(ResManager.loadKDString("指定{0}成功", "TobeFormulateList_12",
                        "opmc-epa-formplugin", groupName));
            }else {
                // 数据总条数：X，指定成功：X，失败：X。
                String title = ResManager.loadKDString("数据总条数：{0}，指定成功：{1}，失败：{2}。", "TobeFormulateList_13",
                        "opmc-epa-formplugin", evaluationObjectList.length, successObj.size(), errorMsg.size());
                String msg = String.join("\n", errorMsg);
                getView().showMessage(title, msg, MessageTypes.Default);
            }

        }
        // Uses the same refresh and parent synchronisation as deleteIndicator.
        IFormView parentView = this.getView().getParentView();
        this.getView().invokeOperation("refresh");
        parentView.sendFormAction(this.getView());
        this.getView().sendFormAction(parentView);
    }

    /**
     * Opens the set-handler page in a new main tab for the current activity. The page id ends with
     * this list's page id, so each list page has its own handler page.
     */
    private void showSetHandlerPage() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_sethandler");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setPageId("epa_sethandler" + getView().getPageId());
        baseShowParameter.setCustomParam("activity", activityId);
        getView().showForm(baseShowParameter);
    }

    /**
     * Opens the flow chooser modal for the given perf workflow. The chosen flow version comes back
     * to closedCallBack under "epa_changeassgroupflow".
     */
    private void showAssFlowPage(long perfWorkFlowId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_changeassgroupflow");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().put("perfWorkFlowId", perfWorkFlowId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "epa_changeassgroupflow");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * Opens the indicator group setting page in a new main tab for this activity. The page id is
     * derived from this list's page id.
     */
    private void showIndicatorGroupSetPage() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId("indicatorgroup_page_id" + this.getView().getPageId());
        parameter.setFormId("epa_indicatorgroupset");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("activityid", activityId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "indicatorgroupset");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Acts only on Yes. Any other answer leaves the earlier cancelled operation cancelled, and for
     * groupdelete the cache flag stays unset.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                // The confirmed group setting runs here directly, because the operation was
                // already cancelled in beforeDoOperation.
                case "groupsetting":
                    groupSetting();
                    break;
                case "groupdelete":
                    // Setting the flag before invoking lets beforeDoOperation pass the second call
                    // through to afterDoOperation.
                    getPageCache().put("groupdelete", "true");
                    getView().invokeOperation("groupdelete");
                    break;
                case "copyhisindicator":
                    getPageCache().put("copyhisindicator", "true");
                    getView().invokeOperation("copyhisindicator");
                    break;
                case "unifieddist":
                    // Rebuilds the same params as afterDoOperation, because that method's local
                    // map no longer exists when the confirm closes.
                    Map<String, Object> params = new HashMap<>(16);
                    ListSelectedRowCollection selectedRows = getSelectedRows();
                    Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
                    params.put("evalObjectIds", evalObjectIdList);
                    int nodeIndex = (int) getView().getFormShowParameter().getCustomParam("nodeindex");
                    params.put("nodeindex", nodeIndex);
                    Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                    params.put("activityId", activityId);

                    // Reads the ids cached by afterDoOperation. When the cache entry is empty, an
                    // empty list is sent instead.
                    String verifyEvalObjIdsStr = getPageCache().get("verifyEvalObjIds");
                    List<Long> verifyEvalObjIds = new ArrayList<>(10);
                    if (HRStringUtils.isNotEmpty(verifyEvalObjIdsStr)) {
                        verifyEvalObjIds = JSON.parseArray(verifyEvalObjIdsStr, Long.class);
                    }
                    params.put("verifyEvalObjIds", verifyEvalObjIds);
                    DispatchUtil.dispatch(this, params, UnifiedDistTask.class.getName(), ResManager.loadKDString("统一派发", "TobeFormulateList_5", "opmc-epa-formplugin"), false, "unifieddist");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A null return, such as a window closed without a result, is ignored for every action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // Handles the history-activity pick. The first selected activity id becomes copyActId, all
        // ids are Base64-serialized into params, and the task's result comes back under
        // "copyhisindicatorback".
        if ("copyhisindicator".equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)
                    returnData;
            Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
            if (HRArrayUtils.isNotEmpty(primaryKeyValues)) {
                // The cast requires the lookup's primary key values to be Long.
                Long copyActId = (Long) primaryKeyValues[0];
                Map<String, Object> params = new HashMap<>(16);
                ListSelectedRowCollection selectedRows = getSelectedRows();
                params.put("evalObjectIds", SerializationUtils.serializeToBase64(selectedRows.getPrimaryKeyValues()));
                params.put("copyActId", SerializationUtils.serializeToBase64(copyActId));
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                params.put("fromActId", SerializationUtils.serializeToBase64(activityId));
                DispatchUtil.dispatch(this, params, CopyHisIndicatorTask.class.getName(), ResManager.loadKDString("复制历史指标", "TobeFormulateList_14", "opmc-epa-formplugin"), true, "copyhisindicatorback");
            }
            return;
        }
        // Every other action needs a Map result and must pass the process execute permission check
        // before it is handled.
        Map<String, Object> returnMap = getReturnMap(returnData);
        if (returnMap == null) {
            return;
        }
        boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
        if (!permission) {
            return;
        }
        switch (actionId) {
            case "unifieddist":
            case "startprocess":
                // Both task actions share the same result handling.
                taskCallBack(returnMap, "unifieddist");
                break;
            case "epa_changeassgroupflow":
                changeAssessGroupFLow(returnMap);
                break;
            case "groupsetting":
                // Only the first entry of the picker's map is read. Key "addgroup" opens the group
                // setting page. Any other key means its value is the chosen group id, which is
                // cached together with the "systeminvoke" flag before groupsetting is invoked
                // again.
                String opKey = (String) returnMap.keySet().toArray()[0];
                if (opKey.equals("addgroup")) {
                    showIndicatorGroupSetPage();
                } else {
                    IPageCache pageCache = this.getView().getPageCache();
                    pageCache.put("systeminvoke", "true");
                    Long indicatorGroupId = (Long) returnMap.values().toArray()[0];
                    pageCache.put("indicatorGroupId", String.valueOf(indicatorGroupId));
                    getView().invokeOperation("groupsetting");
                }
                break;
            // 筛选复制历史数据后，返回
            case "copyhisindicatorback":
                showCopyHisIndicator(returnMap);
                break;
            default:
                break;
        }
    }

    /**
     * Builds and shows the copy-result dialog from the copy task's result, then refreshes the
     * list.
     */
    private void showCopyHisIndicator(Map<String, Object> resultMap) {
        if (!resultMap.containsKey("taskinfo")) {
            return;
        }
        // taskinfo is a JSON string whose "data" field holds another JSON string with msgList,
        // errorReason and the counts success, halfsuccess, fail and total.
        JSONObject taskInfo = JSONObject.parseObject(String.valueOf(resultMap.get("taskinfo")));
        JSONObject resultDate =
                JSONObject.parseObject((String) taskInfo.get("data"));
        List<String> msGs = (List<String>) resultDate.get("msgList");
        List<Map<String, String>> errorReason = (List<Map<String, String>>) resultDate.get("errorReason");
        Integer success = (Integer) resultDate.get("success");
        Integer halfSuccess = (Integer) resultDate.get("halfsuccess");
        Integer fail = (Integer) resultDate.get("fail");
        Integer total = (Integer) resultDate.get("total");
        IFormView view = this.getView();

        String text = ResManager.loadKDString("数据总条数：{0}，复制成功：{1}，失败：{2}。", "TobeFormulateList_15", "opmc-epa-formplugin",
                total, success, fail);
        // When halfsuccess is non-zero, the four-count text is used. For example, total 5, success
        // 3, halfsuccess 1 and fail 1 gives the partial-success wording. When halfsuccess is 0 or
        // absent, the three-count text is kept.
        if (halfSuccess != null && !halfSuccess.equals(0)) {
            text = ResManager.loadKDString("数据总条数：{0}，复制成功：{1}，部分成功部分失败：{2}，失败：{3}。", "TobeFormulateList_16", "opmc-epa-formplugin", total, success, halfSuccess, fail);

        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_indicatorcopyresult");
        formShowParameter.setCustomParam("title", text);
        formShowParameter.setCustomParam("msgs", JSON.toJSONString(msGs));
        formShowParameter.setCustomParam("errorReason", JSON.toJSONString(errorReason));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
        // After the dialog opens, the record operation and a refresh run, and sendFormAction
        // pushes the updates to the client.
        view.invokeOperation("copyhisindicator_record");
        view.invokeOperation("refresh");
        view.sendFormAction(view);
    }

    /**
     * Switches the selected objects to the chosen formulate flow version by creating new process
     * instances for them.
     */
    private void changeAssessGroupFLow(Map<String, Object> returnMap) {
        DynamicObject[] evaluationObjects = getEvaluationObjects();
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }
        // The flow chooser's map carries the flow version id as its first value.
        Long flowVid = (Long) returnMap.values().toArray()[0];
        List<String> errorMsg = new ArrayList<>(16);
        List<DynamicObject> statusSuccessObj = Lists.newArrayList();
        //只处理活动状态为执行中且考核状态为已加入的对象
        for (DynamicObject evaluationObj : evaluationObjects) {
            String activityStatus = evaluationObj.getString("activity.activitystatus");
            String assessStatus = evaluationObj.getString("assessstaus");
            // An object qualifies only when its activity is EXECUTING and its assessstaus is
            // JOINED. Every other object adds one error line.
            if (HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), activityStatus)
                    && HRStringUtils.equals(AssessStausEnum.JOINED.getStatus(), assessStatus)) {
                statusSuccessObj.add(evaluationObj);
            } else {
                // 列表找不到该数据，请检查后再执行该操作。
                errorMsg.add(ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。",
                        "TobeFormulateList_17", "opmc-epa-formplugin",
                        evaluationObj.getString("perffile.name"),
                        evaluationObj.getString("perffile.billno")));
            }
        }
        // Returns a map from object id to new process instance id for the qualifying objects. The
        // argument "1" is passed through as it stands.
        Map<Long, Long> objRefProInstMap =
                EvalObjUtils.preCreateProcessInstance(statusSuccessObj.toArray(new DynamicObject[0]), flowVid, "1");
        List<DynamicObject> successObj = new ArrayList<>(16);
        Map<Long, Long> procFlowDefMap = new HashMap<>(16);
        if (null != objRefProInstMap && !objRefProInstMap.isEmpty()) {
            //流程实例与流程版本的映射
            List<Long> procIdList = new ArrayList<>(objRefProInstMap.values());
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcByPkIds(procIdList);
            procFlowDefMap =
                    Arrays.stream(ruProcDyns).collect(Collectors.toMap(k -> k.getLong("id"),
                            v -> v.getLong("flowv.id")));
        }
        // An object without a new instance skips the update block but is still added to successObj
        // and saved as loaded.
        for (DynamicObject evaluationObj : statusSuccessObj) {
            Object formulateFlowId =
                    objRefProInstMap.get(evaluationObj.getLong("id"));
            if (!ObjectUtils.isEmpty(formulateFlowId)) {
                OpmcLogUtils.info("TobeFormulateList#changeAssessGroupFLow", MessageFormat.format("Before update " +
                                "actevaObj," +
                                "formulateflowins.id" + "={0},formulateflow.id={1}",
                        evaluationObj.getLong("formulateflowins.id"),
                        evaluationObj.getLong("formulateflow" + ".id")));
                //流程实例的流程版本与所选一致时，更新制定流程及流程实例
                if (!String.valueOf(procFlowDefMap.get(formulateFlowId)).equals(String.valueOf(flowVid))) {
                    continue;
                } else {
                    evaluationObj.set("formulateflow", flowVid);
                    evaluationObj.set("formulateflowins", formulateFlowId);
                }
                // The before and after log lines record the instance and flow ids, so the effect
                // of the switch can be traced per object.
                OpmcLogUtils.info("TobeFormulateList#changeAssessGroupFLow", MessageFormat.format("After update " +
                                "actevaObj," +
                                "formulateflowins.id" + "={0},formulateflow.id={1}",
                        evaluationObj.getLong("formulateflowins.id"),
                        evaluationObj.getLong("formulateflow" + ".id")));
            }
            successObj.add(evaluationObj);
        }
        // All objects in successObj are saved in one call.
        if (successObj.size() > 0) {
            ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = new ActivityEvaluationObjectEntityService();
            ACTIVITY_EVALUATION_OBJECT_ENTITY.save(successObj.toArray(new DynamicObject[0]));
        }
        // Reports results with the same single-versus-summary rule as deleteIndicator, then
        // refreshes the list and synchronises the parent view.
        if (evaluationObjects.length == 1) {
            if (successObj.size() == 1) {
                getView().showSuccessNotification(ResManager.loadKDString("切换成功", "TobeFormulateList_18", "opmc-epa-formplugin"));
            }
            if (errorMsg.size() == 1) {
                getView().showErrorNotification(errorMsg.get(0));
            }
        } else {
            // 数据总条数：X，切换流程成功：X，失败：X。
            String title = ResManager.loadKDString("数据总条数：{0}，切换流程成功：{1}，失败：{2}。", "TobeFormulateList_19", "opmc-epa-formplugin", evaluationObjects.length, successObj.size(), errorMsg.size());
            String msg = String.join("\n", errorMsg);
            getView().showMessage(title, msg, MessageTypes.Default);
        }

        IFormView parentView = this.getView().getParentView();
        this.getView().invokeOperation("refresh");
        parentView.sendFormAction(this.getView());
        this.getView().sendFormAction(parentView);
    }

    /**
     * Re-reads the selected rows from storage by primary key. Each key is converted through
     * toString before parsing, so numeric keys of any boxed type work.
     */
    private DynamicObject[] getEvaluationObjects() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList =
                Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        return
                EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }

    /**
     * Handles a dispatched task's result. It returns silently unless taskinfo is present and
     * non-blank, the deserialized TaskInfo reports the task as ended, and its data is non-empty.
     */
    private void taskCallBack(Map<String, Object> returnMap, String type) {
        if (!returnMap.containsKey("taskinfo")) {
            return;
        }
        String taskInfoStr = (String) returnMap.get("taskinfo");
        if (StringUtils.isBlank(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo =
                SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (!taskInfo.isTaskEnd()) {
            return;
        }
        String data = taskInfo.getData();
        if (HRStringUtils.isEmpty(data)) {
            return;
        }
        JSONObject resultDate = JSON.parseObject(data);

        if (!ObjectUtils.isEmpty(resultDate)) {
            JSONObject message = (JSONObject) resultDate.get("data");
            String issuccess = (String) resultDate.get("issuccess");
            // An issuccess of "0" means everything started. "1" shows a summary built from
            // data.item1 and data.item2. "2" opens the check page with downloadurl and opKey. Any
            // other code shows nothing but still refreshes.
            if ("0".equals(issuccess)) {
                getView().showSuccessNotification(ResManager.loadKDString("全部启动成功。", "TobeFormulateList_20", "opmc-epa-formplugin"));
            } else if ("1".equals(issuccess)) {
                getView().showMessage(String.valueOf(message.get("item1")), String.valueOf(message.get("item2")), MessageTypes.Default);
            } else if ("2".equals(issuccess)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_check_show");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                String exporturl = (String) resultDate.get("downloadurl");
                showParameter.setCustomParam("downloadurl", exporturl);
                showParameter.setCustomParam("opKey", resultDate.get("opKey"));
                getView().showForm(showParameter);
            }
            // Refreshes both the list and the formulated count for the activity after any
            // non-empty result.
            this.getView().invokeOperation("refresh");
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            ActManageUtils.refreshFormulatedCount(this.getView(), activityId);
        }
    }

    /**
     * Returns the data cast to a string-keyed map, or null for any non-Map value, which
     * closedCallBack treats as nothing to do.
     */
    private Map<String, Object> getReturnMap(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            return result;
        }
        return null;
    }

    /**
     * Removes columns by assessment format. WEIGHTING drops assscore, AVG_WEIGHT drops assscore
     * and assweight, and ADD_NEWER drops assweight. Any other format keeps every column.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String assFormat = getAssFormat();
        if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
            args.getListColumns().removeIf(column -> HRStringUtils.equals(column.getListFieldKey(), "assscore"));
        } else if (HRStringUtils.equals(assFormat, AssFormatEnum.AVG_WEIGHT.getCode())) {
            args.getListColumns().removeIf(column -> HRStringUtils.equals(column.getListFieldKey(), "assscore") || HRStringUtils.equals(column.getListFieldKey(),
                    "assweight"));
        } else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
            args.getListColumns().removeIf(column -> HRStringUtils.equals(column.getListFieldKey(), "assweight"));
        }
    }

    /**
     * Queries the format anew on each call, so beforeCreateListColumns and filterContainerInit
     * each do their own lookup.
     */
    private String getAssFormat() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssFormatByActId(activityId);
    }

    /**
     * Opens a single-select modal lookup of this activity's indicator groups. The choice returns
     * to closedCallBack under "groupsetting", which drives the second pass of that operation.
     */
    private void showGroupSettingPage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId("epa_indicatorgroup_base");
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        String caption = ResManager.loadKDString("指定{0}", "TobeFormulateList_12", "opmc-epa-formplugin",
                groupName);
        showParameter.setCaption(caption);
        showParameter.setFormId("epa_indicatorf7");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.setMultiSelect(false);
        CloseCallBack closeCallBack = new CloseCallBack(this, "groupsetting");
        showParameter.setCloseCallBack(closeCallBack);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        showParameter.setCustomParam("activityid", activityId);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("activity", "=", activityId));
        showParameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Prunes the filter fields the same way, but only for WEIGHTING and ADD_NEWER. Under
     * AVG_WEIGHT, both assscore and assweight stay filterable.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String assFormat = getAssFormat();
        if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
            args.getSchemeFilterColumns().removeIf(schemeFilter -> HRStringUtils.equals(schemeFilter.getFieldName(),
                    "assscore"));
        } else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
            args.getSchemeFilterColumns().removeIf(schemeFilter -> HRStringUtils.equals(schemeFilter.getFieldName(),
                    "assweight"));
        }
    }

    /**
     * Shows the configured tips on the start-process and copy-history controls once the data is
     * bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ShowConfigTipsUtils.showPanelOrControlTips(getView(), "tblstartprocess", "tblstartprocess", "epa_tobetargetformulate");
        ShowConfigTipsUtils.showPanelOrControlTips(getView(), "copyhisindicator", "copyhisindicator", "epa_tobetargetformulate");
    }

}
