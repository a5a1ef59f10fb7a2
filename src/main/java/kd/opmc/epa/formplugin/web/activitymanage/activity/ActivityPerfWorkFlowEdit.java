/*
 * Backs the edit form for an assessment activity's performance workflow. During binding it shows
 * or hides tabs, toolbar items and node panels based on the parent form, the workflow type value,
 * the pass nodes the activity has and a customer parameter. After creation or loading it fills
 * each tab's custom name and setting mode from the node entry rows. It also places snapshots in
 * the page cache (custom names, the original flow entries, a concatenated "startValue") so later
 * handlers can compare against them. The protected copy helpers clone flow definitions and
 * workflows under freshly generated ids and repoint the cached flow entry rows, so callers must
 * supply matching id arrays and old-to-new id maps.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import com.alibaba.fastjson.JSON;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * Registers itself as the listener for F7 selection on two basedata fields, for tab selection, and
 * for row clicks on two entry grids, so all of those events come back to the methods below.
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

    private static final Log LOG = LogFactory.getLog(ActivityPerfWorkFlowEdit.class);



    /**
     * Key of the container that hosts the embedded node template form and is toggled together with
     * "nodesettinglab"; it also prefixes the elementId passed to that form.
     */
    private static final String CUSTOMCONTROLAP = "customcontrolap";
    //获取绩效流程的类型
    protected static final String EPA_WORKFLOWTYPE = "epaworkflowtype";
    //考核绩效
    public static final String EPA_EVAWORKFLOW = "10";


    public static final String ITEM_ENTRY_ENTITY = "itementryentity";
    /**
     * Container whose clicks are routed to this plugin through addClickListener in
     * registerListener.
     */
    private static final String CARD_ENTRY_INFO_LAP = "cardentryinfolap";
    private static final String CHILDREN = "children";
    private static final String CURRENTAP = "currentap";

    /**
     * Workflow type value that switches the form to the interview-only layout in beforeBindData.
     */
    public static final String EPA_INTERVIEWWORKFLOW = "20";
    /**
     * Page cache key whose value is the distributed-cache key of the permission snapshot, so other
     * handlers on the same page can find that snapshot.
     */
    public static final String DYNAMIC_PERMISSION_CACHE_KEY = "dynamic_permission_cache_key";


    @Override
    public void entryRowDoubleClick(final RowClickEvent evt) {
        // Adds no behaviour of its own and only delegates to the interface default.
        RowClickEventListener.super.entryRowDoubleClick(evt);
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        //如果是从绩效方案过来的,则不展示操作按钮
        IFormView parentView = getView().getParentView();
        // A null parent means the form was opened on its own, and in that case the main toolbar
        // stays visible.
        if (parentView != null && ("epa_scheme".equals(parentView.getEntityId()) || "epa_activity".equals(parentView.getEntityId()))) {
            getView().setVisible(false, "tbmain");
        }

        //清除变更实体的标记
        getPageCache().put("change_entity_flag", "no");

        // Cached before any handler changes the model, so the cache keeps the names as they were
        // bound.
        cacheCustomName();
        //判断是否是绩效面谈的工作流
        //绩效面谈的type为20

        final String workflowType = (String) this.getModel().getValue(EPA_WORKFLOWTYPE);
        // An empty type or "10" hides the interview tab and its checkbox. "20" shows the interview
        // tab and hides the other node tabs. Any other non-empty value leaves visibility
        // unchanged.
        if (!EPA_EVAWORKFLOW.equals(workflowType) && !HRStringUtils.isEmpty(workflowType)) {
            if (EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
                this.getView().setVisible(Boolean.TRUE, "perfinterview");
                this.getView().setVisible(Boolean.FALSE, "flexpanelap1", "targetformulate",
                        "evalprocess", "perfsum", "perfcalibration", "resultconfirm");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "perfinterview", NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey());
        }
        Object option = this.getView().getFormShowParameter().getCustomParams().get("option");
        // For the "insertdata_his" option the workflow type is locked, so the interview or
        // assessment layout chosen above cannot change.
        if (null != option && "insertdata_his".equals(option.toString())) {
            this.getView().setEnable(Boolean.FALSE, "epaworkflowtype");
        }
        //判断绩效流程上是否配置 目标制定节点和考评节点.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        // Each tab is only hidden here, never shown. A tab hidden earlier, such as targetformulate
        // in an interview flow, stays hidden even when the activity has that node.
        boolean isExistIndicatorNode = assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
        boolean isExistEvaluateNode = assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.EVALUATE_PERF);

        if (!isExistIndicatorNode) {
            getView().setVisible(Boolean.FALSE, "targetformulate");
        }
        if (!isExistEvaluateNode) {
            getView().setVisible(Boolean.FALSE, "evalprocess");
        }
        //判断是否产品控制流程节点可配,如可配,则显示按钮,否则不显示
        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        String isPassNodeCanSet = perfParamConfAppService.getPerfCustomerParamConfig("EPA_ACTIVITYPASSNODECANSET");
        // Only the exact string "1" shows the node-setting label and container; every other value
        // hides both. renderNodeTpl still opens the template into the container either way.
        if (isPassNodeCanSet.equals("1")) {
            //展示按钮
            getView().setVisible(Boolean.TRUE, "nodesettinglab", CUSTOMCONTROLAP);
        } else {
            getView().setVisible(Boolean.FALSE, "nodesettinglab", CUSTOMCONTROLAP);
        }
    }

    private void cacheCustomName() {
        // String.valueOf turns a null model value into the text "null", so these cache entries are
        // never null and must be compared with that in mind.
        this.getPageCache().put("formulateTargetcustomname", String.valueOf(getModel().getValue("targetcustomname")));
        this.getPageCache().put("evaluateTargetcustomname", String.valueOf(getModel().getValue("evalcustomname")));
        this.getPageCache().put("sumTargetcustomname", String.valueOf(getModel().getValue("sumcustomname")));
        this.getPageCache().put("perfTargetcustomname", String.valueOf(getModel().getValue("perfcustomname")));
        this.getPageCache().put("interviewTargetcustomname", String.valueOf(getModel().getValue("interviewcustomname")));
        this.getPageCache().put("resultTargetcustomname", String.valueOf(getModel().getValue("resultcustomname")));
    }


    /**
     * The i-th source definition is cloned under defIds[i], so defIds needs at least as many ids
     * as flowDefProc has elements. Everything except id, node entries included, is copied from the
     * source.
     */
    protected DynamicObject[] copyFlowDefs(DynamicObject[] flowDefProc, long[] defIds) {
        DynamicObject[] newFlowDefs = new DynamicObject[flowDefProc.length];
        int i = 0;
        FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = new FlowDefProcEntityService();
        for (DynamicObject oldFlowDef : flowDefProc) {
            DynamicObjectCollection nodeentry = oldFlowDef.getDynamicObjectCollection("nodeentry");
            for (DynamicObject defNode : nodeentry) {
                // Written on the source rows, which changes the caller's objects, so that the
                // following copy carries each node's original id into the clone as sourcenodeid.
                defNode.set("sourcenodeid", defNode.getLong("id"));
            }
            final DynamicObject newFlowDef = FLOW_DEF_PROC_ENTITY_SERVICE.generateEmptyDynamicObject();
            // Excluding id stops the copy from overwriting the clone's key before the
            // pre-generated id is assigned.
            Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
            HRDynamicObjectUtils.copy(oldFlowDef, newFlowDef, ignoreKeys);
            final long id = defIds[i];
            newFlowDef.set("id", id);
            newFlowDefs[i] = newFlowDef;
            i++;
        }
        return newFlowDefs;
    }

    protected DynamicObject[] copyWorkFlows(DynamicObject[] workflows, long[] flowIds, Map<Long, Long> oldNewDefIdMap) {
        // Counts the entry rows across all workflows so that a single genLongIds call allocates
        // every row id up front.
        int flowEntrySize = Arrays.stream(workflows).mapToInt(flow -> flow.getDynamicObjectCollection("entryentity").size()).sum();
        long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", flowEntrySize);
        DynamicObject[] newWorkflows = new DynamicObject[workflows.length];
        int i = 0;
        WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = new WorkFlowEntityService();
        for (DynamicObject oldWorkFlow : workflows) {
            final DynamicObject newWorkflow = WORK_FLOW_ENTITY_SERVICE.generateEmptyDynamicObject();
            // These keys are either set again below or left at the empty object's defaults, so the
            // clone never shares identity fields or name with its source.
            Set<String> ignoreKeys = new HashSet<>(Arrays.asList("id", "boid", "masterid",
                    "entryboid", "sourcevid", "name"));
            HRDynamicObjectUtils.copy(oldWorkFlow, newWorkflow, ignoreKeys);
            newWorkflows[i] = newWorkflow;
            final long id = flowIds[i];
            newWorkflow.set("id", id);
            // boid takes the same value as the new id.
            newWorkflow.set("boid", id);
            newWorkflow.set("publishstatus", "10");
            newWorkflow.set("enable", 1);
            // Keeps the link from the clone back to the workflow it came from.
            newWorkflow.set("sourceflowid", oldWorkFlow.getLong("id"));
            for (DynamicObject aFlowEntry : newWorkflow.getDynamicObjectCollection("entryentity")) {
                // Ids are taken from the end of the array through a pre-decrement counter shared
                // by all workflows, so each is used once. Example: workflows with 2 and 3 rows
                // give size 5; the first gets indices 4 and 3, the second 2, 1 and 0.
                aFlowEntry.set("id", flowEntryIds[--flowEntrySize]);
                aFlowEntry.set("entryboid", flowEntryIds[flowEntrySize]);
                // Points each row at the cloned definition. A definition id missing from the map
                // makes Map.get return null, which is stored as is.
                aFlowEntry.set("flowdefproc", oldNewDefIdMap.get(aFlowEntry.getLong("flowdefproc")));
            }
            i++;
        }
        return newWorkflows;
    }

    /**
     * Each row receives the new workflow id as both flowid and flowvid, plus a fresh id used for
     * both id and entryboidflow; the rows are then written back to the model's entry cache. A
     * flowid missing from the map becomes null.
     */
    protected void updateWorkFlowEntryCache(DynamicObjectCollection flowEntrys, Map<Long, Long> oldNewFlowIdMap) {
        int i = 0;
        long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry", flowEntrys.size());
        for (DynamicObject entry : flowEntrys) {
            Long newFlowId = oldNewFlowIdMap.get(entry.getLong("flowid"));
            entry.set("flowid", newFlowId);
            entry.set("flowvid", newFlowId);
            // Post-increment hands out the generated ids in row order.
            final long newPerfFlowEntryId = newPerfFlowEntryIds[i++];
            entry.set("entryboidflow", newPerfFlowEntryId);
            entry.set("id", newPerfFlowEntryId);
        }
        // Without this write-back the model would keep the old row ids and workflow links.
        this.getModel().updateEntryCache(flowEntrys);
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // These five keys, together with the card container below, send their clicks to this
        // plugin.
        addClickListeners("vecsetting", "flowedit", "flowview", "nodesettinglab", "save");
        ((EntryGrid) this.getControl("evalentryentity")).addRowClickListener(this);
        ((EntryGrid) this.getControl("resultconfirmentry")).addRowClickListener(this);
        ((BasedataEdit) this.getControl("sumperflevel")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("scoresystem")).addBeforeF7SelectListener(this);
        ((Tab) this.getView().getControl("activitycontenttabap")).addTabSelectListener(this);
        Container cardEntrySelect = (Container) getView().getControl(CARD_ENTRY_INFO_LAP);
        cardEntrySelect.addClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the property name; each field maps to its own basedata entity.
        String f7Name = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(f7Name, "sumperflevel")) {
            setF7Filter(beforeF7SelectEvent, "hbss_perflevel");
        }
        if (HRStringUtils.equals(f7Name, "scoresystem")) {
            setF7Filter(beforeF7SelectEvent, "hbss_scoresystem");
        }
    }


    /**
     * First removes any list filter on "ctrlstrategy", then adds a basedata filter for the given
     * entity limited to the orgs the current user holds permission for under the "epa_activity"
     * form of its business app.
     */
    private void setF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, String entityId) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // removeIf changes the show parameter's own filter list, so the control-strategy filter no
        // longer applies to this F7 list.
        qFilters.removeIf(filter -> "ctrlstrategy".equals(filter.getProperty()));
        final String appId = DataValidateServiceHelper.getBizAppId("epa_activity");
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()),
                appId, "epa_activity", "47150e89000000ac");
        // Added to the event's custom filters rather than the list filters cleaned above.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityId, result.getHasPermOrgs(), true);
        beforeF7SelectEvent.getCustomQFilters().add(filter);
    }


    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String action = (String) customParams.get("his_action");

        // Default node rows are created only when the form starts with no rows.
        if (HRObjectUtils.isEmpty(dynamicObjectCollection) || dynamicObjectCollection.size() == 0) {
            initNewEntry();
        }
        // Tab names and modes are filled from the rows only for the two history actions, while
        // initCartConfig runs for every new record.
        if (HRStringUtils.equals(action, "open_insert_data_page") || HRStringUtils.equals(action, "open_copy_his_data_page")) {
            initTabCustome(dynamicObjectCollection);
        }
        initCartConfig(dynamicObjectCollection);
    }

    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        //加载完毕后设置使用组织为创建组织
        this.getModel().setValue("useOrg", this.getModel().getValue("createorg"));
        initCartConfig(dynamicObjects);
        initTabCustome(dynamicObjects);
        initDynamicPermissionCache();
    }

    /**
     * Does nothing unless the "dynamicpermission.id" custom parameter is present. The key joins
     * the page id, a fixed text and the config id, so each page and config pair gets its own
     * entry.
     */
    protected void initDynamicPermissionCache(){
        Long dynamicPermissionId = (Long) getView().getFormShowParameter().getCustomParam("dynamicpermission.id");
        if(dynamicPermissionId != null){
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            DynamicPermissionConfigVO dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(dynamicPermissionId,null);
            DistributeSessionlessCache commonRegionCache =  CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                    OpmcCacheUtils.getEPACacheKey("commonRegion"));
            String dynamicPermissionCacheKey = getView().getPageId()+"dynamicPermissionConfigVO"+dynamicPermissionId;
            // The cache key itself, not the data, goes into the page cache; the data lives in the
            // distributed cache.
            getPageCache().put(DYNAMIC_PERMISSION_CACHE_KEY,dynamicPermissionCacheKey);
            // These three members are cleared before serialization so the cached JSON does not
            // carry them.
            dynamicPermissionConfigVO.setAssessForm(null);
            dynamicPermissionConfigVO.setPerfWorkflow(null);
            dynamicPermissionConfigVO.setExcuteScheme(null);
            //动态权限缓存1天失效
            commonRegionCache.put(dynamicPermissionCacheKey, JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
        }
    }

    protected void initTabCustome(DynamicObjectCollection dynamicObjects) {
        for (DynamicObject dyc : dynamicObjects) {
            // Maps each row's node id to its tab fields. Rows whose node matches no case are
            // ignored, and a later row for the same node overwrites an earlier one. Only the
            // target, evaluation and interview nodes carry a setting mode.
            Long nodeId = dyc.getLong("node.id");
            if (nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
                this.getModel().setValue("targetcustomname", dyc.getString("customname"));
                this.getModel().setValue("targetsetmode", dyc.get("settingmode"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
                this.getModel().setValue("perfcustomname", dyc.getString("customname"));
            } else if (nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
                this.getModel().setValue("resultcustomname", dyc.getString("customname"));
            } else if (nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
                this.getModel().setValue("evalcustomname", dyc.getString("customname"));
                this.getModel().setValue("evalsetmode", dyc.get("settingmode"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
                this.getModel().setValue("sumcustomname", dyc.getString("customname"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                this.getModel().setValue("interviewcustomname", dyc.getString("customname"));
                this.getModel().setValue("interviewsetmode", dyc.get("settingmode"));

            }
        }
    }

    /**
     * 加载完数据后设置菜单是否可见
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // Read once and reused for the tab title and for the visibility of the add buttons.
        OperationStatus areaStatus = getAreaStatus();
        this.getView().setVisible(Boolean.FALSE, CHILDREN);
        String pageId = this.getView().getPageId();
        // A tab item is added only when the "isShowAssForm" page cache flag is not "true"; the
        // edit status gets the "modify" title, the view status gets the plain title, and any other
        // status gets none.
        if (!HRStringUtils.equals("true", this.getView().getPageCache().get("isShowAssForm"))) {
            if (OperationStatus.EDIT == areaStatus) {
                ActivityTabsUtils.addEntryEntityItem(this.getView(), pageId, pageId, ResManager.loadKDString("修改流程信息", "ActivityPerfWorkFlowEdit_0", "opmc-epa-formplugin", new Object[0]));
            } else if (OperationStatus.VIEW == areaStatus) {
                ActivityTabsUtils.addEntryEntityItem(this.getView(), pageId, pageId, ResManager.loadKDString("流程信息", "ActivityPerfWorkFlowEdit_1", "opmc-epa-formplugin", new Object[0]));
            }
        }
        this.showTabButton();
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        // Outside the history-version view, bsed is reset to today's date with the time cut off;
        // the history view keeps its stored value.
        if (!HRStringUtils.equals(option, "showhisversion")) {
            this.getModel().setValue("bsed", HRDateTimeUtils.truncateDate(new Date()));
        }
        if (OperationStatus.EDIT == areaStatus) {
            this.getView().setVisible(Boolean.TRUE, "addflow", "addtargetflow", "addinterviewflow");
        } else {
            this.getView().setVisible(Boolean.FALSE, "addflow", "addtargetflow", "addinterviewflow");
        }
        // Snapshot of the flow entries as bound, stored with putBigObject so later handlers can
        // compare against it.
        getPageCache().putBigObject("originFlowEntry", SerializationUtils.toJsonString(this.getModel().getEntryEntity("flowentry")));

        renderNodeTpl();

        // Must stay after every setValue made while opening the form (useOrg, tab names, bsed) so
        // that opening alone does not mark the form as changed.
        this.getModel().setDataChanged(false);
        this.initTips();
        this.setPageCache();
    }

    /**
     * Builds a fingerprint string with no separators. Example: ismpsopexchange true,
     * ismplevelexchange false, sumperflevel key 100 and no score system give "truefalse100".
     * mplevelset is appended only when ismplevelexchange is Boolean TRUE.
     */
    private void setPageCache() {
        Object ismpsopexchange = this.getModel().getValue("ismpsopexchange");
        Object ismplevelexchange = this.getModel().getValue("ismplevelexchange");
        Object mplevelset = this.getModel().getValue("mplevelset");
        DynamicObject sumperflevel = (DynamicObject) this.getModel().getValue("sumperflevel");
        DynamicObject scoresystem = (DynamicObject) this.getModel().getValue("scoresystem");
        String startValue = String.valueOf(ismpsopexchange) + ismplevelexchange;
        if (Boolean.TRUE.equals(ismplevelexchange)) {
            startValue = startValue + mplevelset;
        }
        if(sumperflevel != null){
            startValue = startValue + sumperflevel.getPkValue();
        }
        if(scoresystem != null){
            startValue = startValue + scoresystem.getPkValue();
        }
        getView().getPageCache().put("startValue",startValue);
    }

    protected void initTips() {
        Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId("epa_perfworkflow");
        // For each control key the first text in its set becomes a text tip, and keys with empty
        // sets are skipped.
        tipsMap.forEach((key, value) -> {
            if (0 == value.size()) {
                return;
            }

            Map<String, Object> textProps = new HashMap<>(16);
            Tips textTips = new Tips();
            textTips.setType("text");
            // Which text counts as first depends on the iteration order of the set returned.
            textTips.setContent(new LocaleString(value.toArray(new String[0])[0]));
            textProps.put("tips", textTips);
            getView().updateControlMetadata(key, textProps);
        });
    }

    //加载节点模板
    protected void renderNodeTpl() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_activity_nodetpl");
        showParameter.setShowTitle(false);
        // Opens inside the CUSTOMCONTROLAP container instead of as a separate page, and takes this
        // area's status so the template follows edit or view mode.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
        showParameter.setStatus(this.getAreaStatus());

        Map<String, String> customParams = new HashMap<>();
        // Adding the page id to the container key keeps the element id different for each page.
        customParams.put("elementId",CUSTOMCONTROLAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);

        showParameter.setHasRight(true);
        //设置checkbox选中情况,这里是默认值
        Map<Long, Boolean> checkBoxMap = new HashMap<Long, Boolean>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntity) {
            // Node id mapped to that row's isshow flag; if a node appears in two rows, the last
            // one wins.
            checkBoxMap.put(entry.getDynamicObject("node").getLong("id"),entry.getBoolean("isshow"));
        }
        showParameter.setCustomParam(EPA_WORKFLOWTYPE, this.getModel().getValue(EPA_WORKFLOWTYPE));
        showParameter.setCustomParam("checkBoxInitMap",checkBoxMap);
        // Passes on the same activity id this form received, so the template works on the same
        // activity.
        showParameter.setCustomParam("activity.id",this.getView().getFormShowParameter().getCustomParam("activity.id"));
        this.getView().showForm(showParameter);
    }

    private void showTabButton() {
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if (HRStringUtils.equals(option, "showhisversion")) {
            // In the history-version view the disable and enable buttons are hidden.
            this.getView().setVisible(Boolean.FALSE, "bar_disable", "bar_enable");
        }
        showTabMenu();
        addViewShowSubmit();
        // These five items are always hidden. bar_save is shown only in edit status and otherwise
        // keeps its current visibility.
        this.getView().setVisible(false, "bar_modify", "bar_saveandnew", "bar_revise", "bar_reviserecord", "bar_delete");
        OperationStatus areaStatus = getAreaStatus();
        if (OperationStatus.EDIT == areaStatus) {
            this.getView().setVisible(Boolean.TRUE, "bar_save");
        }
    }

}
