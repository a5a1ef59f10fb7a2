/*
 * Backs the edit form for an assessment activity's performance workflow. During binding it shows
 * or hides tabs, toolbar items and node panels based on the parent form, the workflow type value,
 * the pass nodes the activity has and a customer parameter. After creation or loading it fills
 * each tab's custom name and setting mode from the node entry rows. It also places snapshots in
 * the page cache (custom names, the original flow entries, a concatenated "startValue") so later
 * handlers can compare against them. The protected copy helpers clone flow definitions and
 * workflows under freshly generated ids and repoint the cached flow entry rows, so callers must
 * supply matching id arrays and old-to-new id maps.
 * The click check in beforeClick calls checkFlowEntry, which compares the selected node rows in
 * "entryentity" with the default, published flows in "flowentry". It reacts to button clicks,
 * opens workflow pages inside the "children" container, opens dialogs for the process
 * configuration, the change style and the publish confirmation, and acts on their results in
 * closedCallBack. The evaluation entry is built from the "flowentry" rows, each resolved to a
 * version id or flow id, then sorted and given per-row data for the "moreopap" custom control.
 * customEvent stores the clicked row of evalentryentity under "cardIndex", and editFlow, viewFlow,
 * publishFlow and permConfigFlow read that row back, so the event must run first. Setting a
 * default and deleting both go through a confirm dialog: the workflow id is kept in the page cache
 * under "flowid", and confirmCallBack reloads the workflow from it. afterDoOperation runs only on
 * a successful result: it removes backup flow copies, refreshes this view and its parent, and
 * rebuilds the evaluation and result-confirmation cards. On close, beforeClosed blocks the exit
 * while sub-flows are still being edited, clears change marks on some entries, and hands off to
 * flowChangeConfirm.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeWorkFlowTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.epa.common.vo.PerfworkflowBO;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.epa.formplugin.web.utils.NodeCheckBoxMapUtils;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.application.service.assessnode.AssessNodeApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * Registers itself as the listener for F7 selection on two basedata fields, for tab selection, and
 * for row clicks on two entry grids, so all of those events come back to the methods below.
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

    /**
     * 日志对象
     */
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

    /**
     * 控制提交、撤销提交按钮的可见性
     */
    private void addViewShowSubmit(){
        // The submit and unsubmit buttons are shown only when three things hold: the page was
        // opened without a "his_action" custom param, the record status is "A" or "B", and the
        // audit setting for this form id is on.
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        String formId = this.getView().getFormShowParameter().getFormId();
        // Each condition must hold. For example, status "C" hides both buttons even when no action
        // is set and audit is enabled.
        boolean isShow = HRStringUtils.isEmpty(action) && (HRStringUtils.equals("A",dynamicObject.getString("status")) || HRStringUtils.equals("B",dynamicObject.getString("status"))) && HRBaseDataConfigUtil.getAudit(formId);
        this.getView().setVisible(isShow, "bar_submit", "bar_unsubmit");

    }

    /**
     * 点击
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The control key picks the check. Only save, submit, confirmchange and
        // confirmchangenoaudit run the checks below; every other click passes through untouched.
        String opKey = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals("save", opKey)  || HRStringUtils.equals("submit", opKey)
                || HRStringUtils.equals("confirmchange", opKey) || HRStringUtils.equals("confirmchangenoaudit", opKey)) {
            //检查按钮权限
            if (!AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(this.getView())) {
                // A failed permission check cancels the click and skips the remaining checks.
                evt.setCancel(true);
                return;
            }
            // At least one node row must have isshow set. With no rows, or with every row
            // unticked, the click is cancelled with a tip.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // 判断是否选择了业务活动
            boolean anyConfig = entryEntity.stream().anyMatch(e -> e.getBoolean("isshow"));
            if (!anyConfig) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“绩效业务活动”。", "ActivityPerfWorkFlowEdit_2", "opmc-epa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //检验绩效流程中是否存在必选tab-绩效评估、结果汇总
            String workflowType = (String) this.getModel().getValue("epaworkflowtype");
            // Outside workflow type "20", the selected rows must include the eval-process or the
            // perf-sum node. For example, ticking only target-formulate leaves mustConfig false
            // and cancels the click.
            if (!workflowType.equals("20")) {
                boolean mustConfig = false;
                List<Long> mustNodeIdList = Arrays.asList( NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.PERF_SUM.getNodeId());
                for (DynamicObject node : entryEntity) {
                    if (node.getBoolean("isshow")) {
                        Long nodeId = node.getLong("node_id");
                        if (mustNodeIdList.contains(nodeId)) {
                            mustConfig = true;
                            break;
                        }
                    }
                }
                if (!mustConfig) {
                    this.getView().showTipNotification(ResManager.loadKDString("绩效流程中缺少关键活动：“绩效评估”、“结果汇总”，2个业务活动至少保留一个。", "ActivityPerfWorkFlowEdit_3", "opmc-epa-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            //有tab配置了，但流程页签下没有对应的流程，提示
            if (checkFlowEntry()) {
                evt.setCancel(true);
                return;
            }
        }


    }

    /**
     * 考核活动未关联评估表单时，弹出评估表单选择界面
     *
     */
    public boolean showSelectForm ()
    {
        // The activity is loaded by the "activity.id" custom param. The selection dialog opens
        // only when the activity has no assess form and the page cache holds no "assessFormId"
        // yet.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        DynamicObject activityObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        DynamicObject assessForm = activityObj.getDynamicObject("assessform");
        if ((ObjectUtils.isEmpty(assessForm)) && (HRStringUtils.isEmpty(this.getView().getPageCache().get("assessFormId"))))
        {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_selectassfrom");
            CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = new CustomTerminologyDomainService();
            showParameter.setCaption(
            CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.getLocaleString("评估表单", "ActivityPerfWorkFlowEdit_0", "opmc-epa-formplugin").getLocaleValue()));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            // The callback action id matches the dialog form id, so the close result comes back to
            // this plugin under that key.
            showParameter.setCloseCallBack(new CloseCallBack(this, "epa_selectassfrom"));
            this.getView().showForm(showParameter);
            // While the selection is pending, the cache flag is set and this page is switched to
            // VIEW status and redrawn. The method then returns true; it returns false when no
            // dialog was needed.
            this.getView().getPageCache().put("isShowAssForm", "true");
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().updateView();
            return true;
        }
        return false;
    }
    /**
     * 检查流程页签中是否存在已发布且默认的对应流程
     * @return true 存在不符合的数据并已提示，false 全部验证通过
     */
    private boolean checkFlowEntry() {
        // The method walks the selected rows that have a node. It returns true after showing a tip
        // for the first node that lacks a matching flow, and false when every checked node passes.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String workflowType = (String)this.getModel().getValue("epaworkflowtype");
        for (DynamicObject aEntry : entryEntity) {
            if (!aEntry.getBoolean("isshow")) {
                continue;
            }
            DynamicObject node = aEntry.getDynamicObject("node");
            if (HRObjectUtils.isEmpty(node)) {
                continue;
            }

            Long nodeId = node.getLong("id");
            // Under workflow type "20", only the interview node is checked and every other
            // selected row is skipped.
            if ((workflowType.equals("20")) && !nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                continue;
            }
            // Only the target-formulate, eval-process and interview rows go on to the flow check.
            // Every other node, perf-sum included, is skipped.
            if (nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
                    || nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId()) || nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                ;
            } else {
                if (nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
                    ;
                }
                continue;
            }

            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
            // The set of default, not-deleted flow ids is rebuilt from "flowentry" for each
            // checked row.
            Set<Object> defaultFlowIds = dynamicObjects.stream()
                    .filter(e -> e.getBoolean("isdefaultflow"))
                    .filter(e -> !e.getBoolean("isdelete"))
                    .map(e -> e.getString("flowid"))
                    .collect(Collectors.toSet());

            //根据节点确定对应的流程类型
            String flowType = "2";
            if (NodeTabMapEnum.PERF_INTERVIEW.getNodeId().equals(nodeId)) {
                flowType = "3";
            } else if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().equals(nodeId)) {
                flowType = "1";
            }
            DynamicObject[] workflows = getAllWorkFlows(dynamicObjects);
            String finalFlowType = flowType;
            // A row passes only if some workflow of the mapped type has publishstatus "20" and its
            // id is in the default set. When isAudit() is true the match uses "boid"; otherwise it
            // uses "id".
            boolean hasFlow = Arrays.stream(workflows).anyMatch(p -> p.getString("workflowtype").equals(finalFlowType)
                    && "20".equals(p.getString("publishstatus"))
                    && defaultFlowIds.contains(isAudit() ? p.getString("boid") : p.getString("id")));

            // Stopping at the first failure means only one node name appears in the tip, even when
            // several nodes lack flows.
            if (!hasFlow) {
                this.getView().showTipNotification(ResManager.loadKDString("至少发布一条默认的“{0}”流程。",
                        "ActivityPerfWorkFlowEdit_5", "opmc-epa-formplugin", new Object[]{node.getString("name")}));
                return true;
            }
        }
        return false;
    }


    /**
     * 监听控件值变更事件
     *
     * @param propertyChangedArgs 控件内部参数对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first change in the set is read. If several rows change in one event, the rest
        // are not looked at here.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        // The keys of the controls inside "flexpanelap_config" are the node checkboxes. The page
        // cache maps each key to the id of the node tab it controls.
        Set<String> checkBoxs = ((Container) this.getControl("flexpanelap_config")).getItems().stream()
                .map(Control::getKey).collect(Collectors.toSet());
        if (checkBoxs.contains(fieldKey)) {
            Set<String> tabIds = new HashSet<>(2);
            String tabId = this.getPageCache().get(fieldKey);
            tabIds.add(tabId);
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : dynamicObjects) {
                DynamicObject node = entry.getDynamicObject("node");
                // Every row whose node id equals the cached tab id copies the checkbox value into
                // isshow. Ticking the box also applies that tab's defaults.
                if (tabIds.contains(node.getString("id"))) {
                    entry.set("isshow", changeData.getNewValue());
                    if ((changeData.getNewValue() instanceof Boolean) && ((Boolean) changeData.getNewValue())) {
                        setTabDefaultValue(Long.valueOf(tabId));
                    }
                }
            }
            // The tab menu and cart config are refreshed after the isshow flags change, so both
            // reflect the new selection.
            showTabMenu();
            // 刷新购物车配置
            initCartConfig(dynamicObjects);
        } else {
            if (HRStringUtils.equals(propertyChangedArgs.getProperty().getName(), "scoresystem")) {

            } else if (HRStringUtils.equals(propertyChangedArgs.getProperty().getName(), "ismpsopexchange")) {
                // This runs only when checkOnlyAggregation() and perfsumSelected() both hold. The
                // score system then becomes visible and mandatory if either exchange flag is
                // "true". Otherwise it is hidden, and it is cleared only in ADDNEW status.
                if (this.checkOnlyAggregation() && this.perfsumSelected()) {
                    BasedataEdit scoreSystem  = this.getControl("scoresystem");
                    // String.valueOf turns a null value into "null", so an empty flag counts as
                    // off rather than throwing.
                    if (HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismpsopexchange"))) || HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.TRUE, "scoresystem");
                        scoreSystem.setMustInput(true);
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "scoresystem");
                        if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                            this.getModel().setValue("scoresystem",null);
                        }
                    }
                }
            } else if (HRStringUtils.equals(propertyChangedArgs.getProperty().getName(), "ismplevelexchange")) {
                // In the aggregation case, this adds to the ismpsopexchange handling: mplevelset
                // is initialised to SETTINGSELF when the level-exchange flag is on, or to null
                // when it is off, and each field is redrawn after it changes.
                if (this.checkOnlyAggregation() && this.perfsumSelected()) {
                    BasedataEdit scoreSystem  = this.getControl("scoresystem");
                    if (HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismpsopexchange"))) || HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.TRUE, "scoresystem");
                        scoreSystem.setMustInput(true);
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "scoresystem");
                        if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                            this.getModel().setValue("scoresystem",null);
                            this.getView().updateView("scoresystem");
                        }
                    }
                    if (HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        this.getModel().initValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
                        this.getView().updateView("mplevelset");
                    } else {
                        this.getModel().initValue("mplevelset",null);
                        this.getView().updateView("mplevelset");
                    }
                    // The summary perf level is visible and mandatory only when mplevelset is
                    // SETTINGSELF. Otherwise it is hidden, and it is cleared in ADDNEW status.
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),String.valueOf(getModel().getValue("mplevelset")))) {
                        this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                        BasedataEdit sumperlevel  = this.getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                        DynamicObject scoreSysDym = (DynamicObject) getModel().getValue("scoresystem");
                        if (HRObjectUtils.isEmpty(scoreSysDym)) {
                        }
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                        if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                            this.getModel().setValue("sumperflevel",null);
                            this.getView().updateView("sumperflevel");
                        }
                    }
                } else {
                    // Outside the aggregation case, the level-exchange flag drives the visibility
                    // and must-input state of mplevelset. The summary perf level then follows the
                    // mplevelset value.
                    if (HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.TRUE, "mplevelset");
                        ComboEdit mplevelset  = this.getControl("mplevelset");
                        mplevelset.setMustInput(true);
                        if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),String.valueOf(getModel().getValue("mplevelset")))) {
                            this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                            BasedataEdit sumperlevel  = this.getControl("sumperflevel");
                            sumperlevel.setMustInput(Boolean.TRUE);
                        } else {
                            this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                        }
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "mplevelset");
                        ComboEdit mplevelset  = this.getControl("mplevelset");
                        mplevelset.setMustInput(false);
                        this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                    }

                }
            } else if (HRStringUtils.equals(propertyChangedArgs.getProperty().getName(), "mplevelset")) {
                // The mplevelset handler acts only outside the aggregation case. SETTINGSELF shows
                // sumperflevel as mandatory, KEEPSAME hides it, and any other value leaves its
                // visibility unchanged.
                if (!(this.checkOnlyAggregation() && this.perfsumSelected())) {
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),String.valueOf(getModel().getValue("mplevelset")))) {
                        this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                        BasedataEdit sumperlevel  = this.getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                    } else if (HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(),String.valueOf(getModel().getValue("mplevelset")))) {
                        this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                    }
                }
            }
        }
        // A workflow type switch is handled after the branches above, whatever they did.
        switch (fieldKey) {
            case "epaworkflowtype":
                dealSwitchEpaWorkflowType();
                break;
            default:
                break;
        }
    }

    /**
     * 切换绩效流程类型时重建节点行，并显示/隐藏【绩效流程】的相关tab页签
     */
    protected void dealSwitchEpaWorkflowType()
    {
        // The rows are rebuilt first, from the newly chosen type, before any tab visibility is
        // set.
        initNewEntry();
        String workflowType = (String) getModel().getValue("epaworkflowtype");
        // The process tabs are visible only for type "10".
        boolean flowTabIsVisble = "10".equals(workflowType);
        // Type "20" shows the interview tab and makes its two name and mode fields mandatory. Type
        // "10" or an empty type hides the interview tab and its checkbox. Any other non-empty type
        // leaves the interview controls as they were.
        if ((!"10".equals(workflowType)) && (!HRStringUtils.isEmpty(workflowType))) {
            if ("20".equals(workflowType)) {
                this.getView().setVisible(Boolean.TRUE, "perfinterview");
                //面谈tab 的指定面谈专属名称必填，面谈主持设置方式必填
                setCusNameMust("interviewcustomname", Boolean.TRUE);
                setCusNameMust("interviewsetmode", Boolean.TRUE);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "perfinterview", NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey() });
        }
        // For example, switching to "20" hides flexpanelap1 and the five process tabs, while "10"
        // shows them all.
        this.getView().setVisible(flowTabIsVisble, new String[] { "flexpanelap1", "targetformulate", "evalprocess", "perfsum", "perfcalibration", "resultconfirm" });
    }

    /**
     * 当前页签为绩效评估或目标制定时，判断是否有流程正在编辑，有则提示
     *
     * @return true 有流程正在编辑
     */
    protected boolean isWorkFlowEntriesEdit(String tabId) {
        // 绩效评估/目标制定活动
        if (! Arrays.asList(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
                .contains(Long.parseLong(tabId))){
            // Only the eval-process and target-formulate tab ids are checked; any other numeric id
            // returns false at once. The id must parse as a long.
            return false;
        }
        // When any flow page is still being edited, a message lists their names joined by line
        // separators, and the method returns true. The get() on the reduced result always has a
        // value because the list is non-empty at that point.
        List<String> workFlowNames = isWorkFlowEntriesEdit();
        if (workFlowNames.size() > 0) {
            String msg = ResManager.loadKDString("正在编辑流程，不支持修改考核活动。",
                    "ActivityPerfWorkFlowEdit_6", "opmc-epa-formplugin", new Object[]{workFlowNames});
            this.getView().showMessage(msg,
                    workFlowNames
                            .stream()
                            .reduce((k, v) -> k + System.lineSeparator() + v)
                            .get(), MessageTypes.Default);
            return true;
        }
        return false;
    }

    /**
     * 绩效流程的流程页签是否存在流程处于编辑状态
     *
     * @return 处于编辑状态的流程名称
     */
    protected List<String> isWorkFlowEntriesEdit() {
        // Page-cache entries keyed with the "workFlowPageId" prefix hold the page ids of opened
        // flow pages.
        List<Map.Entry<String, String>> existPage = getPageCache().getAll().entrySet().stream()
                .filter(e -> e.getKey().startsWith("workFlowPageId"))
                .collect(Collectors.toList());
        List<String> workFlowNames = new ArrayList<>(existPage.size());
        for (Map.Entry<String, String> aPage : existPage) {
            IFormView view = this.getView().getView(aPage.getValue());
            // A cached page id whose view no longer exists is skipped.
            if (null == view) {
                continue;
            }
            BaseShowParameter baseShowParameter = (BaseShowParameter) view.getFormShowParameter();
            // Only pages in EDIT or ADDNEW status count. A missing name is added as a single
            // space, so every editing page still appears in the list.
            if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())
                    || OperationStatus.ADDNEW.equals(baseShowParameter.getStatus())) {
                Object nameValue = view.getModel().getValue("name");
                String value = null == nameValue ? null : nameValue.toString();
                workFlowNames.add(null == value ? " " : value);
            }
        }
        return workFlowNames;
    }

    /**
     * 标签切换
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The eval-process, target-formulate and interview tabs show "flexpanelap7" and build the
        // flow entries for the type that tab maps to. The result-confirm tab hides the panel and
        // builds its own entries. Any other tab only hides the panel.
        String tabName = tabSelectEvent.getTabKey();
        if (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName) || HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName) || HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(), tabName)) {
            this.getView().setVisible(true, "flexpanelap7");
            buildEvalEntryEntity(getWorkflowType(tabName));
        }else if (HRStringUtils.equals(NodeTabMapEnum.RESULT_CONFIRM.getTabName(), tabName)) {
            //结果确认
            this.getView().setVisible(false, "flexpanelap7");
            buildResultConfirmEntity();
        }  else {
            this.getView().setVisible(false, "flexpanelap7");
        }
    }

    /**
     * Returns EDIT only when the form status is not VIEW, the cached "pageStatus" is not "view" in
     * any letter case, and the record status is "A" or "C". Every other combination gives VIEW;
     * for example, status "B" is always VIEW.
     */
    private OperationStatus getAreaStatus() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String pageStatus = this.getView().getPageCache().get("pageStatus");
        String status = (String) this.getModel().getValue("status");
        if ((OperationStatus.VIEW != operationStatus) && (!OperationStatus.VIEW.toString().equalsIgnoreCase(pageStatus))) {
            if (("A".equals(status)) || ("C".equals(status))) {
                return OperationStatus.EDIT;
            }
        }
        return OperationStatus.VIEW;
    }

    /**
     * 初始化新单的流程节点行
     */
    private void initNewEntry() {
        AssessNodeApplicationService assessNodeApplicationService = new AssessNodeApplicationService();
        // All activity nodes are queried, and the row entry is emptied before it is refilled, so
        // switching the type never leaves stale rows behind.
        DynamicObject[] dynamicObjects = assessNodeApplicationService.queryActivityNode();
        IFormView view = this.getView();
        view.getModel().deleteEntryData("entryentity");
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("entryentity").getDynamicObjectType();
        // The collection is fetched after the delete, so rows are added to the emptied entry.
        DynamicObjectCollection entryColl = view.getModel().getEntryEntity("entryentity");
        String workflowType = (String) this.getModel().getValue("epaworkflowtype");
        for (DynamicObject entry : dynamicObjects) {
            DynamicObject entryBbj = new DynamicObject(dynamicObjectType);
            // Type "20" adds only the interview node, selected with settingmode "10", and stops at
            // the first match.
            if("20".equals(workflowType)) {
                if(PassNodeConstants.INTERVIEW_PERFORMANCE.equals(entry.getLong("id"))) {
                    entryBbj.set("node", entry);
                    entryBbj.set("isshow", true);
                    entryBbj.set("settingmode", "10");
                    entryColl.add(entryBbj);
                    break;
                }
            }else if(("10".equals(workflowType) || HRStringUtils.isEmpty(workflowType)) && !PassNodeConstants.INTERVIEW_PERFORMANCE.equals(entry.getLong("id"))) {
                entryBbj.set("node", entry);
                entryBbj.set("isshow", true);
                if(NodeTabMapEnum.EVAL_PROCESS.getNodeNumber().equals(entry.getString("number"))
                        || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeNumber().equals(entry.getString("number"))) {
                    entryBbj.set("settingmode", "10");
                }
                entryColl.add(entryBbj);
            }
        }
        // The entry cache is updated before the grid is redrawn, so the view shows the rebuilt
        // rows.
        view.getModel().updateEntryCache(entryColl);
        view.updateView("entryentity");
    }

    /**
     * Dispatches on the clicked control's key. cardIndex is read once for every click but is used
     * only by the "flowview" branch.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        switch (key) {
            case "vecsetting":
                // The process form opens in ADDNEW only when the cached pageStatus equals
                // "ADDNEW", ignoring case. Any other value, including a missing key, opens it in
                // EDIT.
                String pageStatus = this.getView().getPageCache().get("pageStatus");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_assessprocess");
                if (HRStringUtils.equalsIgnoreCase(OperationStatus.ADDNEW.toString(), pageStatus)) {
                    showParameter.setStatus(OperationStatus.ADDNEW);
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                }
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id "epa_assessprocess" sends the dialog's close to the closedCallBack
                // branch that rebuilds the card configuration and the tabs.
                showParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessprocess"));
                this.getView().showForm(showParameter);
                break;
            case "flowview":
                // cardIndex is a row index into evalentryentity. With nothing cached, nothing
                // opens. A non-numeric or out-of-range value throws.
                if (HRStringUtils.isNotEmpty(cardIndex)) {
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
                    long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
                    // The row id is turned into a version id before viewing. For example, a
                    // flowentry row with flowid 100 and flowvid 205 opens 205, and with no
                    // matching row 100 itself is opened.
                    long vid = getVidByFlowId(flowId);
                    String childrenPageId = showFlowItem(vid, OperationStatus.VIEW, EvalProcessOperationEnum.VIEW);
                    // The returned child page id is registered as a tab item titled with the row's
                    // flowname.
                    ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId, evalEntityList.get(Integer.parseInt(cardIndex)).getString("flowname"));
                }
                break;
            case "nodesettinglab":
                String flag = getPageCache().get("customcontrolap");
                nodeTplClickEvent(flag);
                break;
            case "cardentryinfolap":
                // The "true" flag lasts only while selectEntryEntityItem runs. The
                // epa_act_permissionsetting branch of closedCallBack reads it, and it is reset to
                // "false" right after.
                this.getView().getPageCache().put("clickCardEntry", "true");
                EntryGrid entryGrid = this.getView().getControl("itementryentity");
                int[] rows = entryGrid.getSelectRows();
                // Only the first selected row is used; with no selection nothing is opened, but
                // the flag is still reset.
                if (rows.length > 0) {
                    ActivityTabsUtils.selectEntryEntityItem(this.getView(), this.getView().getPageId(), rows[0], this, false);
                }
                this.getView().getPageCache().put("clickCardEntry", "false");
                break;

            default:
                break;
        }
    }

    // 在子容器中打开流程页面
    protected String showFlowItem(long flowId, OperationStatus value, EvalProcessOperationEnum operationType) {
        // Builds an in-container page aimed at the "children" panel. Its close callback routes to
        // the "epa_assessworkflow" action.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("children");
        baseShowParameter.setStatus(value);
        baseShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity().getPkValue());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
        // A page id is cached only when none exists for this flow yet. New flows all arrive with
        // id 0, so their key gets the current milliseconds inserted, e.g. "workFlowPageId" +
        // millis + "0", giving each new flow its own entry. The key name is passed to the child as
        // workFlowPageIdcacheKey.
        if (HRStringUtils.isEmpty(this.getView().getPageCache().get("workFlowPageId" + flowId))) {
            //处理新增流程状态下flowId都为0的情况
            String keyName = "workFlowPageId" + flowId;
            if (0L == flowId) {
                keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
            }
            this.getView().getPageCache().put(keyName, baseShowParameter.getPageId());
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", keyName);
        }
        // For any status other than ADDNEW, the page id comes from the cache under the plain
        // "workFlowPageId"+flowId key. Reopening an existing flow therefore targets the same child
        // page, and the plain key overrides the cache-key parameter set above.
        if (OperationStatus.ADDNEW != value) {
            baseShowParameter.setPkId(flowId);
            baseShowParameter.setPageId(this.getView().getPageCache().get("workFlowPageId" + flowId));
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", "workFlowPageId" + flowId);
        }
        boolean ref = isAudit();
        baseShowParameter.setCustomParam("tipRef", ref);
        // The lookup returns flowId unchanged when no flowentry row has it as flowid. Callers that
        // already pass a version id therefore get it back as vid.
        long vid = getVidByFlowId(flowId);
        baseShowParameter.setCustomParam("vid", vid);
        // The type is always looked up with an empty string, and isdefault is always false on this
        // path.
        String workflowType = getWorkflowType("");
        baseShowParameter.setCustomParam("flowType", workflowType);
        boolean isDefault = false;
        baseShowParameter.setCustomParam("isdefault", isDefault);
        baseShowParameter.setCustomParam("isFromActivity", "true");
        baseShowParameter.setCustomParam("dynamic_permission_cache_key", getPageCache().get("dynamic_permission_cache_key"));
        baseShowParameter.setCustomParam("operateType", operationType.getOpKey());
        baseShowParameter.setHasRight(true);
        baseShowParameter.setShowTitle(true);
        baseShowParameter.setShowClose(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("94vh");
        baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        this.getView().showForm(baseShowParameter);
        // Hiding "currentap" and showing "children" makes the child page replace the main panel.
        // The returned page id is what callers register as a tab.
        this.getView().setVisible(Boolean.FALSE, "currentap");
        this.getView().setVisible(Boolean.TRUE, new String[]{"children"});
        return baseShowParameter.getPageId();
    }

    // 在子容器中打开流程页面，并传入新的流程方案id
    protected String showFlowItem(long flowId, long procId, OperationStatus value, EvalProcessOperationEnum operationType) {
        // Builds the same page as the three-argument overload and additionally passes procId to
        // the child as "newProcId".
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("children");
        baseShowParameter.setStatus(value);
        baseShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity().getPkValue());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
        if (HRStringUtils.isEmpty(this.getView().getPageCache().get("workFlowPageId" + flowId))) {
            //处理新增流程状态下flowId都为0的情况
            String keyName = "workFlowPageId" + flowId;
            if (0L == flowId) {
                keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
            }
            this.getView().getPageCache().put(keyName, baseShowParameter.getPageId());
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", keyName);
        }
        if (OperationStatus.ADDNEW != value) {
            baseShowParameter.setPkId(flowId);
            baseShowParameter.setPageId(this.getView().getPageCache().get("workFlowPageId" + flowId));
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", "workFlowPageId" + flowId);
        }
        boolean ref = isAudit();
        baseShowParameter.setCustomParam("tipRef", ref);
        long vid = getVidByFlowId(flowId);
        baseShowParameter.setCustomParam("vid", vid);
        String workflowType = getWorkflowType("");
        baseShowParameter.setCustomParam("flowType", workflowType);
        boolean isDefault = false;
        baseShowParameter.setCustomParam("isdefault", isDefault);
        baseShowParameter.setCustomParam("isFromActivity", "true");
        baseShowParameter.setCustomParam("dynamic_permission_cache_key", getPageCache().get("dynamic_permission_cache_key"));
        baseShowParameter.setCustomParam("operateType", operationType.getOpKey());
        baseShowParameter.setCustomParam("newProcId", procId);
        baseShowParameter.setHasRight(true);
        baseShowParameter.setShowTitle(true);
        baseShowParameter.setShowClose(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("94vh");
        baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        this.getView().showForm(baseShowParameter);
        this.getView().setVisible(Boolean.FALSE, "currentap");
        this.getView().setVisible(Boolean.TRUE, new String[]{"children"});
        return baseShowParameter.getPageId();
    }

    // 检查是否没有默认流程
    private boolean checkDefaultFlow(String workflowType) {
        // Returns true when no flowentry row for the mapped pass node is both marked isdefaultflow
        // and not isdelete. For example, type "2" maps to EVALUATE_PERF, and a single default row
        // there that is flagged isdelete still yields true.
        long passnode = changeTypeToPassnode(workflowType);
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
        List<DynamicObject> defaultFlow = dynamicObjects.stream().filter(dy -> dy.getLong("passnode") == passnode).filter(dy -> dy.getBoolean("isdefaultflow"))
                .filter(dy -> !dy.getBoolean("isdelete"))
                .collect(Collectors.toList());
        return defaultFlow.isEmpty();
    }

    /**
     * Maps "1", "2" and "3" to pass-node constants and anything else to 0, which matches only rows
     * whose passnode is 0. A null type throws, since switch on a null String does.
     */
    private long changeTypeToPassnode(String workflowType) {
        long passnode = 0L;
        switch (workflowType) {
            case "1":
                passnode = PassNodeConstants.SET_INDICATOR;
                break;
            case "2":
                passnode = PassNodeConstants.EVALUATE_PERF;
                break;
            case "3":
                passnode = PassNodeConstants.INTERVIEW_PERFORMANCE;
                break;
            default:
                break;
        }
        return passnode;

    }

    // 打开选择变更方式的页面
    protected void showHisFlowItem(long flowId) {
        // Opens the change-style chooser as a floating page, with flowId as boid and
        // "pbs_workflow" as the entity. The "epa_hischangestyle" branch of closedCallBack expects
        // flowid, tempVersionId and radiogroupfield in the returned map.
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_hischangestyle");
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setCustomParam("boid", flowId);
        baseShowParameter.setCustomParam("entityId", "pbs_workflow");
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_hischangestyle"));
        baseShowParameter.setCustomParam("flowType", getWorkflowType(""));
        long vid = getVidByFlowId(flowId);
        baseShowParameter.setCustomParam("vid", vid);
        baseShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity().getPkValue());
        baseShowParameter.setHasRight(true);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Takes the flowvid of the first flowentry row whose flowid matches. A missing row or a
     * flowvid of 0 falls back to flowId, e.g. flowid 100 with flowvid 0 gives 100.
     */
    private long getVidByFlowId(long flowId) {
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
        long vid = dynamicObjects.stream().filter(dy -> dy.getLong("flowid") == flowId).map(dy -> dy.getLong("flowvid")).findFirst().orElse(0L);
        vid = vid == 0 ? flowId : vid;
        return vid;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The return data is cast to HashMap, so a child that returns some other Map type would
        // throw here.
        HashMap returnData = (HashMap) closedCallBackEvent.getReturnData();
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        switch (actionId) {
            case "epa_assessprocess":
                // After the process configuration closes, the card configuration is rebuilt from
                // entryentity before the tabs are redrawn, so the tabs reflect the new settings.
                initCartConfig(this.getModel().getEntryEntity("entryentity"));
                showTabMenu();
                break;
            case "epa_publishconfirm":
                // Publishing runs only when the confirmation page returns data; a cancel returns
                // nothing.
                if (!HRObjectUtils.isEmpty(returnData)) {
                    flowPublish(returnData);
                }
                break;
            case "epa_hischangestyle":
                if (null != returnData) {
                    // flowid is the business id used in the cache key, and tempVersionId is the
                    // version actually opened for editing.
                    Long flowBoId = (Long) returnData.get("flowid");
                    Long flowId = (Long) returnData.get("tempVersionId");
                    String changeStyle = (String) returnData.get("radiogroupfield");
                    DynamicObject currentVersion = null;
                    if (HRStringUtils.equals("1", changeStyle)) {//当前真实版本
                        currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentWorkflow(flowId);
                        // This marker is what flowPublish reads under "radiogroupfield" + the
                        // published flowid. Choosing the temporary style removes it, so a later
                        // publish skips the TO_BE_EFFECT save.
                        this.getView().getPageCache().put("radiogroupfield" + flowBoId, "1");
                    } else { //当前临时版本
                        currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
                        this.getView().getPageCache().remove("radiogroupfield" + flowBoId);
                    }
                    // The chosen version opens in EDIT. The tab title falls back to localized text
                    // when the service finds no version.
                    String childrenPageId = showFlowItem(flowId, OperationStatus.EDIT, EvalProcessOperationEnum.EDIT);
                    String flowname = ResManager.loadKDString("编辑流程信息", "ActivityPerfWorkFlowEdit_7", "opmc-epa-formplugin");
                    if (currentVersion != null) {
                        flowname = currentVersion.getString("name");
                    }
                    ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId, flowname);
                }
                break;
            case "epa_act_permissionsetting":
                String clickCardEntry = this.getView().getPageCache().get("clickCardEntry");
                // The flag set in click tells the tab utility how the permission page was reached;
                // it is cleared afterwards whatever its value.
                ActivityTabsUtils.closeActivityPermissPage(this.getView(), this.getView().getPageId(), 0, clickCardEntry);
                this.getView().getPageCache().put("clickCardEntry", "false");
                break;
            case "epa_selectassfrom":
                // The page is switched to EDIT and refreshed before the return data is checked, so
                // even a cancel leaves it in EDIT with isShowAssForm set to "false".
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                this.getView().updateView();
                this.getView().getPageCache().put("isShowAssForm", "false");
                if (ObjectUtils.isEmpty(returnData)) {
                    return;
                }
                // The selected assessment form is copied for the activity named by the
                // "activity.id" parameter, and only the copy's id is cached as assessFormId.
                Long assessFormId = (Long) returnData.get("assessFormId");
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
                AssessActivityDomainService ASSESS_ACTIVITY_DOMAIN_SERVICE = new AssessActivityDomainService();
                DynamicObject copyAssessForm = ASSESS_ACTIVITY_DOMAIN_SERVICE.copyAssessForm(assessFormId, activityId);
                this.getView().getPageCache().put("assessFormId", String.valueOf(copyAssessForm.getLong("id")));
                break;
            default:
                break;
        }
    }

    /**
     * 流程发布
     *
     * @param hashMap 发布确认页面返回的数据
     */
    private void flowPublish(HashMap hashMap) {
        // Converting through String.valueOf accepts either a Long or a String. A missing flowid
        // becomes "null" and throws NumberFormatException.
        long flowId = Long.parseLong(String.valueOf(hashMap.get("flowid")));
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        // The latest change version is backed up before any status is changed, so the backup holds
        // the state from before publishing.
        DynamicObject currentTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getChangeLastWorkflow(flowId);
        if (null != currentTempWorkflow) {
            copyTemp(currentTempWorkflow);
        }
        String flowDescription = String.valueOf(hashMap.get("flowdescription"));
        // Audit status is read before publishing; when true and the publish succeeds,
        // saveOrPublishFlag+flowId is set to "1".
        boolean tipRef = isAudit();
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getLastWorkflow(flowId);
        String changeStyle = this.getView().getPageCache().get("radiogroupfield" + flowId);
        // With the real-version style, the workflow is first saved as TO_BE_EFFECT. The same
        // object is then set to TEMP and sent through hisVersionChange, so this save must happen
        // before those fields are overwritten.
        if (HRStringUtils.equals("1", changeStyle)) {//当前真实版本
            workflow.set("datastatus", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
            WORK_FLOW_APPLICATION_SERVICE.save(workflow);
        }
        workflow.set("modifytime", new Date());
        workflow.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
        workflow.set("publishstatus", "20");
        workflow.set("changedescription", flowDescription);
        workflow.set("bsed", HRDateTimeUtils.truncateDate(new Date()));// 生效日期取当天
        HisResponse<VersionChangeRespData> response = WORK_FLOW_APPLICATION_SERVICE.hisVersionChange(new DynamicObject[]{workflow}, "pbs_workflow", false);
        // Only a response code equal to the string "200" counts as success. Any other code shows
        // the failure notification and skips the entry save and cache updates.
        if (String.valueOf(200).equals(response.getCode())) {
            if (tipRef) {
                this.getView().getPageCache().put("saveOrPublishFlag" + flowId, "1");
            }
            saveFlowEntry(flowId, null,null,Boolean.TRUE);
            DynamicObject workflowDyn = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowId);
            // Requires the workflow to have at least one entryentity row; flowdefproc is taken
            // from the first one.
            long flowdefproc = ((DynamicObject) workflowDyn.getDynamicObjectCollection("entryentity").get(0)).getLong("flowdefproc");
            // 缓存流程的动态权限配置
            DynamicPermssionConfigCacheUtils.dynamicPermssionConfigCacheHandle(flowId, flowdefproc, this.getView());
            String msg = ResManager.loadKDString("发布成功", "ActivityPerfWorkFlowEdit_8", "opmc-epa-formplugin");
            this.getView().showSuccessNotification(msg);
            // The evaluation entry is rebuilt for the published workflow's type so the cards
            // reflect the new version.
            buildEvalEntryEntity(workflow.getString("workflowtype"));
        } else {
            String msg = ResManager.loadKDString("发布失败", "ActivityPerfWorkFlowEdit_9", "opmc-epa-formplugin");
            this.getView().showErrorNotification(msg);
        }
    }

    /**
     * 将当前临时版本备份为复制临时版，同一流程在本页面只备份一次
     *
     * @param currentTempWorkflow 当前临时版本
     */
    private void copyTemp(DynamicObject currentTempWorkflow) {
        long flowId = currentTempWorkflow.getLong("id");
        // The presence of "copyTempFlowId"+flowId in the page cache is the only guard; once a
        // backup id is stored there, later calls do nothing.
        String backupFlag = this.getView().getPageCache().get("copyTempFlowId" + flowId);
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        if (HRStringUtils.isEmpty(backupFlag)) {
            List<Long> flowIds = new ArrayList<>();
            flowIds.add(flowId);
            // An existing copy-temp record is reused when the service returns one; otherwise an
            // empty object is filled. The current temp version's fields are copied over it in
            // either case.
            DynamicObject copyTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.generateEmptyDynamicObject();
            DynamicObject[] copyTempflows = WORK_FLOW_APPLICATION_SERVICE.getCopyTempWorkflow(flowIds);
            if (copyTempflows.length > 0) {
                copyTempWorkflow = copyTempflows[0];
            }
            HRDynamicObjectUtils.copy(currentTempWorkflow, copyTempWorkflow, true);
            copyTempWorkflow.set("hisversion", "COPYTEMP");
            copyTempWorkflow.set("iscurrentversion", 0);// 复制临时版并不是当前版本，设置为0表示不是
            long currUserId = RequestContext.get().getCurrUserId();
            // boid is set to the current user's id, and sourcevid keeps the original version's
            // boid as the link back.
            copyTempWorkflow.set("boid", currUserId);
            copyTempWorkflow.set("sourcevid", currentTempWorkflow.getLong("boid"));
            // Fresh ids are drawn from t_pbs_workflow and t_pbs_workflowentry and assigned before
            // saving, replacing the ids brought over by the copy.
            long[] workflowIds = DBServiceHelper.genLongIds("t_pbs_workflow", 1);
            long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry",
                    copyTempWorkflow.getDynamicObjectCollection("entryentity").size());
            copyTempWorkflow.set("id", workflowIds[0]);
            DynamicObjectCollection entryentity = copyTempWorkflow.getDynamicObjectCollection("entryentity");
            int entryIndex = 0;
            for (DynamicObject aFlowEntry : entryentity) {
                aFlowEntry.set("id", flowEntryIds[entryIndex]);
                aFlowEntry.set("entryboid", flowEntryIds[entryIndex++]);
                aFlowEntry.set("flowdefproc", aFlowEntry.getLong("flowdefproc"));
            }
            WORK_FLOW_APPLICATION_SERVICE.save(copyTempWorkflow);
            long copyFlowId = copyTempWorkflow.getLong("id");
            // The stored value is the copy's id, and its presence is what blocks further backups
            // of this flow on this page.
            this.getView().getPageCache().put("copyTempFlowId" + flowId, String.valueOf(copyFlowId));
        }
    }

    // 显示页签内容
    private void showTabMenu() {

        // Nothing happens when entryentity is empty; otherwise each row's node visibility is
        // pushed to its tab first.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        if (!HRObjectUtils.isEmpty(dynamicObjectCollection) && dynamicObjectCollection.size() > 0) {
            initCartEntry(dynamicObjectCollection);
            List<Control> checkBoxs = ((Container) this.getControl("flexpanelap_config")).getItems();
            // Counts the controls in flexpanelap_config whose model value is true, e.g. two
            // checked options give count 2.
            long count = checkBoxs.stream().filter(e -> (Boolean) this.getModel().getValue(e.getKey())).count();

            // With no option checked, both the panel and the tab area are hidden and field linkage
            // is skipped.
            if (count == 0) {
                this.getView().setVisible(Boolean.FALSE, "flexpanelap7", "activitycontenttabap");
                return;
            }
            this.getView().setVisible(Boolean.TRUE, "activitycontenttabap");
            Tab tab = this.getControl("activitycontenttabap");
            String tabName = tab.getCurrentTab();
            // The current tab is re-activated so its content is shown again after the tab area
            // becomes visible.
            tab.activeTab(tabName);
            // flexpanelap7 is shown only when exactly two options are checked and the current tab
            // is the evaluation-process or target-formulation tab. This branch never hides it, so
            // otherwise it keeps its earlier visibility.
            if (2 == count && (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName) || HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName))) {
                this.getView().setVisible(Boolean.TRUE, "flexpanelap7");
            }
            fieldLinkage();
        }
    }


    /**
     * Rows without a node are skipped. For the others, the node id serves as the tab id and the
     * row's isshow flag is passed along.
     */
    private void initCartEntry(DynamicObjectCollection collection) {
        for (DynamicObject entry : collection) {
            DynamicObject node = entry.getDynamicObject("node");
            if (HRObjectUtils.isEmpty(node)) {
                continue;
            }
            Long tabId = node.getLong("id");
            setTabCusNameMust(tabId, entry.getBoolean("isshow"));
        }
    }

	/**
	 * Binds configuration checkboxes to workflow nodes. With workflow type "20", only the
	 * interview checkbox is bound: its node row is found by node id, its caption becomes the node
	 * name, and it is checked. Otherwise, every row whose node maps to a checkbox supplies that
	 * checkbox's caption and its "isshow" checked state. The interview checkbox is the exception
	 * and always ends unchecked. The panel is refreshed at the end.
	 */
	protected void initCartConfig(DynamicObjectCollection collection) {
		int index = 0;
		String workflowType = (String) getModel().getValue("epaworkflowtype");
		((Container) getControl("flexpanelap_config")).getItems();
		if ("20".equals(workflowType)) {
			if (null != collection && collection.size() > 0) {
				DynamicObject interviewDy = collection.stream().filter(
						dynamicObject -> dynamicObject.getDynamicObject("node").getLong("id") == NodeToCheckBoxEnum.PERF_INTERVIEW.getNodeId().longValue())
						.findFirst()
						.orElse(null);
				// The page cache maps the checkbox key to the node id as a string, so later
				// handlers can recover the node from the checkbox.
				getPageCache().put(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(),
						NodeToCheckBoxEnum.PERF_INTERVIEW.getNodeId().toString());
				FieldEdit checkbox = (FieldEdit) getControl(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey());
				checkbox.setCaption(new LocaleString(interviewDy.getDynamicObject("node").getString("name")));
			}
			// This sits outside the null/size check, so the interview checkbox is checked even
			// when the collection is empty.
			getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), Boolean.TRUE);
		} else {
			for (DynamicObject entry : collection) {
				DynamicObject node = entry.getDynamicObject("node");
				// Rows without a node are skipped before node.getLong is reached.
				if (HRObjectUtils.isEmpty(node)) {
					continue;
				}
				// A node with no mapped checkbox yields an empty key and is ignored.
				String checkBoxKeyByNodeId = NodeCheckBoxMapUtils.getCheckBoxKeyByNodeId(node.getLong("id"));
				if (HRStringUtils.isNotEmpty(checkBoxKeyByNodeId)) {
					FieldEdit checkbox = (FieldEdit) getControl(checkBoxKeyByNodeId);
					getPageCache().put(checkbox.getKey(), node.getString("id"));
					checkbox.setCaption(new LocaleString(node.getString("name")));
					// In this branch the interview checkbox is unchecked whatever its "isshow"
					// says.
					if (NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey().equals(checkbox.getKey())) {
						getModel().setValue(checkbox.getKey(), Boolean.FALSE);
						continue;
					}
					getModel().setValue(checkbox.getKey(), entry.getBoolean("isshow"));
				}
			}
			// Repeats the unchecked state after the loop, so it also holds when no row maps to the
			// interview checkbox.
			getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), Boolean.FALSE);
		}
		// Refreshes the panel so the new captions and values reach the client.
		getView().updateView("flexpanelap_config");
	}

	/**
	 * Compares tabId with the node ids in NodeTabMapEnum and runs that tab's default-setting
	 * method; an unmatched id does nothing. tabId must be non-null because equals is called on it.
	 */
	private void setTabDefaultValue(Long tabId) {
		if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
			// 目标设定
			setTargetFormulateDefault();
		} else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
			// 绩效校准
			setPerfCalibrationDefault();
		} else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
			// 结果确认
			setResultConfirmDefault();
		} else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
			// 绩效评估
			setEvalProcessDefault();
		} else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
			// 绩效汇总
			setPerfSumDefault();
		} else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
			// 绩效面谈
			setPerfInterviewDefault();
		}
	}

	/**
	 * @description: 设置绩效面谈默认名称
	 */
	private void setPerfInterviewDefault() {
		IDataModel iDataModel = getView().getModel();
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream().filter(dyc -> HRObjectUtils.equals(Long.valueOf(dyc.getDynamicObject("node").getLong("id")), NodeTabMapEnum.PERF_INTERVIEW.getNodeId()))
				.findFirst()
				.ifPresent(dynamicObject -> {
					iDataModel.setValue("interviewcustomname", dynamicObject.getDynamicObject("node").getString("name"));
					iDataModel.setValue("interviewsetmode", dynamicObject.get("settingmode"));
				});
		getView().updateView(NodeTabMapEnum.PERF_INTERVIEW.getTabName());
	}

	/**
	 * Applies one flag to a node's custom-name field, to its set-mode field for the target,
	 * evaluation and interview nodes, and to the visibility of that node's tab. As a result, these
	 * fields are required exactly when their tab is shown.
	 */
	private void setTabCusNameMust(Long tabId, Boolean flag) {
		if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
			// 目标设定
			setCusNameMust("targetcustomname", flag);
			setCusNameMust("targetsetmode", flag);
			getView().setVisible(flag, new String[] { NodeTabMapEnum.TARGET_FORMU_LATE.getTabName() });
		} else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
			// 绩效校准
			setCusNameMust("perfcustomname", flag);
			getView().setVisible(flag, new String[] { NodeTabMapEnum.PERF_CALIBRATION.getTabName() });
		} else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
			// 结果确认
			setCusNameMust("resultcustomname", flag);
			getView().setVisible(flag, new String[] { NodeTabMapEnum.RESULT_CONFIRM.getTabName() });
		} else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
			// 绩效评估
			setCusNameMust("evalcustomname", flag);
			setCusNameMust("evalsetmode", flag);
			getView().setVisible(flag, new String[] { NodeTabMapEnum.EVAL_PROCESS.getTabName() });
		} else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
			// 绩效汇总
			setCusNameMust("sumcustomname", flag);
			getView().setVisible(flag, new String[] { NodeTabMapEnum.PERF_SUM.getTabName() });
		} else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
			// 绩效面谈
			setCusNameMust("interviewcustomname", flag);
			setCusNameMust("interviewsetmode", flag);
			getView().setVisible(flag, new String[] { NodeTabMapEnum.PERF_INTERVIEW.getTabName() });
		}
	}

	/**
	 * Changes the must-input flag and refreshes that control so the client shows the change.
	 */
	private void setCusNameMust(String key, Boolean flag) {
		FieldEdit cusName = (FieldEdit) this.getControl(key);
		cusName.setMustInput(flag);
		getView().updateView(key);
	}

	/**
	 * 行点击事件
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Only the two named card entries are handled; clicks on any other entry fall through with
		// no effect.
		CardEntry entry = (CardEntry) evt.getSource();
		switch (entry.getEntryKey()) {
			case "evalentryentity":
				//绩效的点击事件
				clickEvalEntryEntity(evt);
				break;
			case "resultconfirmentry":
				clickResultConfirmEntity(evt);
				break;
			default:
				break;
		}

	}

	/**
	 * Stores the clicked result-confirmation row index as a string under "cardprocindex",
	 * replacing the previous value.
	 */
	private void clickResultConfirmEntity(RowClickEvent evt) {
		int row = evt.getRow();
		this.getView().getPageCache().remove("cardprocindex");
		this.getView().getPageCache().put("cardprocindex", String.valueOf(row));
	}

	/**
	 * Stores the clicked evaluation row index as a string under "cardIndex", replacing the
	 * previous value.
	 */
	private void clickEvalEntryEntity(RowClickEvent evt) {
		int row = evt.getRow();
		this.getView().getPageCache().remove("cardIndex");
		this.getView().getPageCache().put("cardIndex", String.valueOf(row));
	}

	/**
	 * For each enabled process definition, collects the model id, the localized name and the node
	 * chain. It then clears the entry and writes one row per definition, in the same order. When
	 * there are no definitions, the entry is left empty and the "existResultConfirmFlow" flag is
	 * not set.
	 */
	private void buildResultConfirmEntity() {
		List<Map<String, Object>> epaPerfProcDefResult = getEnabledProcDefByEntityNumber();
		List<Map<String, Object>> perfResultWf = new LinkedList<Map<String, Object>>();
		for (Map<String, Object> proc : epaPerfProcDefResult) {
			String number = (String) proc.get("key");
			Long modelId = (Long) proc.get("modelid");
			JSONObject nameObj = (JSONObject) proc.get("name");
			// The name is a JSON object keyed by language code; the current language's text is
			// taken, and fastjson returns null when that key is absent.
			String procName = nameObj.getString(Lang.get().toString());
			Map<String, Object> procInfo = new HashMap<String, Object>();
			procInfo.put("entryboidmodelid", modelId);
			procInfo.put("rcflowname", procName);
			// Adds "rcprocessinfo" and "rcnodes" to procInfo.
			getProcessElements(procInfo, number);
			perfResultWf.add(procInfo);
		}
		// Clears the entry first so rows from a previous build do not remain.
		this.getModel().deleteEntryData("resultconfirmentry");
		if (!perfResultWf.isEmpty()) {
			// Set to "1" only when at least one definition exists; it is never removed here.
			getView().getPageCache().put("existResultConfirmFlow", "1");
			this.getModel().batchCreateNewEntryRow("resultconfirmentry", perfResultWf.size());
			for (int i = 0; i < perfResultWf.size(); i++) {
				Map<String, Object> procInfo = perfResultWf.get(i);
				this.getModel().setValue("entryboidmodelid", procInfo.get("entryboidmodelid"), i);
				this.getModel().setValue("rcflowname", procInfo.get("rcflowname"), i);
				this.getModel().setValue("rcprocessinfo", procInfo.get("rcprocessinfo"), i);
				this.getModel().setValue("rcnodes", procInfo.get("rcnodes"), i);
			}
		}
	}

	/**
	 * Returns the enabled process definitions bound to the entity "epa_actevalobj_confirm".
	 */
	private List<Map<String, Object>> getEnabledProcDefByEntityNumber() {
		return WorkflowServiceHelper.getEnabledProcDefByEntityNumber("epa_actevalobj_confirm");
	}

	/**
	 * Skips non-node elements and starts from the first node of type StartSignalEvent. Every name
	 * is written with a leading separator, so the first "→" is stripped afterwards. Example:
	 * start→A→B→end gives "A→B" with rcnodes 2. Without a start signal event the result is "" and
	 * 0.
	 */
	private void getProcessElements(Map<String, Object> procInfo, String number) {
		List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(number, null);
		List<String> nodes = new LinkedList<String>();
		StringBuilder buffer = new StringBuilder();
		for (WFFlowElement wfFlowElement : elements) {
			if (!(wfFlowElement instanceof WFFlowNode)) {
				continue;
			}
			WFFlowNode wfFlowNode = (WFFlowNode) wfFlowElement;
			String nodeType = wfFlowNode.getType();
			if (HRStringUtils.equals("StartSignalEvent", nodeType)) {
				List<WFFlowNode> nextNodes = wfFlowNode.getNextNodes();
				this.deepGetNodes(nodes, buffer, nextNodes);
				break;
			}
		}

		String nodeLinkStr = buffer.toString();
		nodeLinkStr = nodeLinkStr.replaceFirst("→", "");
		procInfo.put("rcprocessinfo", nodeLinkStr);
		procInfo.put("rcnodes", nodes.size());
	}

	/**
	 * Recursive walk over the successors of the current node. With one successor, it stops at
	 * EndNoneEvent or appends the name and continues. With several, each is treated as a parallel
	 * branch: the first is prefixed "→" and the rest "/", and deepLinkNodes extends each branch up
	 * to the join node. The join node is then appended once and the walk continues from it. Zero
	 * successors end the walk. Example: successors B and C, with B→B2→D, C→D, and D having two
	 * incoming flows, append "→B→B2/C→D".
	 */
	private void deepGetNodes(List<String> nodes, StringBuilder buffer,
							  List<WFFlowNode> nextNodes) {
		int size = nextNodes.size();
		if (size == 1) {
			WFFlowNode node = nextNodes.get(0);
			String nodeType = node.getType();
			if (HRStringUtils.equals("EndNoneEvent", nodeType)) {
				return;
			}
			String nextNodeName = node.getName().getLocaleValue();
			nodes.add(nextNodeName);
			buffer.append("→").append(nextNodeName);
			deepGetNodes(nodes, buffer, node.getNextNodes());
		} else if (size > 1) {
			WFFlowNode commonNode = this.checkCommonNode(nextNodes);
			// An empty number is used when no join node exists, so deepLinkNodes then stops only
			// at end events.
			String commonNodeNumber = null != commonNode ? commonNode.getNumber() : "";

			for (int i = 0; i < nextNodes.size(); i++) {
				WFFlowNode node = nextNodes.get(i);
				String nextNodeName = node.getName().getLocaleValue();
				nodes.add(nextNodeName);
				if (i == 0) {
					buffer.append("→");
				} else {
					buffer.append("/");
				}
				buffer.append(nextNodeName);
				deepLinkNodes(nodes, buffer, node.getNextNodes(), commonNodeNumber);
			}

			// Without a join node, or when the join is the end event, the walk stops after the
			// branches.
			if (null != commonNode && !HRStringUtils.equals("EndNoneEvent", commonNode.getType())) {
				String nodeName = commonNode.getName().getLocaleValue();
				nodes.add(nodeName);
				buffer.append("→").append(nodeName);
				deepGetNodes(nodes, buffer, commonNode.getNextNodes());
			}
		}
	}

	/**
	 * Finds where the branches converge, meaning the first node whose incoming-flow count equals
	 * the branch count. Only the first branch is inspected: its first node, then its
	 * single-successor chain. Example: two branches with the first being B→B2→D, where D has two
	 * incoming flows, returns D. The list must be non-empty because of get(0).
	 */
	private WFFlowNode checkCommonNode(List<WFFlowNode> nodes) {
		WFFlowNode commonNode = null;
		int inComings = nodes.size();
		WFFlowNode node = nodes.get(0);
		Map<String, WFSequenceFlow> incomingsMap = node.getIncomings();
		if (incomingsMap.size() == inComings) {
			commonNode = node;
		} else {
			WFFlowNode common = deepCheckLink(inComings, node.getNextNodes());
			commonNode = common;
		}
		return commonNode;
	}

	/**
	 * Follows the chain while each node has exactly one successor, returning null at a fork or a
	 * dead end.
	 */
	private WFFlowNode deepCheckLink(int inComings, List<WFFlowNode> nodes) {

		if (nodes.size() == 1) {
			WFFlowNode node = nodes.get(0);
			Map<String, WFSequenceFlow> incomingsMap = node.getIncomings();
			if (incomingsMap.size() == inComings) {
				return node;
			} else {
				return deepCheckLink(inComings, node.getNextNodes());
			}
		}

		return null;
	}

	/**
	 * Extends one branch by following only the first successor each time. It stops before the join
	 * node, matched by number, or before an end event, so deepGetNodes appends the join node once
	 * rather than once per branch.
	 */
	private void deepLinkNodes(List<String> nodes, StringBuilder buffer,
							   List<WFFlowNode> nextNodes, String commonNodeNumber) {

		if (!nextNodes.isEmpty()) {
			WFFlowNode node = nextNodes.get(0);
			String nextNodeNumber = node.getNumber();
			if (HRStringUtils.equals(commonNodeNumber, nextNodeNumber)
					|| HRStringUtils.equals("EndNoneEvent", node.getType())) {
				return;
			}
			String nextNodeName = node.getName().getLocaleValue();
			nodes.add(nextNodeName);
			buffer.append("→").append(nextNodeName);
			deepLinkNodes(nodes, buffer, node.getNextNodes(), commonNodeNumber);
		}
	}

	/**
	 * 构建评估流程 实体
	 */
	public void buildEvalEntryEntity(String flowType) {
		// Rebuilds "evalentryentity" from the workflows referenced by "flowentry" whose
		// workflowtype equals flowType; with no flowentry rows the entry is only cleared.
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
		if (dynamicObjects.isEmpty()) {
			this.getModel().deleteEntryData("evalentryentity");
			return;
		}
		//获取工作流
		DynamicObject[] workflows = getAllWorkFlows(dynamicObjects);
		// Clears old rows before any new ones are created, including when no workflow matches the
		// type.
		this.getModel().deleteEntryData("evalentryentity");
		List<DynamicObject> workflowList = Arrays.asList(workflows)
				.stream()
				.filter(p -> p.getString("workflowtype").equals(flowType))
				.collect(Collectors.toList());
		if (workflowList.isEmpty()) {
			return;
		}
		List<PerfworkflowBO> bos = new ArrayList<>(workflowList.size());
		for (DynamicObject workflow : workflowList) {
			// Workflows without a name produce no row.
			if (HRStringUtils.isEmpty(workflow.getString("name"))) {
				continue;
			}
			PerfworkflowBO bo = new PerfworkflowBO();
			// Audit views use "boid" as the row id, other views use "id". The same value is
			// matched against "flowid" and later parsed as a long, so it must be numeric.
			String id = isAudit() ? workflow.getString("boid") : workflow.getString("id");
			bo.setId(id);
			bo.setFlowName(workflow.getString("name"));
			bo.setProcessInfo(workflow.getString("processinfo"));
			bo.setNodes(workflow.getString("nodenum"));
			bo.setMatrix(workflow.getBoolean("ismatrix"));
			bo.setPublish("20".equals(workflow.getString("publishstatus")));
			// Finds the flowentry row whose flowid, as a string, equals the chosen id. When none
			// matches, the default and available flags are not set here.
			DynamicObject object = (DynamicObject) dynamicObjects.stream()
					.filter(obj -> StringUtils.equals(obj.get("flowid").toString(), id))
					.findFirst()
					.orElse(null);
			if (object != null) {
				bo.setDefault(object.getBoolean("isdefaultflow"));
				bo.setAvailable(object.getBoolean("isenable"));
				// Rows marked "isdelete" are dropped after their flags are read.
				if (object.getBoolean("isdelete")) {
					continue;
				}
			}
			// Every row gets an edit flag from the current area status.
			OperationStatus areaStatus = getAreaStatus();
			if (OperationStatus.EDIT == areaStatus) {
				bo.setEdit(true);
			} else {
				bo.setEdit(false);
			}
			bos.add(bo);
		}
		//排序：1、默认流程  2、可用  3、已发布
		bos.sort(Comparator.comparing(PerfworkflowBO::isDefault)
				.thenComparing(PerfworkflowBO::isAvailable)
				.thenComparing(PerfworkflowBO::isPublish)
				.reversed());
		// The sort above compares booleans with false before true and reverses the whole chain, so
		// default flows come first, then available ones, then published ones. Example: a default
		// but unavailable flow ranks above a non-default, available, published flow.
		if (bos.size() > 0) {
			this.getModel().batchCreateNewEntryRow("evalentryentity", bos.size());
		}
		// Keyed by entry row index so the custom control can attach data to each card row.
		Map<Integer, List<Map<String, String>>> moreOpApData = new HashMap<>(16);
		for (int i = 0; i < bos.size(); i++) {
			PerfworkflowBO bo = bos.get(i);
			((DynamicObject) this.getModel().getEntryEntity("evalentryentity").get(i)).set("id", bo.getId());
			// Row i matches bos[i] because the rows were created in one batch after sorting; the
			// id was written straight onto the row object just above.
			this.getModel().setValue("flowname", bo.getFlowName(), i);
			this.getModel().setValue("processinfo", bo.getProcessInfo(), i);
			this.getModel().setValue("nodes", bo.getNodes(), i);
			this.getModel().setValue("ismatrix", bo.isMatrix(), i);
			this.getModel().setValue("ispublish", bo.isPublish(), i);
			this.getModel().setValue("isdefault", bo.isDefault(), i);
			this.getModel().setValue("isavailable", bo.isAvailable(), i);
			this.getModel().setValue("isedit", bo.isEdit(), i);
			// Rows whose flow has in-hand or completed processes are additionally marked used.
			if (isFlowHaveInHandCompleteProc(Long.parseLong(bo.getId()))) {
				bo.setUsed(true);
				this.getModel().setValue("isused", Boolean.TRUE, i);
			}
			moreOpApData.put(i, setMoreOpApData(bo));
		}
		// Hands the per-row data map to the "moreopap" custom control in one call.
		CustomControl objOpAp = (CustomControl) getView().getControl("moreopap");
		objOpAp.setData(moreOpApData);
	}

	/**
	 * Picks the ids used to load workflow records, keeping flowentry order. Example: flowid 100
	 * with flowvid 0 resolves to 100. Flowvid 205 with no save/publish flag and no temp flow
	 * resolves to 205, and resolves to 100 once the flow is flagged as saved. History pages load
	 * by flow ids instead of these version ids.
	 */
	protected DynamicObject[] getAllWorkFlows(DynamicObjectCollection dynamicObjects) {
		List<Long> flowIds = dynamicObjects.stream()
				.map(dynamicObject -> dynamicObject.getLong("flowid"))
				.collect(Collectors.toList());
		List<Long> flowVids = dynamicObjects.stream()
				.map(dynamicObject -> {
					//版本id为空、保存或发布过、或存在临时流程时,取id
					long vid = dynamicObject.getLong("flowvid");
					long flowId = dynamicObject.getLong("flowid");
					// The conditions short-circuit, so hasTempFlow, which may call the service,
					// runs only when the version id is non-zero and the save/publish flag is
					// absent.
					vid = vid != 0 && !isSaveOrPublish(flowId) && !hasTempFlow(flowId) ? vid : flowId;
					return vid;
				})
				.collect(Collectors.toList());
		WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
		return isHisActionPage() ? WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds) :
				WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVid(flowVids);
	}

	/**
	 * 当前编辑的流程是否保存或发布过
	 */
	protected boolean isSaveOrPublish(long flowId) {
		// Only the exact value "1" under "saveOrPublishFlag" plus the flow id counts.
		String flag = getView().getPageCache().get("saveOrPublishFlag" + flowId);
		return HRStringUtils.equals("1", flag);
	}

	/**
	 * 是否复制流程
	 */
	private boolean isCopyFlow(long flowId) {
		// Any non-empty value under "copyTempFlowId" plus the flow id counts.
		String copyFlowId = getView().getPageCache().get("copyTempFlowId" + flowId);
		return HRStringUtils.isNotEmpty(copyFlowId);
	}

	/**
	 * 是否存在保存或生效过的工作流
	 *
	 * @return true 存在保存或生效过的工作流
	 */
	protected boolean isHisVersionTemp(long flowId) {
		// Only queries in EDIT status; in any other status it returns false. A positive result is
		// cached under "hadPublishFlowId" plus the flow id, but a negative one is not, so the
		// service is asked again on each call until a workflow exists.
		OperationStatus areaStatus = getAreaStatus();
		boolean isPublihFlow = false;
		if (OperationStatus.EDIT == areaStatus) {
			String isBackup = getView().getPageCache().get("hadPublishFlowId" + flowId);
			if (HRStringUtils.isEmpty(isBackup)) {
				WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
				DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getSaveOrEffWorkflows(flowId);
				if (!HRObjectUtils.isEmpty(tempWorkflow)) {
					isPublihFlow = true;
					getView().getPageCache().put("hadPublishFlowId" + flowId, "1");
				}
			} else {
				isPublihFlow = true;
			}
		}
		return isPublihFlow;
	}

	/**
	 * 是否存在临时流程
	 */
	private boolean hasTempFlow(long flowId) {
		// Same scheme as isHisVersionTemp, checking for a current temporary workflow and caching
		// only positive results under "hadTempFlowData" plus the flow id.
		OperationStatus areaStatus = getAreaStatus();
		boolean hasTempFlow = false;

		if (OperationStatus.EDIT == areaStatus) {
			String isBackup = getView().getPageCache().get("hadTempFlowData" + flowId);
			if (HRStringUtils.isEmpty(isBackup)) {
				WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
				DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
				if (!HRObjectUtils.isEmpty(tempWorkflow)) {
					hasTempFlow = true;
					getView().getPageCache().put("hadTempFlowData" + flowId, "1");
				}
			} else {
				hasTempFlow = true;
			}
		}
		return hasTempFlow;
	}

	/**
	 * 是否是查看审核页面
	 */
	protected boolean isAudit() {
		// True when the entity status is "C" or the "his_action" parameter is one of four page
		// values.
		String ruleStatus = getModel().getDataEntity().getString("status");
		String auditStatus = (String) getView().getFormShowParameter().getCustomParam("his_action");
		return "C".equals(ruleStatus) || "open_data_page".equals(auditStatus) ||
				"open_insert_data_page".equals(auditStatus)
				|| "modify_data_page".equals(auditStatus) || "open_revise_page".equals(auditStatus);
	}

	/**
	 * 是否是历史版本查看页面
	 */
	private boolean isHisActionPage() {
		// Requires both datastatus "-3" and one of three "his_action" values; "open_revise_page",
		// which counts for isAudit, does not count here.
		String datastatus = getModel().getDataEntity().getString("datastatus");
		String auditStatus = (String) getView().getFormShowParameter().getCustomParam("his_action");
		return HRStringUtils.equals("-3", datastatus) && ("open_data_page".equals(auditStatus) ||
				"open_insert_data_page".equals(auditStatus) || "modify_data_page".equals(auditStatus));
	}

    /**
     * 设置更多操作菜单
     */
    private List<Map<String,String>> setMoreOpApData(PerfworkflowBO bo) {
        // Starts from the operations EvalProcessOperationEnum allows for the state held in bo.
        List<EvalProcessOperationEnum> operationList = EvalProcessOperationEnum.getListByBo(bo);
        // 设置了表单权限后，部分操作应该隐藏
        OperationStatus areaStatus = getAreaStatus();
        // In VIEW area status the list is replaced outright: only VIEW, plus PERM_CONFIG when the
        // flow is both published and available, so a read-only page can still open permission
        // settings of a live flow.
        if (areaStatus == OperationStatus.VIEW) {
            operationList = new ArrayList<>(10);
            operationList.add(EvalProcessOperationEnum.VIEW);
            if (bo.isPublish() && bo.isAvailable()) {
                operationList.add(EvalProcessOperationEnum.PERM_CONFIG);
            }
        }
        // Each operation becomes a two-entry map with its display name under "key" and its
        // operation key under "value".
        List<Map<String,String>>  opData = new ArrayList<>(16);
        Map<String, String> map;
        for (EvalProcessOperationEnum okrOperationEnum : operationList) {
            map = Maps.newHashMapWithExpectedSize(2);
            map.put("key", okrOperationEnum.getOpName());
            map.put("value", okrOperationEnum.getOpKey());
            opData.add(map);
        }
        return opData;
    }

    /**
     *节点模板点击事件
     **/
    protected void nodeTplClickEvent(String flag){
        // The flag is the panel's current state: "true" means it is open, so the click closes it;
        // any other value opens it.
        if (HRStringUtils.equals(flag,"true")){
            //关闭
            this.closeNodeTpl();
        }else{
            //打开模板
            this.openNodeTpl();
        }
    }
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // In EDIT status the whole event is dropped when the activity workflow permission check
        // fails; other statuses skip the check.
        if (OperationStatus.EDIT == this.getAreaStatus() && !AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(getView())) {
            return;
        }
        if (HRStringUtils.equals(e.getKey(), "customcontrolap")) {
            // The raw event argument is cached first; openNodeTpl or closeNodeTpl then overwrite
            // the same key with the new state.
            this.getPageCache().put("customcontrolap", e.getEventArgs());
            //节点模板点击事件
            this.nodeTplClickEvent(e.getEventArgs());
        }
        else if (HRStringUtils.equals(e.getKey(), "moreopap")) {
            // The payload is JSON carrying the operation key under "eventArgs" and the clicked row
            // index under "rk"; fastjson's getIntValue yields 0 when "rk" is absent, which selects
            // the first card.
            JSONObject jsonObject = JSON.parseObject(e.getEventArgs());
            String eventArgs = jsonObject.getString("eventArgs");
            int index = jsonObject.getIntValue("rk");
            // Cached so the handlers below can find the same evalentryentity row again.
            getView().getPageCache().put("cardIndex",String.valueOf(index));
            EvalProcessOperationEnum operation = EvalProcessOperationEnum.getOperation(eventArgs);
            // The flow id comes from the clicked row of the source view's model; an index past the
            // end of the entry throws.
            long flowId= ((DynamicObject)((FormView)e.getSource()).getModel().getEntryEntity("evalentryentity").get(index)).getLong("id");
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE=new WorkFlowApplicationService();
            DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
            // VIEW and PUBLISH ignore the loaded workflow and work from the cached cardIndex
            // instead; operations without a case do nothing.
            switch (operation) {
                case EDIT:
                    this.editFlow(workflow);
                    break;
                case VIEW:
                    this.viewFlow();
                    break;
                case PUBLISH:
                    this.publishFlow();
                    break;
                case START:
                    this.startFlow(workflow);
                    break;
                case BAN:
                    this.banFlow(workflow);
                    break;
                case DEFAULT:
                    this.setFlowDefault(workflow);
                    break;
                case COPY:
                    this.copyFlow(workflow);
                    break;
                case PERM_CONFIG:
                    this.permConfigFlow(workflow);
                    break;
                case DELETE:
                    this.deleteFlow(workflow);
                    break;
                default:
            }
        }

    }



   private void openNodeTpl(){
       // The open state is cached before the control is told to show itself, keeping the cache in
       // step with the control.
       this.getPageCache().put("customcontrolap","true");
       Map<String,Object>map=new HashMap<>();
       CustomControl customcontrol = this.getView().getControl("customcontrolap");
       map.put("show","true");
       // A fresh timestamp makes every payload differ from the previous one, even when two clicks
       // send the same show value.
       map.put("date",new java.util.Date());
       customcontrol.setData(map);
    }
    private void closeNodeTpl() {
        this.getPageCache().put("customcontrolap", "false");
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String,Object>map=new HashMap<>();
        map.put("show","false");
        map.put("date",new java.util.Date());
        customcontrol.setData(map);
    }

    /**
     * 更新当前页面已加载的流程分录
     */
    private void saveFlowEntry(long flowId, Boolean isDefault, Boolean enable, Boolean isChange) {
        // Null Boolean arguments mean "leave that field as it is"; only non-null ones are written
        // to the matching entry.
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        String workflowType = this.getWorkflowType("");
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE=new WorkFlowApplicationService();
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
        // A default is derived only when the caller gave none and checkDefaultFlow accepts the
        // workflow type: publishstatus "20" makes it TRUE, any other status leaves it null.
        if (isDefault == null && this.checkDefaultFlow(workflowType)) {
            // 未指定是否默认时，发布状态为20的流程设为默认流程
            String publishstatus = workflow.getString("publishstatus");
            if (HRStringUtils.equals(publishstatus, "20")) {
                isDefault = Boolean.TRUE;
            }
        }

        // Only the first entry whose flowid matches is updated; with no match nothing changes and
        // the view is not refreshed.
        Optional<DynamicObject> first = flowentry.stream().filter(e -> e.getLong("flowid") == flowId).findFirst();
        if (first.isPresent()) {
            DynamicObject entry = first.get();
            if (isChange != null && isChange) {
                // When the flow is marked changed, the entry's version id is moved to the
                // workflow's sourcevid.
                entry.set("flowvid", workflow.getLong("sourcevid"));
            }
            if (null != enable) {
                entry.set("isenable", enable);
            }
            // Keeps one default flow per node: every entry sharing the target's passnode, the
            // target included, loses its default flag before the target gets it again below.
            if (null != isDefault && isDefault) {
                for (DynamicObject aEntry : flowentry) {
                    if (entry.getLong("passnode") == aEntry.getLong("passnode")) {
                        if(aEntry.getBoolean("isdefaultflow")) {
                            aEntry.set("isdefaultflow", Boolean.FALSE);
                        }
                    }
                }
            }
            if (null != isDefault) {
                entry.set("isdefaultflow", isDefault);
            }
            if (null != isChange) {
                entry.set("ischange", isChange);
            }
            // Marks in the page cache that flowentry now differs from what was loaded, then
            // redraws that entry.
            this.getPageCache().put("change_entity_flag", "yes");
            this.getView().updateView("flowentry");
        }
    }

    private boolean isFlowHaveInHandCompleteProc(Long flowId) {
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE=new WorkFlowApplicationService();
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
        DynamicObjectCollection workflowEntry = workflow.getDynamicObjectCollection("entryentity");
        // The activity id is read from the form's custom parameters and cast to Long.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        // Only the first workflow entry's process definition is checked; a workflow with an empty
        // entry would throw here.
        Long procdefId = ((DynamicObject) workflowEntry.get(0)).getLong("flowdefproc");
        // Procs of this activity and process definition that are in hand or complete, mapped next
        // to their evaluation objects.
        DynamicObject[] procs = WORK_FLOW_APPLICATION_SERVICE.haveInHandCompleteProcs(activityId, procdefId);
        IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE=new EPAActevalobjServiceImpl();
        DynamicObject[] actevalObjs = EPA_ACTEVAOBJ_SERVICE.getActevalobjArrayById(Arrays.stream(procs).map(proc -> proc.getLong("actevalobj")).collect(Collectors.toList()));
        // Distinct values of the "assessstaus" field across all evaluation objects found.
        Set<String> assessStatus = Arrays.stream(actevalObjs).map(act -> act.getString("assessstaus")).collect(Collectors.toSet());
        // Returns false when every object is in status "40" or any object is in "10"; for example
        // {"40"} or {"10","30"} give false, while {"30","40"} goes on.
        if ((assessStatus.size() == 1 && assessStatus.contains("40")) || assessStatus.contains("10")) {
            return Boolean.FALSE;
        }
        // 流程没有被任何考核对象使用，返回false
        if (assessStatus.size()==0){
            return Boolean.FALSE;
        }
        // Reached only with at least one status, so the answer hinges on procs being non-empty.
        return procs.length > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    //编辑流程
    protected void editFlow(DynamicObject workflow) {
        // The flow id is re-read from the cached card row rather than taken from the workflow
        // argument.
        DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        long flowId = ((DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex))).getLong("id");
        // 获取当前记录是否是历史版本
        boolean isHisVersionTemp = this.isHisVersionTemp(flowId);
        // 获取是否存在待审核的单据
        boolean ref = this.isAudit();
        // The history-version page opens only when all three hold: the flow is a historic version,
        // an audit is pending, and it is not saved or published; otherwise the normal edit page
        // opens.
        if (isHisVersionTemp && ref && !this.isSaveOrPublish(flowId)) {
            this.showHisFlowItem(flowId);
        } else {
            // Process definition id of the first workflow entry, or 0 when the workflow has no
            // entries.
            Long procDefId = workflow.getDynamicObjectCollection("entryentity").isEmpty() ? 0L
                    : ((DynamicObject) workflow.getDynamicObjectCollection("entryentity").get(0)).getLong("flowdefproc");
            // Opens the edit page and adds a tab titled with the card's flow name, switching to
            // it.
            String childrenPageId = this.showFlowItem(flowId, procDefId, OperationStatus.EDIT, EvalProcessOperationEnum.EDIT);
            // 切换到新增的Tab页签
            ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
                    ((DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex))).getString("flowname"));
        }
    }

    //编辑流程
    protected void editFlow(Long newFlowId, Long newProcId) {
        // 获取当前记录是否是历史版本
        boolean isHisVersionTemp = this.isHisVersionTemp(newFlowId);
        // 获取是否存在待审核的单据
        boolean ref = this.isAudit();
        // Same history-version rule as the other overload, applied to the newly copied flow.
        if (isHisVersionTemp && ref && !this.isSaveOrPublish(newFlowId)) {
            this.showHisFlowItem(newFlowId);
        } else {
            // Opened in EDIT status but with the COPY operation, under a generic "new flow" tab
            // title because the copy has no card row yet.
            String childrenPageId = this.showFlowItem(newFlowId, newProcId, OperationStatus.EDIT, EvalProcessOperationEnum.COPY);
            // 切换到新增的Tab页签
            ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
                    ResManager.loadKDString("新增流程信息", "ActivityPerfWorkFlowEdit_10", "opmc-epa-formplugin", new Object[0]));
        }
    }

    protected void viewFlow() {
        DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        long flowId = ((DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex))).getLong("id");
        // The view page is opened by the flow's version id, not by its flow id.
        long vid = getVidByFlowId(flowId);
        String childrenPageId = this.showFlowItem(vid, OperationStatus.VIEW, EvalProcessOperationEnum.VIEW);
        // 切换到新增的Tab页签
        ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
                ((DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex))).getString("flowname"));
    }

    // 发布流程
    protected void publishFlow() {
        // Filled by validatorFlowData with the problems it finds, then handed to the check form.
        List<CheckFlowBo> checkFlowBos = new ArrayList<>();
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        // Without a cached card index the publish request is ignored.
        if (HRStringUtils.isNotEmpty(cardIndex)) {
            DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
            DynamicObject dynamicObject = (DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex));
            //编辑中的子流程不允许进行操作
            List<String> workFlowNames = this.isWorkFlowEntriesEdit();
            // Publishing is refused while a form for that flow name is open for editing; the
            // operation text fills both placeholders of the message.
            if (workFlowNames.contains(dynamicObject.getString("flowname"))){
                String opText=ResManager.loadKDString("发布", "ActivityPerfWorkFlowEdit_11", "opmc-epa-formplugin", new Object[0]);
                String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                        "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin",new Object[]{dynamicObject.getString("flowname"),opText,opText});
                this.getView().showErrorNotification(msg);
                return;
            }
            // 校验流程数据
            DynamicObjectCollection flowEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE=new WorkFlowApplicationService();
            Boolean isValid = WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry,dynamicObject.getLong("id"),checkFlowBos);
            // A failed check shows a tip and opens "epa_checkflow" listing the collected problems;
            // publishing stops there.
            if (!isValid) {
                String msg = ResManager.loadKDString("校验未通过，无法发布流程。", "ActivityPerfWorkFlowEdit_13", "opmc-epa-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                this.showCheckFlow(checkFlowBos,this.getView(),"epa_checkflow");
                return;
            }
            // Confirmation is requested only after validation has passed.
            this.confirmPublish();
        }
    }

    // 复制流程
    protected void copyFlow(DynamicObject workflow) {
        this.getModel().getEntryEntity("flowentry");
        // Loads only current-version records whose boid is the clicked workflow's id.
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1").and("boid", "in",
                workflow.getLong("id"));
        WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
        DynamicObject[] oldWorkflows = workFlowEntityService
                .loadDynamicObjectArray(new QFilter[] { qFilter });
        // With no current version there is nothing to copy, so the user sees an error and nothing
        // is saved.
        if (oldWorkflows.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("复制失败，当前流程不存在。", "ActivityPerfWorkFlowEdit_14", "opmc-epa-formplugin",new Object[0]));
            return;
        }
        // 获取旧的流程节点数据
        List<Long> procIds = Arrays.stream(oldWorkflows)
                .map(p -> p.getDynamicObjectCollection("entryentity").stream()
                        .map(q -> q.getLong("flowdefproc")).collect(Collectors.toList()))
                .reduce((a, b) -> {a.addAll(b); return a;}).get();
        // At least one new id is generated per loaded definition; ids are matched positionally, so
        // the k-th definition from getFlowDefProc gets oldDefIds[k].
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        DynamicObject[] oldFlowDefs = flowDefProcDomainService.getFlowDefProc(procIds);
        long[] oldDefIds = ORM.create().genLongIds("pbs_flowdefproc", Math.max(oldFlowDefs.length, oldWorkflows.length));
        FlowDefProcEntityService flowDefProcEntityService = new FlowDefProcEntityService();
        // Definition copies are saved before the workflows; the old-to-new id map built next lets
        // copyWorkFlows point the workflow copies at the new definitions.
        flowDefProcEntityService.save(copyFlowDefs(oldFlowDefs, oldDefIds));
        // 生成新的流程数据
        Map<Long, Long> oldNewDefIdMap = new HashMap<>(oldFlowDefs.length);
        int k = 0;
        for (DynamicObject oldFlowDef : oldFlowDefs) {
            oldNewDefIdMap.put(oldFlowDef.getLong("id"), oldDefIds[k++]);
        }
        // New workflow ids, again assigned by position, so the i-th old workflow maps to
        // newFlowIds[i].
        long[] newFlowIds = ORM.create().genLongIds("pbs_workflow", oldWorkflows.length);
        workFlowEntityService.save(copyWorkFlows(oldWorkflows, newFlowIds, oldNewDefIdMap));
        Map<Long, Long> oldNewFlowIdMap = new HashMap<>(oldWorkflows.length);
        int i = 0;
        for (DynamicObject oldWorkFlow : oldWorkflows) {
            oldNewFlowIdMap.put(oldWorkFlow.getLong("id"), newFlowIds[i++]);
        }
        // 编辑弹出新建的(COPY) 流程窗口
        Long newFlowId = oldNewFlowIdMap.get(workflow.getLong("id"));
        Long newProcId = oldDefIds[0];
        this.editFlow(newFlowId, newProcId);
    }

    protected void updateNewWorkFlowEntryCache(
            DynamicObjectCollection flowEntrys,
            Long oldFlowId,
            String workflowType,
            Map<Long, Long> oldNewFlowIdMap)
    {
        // One id from the t_epa_perfworklowentry sequence serves as both the new entry's id and
        // its entryboidflow.
        long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry", 1);
        Long newFlowId = oldNewFlowIdMap.get(oldFlowId);
        DynamicObject newEntry = flowEntrys.addNew();
        newEntry.set("flowid", newFlowId);
        // The copy starts as its own version, so flow id and version id are the same new id.
        newEntry.set("flowvid", newFlowId);
        // This node, derived from the workflow type, is overwritten below by the old entry's node.
        newEntry.set("passnode", AssessNodeWorkFlowTypeEnum.getNodeIdByWorkFlowType(workflowType));
        long newPerfFlowEntryId = newPerfFlowEntryIds[0];
        newEntry.set("entryboidflow", newPerfFlowEntryId);
        newEntry.set("id", newPerfFlowEntryId);
        // get() throws when no entry carries oldFlowId.
        DynamicObject oldFlowEntry = flowEntrys.stream()
                .filter(flowEntry -> flowEntry.getLong("flowid") == oldFlowId)
                .findFirst().get();
        newEntry.set("passnode",oldFlowEntry.get("passnode"));
        // Pushes the changed entry into the model's entry cache.
        this.getModel().updateEntryCache(flowEntrys);
    }

    // 权限设置
    protected void permConfigFlow(DynamicObject workflow) {
        // The permission id comes from the form parameters, falling back to the parent view's data
        // entity when absent or 0.
        Long permissId = (Long) this.getView().getFormShowParameter().getCustomParam("dynamicpermission.id");
        if (null == permissId || permissId == 0) {
            permissId = (Long) this.getView().getParentView().getModel().getDataEntity(true).getLong("dynamicpermission.id");
        }
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        // 获取流程是否被删除
        DynamicObjectCollection flowentryColls = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("flowentry");
        // Delete flags are keyed by both flow id and version id, so a lookup by either finds the
        // flag; flowIdMap maps version id back to flow id.
        Map<Long, Boolean> flowDeleteMap = new HashMap<>(16);
        Map<Long, Long> flowIdMap = new HashMap<>(16);
        for (DynamicObject flowEntry : flowentryColls) {
            flowDeleteMap.put(flowEntry.getLong("flowid"), flowEntry.getBoolean("isdelete"));
            flowDeleteMap.put(flowEntry.getLong("flowvid"), flowEntry.getBoolean("isdelete"));
            flowIdMap.put(flowEntry.getLong("flowvid"), flowEntry.getLong("flowid"));
        }
        // 此处根据点击的所在行找到对应行数据
        DynamicObject flowEntryObj = flowentryColls.stream()
                .filter(flowentryObj -> (flowentryObj.getLong("flowid") == workflow.getLong("id")))
                .findFirst().orElse(null);
        Long workflowId = 0L;
        if (flowEntryObj != null) {
            workflowId = flowEntryObj.getLong("flowvid");
        }
        // Version id to node; with duplicate version ids the later row wins, and selectAct is the
        // node of the clicked flow's version.
        Map<Long, String> flowvidMap = flowentryColls.stream()
                .collect(Collectors.toMap(data -> data.getLong("flowvid"),
                        data -> data.getString("passnode"), (key1, key2) -> key2));
        String selectAct = flowvidMap.get(workflowId);
        Map<Long, String> flowidMap = flowentryColls.stream()
                .collect(Collectors.toMap(data -> data.getLong("flowid"),
                        data -> data.getString("passnode"), (key1, key2) -> key2));
        // When no version id was found, falls back to the flow id and its node; with no matching
        // row at all workflowId stays 0.
        if (workflowId == 0) {
            if (flowEntryObj != null) {
                workflowId = flowEntryObj.getLong("flowid");
            }
            selectAct = flowidMap.get(workflowId);
        }
        // Makes the "children" container visible and opens the permission settings form inside it,
        // with a close callback keyed by that form id.
        this.getView().setVisible(Boolean.TRUE, new String[] { "children" });
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_act_permissionsetting");
        baseShowParameter.setCustomParam("BATCH_SETTING", false);
        baseShowParameter.setCustomParam("processpermsetting", permissId);
        baseShowParameter.setCustomParam("activityId", activityId);
        baseShowParameter.setCustomParam("FromWhere", "WorkFlow");
        baseShowParameter.setCustomParam("operateType", "cardPage");
        baseShowParameter.setCustomParam("selectAct", selectAct);
        baseShowParameter.setCustomParam("WorkFlow", workflowId);
        baseShowParameter.setCustomParam("permissCacheKey",
                this.getPageCache().get("dynamic_permission_cache_key"));
        baseShowParameter.setCustomParam("flowDeleteMap", flowDeleteMap);
        baseShowParameter.setCustomParam("flowIdMap", flowIdMap);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_act_permissionsetting"));
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("children");
        baseShowParameter.setHasRight(true);
        baseShowParameter.setShowTitle(false);
        baseShowParameter.setShowClose(true);
        // Starts from the page's status but drops to VIEW when the clicked card is marked isused.
        baseShowParameter.setStatus(this.getAreaStatus());
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        if (HRStringUtils.isNotEmpty(cardIndex)) {
            DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
            DynamicObject dynamicObject = (DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex));
            boolean isUsed = dynamicObject.getBoolean("isused");
            if (isUsed) {
                baseShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
        this.getView().showForm(baseShowParameter);
        // Hides the current panel once the settings form is shown, then adds a tab titled with the
        // workflow name.
        this.getView().setVisible(Boolean.FALSE, new String[] { "currentap" });
        ActivityTabsUtils.addEntryEntityItem(
                this.getView(), this.getView().getPageId(), baseShowParameter.getPageId(),
                ResManager.loadKDString("{0}权限设置", "ActivityPerfWorkFlowEdit_15", "opmc-epa-formplugin", new Object[] { workflow.getString("name") }));
    }

    /**
     * Refreshes flowvid on every flowentry row flagged ischange, using workflow records loaded in
     * one batch for all flowids in the entry; rows with no matching workflow, or not flagged, keep
     * their current flowvid.
     */
    private void saveFlowEntry() {
        DynamicObjectCollection flowentry = getView().getModel().getEntryEntity("flowentry");
        // The capacity of 10 is only an initial size; the list grows to hold one id per row.
        List<Long> flowIds = new ArrayList<>(10);
        for (DynamicObject entry : flowentry) {
            flowIds.add(entry.getLong("flowid"));
        }
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        // A single batch lookup for all rows; the nested loop below then matches rows to workflows
        // in memory by flowid against boid.
        DynamicObject[] workflowDyns = WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds);
        for (DynamicObject entry : flowentry) {
            if (entry.getBoolean("ischange")) {
                for (DynamicObject workflow : workflowDyns) {
                    // Both sides are primitive longs, so == compares the id values.
                    if (entry.getLong("flowid") == workflow.getLong("boid")) {
                        // 源流程vid 》单据id
                        long flowVid = workflow.getLong("sourcevid");
                        // When sourcevid is 0 the row's own flowid is used; e.g. flowid 1001 with
                        // sourcevid 0 gives flowvid 1001, while sourcevid 900 gives 900.
                        if (flowVid == 0) {
                            flowVid = entry.getLong("flowid");
                        }
                        entry.set("flowvid", flowVid);
                    }
                }
            }
        }
        // 更新视图
        getView().updateView("flowentry");
        // 清理动态权限缓存key临时缓存
        getView().getPageCache().remove("permconfigchange");
    }

    /**
     * Cancels the pending operation unless the dynamic permission config JSON is present in the
     * shared distributed cache under the key this page stored as "dynamic_permission_cache_key".
     * An empty key, an empty cached value, or any exception while reading all produce the same
     * 'processing, please wait' tip and setCancel(true).
     */
    protected void validate(BeforeDoOperationEventArgs args) {
        // The cache region is obtained under the name built by
        // OpmcCacheUtils.getEPACacheKey("commonRegion"), not the raw string.
        DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
        String dynamicPermissionCacheKey = this.getPageCache().get("dynamic_permission_cache_key");
        try {
            String dynamicPermissionConfigVOJsonString = (String) commonRegionCache.get(dynamicPermissionCacheKey);
            if (HRStringUtils.isEmpty(dynamicPermissionCacheKey) || HRStringUtils.isEmpty(dynamicPermissionConfigVOJsonString)) {
                this.getView().showTipNotification(ResManager.loadKDString("数据处理中，请稍后。", "ActivityPerfWorkFlowEdit_16", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } catch (Exception e) {
            // A cache failure is logged and treated like a missing value, so the operation is
            // blocked rather than allowed to proceed.
            LOG.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("数据处理中，请稍后。", "ActivityPerfWorkFlowEdit_16", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * @description: 启用
     */
    protected void startFlow(DynamicObject workflow) {
        // Reads the isenable flag of the row whose flowid equals the workflow's boid; with no such
        // row the result falls back to FALSE, so the workflow is treated as disabled and gets
        // enabled.
        DynamicObjectCollection flowentry = getView().getModel().getEntryEntity("flowentry");
        Boolean enable = flowentry.stream().filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
        if (enable) {
            String msg = ResManager.loadKDString("该流程已是启用状态。", "ActivityPerfWorkFlowEdit_17", "opmc-epa-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        } else {
            // The in-edit name check runs before anything is written, so a refused enable leaves
            // both the workflow and the entry untouched.
            List<String> workFlowNames = isWorkFlowEntriesEdit();
            if (workFlowNames.contains(workflow.getString("name"))) {
                String opText =
                        ResManager.loadKDString("启用", "ActivityPerfWorkFlowEdit_18", "opmc-epa-formplugin", new Object[0]);
                String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                        "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
                getView().showErrorNotification(msg);
                return;
            }
            // 更新下数据
            workflow.set("enable", "1");
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
            WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
            String msg = ResManager.loadKDString("启用成功", "ActivityPerfWorkFlowEdit_19", "opmc-epa-formplugin", new Object[0]);
            getView().showSuccessNotification(msg);
            // The row update and evaluation rebuild run only after the service call returns, so an
            // exception from disableOrEnableFlow skips them along with the success message.
            saveFlowEntry(workflow.getLong("boid"), null, Boolean.TRUE, null);
            buildEvalEntryEntity(workflow.getString("workflowtype"));
        }
    }

    /**
     * @description: 禁用
     */
    protected void banFlow(DynamicObject workflow) {
        DynamicObjectCollection flowentry = getView().getModel().getEntryEntity("flowentry");
        // Same row lookup as startFlow; a missing row counts as disabled, so the method reports
        // the disabled state and stops.
        Boolean enable = flowentry.stream().filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
        if (!enable) {
            String msg = ResManager.loadKDString("当前流程已是禁用状态，无需操作。", "ActivityPerfWorkFlowEdit_20", "opmc-epa-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        } else {
            // 待发布数据不允许禁用
            if (HRStringUtils.equals("10", workflow.getString("publishstatus"))) {
                String msg = ResManager.loadKDString("“待发布”数据无法禁用。", "ActivityPerfWorkFlowEdit_21", "opmc-epa-formplugin", new Object[0]);
                getView().showErrorNotification(msg);
                return;
            }
            // This check comes after the publish status check, so a workflow that fails both
            // reports the status error.
            List<String> workFlowNames = isWorkFlowEntriesEdit();
            if (workFlowNames.contains(workflow.getString("name"))) {
                String opText =
                        ResManager.loadKDString("禁用", "ActivityPerfWorkFlowEdit_22", "opmc-epa-formplugin", new Object[0]);
                String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                        "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
                getView().showErrorNotification(msg);
                return;
            }
            // Same order as startFlow: check, persist through the service, notify, update the
            // entry row, rebuild the evaluation entry.
            workflow.set("enable", "0");
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
            WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
            String msg = ResManager.loadKDString("禁用成功", "ActivityPerfWorkFlowEdit_23", "opmc-epa-formplugin", new Object[0]);
            getView().showSuccessNotification(msg);
            // Unlike startFlow, which passes null as the second argument, this call passes FALSE
            // for it.
            saveFlowEntry(workflow.getLong("boid"), Boolean.FALSE, Boolean.FALSE, null);
            buildEvalEntryEntity(workflow.getString("workflowtype"));
        }
    }

    /**
     * @description: 设为默认流程
     */
    protected void setFlowDefault(DynamicObject workflow) {
        DynamicObjectCollection flowentry = getView().getModel().getEntryEntity("flowentry");
        // Two passes over flowentry read the default and enabled flags of the row matching boid; a
        // missing row yields FALSE for both and ends in the error branch.
        Boolean isDefault = flowentry.stream().filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isdefaultflow")).findFirst().orElse(Boolean.FALSE);
        Boolean isEnable = flowentry.stream().filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
        // Only an enabled workflow can become the default; a disabled one stops here with an
        // error.
        if (!isEnable) {
            String msg = ResManager.loadKDString("当前流程为默认流程，不支持禁用。", "ActivityPerfWorkFlowEdit_24", "opmc-epa-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
        } else {
            if (isDefault) {
                String msg = ResManager.loadKDString("当前流程已默认流程。", "ActivityPerfWorkFlowEdit_25", "opmc-epa-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
            } else {
                // The id is cached, not the object, because confirmCallBack parses it with
                // Long.parseLong and reloads the workflow by it; it must be stored before
                // showConfirm, as the callback runs only after the dialog closes.
                this.getView().getPageCache().put("flowid", workflow.getString("id"));
                ConfirmCallBackListener confirmCallBackListener =
                        new ConfirmCallBackListener("setFlowDefault", this);
                this.getView().showConfirm(ResManager.loadKDString("要把当前流程设置为默认流程吗？", "ActivityPerfWorkFlowEdit_26", "opmc-epa-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            }
        }
    }

    /**
     * @description: 删除流程
     */
    protected void deleteFlow(DynamicObject workflow) {
        DynamicObjectCollection flowentry = getView().getModel().getEntryEntity("flowentry");
        // A missing row counts as disabled here too, so deletion is refused.
        Boolean enable = flowentry.stream().filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
        if (!enable) {
            String msg = ResManager.loadKDString("该数据已被禁用，不支持删除。", "ActivityPerfWorkFlowEdit_27",
                    "opmc-epa-formplugin", new Object[] {workflow.getString("name")});
            getView().showErrorNotification(msg);
        } else {
            // Shares the "flowid" slot with setFlowDefault, so the most recently opened confirm
            // decides which workflow the callback acts on.
            this.getView().getPageCache().put("flowid", workflow.getString("id"));
            ConfirmCallBackListener confirmCallBackListener =
                    new ConfirmCallBackListener("deleteFlow", this);
            this.getView().showConfirm(ResManager.loadKDString("要删除当前流程吗？", "ActivityPerfWorkFlowEdit_28", "opmc-epa-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
        }
    }

    /**
     * 弹框事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The parent handler runs first, before the callback ids handled here.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Created once per callback and used only by the two workflow branches.
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        switch (callBackId) {
            case "setFlowDefault":
                if (MessageBoxResult.Yes == event.getResult()) {
                    // Long.parseLong throws NumberFormatException if "flowid" was never cached, so
                    // this branch relies on setFlowDefault having stored it.
                    DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(Long.parseLong(this.getView().getPageCache().get("flowid")));
                    // The in-edit check runs again at confirmation time, so a workflow opened for
                    // editing while the dialog was showing is still refused.
                    List<String> workFlowNames = isWorkFlowEntriesEdit();
                    if (workFlowNames.contains(workflow.getString("name"))) {
                        String opText = ResManager.loadKDString("设为默认", "ActivityPerfWorkFlowEdit_29", "opmc-epa-formplugin", new Object[0]);
                        String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                                "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
                        getView().showErrorNotification(msg);
                        return;
                    }
                    // Passes TRUE as the second argument with the other two null, then reports
                    // success and rebuilds the evaluation entry for this workflow's type.
                    saveFlowEntry(workflow.getLong("boid"), Boolean.TRUE, null, null);
                    String msg = ResManager.loadKDString("设置成功。", "ActivityPerfWorkFlowEdit_30", "opmc-epa-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(msg);
                    buildEvalEntryEntity(workflow.getString("workflowtype"));
                }
                break;
            case "deleteFlow":
                if (MessageBoxResult.Yes == event.getResult()) {
                    // Reloads the workflow from the id cached by deleteFlow; as above, a missing
                    // cache value makes the parse throw.
                    DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(Long.parseLong(this.getView().getPageCache().get("flowid")));
                    List<String> workFlowNames = isWorkFlowEntriesEdit();
                    if (workFlowNames.contains(workflow.getString("name"))) {
                        String opText = ResManager.loadKDString("删除", "ActivityPerfWorkFlowEdit_31", "opmc-epa-formplugin", new Object[0]);
                        String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                                "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
                        getView().showErrorNotification(msg);
                        return;
                    }
                    DynamicObjectCollection flowEntry = getModel().getEntryEntity("flowentry");
                    // 当前流程如果存在进行中的评估对象，则不支持删除
                    if (this.isFlowHaveInHandCompleteProc(workflow.getLong("id"))) {
                        String msg = ResManager.loadKDString("流程已被评估对象使用，不支持删除操作。", "ActivityPerfWorkFlowEdit_32", "opmc-epa-formplugin", new Object[0]);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                    // 标记删除
                    for (Iterator<DynamicObject> iterator = flowEntry.iterator(); iterator.hasNext(); ) {
                        DynamicObject flow = iterator.next();
                        // Rows are only flagged with isdelete, not removed from the collection,
                        // and are matched on the workflow's id rather than its boid.
                        if (flow.getLong("flowid") == workflow.getLong("id")) {
                            flow.set("isdelete", true);
                        }
                    }
                    // 同步分录缓存
                    this.getView().getModel().updateEntryCache(flowEntry);
                    // 无流程时清空评估分录，否则重建
                    if (0 == getModel().getEntryEntity("flowentry").size()) {
                        getModel().deleteEntryData("evalentryentity");
                    } else {
                        // Passes an empty string to getWorkflowType instead of reading the deleted
                        // workflow's workflowtype.
                        buildEvalEntryEntity(getWorkflowType(""));
                    }
                    // 清除该流程的动态权限配置缓存
                    DynamicPermssionConfigCacheUtils.dynamicPermssionConfigCacheHandle(workflow.getLong("id"), Collections.EMPTY_LIST, this.getView());
                    String msg = ResManager.loadKDString("删除成功", "ActivityPerfWorkFlowEdit_33", "opmc-epa-formplugin", new Object[0]);
                    getView().showSuccessNotification(msg);
                }
                break;
            // 返回操作 确认
            case "change_back_confirm":
                // The answer is written to the page cache before the view closes, so it can still
                // be read afterwards; only Yes runs rollbackFlows.
                if (MessageBoxResult.Yes == event.getResult()) {
                    getPageCache().put("change_back_confirm_result", "yes");
                    rollbackFlows();
                } else {
                    getPageCache().put("change_back_confirm_result", "no");
                }
                // The view closes on both answers.
                getView().close();
                break;
            case "breadclose":
                if (MessageBoxResult.Yes == event.getResult()) {
                    // 设置父页面标志
                    getView().getParentView().getPageCache().put("clickCardEntry", "true");
                    // 定位到第一条数据
                    ActivityTabsUtils.selectEntryEntityItem(getView(), getView().getPageId(), 0, this, true);
                    // The parent flag is "true" only around the selection call and is reset right
                    // after it.
                    getView().getParentView().getPageCache().put("clickCardEntry", "false");
                }
                break;
            // Other callback ids rely solely on the parent handling called at the top.
            default:
                break;
        }
    }

    /**
     * @description: 设置绩效总结默认名称
     */
    protected void setPerfSumDefault() {
        IDataModel iDataModel = getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        // Takes the first entryentity row whose node number equals the PERF_SUM node number and
        // copies that node's name into sumcustomname; each row's node is dereferenced directly, so
        // every row is expected to carry one.
        dynamicObjectCollection.stream().filter(dyc -> HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"), NodeTabMapEnum.PERF_SUM.getNodeNumber()))
                .findFirst()
                .ifPresent(dynamicObject -> iDataModel
                        .setValue("sumcustomname", (dynamicObject.getDynamicObject("node").getString("name"))));
        // The tab is refreshed even when no row matched and the field kept its old value.
        getView().updateView(NodeTabMapEnum.PERF_SUM.getTabName());
    }

    /**
     * @description: 设置评估流程默认名称
     */
    private void setEvalProcessDefault() {
        IDataModel iDataModel = getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        // Matches by node number like the summary method, but copies settingmode into evalsetmode
        // as well as the name, both from the same first match.
        dynamicObjectCollection.stream().filter(dyc -> HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"), NodeTabMapEnum.EVAL_PROCESS.getNodeNumber()))
                .findFirst()
                .ifPresent(dynamicObject -> {
                    iDataModel.setValue("evalcustomname", dynamicObject.getDynamicObject("node").getString("name"));
                    iDataModel.setValue("evalsetmode", dynamicObject.get("settingmode"));
                });
        // Refreshes the evaluation tab so both fields show the new values.
        getView().updateView(NodeTabMapEnum.EVAL_PROCESS.getTabName());
    }

    /**
     * @description: 设置目标制定默认名称
     */
    private void setTargetFormulateDefault() {
        IDataModel iDataModel = getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        // Matches by node id instead of number; the id is boxed with Long.valueOf so
        // HRObjectUtils.equals compares it with getNodeId() as objects.
        dynamicObjectCollection.stream().filter(dyc -> HRObjectUtils.equals(Long.valueOf(dyc.getDynamicObject("node").getLong("id")), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()))
                .findFirst()
                .ifPresent(dynamicObject -> {
                    iDataModel.setValue("targetcustomname",
                            (dynamicObject.getDynamicObject("node").getString("name")));
                    // As in the evaluation method, settingmode is copied together with the name
                    // from the same row.
                    iDataModel.setValue("targetsetmode", dynamicObject.get("settingmode"));
                });
        getView().updateView(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
    }

    /**
     * @description: 设置绩效校准默认名称
     */
    private void setPerfCalibrationDefault() {
        IDataModel iDataModel = getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        // Same id-based lookup as the target method, but only the node name is copied, into
        // perfcustomname.
        dynamicObjectCollection.stream().filter(dyc -> HRObjectUtils.equals(Long.valueOf(dyc.getDynamicObject("node").getLong("id")), NodeTabMapEnum.PERF_CALIBRATION.getNodeId()))
                .findFirst()
                .ifPresent(dynamicObject -> iDataModel
                        .setValue("perfcustomname", (dynamicObject.getDynamicObject("node").getString("name"))));
        getView().updateView(NodeTabMapEnum.PERF_CALIBRATION.getTabName());
    }

    /**
     * @description: 设置结果确认默认名称
     */
    private void setResultConfirmDefault() {
        IDataModel iDataModel = getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        // Id-based lookup; the first match's node name goes into resultcustomname, and with no
        // match the field stays as it is.
        dynamicObjectCollection.stream().filter(dyc -> HRObjectUtils.equals(Long.valueOf(dyc.getDynamicObject("node").getLong("id")), NodeTabMapEnum.RESULT_CONFIRM.getNodeId()))
                .findFirst()
                .ifPresent(dynamicObject -> iDataModel
                        .setValue("resultcustomname", (dynamicObject.getDynamicObject("node").getString("name"))));
        // The result tab is refreshed whether or not a row matched.
        getView().updateView(NodeTabMapEnum.RESULT_CONFIRM.getTabName());
    }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);

    AbstractOperate source = (AbstractOperate) args.getSource();
    OperateOption option = source.getOption();
    // The operation's server side can read these option variables, so the permission cache key and
    // operation key are copied from the page on every operation.
    option.setVariableValue("operateType", source.getOperateKey());
    option.setVariableValue("dynamic_permission_cache_key", getPageCache().get("dynamic_permission_cache_key"));
    String assessFormId = getView().getPageCache().get("assessFormId");
    // assessFormId is passed on only when the page cache holds a non-empty value; otherwise the
    // option variable stays unset.
    if (HRStringUtils.isNotEmpty(assessFormId)) {
      option.setVariableValue("assessFormId", assessFormId);
    }

    // 提交前业务校验
    WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
    // A case that sets args cancel stops the operation itself; afterDoOperation then never sees it
    // as a success.
    switch (source.getOperateKey()) {
      // There is no break after this case, so save records haveChange and then runs the same
      // checks and preparation as submit and confirmchange.
      case "save":
        boolean haveChange = checkSumValueChange();
        // The flag is passed as the text "true" or "false", because option variables carry
        // strings.
        option.setVariableValue("haveChange", String.valueOf(haveChange));

      case "submit":
      case "confirmchange":
      case "confirmchangenoaudit":
        //字段必录校验
        checkFieldMustInput(args);
        // These steps run even when checkFieldMustInput has already cancelled the operation;
        // cancelling only sets a flag on args.
        validate(args);
        saveTabCustome();
        // 处理绩效汇总临时值
        clearPerfSumTempVal();
        // 保存流程
        saveFlowEntry();
        break;

      case "publish":
        List<CheckFlowBo> checkFlowBos = new ArrayList<>();
        // cardIndex is the position of the selected card in evalentryentity; if it is empty,
        // publish goes ahead without either check.
        String cardIndex = getView().getPageCache().get("cardIndex");
        if (HRStringUtils.isNotEmpty(cardIndex)) {
          DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
          DynamicObject dynamicObject = (DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex));
          List<String> workFlowNames = isWorkFlowEntriesEdit();
          // Publishing is refused when the selected card's flow name is in the list returned by
          // isWorkFlowEntriesEdit, and the message asks the user to close that edit page.
          if (workFlowNames.contains(dynamicObject.getString("flowname"))) {
            String opText = ResManager.loadKDString("发布", "ActivityPerfWorkFlowEdit_11",
                "opmc-epa-formplugin");
            String msg = ResManager.loadKDString(
                "检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin",
                new Object[] {dynamicObject.getString("flowname"), opText, opText});
            getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
          }

          DynamicObjectCollection flowEntry = this.getModel().getDataEntity(true)
              .getDynamicObjectCollection("flowentry");
          // The checkFlowBos list passed to the validator is the list the modal result dialog
          // later shows, so it must be the same instance.
          if (!WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry,
              dynamicObject.getLong("id"), checkFlowBos)) {
            String msg = ResManager.loadKDString("校验未通过，无法发布流程。",
                "ActivityPerfWorkFlowEdit_13", "opmc-epa-formplugin");
            getView().showTipNotification(msg);
            showCheckFlow(checkFlowBos, getView(), "epa_checkflow");
            args.setCancel(true);
          }
        }
        break;
      case "viewflowchart":
        // cardprocindex picks a row of resultconfirmentry, and that row's entryboidmodelid opens
        // in the designer; the operation is then cancelled because only the chart was wanted.
        String procIndex = getView().getPageCache().get("cardprocindex");
        if (HRStringUtils.isNotEmpty(procIndex)) {
          DynamicObjectCollection evalEntityList = getModel().getEntryEntity("resultconfirmentry");
          DynamicObject dynamicObject = (DynamicObject) evalEntityList.get(Integer.parseInt(procIndex));
          showResultFlow(dynamicObject.getString("entryboidmodelid"));
          args.setCancel(true);
        }
        break;
      case "insertdata_his":
        // Once historical data insertion starts, the workflow type field is locked and updateView
        // pushes that state to the client.
        getView().setEnable(Boolean.FALSE, new String[] {"epaworkflowtype"});
        getView().updateView("epaworkflowtype");
        break;
      case "closenodetpl": // 关闭模板
        closeNodeTpl();
        break;
      case "addnewflow":
        // The operation is cancelled whether or not the permission check passes, because a new
        // flow is only created in a child page opened as a tab.
        if (AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(this.getView())) {
          // A true result from showSelectForm means another form was opened first, so the add-flow
          // tab is not created now.
          if (showSelectForm()) {
            args.setCancel(true);
            return;
          }

          // The new flow is opened with id 0 in ADDNEW status and the DEFAULT operation mode.
          String childrenPageId = showFlowItem(0l, OperationStatus.ADDNEW, EvalProcessOperationEnum.DEFAULT);
          //参数1为parent页面Id，参数2为child页面Id，参数3为tab名称
          ActivityTabsUtils.addEntryEntityItem(getView(), this.getView().getPageId(), childrenPageId, ResManager.loadKDString("新增流程信息","ActivityPerfWorkFlowEdit_10", "opmc-epa-formplugin"));        }
          args.setCancel(true);
        break;
      case "refreshcard":
        // refreshcard rebuilds the cards for the workflow type of the current tab and sets
        // change_entity_flag, then cancels, so no server operation runs.
        buildEvalEntryEntity(getWorkflowType(""));

        getPageCache().put("change_entity_flag","yes");
        args.setCancel(true);
        break;
      default:
        break;
    }
  }

  private void checkFieldMustInput(BeforeDoOperationEventArgs args){
    // Score system and performance level become mandatory only when the summary aggregation
    // applies and either exchange switch is not "false".
    boolean flag = checkOnlyAggregation() && perfsumSelected();
    // String.valueOf turns a null switch into "null", which is not "false", so an unset switch
    // counts as on here.
    if(flag && (!HRStringUtils.equals("false",String.valueOf(this.getModel().getValue("ismpsopexchange")))
        || !HRStringUtils.equals("false",String.valueOf(this.getModel().getValue("ismplevelexchange"))))
        && (ObjectUtils.isEmpty(this.getModel().getValue("scoresystem")) ||
        ObjectUtils.isEmpty(this.getModel().getValue("sumperflevel")))){
      this.getView().showTipNotification(ResManager.loadKDString("请填写“评分分制”、“绩效等级”。", "PerfWorkFlowEdit_34", "opmc-epa-formplugin"));
      args.setCancel(Boolean.TRUE);
    }
  }

  /**
   * Builds a text signature of the summary settings and compares it with the startValue cached
   * when the page was last filled.
   */
  private boolean checkSumValueChange(){
    String startvalue = getView().getPageCache().get("startValue");
    Object ismpsopexchange = this.getModel().getValue("ismpsopexchange");
    Object ismplevelexchange = this.getModel().getValue("ismplevelexchange");
    Object mplevelset = this.getModel().getValue("mplevelset");
    DynamicObject sumperflevel = (DynamicObject) this.getModel().getValue("sumperflevel");
    DynamicObject scoresystem = (DynamicObject) this.getModel().getValue("scoresystem");

    // Example: ismpsopexchange true, ismplevelexchange false, a level with pk 100 and no score
    // system give "truefalse100"; mplevelset is appended only when ismplevelexchange is
    // Boolean.TRUE.
    String nowvalue = String.valueOf(ismpsopexchange) + ismplevelexchange;
    if (Boolean.TRUE.equals(ismplevelexchange)){
      nowvalue += mplevelset;
    }
    if(sumperflevel != null)
      nowvalue += sumperflevel.getPkValue();
    if(scoresystem != null)
      nowvalue += scoresystem.getPkValue();
    return !HRStringUtils.equals(nowvalue, startvalue);
  }

  /**
   * Clears summary fields that the current switches make meaningless, so stale values are not
   * saved along with the form.
   */
  private void clearPerfSumTempVal() {
    boolean flag = checkOnlyAggregation() && perfsumSelected();
    if (flag) {
      if (HRStringUtils.equals("true",
          String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
        // With level exchange on, the level source is always forced to SETTINGSELF; with it off,
        // the source is cleared.
        this.getModel().setValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
      } else {
        this.getModel().setValue("mplevelset", null);
      }

      // The score system is kept if at least one exchange switch is on, and the summary level is
      // kept only while level exchange is on.
      if (HRStringUtils.equals("false",
          String.valueOf(this.getModel().getValue("ismpsopexchange")))
          && HRStringUtils.equals("false",
              String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
        this.getModel().setValue("scoresystem", null);
      }
      if (HRStringUtils.equals("false",
          String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
        this.getModel().setValue("sumperflevel", null);
      }

    } else {
      // Outside the aggregation case the score system is always cleared, whatever the switches
      // say.
      this.getModel().setValue("scoresystem", null);

      if (HRStringUtils.equals("false",
          String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
        this.getModel().setValue("mplevelset", null);
        this.getModel().setValue("sumperflevel", null);
      } else if (!HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),
          String.valueOf(this.getModel().getValue("mplevelset")))) {
        this.getModel().setValue("sumperflevel", null);
      }
    }
  }

  /**
   * 以模态方式显示流程校验结果页面
   */
  public void showCheckFlow(List<CheckFlowBo> checkFlowBos, IFormView view, String entityNumber) {
    // The form opens view-only, and its close callback is keyed by entityNumber so the closing
    // handler can tell this dialog apart from others.
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(entityNumber);
    showParameter.setStatus(OperationStatus.VIEW);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setCloseCallBack(new CloseCallBack(this, entityNumber));
    showParameter.setCustomParam("checkFlowBos", checkFlowBos);
    view.showForm(showParameter);
  }

  /**
   * Opens the workflow designer in a new main tab, passing the model id both as a custom parameter
   * and as a client parameter.
   */
  public void showResultFlow(String modelId) {
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.setFormId("ide_workflowdesigner");
    formShowParameter.setCustomParam("id", modelId);
    formShowParameter.setCustomParam("model_type", "WorkflowModel");
    formShowParameter.setClientParam("modelId",modelId);
    formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    this.getView().showForm(formShowParameter);
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    // All follow-up work is skipped when the operation returns no result or an unsuccessful one.
    if (!ObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
      String operateKey = afterDoOperationEventArgs.getOperateKey();
      AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
      // The operation sets activityNodeHaveChange when the change point was modified; if it is
      // missing, the value is "false".
      String isChangeActNode = source.getOption().getVariableValue("activityNodeHaveChange", "false");  //判断是否更改了变动点
      // 成功后的操作
      switch (operateKey) {
        case "save":
          // The page cache is reset after a successful save, and the backup flow copies are
          // dropped because the saved state is now final.
          setPageCache();
          deleteBackupFlows();

          // The view refreshes before the cards are rebuilt, so the cards read the freshly loaded
          // data.
          this.getView().invokeOperation("refresh");
          this.getView().sendFormAction(this.getView());
          buildEvalEntryEntity(getWorkflowType(""));
          buildResultConfirmEntity();

          // When the change point changed, the parent's lastSelectRow is cleared so the parent
          // does not reselect a row that may no longer match.
          if(HRStringUtils.equals(isChangeActNode, "true")) {
            //选中变动点清空
            this.getView().getParentView().getPageCache().put("lastSelectRow", null);
          }

          this.getView().getParentView().invokeOperation("refresh");
          this.getView().sendFormAction(this.getView().getParentView());
          break;

        // These operations get the same cleanup and refresh as save, but leave the page cache and
        // the result-confirmation cards as they are.
        case "submit":
        case "unsubmit":
        case "confirmchange":
        case "confirmchangenoaudit":
        case "audit":
          deleteBackupFlows();

          this.getView().invokeOperation("refresh");
          this.getView().sendFormAction(this.getView());
          buildEvalEntryEntity(getWorkflowType(""));
          this.getView().getParentView().invokeOperation("refresh");
          this.getView().sendFormAction(this.getView().getParentView());
          break;

        case "publish":
          // Publish runs in two steps: the operation here only opens the confirmation dialog.
          confirmPublish();
          break;
        default:
          break;
      }

      // Tab buttons are refreshed after every successful operation except refreshcard, publish and
      // addnewflow.
      if (!"refreshcard".equals(operateKey) && !"publish".equals(operateKey)
          && !"addnewflow".equals(operateKey)) {
        showTabButton();
      }
    }

  }

  /**
   * Collects the flowid of every flowentry row, asks the service to delete the backup copies of
   * those flows, and drops their copyTempFlowId page-cache keys; with no rows, nothing is called.
   */
  private void deleteBackupFlows() {
    DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
    List<Long> flowIds = dynamicObjects.stream()
        .map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
    if (!flowIds.isEmpty()) {
      WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
      WORK_FLOW_APPLICATION_SERVICE.deleteBackupFlows(flowIds);

      for (long flowId : flowIds) {
        getView().getPageCache().remove("copyTempFlowId" + flowId);
      }
    }
  }

  private void rollbackFlows() {
    DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
    List<Long> flowIds = dynamicObjects.stream()
        .map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
    WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();

    if (!flowIds.isEmpty()) {
      DynamicObject[] copyTempWorkflow = WORK_FLOW_APPLICATION_SERVICE
          .getCopyTempWorkflow(flowIds);
      if (copyTempWorkflow.length > 0) {
        DynamicObject[] allWorkFlows = WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVids(flowIds);

        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject backupFlow : copyTempWorkflow) {
          long backupBoId = backupFlow.getLong("sourcevid");
          for (DynamicObject changeFlow : allWorkFlows) {
            long changeBoId = changeFlow.getLong("boid");
            if (backupBoId == changeBoId) {
              Set<String> ignoreFieldsAll = Stream
                  .of("id", "masterid", "sourcevid", "boid", "iscurrentversion", "hisversion")
                  .collect(Collectors.toSet());
              HRDynamicObjectUtils.copy(backupFlow, changeFlow, ignoreFieldsAll, true);
              collection.add(changeFlow);
              break;
            }
          }
        }

        TXHandle required = TX.required();
        try {
          WORK_FLOW_APPLICATION_SERVICE.save(collection);
          deleteBackupFlows();
        } catch (Exception exp) {
          LOG.error("beforeClosed rollbackFlows  fail:", exp);
          required.markRollback();
        } finally {
          required.close();
        }
      }
    }
  }

  /**
   * 弹出发布确认界面
   */
  protected void confirmPublish() {
    // Uses the same cardIndex card as the publish check; nothing opens if no card is selected.
    String cardIndex = getView().getPageCache().get("cardIndex");
    if (HRStringUtils.isNotEmpty(cardIndex)) {
      DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
      DynamicObject dynamicObject = (DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex));

      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("epa_publishconfirm");
      showParameter.setStatus(OperationStatus.EDIT);
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      showParameter.setCloseCallBack(new CloseCallBack(this, "epa_publishconfirm"));
      showParameter.setCustomParam("flowname", dynamicObject.getString("flowname"));
      showParameter.setCustomParam("assessruleid", getModel().getDataEntity(false).getPkValue());
      showParameter.setCustomParam("flowid", dynamicObject.getLong("id"));
      // tipRef is true only when this page was opened with his_action set to
      // open_insert_data_page.
      String customParam = (String) getView().getFormShowParameter().getCustomParam("his_action");
      boolean ref = "open_insert_data_page".equals(customParam);
      showParameter.setCustomParam("tipRef", ref);
      showParameter.setHasRight(Boolean.TRUE);
      this.getView().showForm(showParameter);
    }
  }

  /**
   * Copies the per-tab custom names and setting modes from header fields into the matching
   * entryentity node rows before saving.
   */
  protected void saveTabCustome() {
    DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
    for (DynamicObject dyc : dynamicObjects) {
      // Every row needs a node reference, because its id is read directly.
      Long nodeId = dyc.getDynamicObject("node").getLong("id");
      if (nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
        dyc.set("customname", this.getModel().getValue("targetcustomname"));
        dyc.set("settingmode", this.getModel().getValue("targetsetmode"));
      } else if (nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
        dyc.set("customname", this.getModel().getValue("perfcustomname"));
      } else if (nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
        dyc.set("customname", this.getModel().getValue("resultcustomname"));
      } else if (nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
        dyc.set("customname", this.getModel().getValue("evalcustomname"));
        dyc.set("settingmode", this.getModel().getValue("evalsetmode"));
      } else if (nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
        dyc.set("customname", this.getModel().getValue("sumcustomname"));
      } else if (nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
        dyc.set("customname", this.getModel().getValue("interviewcustomname"));
        dyc.set("settingmode", this.getModel().getValue("interviewsetmode"));
      } else {
        // Nodes without a matching tab field take the node's own name as their custom name.
        dyc.set("customname", dyc.getDynamicObject("node").getString("name"));
      }
    }
  }

  /**
   * Maps a tab name to a workflow type code: the eval-process tab gives "2", the interview tab
   * gives "3", and the target tab or any other tab gives "1".
   */
  private String getWorkflowType(String tabName) {
    Tab tab =this.getControl("activitycontenttabap");
    // Callers here pass an empty name, so the type always follows the tab currently selected in
    // activitycontenttabap.
    if(HRStringUtils.isEmpty(tabName)) {
      tabName = tab.getCurrentTab();
    }
    String workflowtype = "1";
    if (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName)) {
      workflowtype = "2";
    } else if (HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName)) {
      workflowtype = "1";
    } else if(HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(), tabName)){
      workflowtype = "3";
    }

    return workflowtype;
  }

    /**
     * Runs when the form is about to close. Each step can cancel the close, and the cleanup at the
     * end runs only if no step did.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Each returned name is a sub-flow that is still open for editing. Any name at all stops
        // the close, so that unsaved sub-flow work is not lost.
        List<String> workFlowNames = isWorkFlowEntriesEdit();
        if(workFlowNames.size()>0){
            String msg = ResManager.loadKDString("检测到子流程正在编辑，请先保存子流程再进行更改。", "ActivityPerfWorkFlowEdit_34", "opmc-epa-formplugin",new Object[] {workFlowNames} );
            // The names go into the message detail, joined with the platform line separator.
            // Calling get() on the reduce result is sound because the list was just checked to be
            // non-empty.
            this.getView().showMessage(msg, workFlowNames.stream().reduce((k,v)-> k + System.lineSeparator() + v).get(),
                    MessageTypes.Default);
            e.setCancel(true);
            return ;
        }

        //去掉默认的更改提示
        e.setCheckDataChange(false);
        // Passing true fetches the full data entity, whose entries are reset below and then
        // compared in getChangeMap.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String flag = this.getPageCache().get("change_entity_flag");
        // 不判断某些entry分录变更
        if (HRStringUtils.equals("no", flag)) {
            // When the page cache flag is "no", every property of every row in these five entries
            // has its business-changed mark cleared. Edits in those entries then no longer count
            // as data changes.
            for (final String aEntryKey : Arrays.asList("entryentity", "flowentry", "resultconfirmentry",
                    "evalentryentity", "itementryentity")) {
                // 清除分录行各属性的变更标记
                for (final DynamicObject dyc : dataEntity.getDynamicObjectCollection(aEntryKey)) {
                    final DataEntityState dycState = dyc.getDataEntityState();
                    for (final IDataEntityProperty prop : dyc.getDataEntityType().getProperties()) {
                        dycState.setBizChanged(prop.getOrdinal(), false);
                    }
                }
            }
        }

        // Must run after the entry marks are cleared. It may show a confirmation and cancel the
        // close.
        this.flowChangeConfirm(e, dataEntity);

        if (!e.isCancel()) {
            // Sends the parent view's custom control a payload with show set to "false" and the
            // current time. This runs only when the close goes ahead.
            CustomControl customcontrol = (CustomControl)getView().getParentView().getControl("customcontrolap");
            if (customcontrol != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("show", "false");
                map.put("date", new Date());
                customcontrol.setData(map);
            }
            // The page cache holds the key under which this page stored its dynamic permission
            // data in the shared distributed cache. Removing that key on close keeps the entry
            // from outliving the page.
            String dynamicPermissionCacheKey = this.getPageCache().get("dynamic_permission_cache_key");
            // 移除分布式缓存中的动态权限数据
            if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                commonRegionCache.remove(dynamicPermissionCacheKey);
            }
        }
    }

    /**
     * 关闭前检查流程及数据是否有变更，有变更时弹出确认框，无变更时回滚流程
     */
    protected void flowChangeConfirm(BeforeClosedEvent e, DynamicObject dataEntity) {
        if( null == this.getPageCache().get("change_back_confirm_result")){
           try{
               //判断求和的值有没有变
               boolean haveChange = checkSumValueChange();
               Map<Long, String> changeMap = getChangeMap(dataEntity);
               // Operator precedence groups the first two operands together. When reached from
               // beforeClosed the check-data-change flag has already been cleared, so only the
               // change map, the "permconfigchange" page cache flag or a changed sum can raise the
               // prompt.
               if (e.isCheckDataChange() && this.checkDataChanged(e) || !changeMap.isEmpty() ||
                       HRStringUtils.equals("true",this.getView().getPageCache().get("permconfigchange")) || haveChange) {
                   // Relabels the Cancel button as "back to editing" and the Yes button as "exit
                   // directly".
                   Map<Integer, String> btnNameMaps = new HashMap<>();
                   btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager
                           .loadKDString("返回编辑", "ActivityPerfWorkFlowEdit_35",
                                   "opmc-epa-formplugin", new Object[0]));
                   btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager
                           .loadKDString("直接退出", "ActivityPerfWorkFlowEdit_36",
                                   "opmc-epa-formplugin", new Object[0]));
                   String msg = ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\r\n如果不保存，将丢失这些更改。",
                           "ActivityPerfWorkFlowEdit_38", "opmc-epa-formplugin", new Object[0]);
                   // The resource text may hold a literal backslash-r backslash-n sequence. This
                   // turns it into a real line break so the prompt shows on two lines.
                   msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                   // The answer comes back through this listener under the callback id
                   // "change_back_confirm". Meanwhile the close is cancelled so that the page
                   // stays open.
                   ConfirmCallBackListener confirmCallBacks =
                           new ConfirmCallBackListener("change_back_confirm", this);
                   this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks,
                           btnNameMaps);
                   e.setCancel(Boolean.TRUE);
               }
               else{
                   // 无任何变更也回滚流程
                   rollbackFlows();
               }
           }
           catch (KDException error) {
               // 页面缓存失效时忽略，其余异常继续抛出
               if (!"bos.pageCacheInvalid".equals(error.getErrorCode().getCode())) {
                   throw error;
               }
           }
        }
        // A stored answer of "no" is cleared so the next close attempt prompts again, and this
        // close is cancelled.
        if("no".equals(this.getPageCache().get("change_back_confirm_result"))){
            this.getPageCache().put("change_back_confirm_result", null);
            e.setCancel(Boolean.TRUE);
        }
        e.setCheckDataChange(false);
    }

    /**
     * Reports whether the model counts as changed for this close. It honours the bill's view,
     * submit and audit states.
     */
    private boolean checkDataChanged(BeforeClosedEvent args) {
        BillShowParameter showParameter = (BillShowParameter)this.getView().getFormShowParameter();
        // 查看状态，直接返回没有更改
        if (showParameter.getStatus() == OperationStatus.VIEW
                || showParameter.getBillStatus() == BillOperationStatus.VIEW) {
            return false;
        }
        // 编辑、提交、审核状态下，需要进行字段可编辑判断
        if (showParameter.getStatus() == OperationStatus.EDIT
                || showParameter.getBillStatus() == BillOperationStatus.SUBMIT
                || showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
            // Looks up, by operation, which fields the form's metadata allows to be edited.
            Map<String, List<String>> enabledControlsMap =
                    EntityMetadataCache.getEnabledControlsMap(showParameter.getFormId());
            // 如果为提交状态，只需要判断提交功能是否有可编辑字段
            if (showParameter.getBillStatus() == BillOperationStatus.SUBMIT) {
                List<String> submitEnabledFields = enabledControlsMap.get("submit");
                // In submit or audit state with no editable fields for that operation, nothing
                // could have changed, so the method reports no change.
                if (submitEnabledFields == null || submitEnabledFields.isEmpty()) {
                    return false;
                }
            } else if (showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
                List<String> auditEnabledFields = enabledControlsMap.get("audit");
                if (auditEnabledFields == null || auditEnabledFields.isEmpty()) {
                    return false;
                }
            }
        }
        // Passes the event's skip-no-field option to the model through a context variable. The
        // variable is removed otherwise, so a value left by an earlier call is not reused.
        if (args.isSkipNoField()) {
            getModel().putContextVariable("bos_datachanged_skipnofield", true);
        } else {
            getModel().removeContextVariable("bos_datachanged_skipnofield");
        }

        // 数据有更改并且更改描述不为空时返回true
        return getModel().getDataChanged() && StringUtils.isNotBlank(getModel().getChangeDesc());
    }

    /**
     * 比较保存前后的流程分录及各自定义名称，返回变更的id与变更类型。
     * 流程分录只比较以下字段：flowvid、isdefaultflow、isenable、isdelete
     */
    protected Map<Long, String> getChangeMap(DynamicObject dataEntity) {
        // Maps a flow id, or the activity id for a custom-name change, to a label: add, delete,
        // modify, or one of the custom-name tags.
        Map<Long, String> changeMap = new HashMap<>();
        //返回修改后的数据
        DynamicObjectCollection nowFlow = dataEntity.getDynamicObjectCollection("flowentry");
        //返回修改前的数据
        List<Map> originFlow = (List<Map>) SerializationUtils
                .fromJsonString(this.getPageCache().getBigObject("originFlowEntry"), List.class);

        int i = 0;
        int j = 0;

        // Walks both lists at once like a merge, so both must be sorted by ascending flowid. For
        // example, snapshot ids [1,3] and current ids [1,2] compare 1 with 1, then 3>2 gives 2 as
        // added, and then 3 is left over as deleted.
        while (i < originFlow.size() || j < nowFlow.size()) {
            String add = ResManager.loadKDString("新增", "ActivityPerfWorkFlowEdit_39", "opmc-epa-formplugin", new Object[0]);
            String delete = ResManager.loadKDString("删除", "ActivityPerfWorkFlowEdit_31", "opmc-epa-formplugin",
                    new Object[0]);
            String change = ResManager.loadKDString("修改", "ActivityPerfWorkFlowEdit_40", "opmc-epa-formplugin",
                    new Object[0]);
            // 更改前流程已比较完，剩余的是新增流程
            if (i == originFlow.size()) {
                DynamicObject newEntry = nowFlow.get(j);
                changeMap.put(newEntry.getLong("flowid"), add);
                j++;
                continue;
            }
            // 更改后流程已比较完，剩余的是删除流程
            if (j == nowFlow.size()) {
                Map<String, Object> saveEntry = originFlow.get(i);
                changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()), delete);
                i++;
                continue;
            }
            // 更改前后流程号相等
            Map<String, Object> saveEntry = originFlow.get(i);
            DynamicObject newEntry = nowFlow.get(j);
            if (Objects.equals(saveEntry.get("flowid"), newEntry.getLong("flowid"))) {
                // 循环判断四种要判定修改的字段，如果不相等，就说明修改了流程，记录流程和修改
                for (String aProperKey : Arrays.asList("flowvid", "isdefaultflow", "isenable", "isdelete")) {
                    // Both sides are compared as strings because the snapshot values come from
                    // JSON. Any one of the four fields differing marks the flow as modified.
                    if (!HRObjectUtils.equals(saveEntry.get(aProperKey).toString(), newEntry.getString(aProperKey))) {
                        changeMap.put(newEntry.getLong("flowid"), change);
                    }
                }
                // A flow that the isCopyFlow check reports as copied is always marked modified,
                // even if its four fields match.
                if(isCopyFlow(newEntry.getLong("flowid"))){
                    changeMap.put(newEntry.getLong("flowid"), change);
                }
                i++;
                j++;
                continue;
            }
            // 更改前后流程号不相等，按照流程号判定是删除和新增
            if(Long.parseLong(saveEntry.get("flowid").toString()) > newEntry.getLong("flowid")){
                changeMap.put(newEntry.getLong("flowid"), add);
                j++;
            }else{
                changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()), delete);
                i++;
            }
        }
        // 同时比较自定义配置下的流程名称
        if (!HRStringUtils.equals(dataEntity.getString("targetcustomname"), this.getPageCache().get("formulateTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "formulateTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("evalcustomname"), this.getPageCache().get("evaluateTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "evaluateTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("sumcustomname"), this.getPageCache().get("sumTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "sumTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("perfcustomname"), this.getPageCache().get("perfTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "perfTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("interviewcustomname"), this.getPageCache().get("interviewTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "interviewTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("resultcustomname"), this.getPageCache().get("resultTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "resultTargetcustomname");
        }

        return changeMap;
    }

    /**
     * 勾选了目标制定或评估过程节点时，不属于仅汇总
     */
    private boolean checkOnlyAggregation(){

        boolean ret = true;
        // Every item in the "flexpanelap_config" panel is cast to FieldEdit and its value is read
        // as a Boolean. The page cache maps each checkbox key to the node id of its tab.
        List<Control> checkBoxs = ((Container) this.getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs) {
            //获取勾选的节点
            FieldEdit checkbox = (FieldEdit) box;
            String tabId = this.getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean) this.getModel().getValue(checkbox.getKey());
            // Any one checked box for the evaluation-process or target-formulation node makes the
            // activity not summary-only. An empty panel leaves the result true.
            if(isCheck
                    && (NodeTabMapEnum.EVAL_PROCESS.getNodeId().toString().equals(tabId)
                         || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().toString().equals(tabId)
            )){
                ret = false;
            }
        }

        return ret;
    }
    /**
     * 判断是否勾选了绩效汇总节点
     */
    private boolean perfsumSelected(){

        boolean ret = false;
        List<Control> checkBoxs = ((Container) this.getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs) {
            //获取勾选的节点
            FieldEdit checkbox = (FieldEdit) box;
            String tabId = this.getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean) this.getModel().getValue(checkbox.getKey());
            // Becomes true as soon as any checked box maps to the performance-summary node.
            if(isCheck
                    && NodeTabMapEnum.PERF_SUM.getNodeId().toString().equals(tabId)){
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Applies the summary field rules from the node checkboxes. When a summary record already
     * exists for the activity, the affected fields are disabled.
     */
    private void fieldLinkage(){
        boolean onlyAggregation = checkOnlyAggregation();
        boolean perfsumSelected = perfsumSelected();
        boolean haveSumRecord = checkSumRecord();
        setMustFieldAndVisible(onlyAggregation && perfsumSelected);
        // Summary-only with the summary node checked forces aggregation to "A" and gates seven
        // fields. With the summary node plus other nodes, only the four exchange and level fields
        // are gated. With no summary node, only the visibility rules apply.
        if(onlyAggregation && perfsumSelected){
            this.getModel().setValue("aggregation","A");
            this.getView().setEnable(!haveSumRecord,"mpnumaccuracy");
            this.getView().setEnable(!haveSumRecord,"mpscaletype");
            this.getView().setEnable(!haveSumRecord,"ismpsopexchange");
            this.getView().setEnable(!haveSumRecord,"ismplevelexchange");
            this.getView().setEnable(!haveSumRecord,"mplevelset");
            this.getView().setEnable(!haveSumRecord,"sumperflevel");
            this.getView().setEnable(!haveSumRecord,"scoresystem");
        }else if(!onlyAggregation && perfsumSelected){
            this.getView().setEnable(!haveSumRecord,"ismpsopexchange");
            this.getView().setEnable(!haveSumRecord,"ismplevelexchange");
            this.getView().setEnable(!haveSumRecord,"mplevelset");
            this.getView().setEnable(!haveSumRecord,"sumperflevel");
        }
    }

    private boolean checkSumRecord(){
        // Reads the activity id from the custom parameter "activity.id" and asks the application
        // service whether summary records exist for it.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.checkSumRecord(activityId);
    }

    /**
     * ADDNEW only when the record is not audited and its id is still 0. For example, id 0 and not
     * audited gives ADDNEW, while an id of 123 gives EDIT.
     */
    protected OperationStatus getPermOpStatus() {
        boolean isaudit = isAudit();
        boolean isStash = 0 != (Long) this.getModel().getValue("id");
        return !isaudit && !isStash ? OperationStatus.ADDNEW : OperationStatus.EDIT;
    }

    private void setMustFieldAndVisible(boolean isOnlyAggregation){
        // Summary-only branch: precision and scale type become visible and required. A new record
        // has both exchange flags reset to false.
        if(isOnlyAggregation){      //仅汇总且勾选了绩效汇总
            this.getView().setVisible(true,"mpnumaccuracy");

            ComboEdit sumkeepdeplace = this.getControl("mpnumaccuracy");
            sumkeepdeplace.setMustInput(true);

            this.getView().setVisible(true,"mpscaletype");
            ComboEdit mpscaletype = this.getControl("mpscaletype");
            mpscaletype.setMustInput(true);

            if(OperationStatus.ADDNEW.equals(getPermOpStatus())){
                this.getModel().setValue("ismpsopexchange",false);
            }
            if(OperationStatus.ADDNEW.equals(getPermOpStatus())){
                this.getModel().setValue("ismplevelexchange",false);
            }

            BasedataEdit scoreSystem = this.getControl("scoresystem");
            // The score system is shown and required only when either exchange flag reads "true".
            // A new record therefore never shows it.
            if (HRStringUtils.equals("true",String.valueOf(this.getModel().getValue("ismpsopexchange"))) || HRStringUtils.equals("true",String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(true,"scoresystem");
                scoreSystem.setMustInput(true);
            }else{
                this.getView().setVisible(false,"scoresystem");
            }

            this.getView().setVisible(false,"mplevelset");
            ComboEdit mplevelset = this.getControl("mplevelset");
            mplevelset.setMustInput(false);
            if(OperationStatus.ADDNEW.equals(getPermOpStatus())){
                this.getModel().setValue("ismplevelexchange",false);
            }
            // The level setting stays hidden here and is derived from the level-exchange flag. A
            // true flag gives SETTINGSELF and a false one gives null.
            if (HRStringUtils.equals("true",String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
            }else{
                this.getModel().setValue("mplevelset", null);
            }
            // 等级设置方式为自定义时，显示绩效等级并设为必录
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(this.getModel().getValue("mplevelset")))){
                this.getView().setVisible(true, "sumperflevel");
                BasedataEdit sumperlevel = this.getControl("sumperflevel");
                sumperlevel.setMustInput(true);
                DynamicObject scoreSysDym = (DynamicObject) this.getModel().getValue("scoresystem");
                if(HRObjectUtils.isEmpty(scoreSysDym)){
                }
            }else{
                this.getView().setVisible(false, "sumperflevel");
            }
        }else{                      //非仅汇总或未勾选绩效汇总
            // Non-summary-only branch: precision, scale type and score system are hidden. A new
            // record starts with opsop exchange off and level exchange on.
            this.getView().setVisible(false,"mpnumaccuracy");
            this.getView().setVisible(false,"mpscaletype");
            if(OperationStatus.ADDNEW.equals(getPermOpStatus())){
                this.getModel().setValue("ismpsopexchange",false);
            }
            if(OperationStatus.ADDNEW.equals(getPermOpStatus())){
                this.getModel().setValue("ismplevelexchange",true);
            }
            this.getView().setVisible(false,"scoresystem");
            // If level exchange is on, the level setting is shown and required. If it is off, the
            // level setting is hidden, optional and set to KEEPSAME.
            if (HRStringUtils.equals("true",String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(true,"mplevelset");
                ComboEdit mplevelset = this.getControl("mplevelset");
                mplevelset.setMustInput(true);
            }else{
                this.getView().setVisible(false,"mplevelset");
                ComboEdit mplevelset = this.getControl("mplevelset");
                mplevelset.setMustInput(false);
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            // A new record always ends with KEEPSAME, whatever the flag set above.
            if(OperationStatus.ADDNEW.equals(getPermOpStatus())){
                this.getModel().setValue("mplevelset",GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            // Tracing a new record: level exchange is true, so sumperflevel is first shown. The
            // mplevelset value is then KEEPSAME, so the check below hides sumperflevel again.
            if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(true,"sumperflevel");
            } else {
                this.getView().setVisible(false,"sumperflevel");
            }
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(this.getModel().getValue("mplevelset")))) {
                this.getView().setEnable(true,"sumperflevel");
            }
            if(HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(), String.valueOf(this.getModel().getValue("mplevelset"))) ){
                this.getView().setVisible(false, "sumperflevel");
            }
        }
    }

}
