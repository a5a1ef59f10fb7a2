/*
 * Drives a batch page for indicator tasks: a left-hand card list with one row per task and
 * evaluation object, a filter sub-form, and a single-person form embedded on the right for the
 * selected row. afterBindData fills the card list, opens the filter form and sets button
 * visibility. Clicks, filter operations and the batch/cancel operations then rebuild rows, move
 * the selection and toggle batch mode. The page cache carries the shared state between these
 * callbacks: batch mode, the child and filter page ids, the cached filter values and the node
 * type. Batch submit checks the selection, dispatches SubmitBatchIndicatorTask and shows its
 * counts in closedCallBack.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.indicator.enums.AuditStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.ConfStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.InDStatusEnum;
import kd.opmc.epa.business.task.SubmitBatchIndicatorTask;
import kd.opmc.epa.common.utils.DispatchUtil;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorBatchMsgBindDataService;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl.IndicatorBatchMsgBindDataServiceImpl;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 指标信息批量录入表单插件
 */
public class IndicatorMsgBatchPlugin extends HRDataBaseEdit implements RowClickEventListener {
    /**
     * Form id of the filter sub-form that showFilterFrom opens inside the custom control
     * container.
     */
    private static final String EPA_INDICATOR_BATCH_FILTER = "epa_indicator_batchfilter";
    /**
     * Form id of the per-object form that showSingPerson embeds in SINGLE_PERSON_AP.
     */
    private static final String EPA_INDICATOR_SINGLE = "epa_indicator_single";
    /**
     * Filter indicator container; it is visible only while a default or user filter limits the
     * card list.
     */
    private static final String HAVE_FILTER_AP = "havefilterap";
    private static final String BTN_CANCEL = "btncancel";
    private static final String SELECT_CHECK_AP = "selectcheckap";
    /**
     * BTN_CANCEL, SELECT_CHECK_AP and BATCH_AP are shown together in batch mode. BTN_BATCH is
     * shown in their place outside it.
     */
    private static final String BATCH_AP = "batchap";
    private static final String BATCH = "batch";
    private static final String BTN_BATCH = "btnbatch";
    /**
     * Operation key that leaves batch mode in afterDoOperation. The spelling must match the form's
     * operation key exactly.
     */
    private static final String CANCE = "cance";
    /**
     * Operation invoked after a batch submit. afterDoOperation answers it by reloading the card
     * list.
     */
    private static final String REFRESH_ENTRY = "refresh_entry";
    private static final String SINGLE_PERSON_AP = "singlepersonap";
    /**
     * Page-cache key for the page id of the embedded single-person form. isHideChildrenSubmit uses
     * it to reach that view.
     */
    private static final String CHILDREN_PAGE = "children_page";
    /**
     * Page-cache key for the evaluation object id shown on the right. showBottomType parses it as
     * a long, so it must be set by showSingPerson before batch mode is entered.
     */
    private static final String CHILDREN_OBJ_ID = "children_objid";
    /**
     * Callback id passed to DispatchUtil. closedCallBack acts only on events that carry this id.
     */
    private static final String SUBMIT_TASK_CLOSE_BACK = "submit_task_close_back";
    /**
     * Key of the custom control that hosts the filter form. It is also the page-cache key holding
     * "true" or "false" for whether that filter is open.
     */
    private static final String CUSTOMCONTROLAP = "customcontrolap";

    private static final Log LOG = LogFactory.getLog(IndicatorMsgBatchPlugin.class);

    /**
     * 初始化数据
     */
    @Override
    public void afterBindData(EventObject e) {
        // The order of these calls matters. initPersonCart must fill personcartentity first,
        // because showBatchAp and showRollbackBtn read those rows and initFilterValue (via
        // showFilterFrom) fills the caches the filter form is opened with.
        super.afterBindData(e);
        getView().setVisible(Boolean.FALSE, "showleft");
        initPersonCart(true);
        showFilterFrom();
        showBatchAp();
        showRollbackBtn();
        // 获取元数据开放预留位置扩展插件
        final IndicatorBatchMsgBindDataService indicatorBatchMsgBindDataService =
                new IndicatorBatchMsgBindDataServiceImpl();
        // Wraps the default IndicatorBatchMsgBindDataServiceImpl in a proxy keyed by the
        // extension-point name. Extensions registered for that key can then take part after the
        // standard binding.
        HRPluginProxy<IndicatorBatchMsgBindDataService> pluginProxy = HRPlugInProxyFactory.create(
                indicatorBatchMsgBindDataService, IndicatorBatchMsgBindDataService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorBatchMsgBindDataService#afterBindData",
                null);
        pluginProxy.callReplaceIfPresent(service -> service.afterBindData(e, this.getView()));
    }

    /**
     * 如果不是批次任务，或者批次任务的任务状态都是已流失，已处理，已退回，则不显示批量操作按钮
     */
    private void showBatchAp() {
        // Batch mode stays available when at least one row has status "20" or "30". If none does,
        // the batch buttons and every row's check box are hidden. An empty list leaves everything
        // unchanged.
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        if (entryEntity.isEmpty()) {
            return;
        }
        boolean isHide = true;
        for (DynamicObject dy : entryEntity) {
            String taskStatus = dy.getString("status");
            if ("20".equals(taskStatus) || "30".equals(taskStatus)) {
                isHide = false;
                break;
            }
        }
        if (isHide) {
            // An empty is_batch marks batch mode as off. initBatchPersonCart and
            // isHideChildrenSubmit test for emptiness, and showSingPerson tests for "true".
            this.getPageCache().put("is_batch", "");
            // 隐藏“批量操作”
            this.getView().setVisible(!isHide, new String[]{BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP, BTN_BATCH});
            CardEntry cardEntry = this.getView().getControl("personcartentity");
            // Hides the check box per row by index, so this loop must run after the card entry has
            // its final rows.
            for (int i = 0; i < entryEntity.size(); i++) {
                // 隐藏左侧勾选框
                cardEntry.setChildVisible(false, i, "selectcheck");
            }
        }
    }

    /**
     * 批次任务都处于第一节点时，隐藏回退按钮
     */
    private void showRollbackBtn() {
        // Hides the rollback operation only when every task in the list has index 1 from
        // getTaskIdIndexMap. A single task with any other index keeps it visible.
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        if (entryEntity.isEmpty()) {
            return;
        }
        // Task ids are taken in row order and queried in one call, rather than once per row.
        List<Long> taskIdList = entryEntity.stream().map(dy -> dy.getLong("taskid")).collect(Collectors.toList());
        FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE =
                new FlowRuProcApplicationService();
        Map<Long, Integer> taskIdIndexMap = FLOW_RU_PROC_APPLICATION_SERVICE.getTaskIdIndexMap(taskIdList);
        boolean isNotAllOne = false;
        for (Long taskId : taskIdList) {
            if (taskIdIndexMap.get(taskId) != 1) {
                isNotAllOne = true;
                break;
            }
        }
        if (!isNotAllOne) {
            this.getView().setVisible(Boolean.FALSE, "rollback");
        }
    }

    /**
     * 筛选控件自定义事件，切换筛选页面显示
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        //控件的自定义事件才进行处理
        if (!HRStringUtils.equals(e.getKey(), CUSTOMCONTROLAP)) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        // Stores the control's own state first. openFilterView or closeFilterView then overwrites
        // it with the new state.
        pageCache.put(CUSTOMCONTROLAP, e.getEventArgs());
        if (HRStringUtils.equals(e.getEventArgs(), "false")) {
            openFilterView();
            // 刷新筛选页面数据
            reloadFilterView();
        } else {
            closeFilterView();
        }
    }

    /**
     * 打开筛选控件页面
     */
    private void openFilterView() {
        // Sets the cached state to "true" so the next click on the filter vector closes the filter
        // instead.
        this.getPageCache().put(CUSTOMCONTROLAP, "true");
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = (CustomControl) this.getView().getControl(CUSTOMCONTROLAP);
        map.put("show", "true");
        // A fresh Date gives each payload sent to the control a distinct value, even when "show"
        // repeats.
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    /**
     * 任务Id获取左侧人员信息数据
     *
     * @param batchTaskId 批次任务Id
     * @return 左侧人员信息
     */
    private List<Map<String, Object>> getTaskList(Long batchTaskId) {
        // Lists the tasks of the batch that are handled by the current user. On a "done" page only
        // processed and returned tasks count. Otherwise waiting and processing tasks are included
        // as well. Each map carries at least actEvaObjId, taskId and taskStatus, which the callers
        // read.
        List<String> taskStatusList = null;
        if ("done".equals(getPageResource())) {
            taskStatusList = Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());
        } else {
            taskStatusList = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());

        }
        QFilter taskStatusFilter = new QFilter("taskstatus", "in", taskStatusList);
        // Adds the handler condition to the same QFilter, so both conditions apply together.
        taskStatusFilter.and("handler", "=", RequestContext.get().getCurrUserId());
        // 通过批次任务Id获取到所属的流程任务信息
        FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = new FlowRuSecondDomainService();
        return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
    }

    /**
     * 初始化左侧人员信息（待办）
     */
    private List<Map<String, Object>> initTaskList() {
        // Reads the "maps" custom parameter, a Base64-serialized List of task maps. The parameter
        // must be present, since toString is called on it directly.
        Object baseMaps = this.getView().getFormShowParameter().getCustomParam("maps");
        List<Map<String, Object>> maps = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(baseMaps.toString());
        if (maps != null && maps.size() > 0) {
            // Keeps only waiting and processing tasks. When any survive, they become the first
            // list shown, and the filter indicator and has_default_filter flag record that a
            // default filter is active.
            List<Map<String, Object>> mapList = maps.stream().
                    filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), (String) task.get("taskStatus")) || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), (String) task.get("taskStatus")))
                    .collect(Collectors.toList());
            if (mapList.size() > 0) {
                this.getPageCache().put("has_default_filter", Boolean.TRUE.toString());
                this.getView().setVisible(Boolean.TRUE, HAVE_FILTER_AP);
                return mapList;
            }
        }
        // When no task is pending, the unfiltered list is returned as is, which can be null or
        // empty. initPersonCart then falls back to getTaskList.
        this.getView().setVisible(Boolean.FALSE, HAVE_FILTER_AP);
        return maps;
    }

    /**
     * 初始化左侧人员信息
     *
     * @param  isInit 是否初始化
     */
    private void initPersonCart(boolean isInit) {
        // Rebuilds personcartentity from scratch and selects its first row. batchTaskId must be a
        // numeric string, because Long.valueOf throws otherwise.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String batchTaskId = ((String) formShowParameter.getCustomParam("batchTaskId"));
        String urlEvalObjId = ((String) formShowParameter.getCustomParam("evalObjId"));
        Long aLong = Long.valueOf(batchTaskId);
        List<Map<String, Object>> taskListMaps = null;
        if (!"done".equals(getPageResource())) {
            IPageCache pageCache = getPageCache();
            // The default pending-only list is used only once per page. isinit is cached here, so
            // later calls (and filter_reset, which passes false) load the full list from
            // getTaskList.
            if (isInit && HRStringUtils.isEmpty(pageCache.get("isinit"))) {
                taskListMaps = this.initTaskList();
                pageCache.put("isinit", Boolean.TRUE.toString());
            }
        }
        // An empty or missing default list falls back to the complete task list, and the filter
        // indicator is hidden because no filter applies.
        if (ObjectUtils.isEmpty(taskListMaps)) {
            this.getView().setVisible(Boolean.FALSE, HAVE_FILTER_AP);
            taskListMaps = this.getTaskList(aLong);
        }
        // 若无左侧数据则关闭页面
        if (taskListMaps == null || ObjectUtils.isEmpty(taskListMaps)) {
            // With no tasks for the current user there is nothing to show, so the page closes
            // itself.
            this.getView().close();
        } else {
            // 当前批次任务下的所有评价对象Id
            List<Long> actEvaObjId = taskListMaps.stream().map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());
            List<Long> taskIds = taskListMaps.stream().map(ma -> (Long) ma.get("taskId")).collect(Collectors.toList());
            // Node types are fetched for all tasks in one query. setStatus falls back to a
            // per-task query only for ids missing from this map.
            Map<Long, Long> typeMap = this.getTypeMap(taskIds);
            //通过评价对象Id获取数据
            ActivityEvaluationObjectApplicationService APPLICATION_SERVICE = new ActivityEvaluationObjectApplicationService();
            DynamicObject[] dynamicObjects = APPLICATION_SERVICE.queryById("person", actEvaObjId);
            // Indexes evaluation objects by id so each task row can find its person. A task whose
            // object was not returned still gets a row, but without person and photo.
            Map<Long, DynamicObject> objPersonMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : dynamicObjects) {
                objPersonMap.put(dynamicObject.getLong("id"), dynamicObject);
            }
            // 使选中的排在第一个
            sortTask(taskListMaps, urlEvalObjId);
            IDataModel model = this.getModel();
            model.deleteEntryData("personcartentity");
            int row = 0;
            // Rows are created in bulk first and then filled by index, so row i always matches
            // taskListMaps entry i.
            model.batchCreateNewEntryRow("personcartentity", taskListMaps.size());
            for (int index = 0; index < taskListMaps.size(); index++) {
                Long objId = (Long) taskListMaps.get(index).get("actEvaObjId");
                Long taskId = (Long) taskListMaps.get(index).get("taskId");
                model.setValue("taskid", taskId, index);
                model.setValue("evalobj", objId, index);
                DynamicObject dynamicObject = objPersonMap.get(objId);
                if (!HRObjectUtils.isEmpty(dynamicObject)) {
                    // 人员Id
                    model.setValue("person", dynamicObject.getLong("person.id"), index);
                    // 人员头像
                    model.setValue("headsculpture", HRImageUrlUtil.getImageFullUrl(String.valueOf(dynamicObject.getString("person.headsculpture"))), index);
                }
                // 设置状态
                setStatus(model, taskListMaps.get(index), index, typeMap);
            }
            this.getView().updateView("personcartentity");
            // 设置批量操作按钮样式
            this.getView().setVisible(Boolean.FALSE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            // 设置可勾选
            this.setBatch("0");
            // 默认选择第一个评价对象
            this.selectPerson(row);
        }
    }

    /**
     * Swaps the first entry whose actEvaObjId equals urlEvalObjId into position 0. For example,
     * ids [5, 7, 9] with urlEvalObjId "9" become [9, 7, 5]. Only the two entries are exchanged, so
     * the rest of the order is not kept. If no entry matches, the list is unchanged.
     */
    private void sortTask(List<Map<String, Object>> tasks, String urlEvalObjId) {
        if (HRStringUtils.isEmpty(urlEvalObjId) || tasks == null || tasks.isEmpty()) {
            return;
        }
        if (tasks.size() <= 1) {
            return;
        }
        for (int index = 0; index < tasks.size(); index++) {
            Map<String, Object> map = tasks.get(index);
            Long actEvaObjId = (Long) map.get("actEvaObjId");
            // urlEvalObjId is parsed on every iteration, so a non-numeric value throws
            // NumberFormatException on the first comparison.
            if (HRObjectUtils.equals(actEvaObjId, Long.parseLong(urlEvalObjId))) {
                // 交换index到0
                Map<String, Object> tempMap = tasks.get(0);
                tasks.set(0, map);
                tasks.set(index, tempMap);
                break;
            }
        }
    }

    /**
     * 默认筛选项数据
     */
    private void initFilterValue() {
        //获取页面批次任务Id
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Collects the organisations, positions and jobs of every object in the batch, plus the
        // distinct task statuses, and caches them as JSON. showFilterFrom passes these to the
        // filter form as its choices.
        String batchTaskId = ((String) formShowParameter.getCustomParam("batchTaskId"));
        Long aLong = Long.valueOf(batchTaskId);
        // 获取当前任务
        List<Map<String, Object>> maps = getTaskList(aLong);
        // 当前批次任务下的所有评价对象Id
        List<Long> actEvaObjId = maps.stream().map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());
        // 通过评价对象Id获取人员
        ActivityEvaluationObjectApplicationService APPLICATION_SERVICE = new ActivityEvaluationObjectApplicationService();
        DynamicObject[] dynamicObjects = APPLICATION_SERVICE.queryById("id,affiliateadminorg,person,empposrel,empposrel.position,empposrel.job", actEvaObjId);
        List<Long> orgId = new ArrayList<>(16);
        List<Long> jobId = new ArrayList<>(16);
        List<Long> positionId = new ArrayList<>(16);
        List<String> allTaskStatus = new ArrayList<>(16);
        // The three id lists grow in step, one entry per object, and duplicates are not removed.
        // Only allTaskStatus is de-duplicated, when it is written to the cache.
        for (DynamicObject dynamicObject : dynamicObjects) {
            orgId.add(dynamicObject.getLong("affiliateadminorg.id"));
            positionId.add(dynamicObject.getLong("empposrel.position.id"));
            jobId.add(dynamicObject.getLong("empposrel.job.id"));
            long objId = dynamicObject.getLong("id");
            // Finds the task map for this object by a linear scan. An object with no matching task
            // adds nothing to allTaskStatus.
            Map<String, Object> evaObjId = maps.stream().filter(map -> HRObjectUtils.equals(map.get("actEvaObjId"), objId)).findFirst().orElse(null);
            if (evaObjId != null) {
                String taskStatus = (String) evaObjId.get("taskStatus");
                allTaskStatus.add(taskStatus);
            }
        }
        IPageCache pageCache = getPageCache();
        pageCache.put("orgId", SerializationUtils.toJsonString(orgId));
        pageCache.put("jobId", SerializationUtils.toJsonString(jobId));
        pageCache.put("positionId", SerializationUtils.toJsonString(positionId));
        pageCache.put("allTaskStatus", SerializationUtils.toJsonString(allTaskStatus.stream().distinct().collect(Collectors.toList())));
    }

    /**
     * 设置状态
     *
     * @param model    列表模型
     */
    private void setStatus(IDataModel model, Map<String, Object> evaObjId, int index, Map<Long, Long> typeMap) {
        // Sets three columns on a row: taskstatus, the node-specific display code; status, the raw
        // flow task code; and nodetype. Node types other than formulate, audit or confirm leave
        // taskstatus untouched.
        String taskStatus = (String) evaObjId.get("taskStatus");
        Long taskId= (Long)evaObjId.get("taskId");
        Long typeId = typeMap.get(taskId);
        LOG.info("==========batch========taskId:{},typeId:{}",taskId,typeId);
        // The batch map can lack a task id. In that case a single-task query fills the gap, so
        // every row still gets a node type.
        if (ObjectUtils.isEmpty(typeId)) {
            typeId = this.getNodeType(taskId);
            LOG.info("********taskId:{},typeId:{}**********",taskId,typeId);
        }
        if (NodeTypeConstants.INDICATOR_FORMULATE.equals(typeId)) {
            setIndStatus(model, index, taskStatus);
        } else if (NodeTypeConstants.INDICATOR_AUDIT.equals(typeId)){
            setAuditStatus(model, index, taskStatus);
        } else if (NodeTypeConstants.INDICATOR_CONFIRM.equals(typeId)){
            setConfirmStatus(model, index, taskStatus);
        }
        LOG.info("============taskId:{},typeId:{}",taskId,typeId);
        // The raw flow code goes into status, which showBatchAp later compares against "20" and
        // "30".
        model.setValue("status", taskStatus, index);
        model.setValue("nodetype", typeId, index);
    }

    private Long getNodeType(Long taskId) {
        FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE =
                new FlowRuProcApplicationService();
        return FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskId(taskId);

    }

    private Map<Long, Long> getTypeMap(List<Long> taskIds) {
        FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE =
                new FlowRuProcApplicationService();
        return FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskIds(taskIds);
    }

    /**
     * 设置指标制定状态
     */
    private void setIndStatus(IDataModel model, int index, String taskStatus) {
        // Maps a flow task status to the formulate-stage display code. Waiting and processing both
        // map to TO_INDICATOR. Codes outside the four handled cases leave taskstatus unchanged.
        if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus) || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
            // 待指标
            model.setValue("taskstatus", InDStatusEnum.TO_INDICATOR.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)) {
            // 已退回
            model.setValue("taskstatus", InDStatusEnum.BACK_INDICATOR.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)) {
            // 已办指标
            model.setValue("taskstatus", InDStatusEnum.DONE_INDICATOR.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)) {
            // 已流失
            model.setValue("taskstatus", InDStatusEnum.LOSE_INDICATOR.getStatusCode(), index);
        }
    }

    /**
     * 设置审核状态
     */
    private void setAuditStatus(IDataModel model, int index, String taskStatus) {
        // Audit-stage counterpart of setIndStatus: waiting and processing map to TO_AUDIT, and
        // returned, processed and expired map to their own codes.
        if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus) || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
            // 待审核
            model.setValue("taskstatus", AuditStatusEnum.TO_AUDIT.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)) {
            // 已退回
            model.setValue("taskstatus", AuditStatusEnum.BACK_AUDIT.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)) {
            // 已办审核
            model.setValue("taskstatus", AuditStatusEnum.DONE_AUDIT.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)) {
            // 已流失
            model.setValue("taskstatus", AuditStatusEnum.LOSE_AUDIT.getStatusCode(), index);
        }
    }

    /**
     * 设置确认状态
     */
    private void setConfirmStatus(IDataModel model, int index, String taskStatus) {
        // Confirm-stage counterpart. The returned case uses ConfStatusEnum.BACK_AUDIT, and
        // setTaskStatus reverses that same constant.
        if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus) || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
            // 待确认
            model.setValue("taskstatus", ConfStatusEnum.TO_CONFIRM.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)) {
            // 已退回
            model.setValue("taskstatus", ConfStatusEnum.BACK_AUDIT.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)) {
            // 已办确认
            model.setValue("taskstatus", ConfStatusEnum.DONE_CONFIRM.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)) {
            // 已流失
            model.setValue("taskstatus", ConfStatusEnum.LOSE_CONFIRM.getStatusCode(), index);
        }
    }

    /**
     * 全选
     */
    private void selectAll() {
        // Copies the selectall value to every row's selectcheck, so ticking or unticking the
        // header ticks or unticks all rows.
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            model.setValue("selectcheck", model.getValue("selectall"), index);
        }
        this.getView().updateView("personcartentity");
    }

    /**
     * 判断是否全选
     */
    private void isSelectAll() {
        // Sets selectall to true only when every row is checked. An empty list counts 0 of 0 and
        // therefore ends with selectall true.
        int checkNum = 0;
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getBoolean("selectcheck")) {
                checkNum++;
            }
        }
        // 判断选中是否等于所有框
        model.setValue("selectall", checkNum == entryEntity.size());
        this.getView().updateView("personcartentity");
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Click listeners are registered on the containers and the vector, and addClickListeners
        // covers the remaining keys. click() then routes on the control key.
        super.registerListener(e);
        Container cardEntry = (Container) this.getView().getControl("cardentrynumberlap");
        cardEntry.addClickListener(this);
        Container filterAp = (Container) this.getView().getControl(HAVE_FILTER_AP);
        filterAp.addClickListener(this);
        Container cardEntrySelect = (Container) this.getView().getControl("cardentryinfolap");
        cardEntrySelect.addClickListener(this);
        Vector filterVec = (Vector) this.getView().getControl("filtervectorap");
        filterVec.addClickListener(this);
        Container selectAllAp = (Container) this.getView().getControl("selectallap");
        selectAllAp.addClickListener(this);
        Container selectCheckAp = (Container) this.getView().getControl("selectcheckap");
        selectCheckAp.addClickListener(this);
        this.addClickListeners("closeleft", "showleft", "closeleftvector", "showleftvector", "selectallap", "selectcheckap");
    }

    /**
     * 右侧单个对象业务数据页面
     *
     * @param id      评价对象Id
     * @param taskId  当前任务节点Id
     * @param status  当前任务状态
     */
    private void showSingPerson(Long id, String taskId, Long nodeType, String status) {
        // Opens the single-object form inside SINGLE_PERSON_AP in edit mode, with the evaluation
        // object id as the primary key. The task id, batch flag, node type, task status and to-do
        // origin flags go to the child as custom parameters.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPkId(id);
        baseShowParameter.setCustomParam("taskId", taskId);
        String isBatch = this.getPageCache().get("is_batch");
        // 批量操作按钮显示
        if ("true".equals(isBatch)) {
            this.getView().setVisible(Boolean.TRUE, BTN_BATCH);
        }
        baseShowParameter.setCustomParam("is_batch", isBatch);
        // 所属评价流程节点
        baseShowParameter.setCustomParam("nodetype", nodeType);
        // 任务状态
        baseShowParameter.setCustomParam("taskstatus", status);
        // 控制权限
        baseShowParameter.setCustomParam("isCtrlPermission",Boolean.TRUE);
        baseShowParameter.setFormId(EPA_INDICATOR_SINGLE);
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey(SINGLE_PERSON_AP);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setHasRight(true);
        String isFromPssToDo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        baseShowParameter.setCustomParam("isFromPssToDo",isFromPssToDo);
        String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        baseShowParameter.setCustomParam("isFromPlatformTask",isFromPlatformTask);
        this.getView().showForm(baseShowParameter);
        //缓存子页面关系
        this.getPageCache().put(CHILDREN_PAGE, baseShowParameter.getPageId());
        this.getPageCache().put(CHILDREN_OBJ_ID, String.valueOf(id));
        this.getPageCache().put("taskId", taskId);
    }

    /**
     * 选择左侧评价对象
     *
     * @param row 行位置
     */
    private void selectPerson(int row) {
        // Removes every cached indicatorMustInput_ entry before switching objects. assindSubmit
        // counts these entries against area_num, so entries left over from the previous object
        // must not be counted.
        Map<String, String> allPageCache = this.getPageCache().getAll();
        List<String> oldCache = new ArrayList<>(16);
        if (!HRObjectUtils.isEmpty(allPageCache)) {
            for (Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                String cacheKey = pageCacheEntry.getKey();
                if (HRStringUtils.isNotEmpty(cacheKey) && cacheKey.startsWith("indicatorMustInput_")) {
                    oldCache.add(cacheKey);
                }
            }
        }
        for (String cache : oldCache) {
            this.getPageCache().remove(cache);
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        // Exactly one row ends with select "1". The row index must be within the entry, since
        // entryEntity.get(row) is read directly.
        for (int index = 0; index < entryEntity.size(); index++) {
            model.setValue("select", "0", index);
        }
        model.setValue("select", "1", row);
        showSingPerson(((DynamicObject)entryEntity.get(row)).getLong("evalobj.id"), ((DynamicObject) entryEntity.get(row)).getString("taskid"), ((DynamicObject) entryEntity.get(row)).getLong("nodetype"), ((DynamicObject) entryEntity.get(row)).getString("status"));
        this.getView().updateView("personcartentity");
    }

    /**
     * 取消分页
     */
    private void canCelSplitPage() {
        // Turns off split paging on the card entry before row indexes are acted on.
        EntryGrid entryGrid = this.getControl("personcartentity");
        entryGrid.setSplitPage(Boolean.FALSE);
    }

    /**
     * 监听控件点击事件
     *
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // A click on a card takes the first selected row, shows that object on the right, and
        // re-applies batch-mode visibility. With no selected row nothing happens.
        if ("cardentryinfolap".equals(key) || "cardentrynumberlap".equals(key)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("personcartentity");
            int[] rows = entryGrid.getSelectRows();
            if (rows.length > 0) {
                this.canCelSplitPage();
                this.selectPerson(rows[0]);
                this.initBatchPersonCart();
            }
        } else if ("filtervectorap".equals(key) || HAVE_FILTER_AP.equals(key)) {
            // Toggles the filter from the cached state. Before any toggle the cache holds nothing,
            // so the first click closes and stores "false", and the next click opens.
            String filterPageStatus = this.getPageCache().get(CUSTOMCONTROLAP);
            if (HRStringUtils.equals(filterPageStatus, "false")) {
                openFilterView();
                // 刷新筛选页面数据
                reloadFilterView();
            } else {
                closeFilterView();
            }
        } else if ("selectallap".equals(key)) {
            canCelSplitPage();
            this.selectAll();
        } else if (SELECT_CHECK_AP.equals(key)) {
            canCelSplitPage();
            this.isSelectAll();
        } else if ("showleft".equals(key) || "showleftvector".equals(key)) {
            // Show and close swap visibility between the left panel with its close button and the
            // show button.
            this.getView().setVisible(Boolean.TRUE, "leftap", "closeleft");
            this.getView().setVisible(Boolean.FALSE, "showleft");
        } else if ("closeleft".equals(key) || "closeleftvector".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, "leftap", "closeleft");
            this.getView().setVisible(Boolean.TRUE, "showleft");
        }
    }

    /**
     * 展示筛选页面
     */
    private void showFilterFrom() {
        // Refreshes the cached choices first, then passes every non-empty cached JSON list to the
        // filter form. orgId, positionId and jobId are the available values. affiliateadminorg,
        // job and position are the user's last confirmed selections, stored by
        // setCartEntryAndCache.
        this.initFilterValue();
        IPageCache pageCache = this.getPageCache();
        FormShowParameter showParameter = new FormShowParameter();
        String orgIdStr = pageCache.get("orgId");
        if (!StringUtils.isEmpty(orgIdStr)) {
            List<Long> orgIds = JSONObject.parseArray(orgIdStr, Long.class);
            showParameter.setCustomParam("orgId", orgIds);
        }
        String positionIdStr = pageCache.get("positionId");
        if (!StringUtils.isEmpty(positionIdStr)) {
            List<Long> positionIds = JSONObject.parseArray(positionIdStr, Long.class);
            showParameter.setCustomParam("positionId", positionIds);
        }
        String jobIdsStr = pageCache.get("jobId");
        if (!StringUtils.isEmpty(jobIdsStr)) {
            List<Long> Ids = JSONObject.parseArray(jobIdsStr, Long.class);
            showParameter.setCustomParam("jobId", Ids);
        }
        String affIdsStr = pageCache.get("affiliateadminorg");
        if (!StringUtils.isEmpty(affIdsStr)) {
            List<Long> Ids = JSONObject.parseArray(affIdsStr, Long.class);
            showParameter.setCustomParam("affiliateadminorg", Ids);
        }
        String jobsStr = pageCache.get("job");
        if (!StringUtils.isEmpty(jobsStr)) {
            List<Long> Ids = JSONObject.parseArray(jobsStr, Long.class);
            showParameter.setCustomParam("job", Ids);
        }
        String positionsStr = pageCache.get("position");
        if (!StringUtils.isEmpty(positionsStr)) {
            List<Long> Ids = JSONObject.parseArray(positionsStr, Long.class);
            showParameter.setCustomParam("position", Ids);
        }
        // 当前页面状态（done是已办页面）
        showParameter.setCustomParam("status", getPageResource());
        showParameter.setFormId(EPA_INDICATOR_BATCH_FILTER);
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
        Map<String, String> customParams = new HashMap<>();
        // The element id combines the control key with this page's id, so each page instance gets
        // its own id.
        customParams.put("elementId", CUSTOMCONTROLAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
        //缓存筛选关系
        this.getView().getPageCache().put("filter_page", showParameter.getPageId());
    }

    /**
     * 提交批量任务回调
     *
     * @param closedCallBackEvent 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the submit task's callback is handled, and only when it returns a Map that contains
        // "taskinfo". Other close events pass through to the superclass alone.
        if (SUBMIT_TASK_CLOSE_BACK.equals(actionId) && !ObjectUtils.isEmpty(returnData) && returnData instanceof Map) {
            Map<String, Object> resultMap = (Map<String, Object>) returnData;
            if (!resultMap.containsKey("taskinfo")) {
                return;
            }
            // taskinfo is parsed as JSON, and its "data" string is parsed again. That inner object
            // supplies msgList, success, fail and total for the summary.
            JSONObject taskInfo = JSONObject.parseObject(String.valueOf(resultMap.get("taskinfo")));
            JSONObject resultDate = JSONObject.parseObject((String) taskInfo.get("data"));
            List<String> msGs = (List<String>) resultDate.get("msgList");
            Integer success = (Integer) resultDate.get("success");
            Integer fail = (Integer) resultDate.get("fail");
            Integer total = (Integer) resultDate.get("total");
            IFormView view = this.getView();
            String typeIdStr = this.getPageCache().get("nodeTypeId");
            // The message variant depends on the nodeTypeId cached by showBottomType. When it is
            // missing, typeId is 0, no branch matches, and text stays null.
            Long typeId = HRStringUtils.isEmpty(typeIdStr) ? 0L : Long.parseLong(typeIdStr);
            String text =null;
            if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                text = ResManager.loadKDString("数据总条数：{0}，提交成功：{1}，失败：{2}。", "IndicatorMsgBatchPlugin_0", "opmc-epa-formplugin", total, success, fail);
            }else if(typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                text = ResManager.loadKDString("数据总条数：{0}，提交成功：{1}，失败：{2}。", "IndicatorMsgBatchPlugin_1", "opmc-epa-formplugin", total, success, fail);
            }else if(typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                text = ResManager.loadKDString("数据总条数：{0}，提交成功：{1}，失败：{2}。", "IndicatorMsgBatchPlugin_2", "opmc-epa-formplugin", total, success, fail);
            }
            view.showMessage(text, String.join("\n", msGs), MessageTypes.Default);
            String isFromPssToDo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
            String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            // Pages opened from a to-do or a platform task ("isFromPssToDo" "true" or
            // "isFromPlatformTask" "1") run the refresh with ishasright set. The same rule is
            // repeated before each operation invoked on the filter view.
            if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                view.invokeOperation(REFRESH_ENTRY, option);
            } else {
                view.invokeOperation(REFRESH_ENTRY);
            }
            // sendFormAction pushes the message and refresh to the client in this response.
            view.sendFormAction(view);
        }
    }

    /**
     * 初始化批量操作对象
     */
    private void initBatchPersonCart() {
        // Re-applies batch-mode visibility from is_batch. Empty means off: the batch button is
        // shown and batchselect is set to "0". Anything else turns batch mode on, writes "true"
        // and shows the bottom area for the node type. Both paths end in isHideChildrenSubmit.
        if (HRStringUtils.isEmpty(this.getPageCache().get("is_batch"))) {
            this.getView().setVisible(Boolean.FALSE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            this.getView().setVisible(Boolean.TRUE, BTN_BATCH);
            this.getView().updateView("personcartentity");
            this.setBatch("0");
            // 子页面按钮隐藏
            isHideChildrenSubmit();
        } else {
            this.getView().setVisible(Boolean.TRUE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            this.getView().setVisible(Boolean.FALSE, BTN_BATCH);
            this.setBatch("1");
            this.getPageCache().put("is_batch", Boolean.TRUE.toString());
            // 隐藏底部某节点
            this.showBottomType();
            // 子页面按钮隐藏
            isHideChildrenSubmit();
        }
    }

    /**
     * 任务列页面刷新（重新获取任务列以及评价对象）
     */
    private void refreshBatchPersonCart() {
        // Reloads the tasks, applies the status filter read from the filter form, and passes the
        // result to setCartEntryAndCache. That method applies the organisation, position and job
        // filters and rebuilds the rows.
        canCelSplitPage();
        IPageCache pageCache = this.getPageCache();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String batchTaskId = ((String) formShowParameter.getCustomParam("batchTaskId"));
        Long aLong = Long.valueOf(batchTaskId);
        List<Map<String, Object>> taskList = this.getTaskList(aLong);
        List<Map<String, Object>> filterTaskList = new ArrayList<>(16);
        // If the batch no longer has tasks for this user, the page closes, as in initPersonCart.
        if (ObjectUtils.isEmpty(taskList)) {
            this.getView().close();
            return;
        }
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject dataEntity = filterView.getModel().getDataEntity();
        // indstatus is a comma-separated list of display status codes, and empty pieces are
        // dropped. For example, ",A,,B" gives [A, B].
        String indStatus = dataEntity.getString("indstatus");
        List<Long> actEvaObjId = taskList.stream().map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());
        if (HRStringUtils.isNotEmpty(indStatus)) {
            String[] strings = indStatus.split(",");
            ArrayList<String> list = new ArrayList<>(strings.length);
            Collections.addAll(list, strings);
            List<String> inds = list.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
            if (!ObjectUtils.isEmpty(inds)) {
                DynamicObjectCollection personEntry = this.getModel().getEntryEntity("personcartentity");
                // The node type of the first current row is used to read every selected status
                // code, so the list must not be empty here.
                Long nodeType = personEntry.get(0).getLong("nodetype");
                List<String> status = new ArrayList<>(16);
                setTaskStatus(inds, nodeType, status);
                if (!ObjectUtils.isEmpty(status)) {
                    // Only tasks whose flow status is in the converted set are kept, both for the
                    // object ids to query and for the task list used to build rows.
                    actEvaObjId = taskList.stream().filter(obj -> status.contains((String) obj.get("taskStatus"))).map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());
                    filterTaskList = taskList.stream().filter(obj -> status.contains((String) obj.get("taskStatus"))).collect(Collectors.toList());
                }
            }
        } else {
            actEvaObjId = taskList.stream().map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());
            filterTaskList = taskList.stream().collect(Collectors.toList());
        }
        // When the filter leaves no objects, batch mode is switched off and the filter form is
        // reset.
        if (actEvaObjId.isEmpty()) {
            this.getPageCache().put("is_batch", "");
            String isFromPssToDo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
            String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                filterView.invokeOperation("reset", option);
            } else {
                filterView.invokeOperation("reset");
            }
            this.getView().sendFormAction(filterView);
        }
        //通过评价对象Id获取数据
        ActivityEvaluationObjectApplicationService APPLICATION_SERVICE = new ActivityEvaluationObjectApplicationService();
        DynamicObject[] dynamicObjects = APPLICATION_SERVICE.queryById("id,affiliateadminorg,person,empposrel,empposrel.position,empposrel.job", actEvaObjId);
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
            this.setCartEntryAndCache(dynamicObjects, filterTaskList);
        } else if (!ObjectUtils.isEmpty(filterView)) {
            String isFromPssToDo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
            String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                filterView.invokeOperation("nodata", option);
            } else {
                filterView.invokeOperation("nodata");
            }
            this.getView().sendFormAction(filterView);
        }
    }

    /**
     * 刷新筛选页面数据
     */
    private void reloadFilterView() {
        // Recomputes the cached choices, then has the open filter view run loaddata so that its
        // contents match this page's current tasks.
        this.initFilterValue();
        IPageCache pageCache = this.getPageCache();
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        String isFromPssToDo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            filterView.invokeOperation("loaddata", option);
        } else {
            filterView.invokeOperation("loaddata");
        }
        this.getView().sendFormAction(filterView);
    }

    /**
     * 设置页面展示及缓存
     */
    private void setCartEntryAndCache(DynamicObject[] dynamicObjects, List<Map<String, Object>> taskListMaps) {
        // Applies the filter form's organisation, position and job selections to the queried
        // objects in turn, so an object must match every selection that is set. Each selection is
        // a multi-value field whose ids come from fbasedataid.id. For example, organisations {1}
        // and jobs {8} keep only objects in organisation 1 whose job is 8.
        IPageCache pageCache = this.getPageCache();
        IDataModel model = this.getModel();
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject dataEntity = filterView.getModel().getDataEntity();
        List<DynamicObject> collect = Arrays.stream(dynamicObjects).collect(Collectors.toList());
        List<String> inds = new ArrayList<>(16);
        String indStatus = dataEntity.getString("indstatus");
        if (HRStringUtils.isNotEmpty(indStatus)) {
            String[] strings = indStatus.split(",");
            ArrayList<String> list = new ArrayList<>(strings.length);
            Collections.addAll(list, strings);
            inds = list.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        }
        // 行政组织
        DynamicObjectCollection orGs = dataEntity.getDynamicObjectCollection("affiliateadminorg");
        if (!ObjectUtils.isEmpty(orGs)) {
            List<Long> orgId = orGs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter(dynamicObject -> orgId.contains(dynamicObject.getLong("affiliateadminorg.id"))).collect(Collectors.toList());
        }
        // 岗位
        DynamicObjectCollection positions = dataEntity.getDynamicObjectCollection("position");
        if (!ObjectUtils.isEmpty(positions)) {
            List<Long> positionId = positions.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter(dynamicObject -> positionId.contains(dynamicObject.getLong("empposrel.position.id"))).collect(Collectors.toList());
        }
        // 职位
        DynamicObjectCollection jobs = dataEntity.getDynamicObjectCollection("job");
        if (!ObjectUtils.isEmpty(jobs)) {
            List<Long> jobId = jobs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter(dynamicObject -> jobId.contains(dynamicObject.getLong("empposrel.job.id"))).collect(Collectors.toList());
        }
        // When objects remain, each selection is cached, or set to null when unset, so
        // showFilterFrom can reopen with it. haveFilter records whether any selection or status
        // filter applied.
        if (collect.size() > 0) {
            Boolean haveFilter = Boolean.FALSE;
            if (!ObjectUtils.isEmpty(orGs)) {
                haveFilter = Boolean.TRUE;
                List<Long> orgId = orGs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
                pageCache.put("affiliateadminorg", SerializationUtils.toJsonString(orgId));
            } else {
                pageCache.put("affiliateadminorg", null);
            }
            if (!ObjectUtils.isEmpty(positions)) {
                haveFilter = Boolean.TRUE;
                List<Long> positionId = positions.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
                pageCache.put("position", SerializationUtils.toJsonString(positionId));
            } else {
                pageCache.put("position", null);
            }
            if (!ObjectUtils.isEmpty(jobs)) {
                haveFilter = Boolean.TRUE;
                List<Long> jobId = jobs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
                pageCache.put("job", SerializationUtils.toJsonString(jobId));
            } else {
                pageCache.put("job", null);
            }
            if (!ObjectUtils.isEmpty(inds)) {
                haveFilter = Boolean.TRUE;
                pageCache.put("indstatus", indStatus);
            } else {
                pageCache.put("indstatus", null);
            }
            // Rows are rebuilt, the first row is selected, and the filter panel closes. The filter
            // indicator is shown only if some filter was active.
            this.setPersonEntry(taskListMaps, model, collect);
            this.selectPerson(0);
            this.closeFilterView();
            this.getView().setVisible(haveFilter, HAVE_FILTER_AP);
        } else if (!ObjectUtils.isEmpty(filterView)) {
            String isFromPssToDo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
            String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                filterView.invokeOperation("nodata", option);
            } else {
                filterView.invokeOperation("nodata");
            }
            this.getView().sendFormAction(filterView);
        }
        // Runs on both paths to re-apply batch-mode visibility and the select-all state for the
        // rows now shown.
        this.initBatchPersonCart();
        this.isSelectAll();
    }

    /**
     * 设置左侧信息
     *
     * @param taskListMaps 左侧对应信息
     * @param model 列表模型
     * @param collect 评价对象
     */
    private void setPersonEntry(List<Map<String, Object>> taskListMaps, IDataModel model, List<DynamicObject> collect) {
        // Creates rows only for tasks whose evaluation object passed the filters, in the order of
        // taskListMaps. Row i matches filterTaskListMaps entry i.
        Map<Long, DynamicObject> objPersonMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : collect) {
            objPersonMap.put(dynamicObject.getLong("id"), dynamicObject);
        }
        model.deleteEntryData("personcartentity");
        List<Map<String, Object>> filterTaskListMaps = new ArrayList<>(16);
        for (Map<String, Object> taskListMap : taskListMaps) {
            Long objId = (Long) taskListMap.get("actEvaObjId");
            DynamicObject dynamicObject = objPersonMap.get(objId);
            if (!HRObjectUtils.isEmpty(dynamicObject)) {
                filterTaskListMaps.add(taskListMap);
            }
        }
        model.batchCreateNewEntryRow("personcartentity", filterTaskListMaps.size());
        List<Long> taskIds = taskListMaps.stream().map(ma -> (Long) ma.get("taskId")).collect(Collectors.toList());
        // Node types are queried for all tasks, including those filtered out. Lookups are made
        // only for the kept rows.
        Map<Long, Long> typeMap = this.getTypeMap(taskIds);
        for (int index = 0; index < filterTaskListMaps.size(); index++) {
            Long objId = (Long) filterTaskListMaps.get(index).get("actEvaObjId");
            Long taskId = (Long) filterTaskListMaps.get(index).get("taskId");
            DynamicObject dynamicObject = objPersonMap.get(objId);
            if (!HRObjectUtils.isEmpty(dynamicObject)) {
                model.setValue("taskid", taskId, index);
                model.setValue("evalobj", objId, index);
                model.setValue("person", dynamicObject.getLong("person.id"), index);
                model.setValue("headsculpture", HRImageUrlUtil.getImageFullUrl(String.valueOf(dynamicObject.getString("person.headsculpture"))), index);
                // 设置状态
                setStatus(model, filterTaskListMaps.get(index), index, typeMap);
            }
        }
    }

    /**
     * 设置taskStatus
     *
     * @param inds 筛选的状态
     * @param status taskStatus
     */
    private void setTaskStatus(List<String> inds, Long nodeType, List<String> status) {
        // Reverses the display-code mapping of setIndStatus, setAuditStatus and setConfirmStatus
        // for the given node type, appending flow codes to status. For example, on an audit node,
        // inds holding TO_AUDIT's code yields [WAITING, PROCESSING]. An unknown node type adds
        // nothing.
        if (nodeType.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
            if (inds.contains(InDStatusEnum.TO_INDICATOR.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.WAITING.getCode());
                status.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
            }
            if (inds.contains(InDStatusEnum.BACK_INDICATOR.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.RETURNED.getCode());
            }
            if (inds.contains(InDStatusEnum.DONE_INDICATOR.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.PROCESSED.getCode());
            }
            if (inds.contains(InDStatusEnum.LOSE_INDICATOR.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
        } else if (nodeType.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
            if (inds.contains(AuditStatusEnum.TO_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.WAITING.getCode());
                status.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
            }
            if (inds.contains(AuditStatusEnum.BACK_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.RETURNED.getCode());
            }
            if (inds.contains(AuditStatusEnum.DONE_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.PROCESSED.getCode());
            }
            if (inds.contains(AuditStatusEnum.LOSE_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
        } else if (nodeType.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
            if (inds.contains(ConfStatusEnum.TO_CONFIRM.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.WAITING.getCode());
                status.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
            }
            if (inds.contains(ConfStatusEnum.DONE_CONFIRM.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.PROCESSED.getCode());
            }
            if (inds.contains(ConfStatusEnum.LOSE_CONFIRM.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
            if (inds.contains(ConfStatusEnum.BACK_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.RETURNED.getCode());
            }
        }
    }

    /**
     * 监听按钮操作
     *
     * @param args 操作事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Routes operations by key. assindsubmit and rollback may cancel the operation; the filter
        // operations update the card list and close the filter panel.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        IPageCache pageCache = this.getPageCache();
        if (HRStringUtils.equals(operateKey, "assindsubmit")) {
            assindSubmit(args);
        } else if (HRStringUtils.equals(operateKey, "filter_cancel")) {
            closeFilterView();
        } else if (HRStringUtils.equals(operateKey, "filter_reset")) {
            //隐藏筛选按钮
            this.getView().setVisible(Boolean.FALSE, HAVE_FILTER_AP);
            //清除筛选条件
            pageCache.put("affiliateadminorg", null);
            pageCache.put("job", null);
            pageCache.put("position", null);
            pageCache.put("indstatus", null);
            this.initPersonCart(false);
            this.initBatchPersonCart();
            this.isSelectAll();
            closeFilterView();
        } else if (HRStringUtils.equals(operateKey, "rollback")) {
            showRollBackConfirm(args);
        }
        // Tested apart from the chain above. The keys differ, so at most one branch runs either
        // way.
        if (HRStringUtils.equals(operateKey, "filter_confirm")) {
            confirmFilter();
        }
    }

    /**
     * 关闭筛选控件
     */
    private void closeFilterView() {
        // Mirror of openFilterView: caches "false" so the next toggle opens, and tells the control
        // to hide.
        this.getPageCache().put(CUSTOMCONTROLAP, "false");
        CustomControl customcontrol = (CustomControl) this.getView().getControl(CUSTOMCONTROLAP);
        Map<String, Object> map = new HashMap<>();
        map.put("show", "false");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    /**
     * 筛选页面确认操作
     */
    private void confirmFilter() {
        // Confirming the filter reuses the full reload, so tasks are fetched again rather than
        // filtered from the rows already shown.
        this.refreshBatchPersonCart();
    }

    /**
     * 批量操作
     *
     * @param args 操作事件
     */
    private void assindSubmit(BeforeDoOperationEventArgs args) {
        // Submits the checked rows. At least one must be checked, and the page must have cached
        // all its indicatorMustInput_ entries. Objects that fail batchCheckIndicatorExist ask for
        // confirmation first; otherwise the task is dispatched with validation on. The operation
        // itself is always cancelled or replaced by the background task.
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("personcartentity");
        List<Long> objIds = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).map(dyc -> dyc.getLong("evalobj.id")).collect(Collectors.toList());
        List<Long> taskIds = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).map(dyc -> dyc.getLong("taskid")).collect(Collectors.toList());
        // taskMap covers every row, checked or not. Collectors.toMap throws IllegalStateException
        // if two rows share a task id.
        Map<Long, Long> taskMap = dynamicObjectCollection.stream().collect(Collectors.toMap(dyc -> dyc.getLong("taskid"), dyc -> dyc.getLong("evalobj.id")));

        if (ObjectUtils.isEmpty(objIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据", "IndicatorMsgBatchPlugin_3", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        String areaNum = this.getPageCache().get("area_num");
        Map<String, List<String>> indicatorMustInputMap = Maps.newHashMapWithExpectedSize(10);

        Map<String, String> allPageCache = this.getPageCache().getAll();
        if (!HRObjectUtils.isEmpty(allPageCache)) {
            for (Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                String cacheKey = pageCacheEntry.getKey();
                if (HRStringUtils.isNotEmpty(cacheKey) && cacheKey.startsWith("indicatorMustInput_")) {
                    String value = pageCacheEntry.getValue();
                    indicatorMustInputMap.put(cacheKey, JSON.parseObject(value, List.class));
                }
            }
        }
        // The cached indicatorMustInput_ entries must number exactly area_num. For example, with
        // area_num "3" and two entries, the submit is cancelled with the loading tip. area_num
        // must be numeric when present.
        if (HRStringUtils.isEmpty(areaNum) || indicatorMustInputMap.size() != Integer.parseInt(areaNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("页面正在加载中，请稍后重试。", "IndicatorMsgBatchPlugin_4", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();
        Map<String, Object> res = APP_SERVICE.batchCheckIndicatorExist(objIds);
        boolean isvalid = (Boolean) res.get("result");
        if (!isvalid) {
            String message = (String) res.get("message");
            List<Long> actEvalObjIdList = (List<Long>) res.get("actEvalObjIds");
            // The failing object ids are cached so confirmCallBack and validateDispatch can pass
            // them to the task as verifyEvalObjIds.
            this.getPageCache().put("verifyEvalObjIds", JSON.toJSONString(actEvalObjIdList));
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("assindsubmit", this));
            args.setCancel(true);
            return;
        }
        this.validateDispatch(objIds, taskIds, taskMap, indicatorMustInputMap, true);
    }

    /**
     * 确认窗口回调
     *
     * @param messageBoxClosedEvent 回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes to the assindsubmit confirm, rebuilds the same inputs as assindSubmit and
        // dispatches. Validation stays on only when verify ids were cached. The area_num check is
        // not repeated here.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result) && HRStringUtils.equals(callBackId, "assindsubmit")) {
            DynamicObject billObj = this.getModel().getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("personcartentity");
            List<Long> objIds = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).map(dyc -> dyc.getLong("evalobj.id")).collect(Collectors.toList());
            List<Long> taskIds = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).map(dyc -> dyc.getLong("taskid")).collect(Collectors.toList());
            Map<Long, Long> taskMap = dynamicObjectCollection.stream().collect(Collectors.toMap(dyc -> dyc.getLong("taskid"), dyc -> dyc.getLong("evalobj.id")));
            Map<String, List<String>> indicatorMustInputMap = Maps.newHashMapWithExpectedSize(10);

            Map<String, String> allPageCache = this.getPageCache().getAll();
            if (!HRObjectUtils.isEmpty(allPageCache)) {
                for (Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                    String cacheKey = pageCacheEntry.getKey();
                    if (HRStringUtils.isNotEmpty(cacheKey) && cacheKey.startsWith("indicatorMustInput_")) {
                        String value = pageCacheEntry.getValue();
                        indicatorMustInputMap.put(cacheKey, JSON.parseObject(value, List.class));
                    }
                }
            }
            boolean doValidate = false;
            String verifyEvalObjIdsStr = this.getPageCache().get("verifyEvalObjIds");
            if (HRStringUtils.isNotEmpty(verifyEvalObjIdsStr)) {
                List<Long> verifyEvalObjIds = JSON.parseArray(verifyEvalObjIdsStr, Long.class);
                doValidate = !(verifyEvalObjIds == null || verifyEvalObjIds.isEmpty());
            }
            this.validateDispatch(objIds, taskIds, taskMap, indicatorMustInputMap, doValidate);
        }
    }

    /**
     * 回退确认弹框
     *
     * @param args 操作事件
     */
    private void showRollBackConfirm(BeforeDoOperationEventArgs args) {
        // Requires at least one checked row, then opens the rollback confirm form modally with the
        // task ids joined by commas. For example, [11, 12] becomes "11,12". The trailing comma is
        // removed by the substring.
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("personcartentity");
        List<Long> taskIdList = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).map(dyc -> dyc.getLong("taskid")).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(taskIdList) || taskIdList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据", "IndicatorMsgBatchPlugin_3", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        StringBuilder taskIdsSB = new StringBuilder();
        for (Long taskId : taskIdList) {
            taskIdsSB.append(taskId).append(",");
        }
        String taskIdsStr = taskIdsSB.substring(0, taskIdsSB.length() - 1);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("batchTaskIds", taskIdsStr);
        showParameter.setFormId("epa_indicatorback_confirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String isFromPssToDo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        showParameter.setCustomParam("isFromPlatformTask",isFromPlatformTask);
        showParameter.setCustomParam("isFromPssToDo",isFromPssToDo);
        // Permission is granted on the rollback form only for to-do or platform-task origins. Both
        // flags are passed on in every case.
        if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
            showParameter.setHasRight(true);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 操作后调用
     *
     * @param args 操作事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // batch enters batch mode, cance leaves it, and refresh_entry reloads the list. Each
        // branch disables split paging first.
        if (BATCH.equals(key)) {
            canCelSplitPage();
            this.getView().setVisible(Boolean.TRUE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            this.getView().setVisible(Boolean.FALSE, BTN_BATCH);
            this.setBatch("1");
            this.getPageCache().put("is_batch", Boolean.TRUE.toString());
            // 隐藏底部某节点
            this.showBottomType();
            // 子页面按钮隐藏
            isHideChildrenSubmit();
        } else if (CANCE.equals(key)) {
            canCelSplitPage();
            this.getView().setVisible(Boolean.FALSE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            this.getView().setVisible(Boolean.TRUE, BTN_BATCH);
            this.getView().updateView("personcartentity");
            this.setBatch("0");
            this.getPageCache().put("is_batch", "");
            isHideChildrenSubmit();
        } else {
            if (REFRESH_ENTRY.equals(key)) {
                canCelSplitPage();
                this.refreshBatchPersonCart();
            }
        }

    }

    /**
     * 校验，分发任务
     *
     * @param objIds 评价对象Id
     * @param taskIds 任务Id
     * @param taskMap 任务评价对象MAP
     * @param indicatorMustInputMap 批量提交的数据
     */
    private void validateDispatch(List<Long> objIds, List<Long> taskIds, Map<Long, Long> taskMap, Map<String, List<String>> indicatorMustInputMap, boolean doValidate) {
        // Every argument is Base64-serialized into the task parameters. doValidate becomes "false"
        // only when the caller passes false and no verify ids are cached; otherwise it is "true".
        Map<String, Object> params = new HashMap<>(16);
        params.put("evaluationObjectIds", SerializationUtils.serializeToBase64(objIds));
        params.put("taskIds", SerializationUtils.serializeToBase64(taskIds));
        params.put("taskMap", SerializationUtils.serializeToBase64(taskMap));
        params.put("indicatorMustInputMap", SerializationUtils.serializeToBase64(indicatorMustInputMap));
        String verifyEvalObjIdsStr = this.getPageCache().get("verifyEvalObjIds");
        List<Long> verifyEvalObjIds = new ArrayList<>(10);
        if (HRStringUtils.isNotEmpty(verifyEvalObjIdsStr)) {
            verifyEvalObjIds = JSON.parseArray(verifyEvalObjIdsStr, Long.class);
        }
        params.put("verifyEvalObjIds", SerializationUtils.serializeToBase64(verifyEvalObjIds));
        if (!doValidate && (verifyEvalObjIds == null || verifyEvalObjIds.size() <= 0)) {
            params.put("doValidate", "false");
        } else {
            params.put("doValidate", "true");
        }

        String kdString = ResManager.loadKDString("指标制定", "IndicatorMsgBatchPlugin_5", "opmc-epa-formplugin");
        // Runs SubmitBatchIndicatorTask through DispatchUtil. Its completion arrives in
        // closedCallBack under SUBMIT_TASK_CLOSE_BACK.
        DispatchUtil.dispatch(this, params, SubmitBatchIndicatorTask.class.getName(), kdString, false, SUBMIT_TASK_CLOSE_BACK);
    }

    /**
     * 设置子页面“提交”按钮隐藏
     */
    private void isHideChildrenSubmit() {
        // The child's operation area is hidden in batch mode or when its task is neither waiting
        // nor processing, so the child form cannot submit alone while a batch is being prepared.
        // Without a child page only showBatchAp runs.
        String pageId = this.getPageCache().get(CHILDREN_PAGE);
        String isBatch = this.getPageCache().get("is_batch");
        IFormView view = this.getView().getView(pageId);
        if (!ObjectUtils.isEmpty(view)) {
            String taskStatus = (String) view.getFormShowParameter().getCustomParam("taskstatus");
            boolean isCanOperation = HRObjectUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode()) ||
                    HRObjectUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode());
            if (HRStringUtils.isNotEmpty(isBatch) || !isCanOperation) {
                view.setVisible(Boolean.FALSE, "opreationap");
            } else {
                view.setVisible(Boolean.TRUE, "opreationap");
            }
            this.getView().sendFormAction(view);
        }
        // 刷新批量操作按钮显示
        this.showBatchAp();
    }

    /**
     * 设置勾选
     *
     * @param value batch表达式Value
     */
    private void setBatch(String value) {
        // batchselect carries "0" or "1" on every row. setBatch writes the same value to all rows
        // and then refreshes the entry.
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            model.setValue("batchselect", value, index);
        }
        this.getView().updateView("personcartentity");
    }

    /**
     * 显示底部某节点信息
     */
    private void showBottomType() {
        // Hides all three bottom areas, then shows the one matching the first row's node type. The
        // object's process is the one whose flowv matches the object's formulateflow.
        this.getView().setVisible(Boolean.FALSE, "formulateap", "auditap", "confirmap");
        String objId = this.getPageCache().get(CHILDREN_OBJ_ID);
        List<Long> objIds = new ArrayList<>(16);
        // The cached child object id must exist, because Long.valueOf throws on a missing value.
        objIds.add(Long.valueOf(objId));
        ActivityEvaluationObjectApplicationService APPLICATION_SERVICE = new ActivityEvaluationObjectApplicationService();
        DynamicObject[] billObjs = APPLICATION_SERVICE.queryById("formulateflow", objIds);
        if (HRArrayUtils.isEmpty(billObjs)) {
            return;
        }
        DynamicObject billObj = billObjs[0];
        long flowId = billObj.getLong("formulateflow.id");
        FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE =
                new FlowRuProcApplicationService();
        DynamicObject[] dynamicObjects = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcByEvaObjIds(objIds);
        List<DynamicObject> objects = Arrays.stream(dynamicObjects).filter(dynamicObject -> HRObjectUtils.equals(dynamicObject.getLong("flowv.id"), flowId)).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(objects)) {
            long currentNode = objects.get(0).getLong("currentnode.id");
            // A current node id of 0 means none is set, so currentNodeId and entryseq are cached
            // only for a real node.
            if (currentNode != 0) {
                this.getPageCache().put("currentNodeId", String.valueOf(currentNode));
                FlowRuNodeBo ruNodeInstance = FLOW_RU_PROC_APPLICATION_SERVICE.getRuNodeInstance(currentNode);
                DynamicObject flowDefNode = ruNodeInstance.getFlowDefNode();
                // 序号
                String entrySeq = flowDefNode.getString("entryseq");
                this.getPageCache().put("entryseq", entrySeq);
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("personcartentity");
            if (!ObjectUtils.isEmpty(entryEntity)) {
                long taskId = ((DynamicObject) entryEntity.get(0)).getLong("taskid");
                Long typeId = FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskId(taskId);
                if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                    this.getView().setVisible(Boolean.TRUE, "formulateap");
                } else if (typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                    this.getView().setVisible(Boolean.TRUE, "auditap");
                } else if (typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                    this.getView().setVisible(Boolean.TRUE, "confirmap");
                }
                // nodeTypeId is cached for closedCallBack, which picks its summary text by this
                // value.
                this.getPageCache().put("nodeTypeId", String.valueOf(typeId));
            }
        }
    }

    /**
     * Reads the status custom parameter. "done" marks the finished-task view, which limits
     * getTaskList and skips the default pending list.
     */
    private String getPageResource() {
        return (String) this.getView().getFormShowParameter().getCustomParam("status");
    }

}
