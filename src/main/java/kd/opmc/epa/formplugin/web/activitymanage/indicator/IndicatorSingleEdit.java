/*
 * Drives the page where one evaluation object's indicators are formulated, audited or confirmed
 * inside a workflow task. preOpenForm checks the task and chooses edit or view status.
 * beforeBindData takes a node lock. afterBindData fills the header, the status badge and the
 * bottom buttons, and embeds one child page per evaluation area. beforeDoOperation and
 * afterDoOperation validate those child pages and then submit the workflow task, while
 * beforeClosed and pageRelease free the lock. The steps share state through page-cache keys such
 * as taskId, nodeTypeId, isLocked, indPermissionCache and subAssignIndicatorPageList, so they must
 * run in event order: a key is only readable after the step that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.util.Pair;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.business.domain.indicator.enums.AuditStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.ConfStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.InDStatusEnum;
import kd.opmc.epa.business.domain.indicator.imp.IndicatorImportService;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService;
import kd.opmc.epa.business.task.extpoint.impl.SubmitBatchIndicatorResultServiceImpl;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.EvalProcStepEnum;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleMsgBindDataService;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleSubmitCheckService;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl.IndicatorSingleMsgBindDataServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl.IndicatorSingleSubmitCheckServiceImpl;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * 对指定考核对象的指标进行 分配
 *
 */
public class IndicatorSingleEdit extends HRDataBaseEdit implements RowClickEventListener {

    private static final Log LOG = LogFactory.getLog(IndicatorSingleEdit.class);

    private static final String MODIFY = "modify";

    /**
     * Key of the control that opens the workflow-process dialog; registerListener and click must
     * use the same key for the click to reach its case.
     */
    private static final String PROCESS_AP = "processap";//工作流

    /**
     * Callback id for the "task failed/expired" message boxes; confirmCallBack uses it to refresh
     * the workbench parent, or else to switch this page to view status.
     */
    private static final String CHECK_EXPIRED = "checkExpired";//失效提示

    /**
     * Key of the export control; click dispatches it to exportIndicators after the expired-task
     * check.
     */
    private static final String EXPORTLAP = "exportlap";//导出

    private static final String[] CUSTOM_AREA_FIELDS = {"customfield1", "customfield2", "customfield3",
            "customfield5", "customfield6", "customfield7","customfield8"};

    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS = {"customfield4",
            "customfield9", "customfield10"};

    /**
     * Runs only when a taskId custom parameter is present; without one the form opens with
     * whatever status the caller set.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        Object taskIdObj = parameter.getCustomParam("taskId");
        LOG.info("taskId: {}", taskIdObj);
        long taskId = 0L;
        if (!ObjectUtils.isEmpty(taskIdObj)) {
            // The taskId can arrive as a String or as a Long, so both forms are accepted; any
            // other type fails the Long cast.
            if (taskIdObj instanceof String) {
                taskId = Long.parseLong((String) taskIdObj);
            } else {
                taskId = (Long) taskIdObj;
            }
            ActEvalObjDetailApplicationService actEvalObjDetailService = new ActEvalObjDetailApplicationService();
            // checkTaskInfo gets the localized action label for its message; a false key cancels
            // the opening and shows the returned text instead of the page.
            Pair<Boolean, String> checkResult = actEvalObjDetailService.checkTaskInfo(taskId,
                    ResManager.loadKDString("制定", "IndicatorSingleEdit_0", "opmc-epa-formplugin"));
            if (!checkResult.getKey()) {
                e.setCancel(true);
                e.setCancelMessage(checkResult.getValue());
                return;
            }
            DynamicObject task = actEvalObjDetailService.processTaskAndGetTask(taskId);
            // Storing the runtime node id here lets getFlowRuNodeId skip reloading the task later
            // in the same page.
            parameter.setCustomParam("flowrunodeId", task.getLong("flowrunode.id"));
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            // The view status comes from the submit-task status: getViewStatusOfTask returns EDIT
            // only for PROCESSING, so WAITING, RETURNED or EXPIRED tasks all open read-only.
            Map<Long, String> taskStatusMap = flowRuProcService.getSubmitTaskStatus(Collections.singletonList(taskId));
            LOG.info("taskStatusMap:{}； taskId：{}； taskstatus：{}", taskStatusMap.toString(), taskId, taskStatusMap.get(taskId));
            parameter.setCustomParam("taskstatus", taskStatusMap.get(taskId));
            parameter.setStatus(getViewStatusOfTask(taskStatusMap.get(taskId)));
        }
    }

    /**
     * Maps a workflow task status code to a page status; every code other than PROCESSING,
     * including an unknown one, gives VIEW.
     */
    public OperationStatus getViewStatusOfTask(String taskStatus) {
        FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
        if (status == FlowRuTaskStatusEnum.PROCESSING) {
            return OperationStatus.EDIT;
        }
        return OperationStatus.VIEW;
    }

    /**
     * Row clicks on the period card entry come back to this plugin as a RowClickEventListener, and
     * the listed control keys feed click(); a key added here without a case in click() is ignored
     * there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry indPeriodEntry = this.getView().getControl("indperiodentry");
        indPeriodEntry.addRowClickListener(this);
        addClickListeners("imptlap1");
        addClickListeners("exportlap");
        addClickListeners("indguideap");
        addClickListeners("processap");
        addClickListeners("policyguideap", "vectorap4");
    }

    /**
     * 指标导入
     */
    private void showIndicatorImportStartView() {
        // getImportFormParamter returns null when the activity has no assess form, and then no
        // import page opens.
        FormShowParameter showParameter = getImportFormParamter();
        if (showParameter == null) {
            return;
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 指标导出
     */
    private void exportIndicators() {
        // Reuses the import parameter only to collect the object id, accuracy, score calc way and
        // permission JSON; the form itself is never shown here.
        FormShowParameter showParameter = getImportFormParamter();
        if (showParameter == null) {
            return;
        }
        Object actevalObjId = showParameter.getCustomParam("actevalObjid");
        // getImportFormParamter stores numaccuracy as a String from the assess form, so it is
        // parsed back to an Integer for the template maps.
        Integer numAccuracy = Integer.parseInt((String)showParameter.getCustomParam("numaccuracy"));
        String scoreCalcWay = (String)showParameter.getCustomParam("scorecalcway");
        ActivityEvaluationObjectApplicationService appService =
                new ActivityEvaluationObjectApplicationService();
        DynamicObject dynamicObject = appService.queryActevalObj(actevalObjId);

        // This JSON is the confId-keyed permission map that showAssTableView serialized into the
        // page cache; it is empty when no task drives the page.
        String indPermission = (String) showParameter.getCustomParam("indPermissionCache");
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(indPermission)) {
            areaEntryEvaDtoMap = JSON.parseObject(indPermission,
                    new TypeReference<Map<Long, ContentAreaEntryEvaDto>>() {
                    });
        }
        DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("areaentry");
        List<Map<String,Object>> param = new ArrayList<>(10);
        // Builds one template descriptor per area entry, but only for the three indicator-style
        // registrations tested below; any other registration, such as a custom area, gets no
        // sheet.
        for (int i = 0; i < areaConfEntry.size(); i++) {
            //方案考核区域的内容
            Long confId = ((DynamicObject) areaConfEntry.get(i)).getLong("areaconf");
            // 评价区域实例id
            long areaInstanceId = ((DynamicObject) areaConfEntry.get(i)).getLong("areains");
            // 考核区域注册信息
            DynamicObject areaReg = ((DynamicObject) areaConfEntry.get(i)).getDynamicObject("areareg");
            // 考核区域id
            Long areaRegId = areaReg.getLong("id");
            if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK) || areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK) || areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaRegId);
                Map<String, Object> map = new HashMap<>(16);
                map.put("confid", confId);
                // With dynamic permissions present, the area's field-permission list is attached
                // as areaperm so the template can respect per-field visibility.
                if (!areaEntryEvaDtoMap.isEmpty()) {
                    // 动态权限设置中 当前评价区域动态权限设置
                    ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(confId);
                    if (areaEntryEvaDto != null) {
                        map.put("areaperm",JSON.toJSONString(areaEntryEvaDto.getContentfieldentry()));
                    }
                }
                map.put("arearegid", areaRegId);
                map.put("entityName",indAreaRegEnum.getObjAreaIndEntity());
                map.put("entityConf",indAreaRegEnum.getAreaConfEntity());
                map.put("areaInsId",areaInstanceId);
                map.put("numaccuracy",numAccuracy);
                map.put("scorecalcway",scoreCalcWay);
                // Setting processtype on the shared parameter before copying its custom params
                // means every area map's pageCustomParams snapshot carries exporttype.
                showParameter.setCustomParam("processtype","exporttype");
                map.put("pageCustomParams", new JSONObject(showParameter.getCustomParams()));
                param.add(map);
            }
        }
        // genTemplate turns the list of area maps into one file; on success its data is the
        // download URL, otherwise its message is shown as an error.
        Result result = IndicatorImportService.genTemplate(param);
        if(result.isSuccess()){
            String url = (String)result.getData();
            this.getView().download(url);
        } else {
            this.getView().showErrorNotification(result.getMsg());
        }
    }

    /**
     * Builds the modal parameter for epa_objindimportstart from the activity's assess form and
     * score system; returns null when the assess form cannot be loaded.
     */
    private FormShowParameter getImportFormParamter() {
        FormShowParameter showParameter = new FormShowParameter();
        DynamicObject billObj = getModel().getDataEntity(true);
        //获取当前指标方案的考评规则
        AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
        DynamicObject dynamicObject = assessActivityService.queryOne(billObj.getLong("activity.id"));
        ActivityEvaluationObjectApplicationService appService =
                new ActivityEvaluationObjectApplicationService();
        DynamicObject assessForm =
                appService.loadAssessForm(dynamicObject.getLong("assessform.id"));
        if (assessForm == null || HRObjectUtils.isEmpty(assessForm)) {
            return null;
        }
        // 评分体系
        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        Long scoresystemId = scoresystem.getLong("id");
        // 得分计算方式
        String scoreCalcway = assessForm.getString("scorecalcway");
        // 得分上限
        BigDecimal maxScore = scoresystem.getBigDecimal("maxscore");
        // maxscore and minscore are passed on unchanged as BigDecimal custom params for the import
        // page's range checks.
        BigDecimal minScore = scoresystem.getBigDecimal("minscore");

        showParameter.setFormId("epa_objindimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The current data entity's primary key identifies the evaluation object whose indicators
        // are imported or exported.
        showParameter.setCustomParam("actevalObjid", this.getModel().getDataEntity().getPkValue());
        showParameter.setCustomParam("numaccuracy",assessForm.getString("numaccuracy"));
        showParameter.setCustomParam("scorecalcway",assessForm.getString("scorecalcway"));
        showParameter.setCustomParam("scoresystemid", scoresystemId);
        showParameter.setCustomParam("scorecalcway", scoreCalcway);
        showParameter.setCustomParam("maxscore", maxScore);
        showParameter.setCustomParam("minscore", minScore);
        showParameter.setCustomParam("isgroup", false);
        String from = (String)this.getView().getFormShowParameter().getCustomParam("from");
        IPageCache pageCache = this.getView().getPageCache();
        // indPermissionCache is written in showAssTableView during afterBindData, so this read is
        // only populated after the page has bound its data.
        String processPermSetting = pageCache.get("indPermissionCache");
        showParameter.setCustomParam("indPermissionCache", processPermSetting);
        showParameter.setCustomParam("taskId",getTaskId());
        showParameter.setCustomParam("from", from);

        //设置是否从todo进入
        fromPssTodoHasRight(showParameter);
        //来自三方任务标识
        String isFromPlatformTask =
                (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        if ("1".equals(isFromPlatformTask)) {
            showParameter.setHasRight(true);
        }
        return showParameter;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Order matters here: showBottomType runs before showAssTableView because it may set the
        // page to VIEW and caches nodeTypeId and the node index, which showAssTableView then hands
        // to every child page.
        super.afterBindData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        Image image = this.getView().getControl("headsculpture");
        image.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(dataEntity.getString("person.headsculpture"))));
        //获取当前岗位是否为空
        if (HRObjectUtils.isEmpty(dataEntity.getDynamicObject("empposrel"))
                || HRObjectUtils.isEmpty(dataEntity.getDynamicObject("empposrel.position"))){
            this.getView().setVisible(Boolean.FALSE,new String[]{"positionname"});
        }
        Label nameLabel = this.getControl("name");
        Label numberLabel = this.getControl("number");
        nameLabel.setText(dataEntity.getString("perffile.name"));
        numberLabel.setText(dataEntity.getString("perffile.billno"));
        // showBottomType ends with checkTaskStatus, so a non-active task overrides any button
        // visibility set earlier in that call.
        showBottomType();
        showAssTableView();
        selectIndPeriodOfFirst();
        setTabTitle();
        // Rebuilds the period card entry with a single row for the current activity, replacing
        // whatever rows were bound.
        addIndicatorPeriod(Collections.singletonList(model.getDataEntity().getLong("activity.id")));
        setBottomCenter();
        setTaskStatus();
        showPolicyGuide();
        // 如果全是自定义区域，则不显示导入导出按钮
        if (isAllCustomArea()) {
            this.getView().setVisible(false, "imptlap1", "exportlap");
        }
        //指标查看，不显示导入按钮
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(false, "imptlap1");
        }
        Long taskId = getTaskId();
        if (taskId != null) {
            // The task id is cached as text in the page cache for code that reads the cache
            // instead of the show parameter.
            getPageCache().put("taskId", String.valueOf(getTaskId()));
        }
        IndicatorSingleMsgBindDataService indicatorSingleMsgBindDataService = new IndicatorSingleMsgBindDataServiceImpl();
        // Hands the bind event and this view to the IndicatorSingleMsgBindDataService extension
        // point, with IndicatorSingleMsgBindDataServiceImpl as the default service instance.
        HRPluginProxy<IndicatorSingleMsgBindDataService> pluginProxy = HRPlugInProxyFactory.create(indicatorSingleMsgBindDataService, IndicatorSingleMsgBindDataService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleMsgBindDataService#afterBindData", null);
        pluginProxy.callReplaceIfPresent(service -> service.afterBindData(e, this.getView()));
    }

    /**
     * Shows the activity's policy guide text for the current language and decides whether both the
     * guide button and its panel are visible.
     */
    private void showPolicyGuide() {
        RichTextEditor policyEditorAp = this.getView().getControl("policyeditorap");
        DynamicObjectCollection perfPolicyEntry = getModel().getDataEntity(true)
            .getDynamicObjectCollection("activity.perfpolicyentry");
        String policyStr = null;
        for (DynamicObject policy : perfPolicyEntry) {
            // An entry matches when its locale number equals the current Lang name; if several
            // entries match, the last one's text stays in the editor.
            if (Lang.get().name().equals(policy.getString("locale.number"))) {
                policyEditorAp.setText(policy.getString("policyguide"));
                policyStr = policy.getString("policyguide");
            }
        }
        if (HRStringUtils.isEmpty(policyStr)) {
            // With no text for this language, both the guide button and the guide panel are
            // hidden.
            getView().setVisible(Boolean.FALSE, "policyguideap", "flexpanelap19");
        } else {
            try {
                // The distributed set under getPolicyGuideCacheKey holds the ids of users who
                // closed the panel via showPolicyGuideApView(false); such users keep the button
                // but not the open panel.
                DistributeSessionlessCache commonRegionCache = CacheFactory
                    .getCommonCacheFactory()
                    .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                String cacheKey = getPolicyGuideCacheKey();
                String userId = String.valueOf(UserServiceHelper.getCurrentUserId());
                String[] userIds = commonRegionCache.getSetValues(cacheKey);
                Set<String> userIdSet = Arrays.stream(userIds).collect(Collectors.toSet());
                if(userIdSet.contains(userId)){
                    getView().setVisible(Boolean.FALSE, "flexpanelap19");
                }
            } catch (Exception e) {
                LOG.error("showPolicyGuide  error", e);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // setMutex writes isLocked to the page cache and showLocked reads it right after, so these
        // two calls must stay in this order.
        setMutex(getTaskId());
        showLocked();
        IFormView parentView = this.getView().getParentView();
        if (parentView instanceof ListView) {
            String billFormId = ((ListView) parentView).getBillFormId();
            // When opened from these two list bills, the process panel is hidden.
            if (HRStringUtils.equals(billFormId, "epa_targetformulated")
                || HRStringUtils.equals(billFormId, "epa_tobetargetformulate")) {
                getView().setVisible(false, "processflexpanelap");
            }
        }
        //考评分组
        Object indGroup = getModel().getDataEntity().get("indigroup");
        //如果为空，隐藏指标指引
        if (HRObjectUtils.isEmpty(indGroup)) {
            getView().setVisible(false, "indguideap");
        }
    }

    /**
     * Sets the status badge text and colors from the task status and the node type (formulate,
     * audit or confirm); a status with no matching branch leaves the badge text as it was.
     */
    private void setTaskStatus() {
        // 获取任务id
        Long taskId = getTaskId();
        if (!HRObjectUtils.isEmpty(taskId)) {
            WorkFlowApplicationService workFlowService = new WorkFlowApplicationService();
            // This reads status through WorkFlowApplicationService, while preOpenForm uses
            // getSubmitTaskStatus from FlowRuProcApplicationService.
            Map<Long, String> taskStatusMap = workFlowService.queryTasksStatusByIds(Collections.singletonList(taskId));
            LOG.info("setTaskStatus taskStatusMap:{}； taskId：{}； taskstatus：{}", taskStatusMap.toString(), taskId, taskStatusMap.get(taskId));
            String taskStatus = taskStatusMap.get(taskId);
            // getNodeType reads nodeTypeId from the page cache and queries only when it is
            // missing, so this normally costs no query after beforeBindData.
            Long typeId = getNodeType(taskId);
            Label status = this.getControl("taskstatus");
            // Without a taskstatus label on the form the method stops before any styling.
            if (status == null) {
                return;
            }
            if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus)
                        || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
                    status.setText(InDStatusEnum.TO_INDICATOR.getName());
                    setTaskStatusStyles(InDStatusEnum.TO_INDICATOR.getColor(), InDStatusEnum.TO_INDICATOR.getBgColor(),
                            InDStatusEnum.TO_INDICATOR.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)) {
                    status.setText(InDStatusEnum.BACK_INDICATOR.getName());
                    setTaskStatusStyles(InDStatusEnum.BACK_INDICATOR.getColor(), InDStatusEnum.BACK_INDICATOR.getBgColor(),
                            InDStatusEnum.BACK_INDICATOR.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)) {
                    status.setText(InDStatusEnum.DONE_INDICATOR.getName());
                    setTaskStatusStyles(InDStatusEnum.DONE_INDICATOR.getColor(), InDStatusEnum.DONE_INDICATOR.getBgColor(),
                            InDStatusEnum.DONE_INDICATOR.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)) {
                    status.setText(InDStatusEnum.LOSE_INDICATOR.getName());
                    setTaskStatusStyles(InDStatusEnum.LOSE_INDICATOR.getColor(), InDStatusEnum.LOSE_INDICATOR.getBgColor(),
                            InDStatusEnum.LOSE_INDICATOR.getBorderColor());
                }
            } else if (typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus)
                        || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
                    status.setText(AuditStatusEnum.TO_AUDIT.getName());
                    setTaskStatusStyles(AuditStatusEnum.TO_AUDIT.getColor(), AuditStatusEnum.TO_AUDIT.getBgColor(),
                            AuditStatusEnum.TO_AUDIT.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)) {
                    status.setText(AuditStatusEnum.BACK_AUDIT.getName());
                    setTaskStatusStyles(AuditStatusEnum.BACK_AUDIT.getColor(), AuditStatusEnum.BACK_AUDIT.getBgColor(),
                            AuditStatusEnum.BACK_AUDIT.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)) {
                    status.setText(AuditStatusEnum.DONE_AUDIT.getName());
                    setTaskStatusStyles(AuditStatusEnum.DONE_AUDIT.getColor(), AuditStatusEnum.DONE_AUDIT.getBgColor(),
                            AuditStatusEnum.DONE_AUDIT.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)) {
                    status.setText(AuditStatusEnum.LOSE_AUDIT.getName());
                    setTaskStatusStyles(AuditStatusEnum.LOSE_AUDIT.getColor(), AuditStatusEnum.LOSE_AUDIT.getBgColor(),
                            AuditStatusEnum.LOSE_AUDIT.getBorderColor());
                }
            } else if (typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus)
                        || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
                    status.setText(ConfStatusEnum.TO_CONFIRM.getName());
                    setTaskStatusStyles(ConfStatusEnum.TO_CONFIRM.getColor(), ConfStatusEnum.TO_CONFIRM.getBgColor(),
                            ConfStatusEnum.TO_CONFIRM.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)) {
                    status.setText(ConfStatusEnum.DONE_CONFIRM.getName());
                    setTaskStatusStyles(ConfStatusEnum.DONE_CONFIRM.getColor(), ConfStatusEnum.DONE_CONFIRM.getBgColor(),
                            ConfStatusEnum.DONE_CONFIRM.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)) {
                    status.setText(ConfStatusEnum.LOSE_CONFIRM.getName());
                    setTaskStatusStyles(ConfStatusEnum.LOSE_CONFIRM.getColor(), ConfStatusEnum.LOSE_CONFIRM.getBgColor(),
                            ConfStatusEnum.LOSE_CONFIRM.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)) {
                    // At the confirm node a returned task is shown with ConfStatusEnum.BACK_AUDIT,
                    // the only returned state that enum offers here.
                    status.setText(ConfStatusEnum.BACK_AUDIT.getName());
                    setTaskStatusStyles(ConfStatusEnum.BACK_AUDIT.getColor(), ConfStatusEnum.BACK_AUDIT.getBgColor(), ConfStatusEnum.BACK_AUDIT.getBorderColor());
                }
            }
        } else {
            // Pages opened without a task hide the whole status badge.
            getView().setVisible(Boolean.FALSE, new String[]{"assessstatusap","labelap22"});
        }
    }

    /**
     * 设置指标状态文字及背景色
     *
     * @param foreColor
     * @param bgColor
     * @param borderColor
     */
    private void setTaskStatusStyles(String foreColor, String bgColor, String borderColor) {
        HashMap<String, Object> foreColorMap = new HashMap<>(16);
        foreColorMap.put("fc", foreColor);
        this.getView().updateControlMetadata("taskstatus", foreColorMap);

        HashMap<String, Object> bgColorMap = new HashMap<>(16);
        bgColorMap.put("bc", bgColor);
        this.getView().updateControlMetadata("assessstatusap", bgColorMap);

        HashMap<String, Object> borderMap = new HashMap<>(16);
        borderMap.put("r", "1px_solid_" + borderColor);
        borderMap.put("l", "1px_solid_" + borderColor);
        borderMap.put("t", "1px_solid_" + borderColor);
        borderMap.put("b", "1px_solid_" + borderColor);
        HashMap<String, Object> statusapMap = new HashMap<>(16);
        statusapMap.put("b", borderMap);
        HashMap<String, Object> styleMap = new HashMap<>(16);
        styleMap.put("s", statusapMap);
        this.getView().updateControlMetadata("assessstatusap", styleMap);
    }

    /**
     * Hides the bottom-center area when this page is embedded under epa_indicatormsg;
     * afterBindData calls it again after showBottomType, so the result is the same whichever call
     * runs last.
     */
    private void setBottomCenter() {
        IFormView parentView = this.getView().getParentView();
        if (!(HRObjectUtils.isEmpty(parentView))) {
            String formId = parentView.getFormShowParameter().getFormId();
            if (HRStringUtils.equals(formId, "epa_indicatormsg")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"buttomcenter"});
            }
        }
    }

    /**
     * Only the formulate lists retitle the tab, using the object's performance-file name in the
     * localized "指标制定-%s" template; other parents keep the default title.
     */
    private void setTabTitle() {
        String name = getModel().getDataEntity().getString("perffile.name");
        IFormView parentView = this.getView().getParentView();
        if (parentView instanceof ListView) {
            String billFormId = ((ListView) parentView).getBillFormId();
            if (HRStringUtils.equals(billFormId, "epa_targetformulated")
                    || HRStringUtils.equals(billFormId, "epa_tobetargetformulate")
                    || HRStringUtils.equals(billFormId, "epa_targetformulating")) {
                String title = ResManager.loadKDString("指标制定-%s", "IndicatorSingleEdit_1", "opmc-epa-formplugin", name);
                this.getView().setFormTitle(new LocaleString(title));
            }
        }
    }

    /**
     * Any task status other than WAITING or PROCESSING, including no status at all, forces view
     * status and hides the operation panel and the bottom bar; a page without a task is left
     * untouched.
     */
    private void checkTaskStatus() {
        // 获取任务id
        Long taskIdValue = getTaskId();
        if (taskIdValue == null) {
            return;
        }
        List<Long> taskIds = new ArrayList<>(16);
        taskIds.add(taskIdValue);
        WorkFlowApplicationService workFlowService = new WorkFlowApplicationService();
        Map<Long, String> statusByIds = workFlowService.queryTasksStatusByIds(taskIds);
        String taskStatus = statusByIds.get(taskIdValue);
        if (!(HRObjectUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
                || HRObjectUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode()))) {
            LOG.info("########################taskStatus: {} ########################", taskStatus);
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, new String[]{"opreationap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttommarget"});
        } else {
            LOG.info("*********************taskStatus: {} *****************", taskStatus);
        }
    }

    /**
     * Returns null when there is no show parameter or no taskId; a String id is parsed and
     * anything else is cast to Long, and many callers also treat 0 as no task.
     */
    private Long getTaskId() {
        if (ObjectUtils.isEmpty(this.getView().getFormShowParameter())) {
            return null;
        }
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        LOG.info("taskId: {}", taskId);
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }
        long taskIdValue;
        if (taskId instanceof String) {
            taskIdValue = Long.parseLong((String) taskId);
        } else {
            taskIdValue = (Long) taskId;
        }
        return taskIdValue;
    }

    /**
     * Returns 0 when there is no task; otherwise it prefers the node id cached by preOpenForm and
     * loads the task only when that parameter is missing.
     */
    private Long getFlowRuNodeId() {
        Long taskId = getTaskId();
        long flowRuNodeId = 0l;
        if (taskId == null || taskId == 0l) {
            return flowRuNodeId;
        }
        Object flowruNodeObjId = this.getView().getFormShowParameter().getCustomParam("flowrunodeId");
        if (flowruNodeObjId != null) {
            flowRuNodeId = (Long) flowruNodeObjId;
        } else {
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            DynamicObject taskDy = flowRuProcService.getTaskById(taskId);
            flowRuNodeId = taskDy.getLong("flowrunode.id");
        }
        return flowRuNodeId;
    }

    /**
     * beginInit and endInit bracket the delete and batch insert so that rebuilding the entry runs
     * as model initialization rather than as row edits; each activity id becomes one row in the
     * activitycart field.
     */
    private void addIndicatorPeriod(List<Long> activityIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.deleteEntryData("indperiodentry");
        TableValueSetter vs = new TableValueSetter();
        vs.addField("activitycart");
        for (Long activityId : activityIds) {
            vs.addRow(activityId);
        }
        model.batchCreateNewEntryRow("indperiodentry", vs);
        // The entry control is refreshed before endInit so the client shows the rebuilt rows.
        getView().updateView("indperiodentry");
        model.endInit();
    }

    /**
     * Selects the first period card when rows exist; with no rows it drops lastSelectRow from the
     * page cache so no earlier selection is carried over.
     */
    private void selectIndPeriodOfFirst() {
        DynamicObjectCollection indPeriodEntry = getModel().getEntryEntity("indperiodentry");
        if (!ObjectUtils.isEmpty(indPeriodEntry)) {
            CardEntry assGroupCard = this.getControl("indperiodentry");
            assGroupCard.selectCard(0);
        } else {
            this.getView().getPageCache().remove("lastSelectRow");
        }
    }

    /**
     * Unlike getNodeType, this always queries the node type and refreshes nodeTypeId; setMutex
     * calls it in beforeBindData, so later getNodeType calls are served from the cache.
     */
    private Long initNodeType() {
        Long taskId = getTaskId();
        FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
        Long typeId = flowRuProcService.queryDefNodeByTaskId(taskId);
        if (!ObjectUtils.isEmpty(typeId)) {
            getPageCache().put("nodeTypeId", String.valueOf(typeId));
        }
        return typeId;
    }

    /**
     * Cache-first lookup of the node type; the first miss queries by task id and stores the result
     * as text under nodeTypeId.
     */
    private Long getNodeType(Long taskId) {
        String typeIdStr = getPageCache().get("nodeTypeId");
        long typeId;
        if (HRStringUtils.isEmpty(typeIdStr)) {
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            typeId = flowRuProcService.queryDefNodeByTaskId(taskId);
            if (!ObjectUtils.isEmpty(typeId)) {
                getPageCache().put("nodeTypeId", String.valueOf(typeId));
            }
        } else {
            typeId = Long.parseLong(typeIdStr);
        }
        return typeId;
    }

    /**
     * 根据任务节点类型显示底部按钮，比如如果是制定节点，显示制定相关按钮内容
     */
    private void showBottomType() {
        // All three groups are hidden first, so at most one becomes visible and none shows when
        // there is no task or the node type matches none of them.
        this.getView().setVisible(Boolean.FALSE, new String[]{"formulateap", "auditap", "confirmap"});
        Long taskId = getTaskId();
        LOG.info("IndicatorSingleEdit.showBottomType===========taskId {}=============", taskId);
        if (taskId != null && taskId != 0l) {
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            DynamicObject taskDy = flowRuProcService.getTaskById(taskId);
            long currentNode = taskDy.getLong("flowrunode.id");
            LOG.info("===========currentnode.id {}=============", currentNode);
            if (currentNode != 0l) {
                getPageCache().put("currentNodeId", String.valueOf(currentNode));
                FlowRuNodeBo ruNodeInstance = flowRuProcService.getRuNodeInstance(currentNode);
                DynamicObject flowDefNode = ruNodeInstance.getFlowDefNode();
                String entrySeq = flowDefNode.getString("entryseq");
                LOG.info("=============entrySeq {}=============", entrySeq);
                // entryseq is the definition node's sequence, cached for code that reads it back
                // from the page cache.
                getPageCache().put("entryseq", entrySeq);
                LOG.info("=============current taskId {}=========", taskId);
                if (!HRObjectUtils.isEmpty(taskId)) {
                    Long typeId = getNodeType(taskId);
                    LOG.info("=============currentnode typeId {}==========", typeId);
                    if (!ObjectUtils.isEmpty(typeId)) {
                        getPageCache().put("nodeTypeId", String.valueOf(typeId));
                        if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                            this.getView().setVisible(true, new String[]{"formulateap"});
                        } else if (typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                            //审核人不可编辑时只读
                            if (!isReviewerCanEdit()) {
                                this.getView().setStatus(OperationStatus.VIEW);
                            }
                            this.getView().setVisible(true, new String[]{"auditap"});
                        } else if (typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                            this.getView().setStatus(OperationStatus.VIEW);
                            this.getView().setVisible(true, new String[]{"confirmap"});
                        }
                    }
                }
                //如果是第一个节点，不显示退回
                int currentIndex = getIndexByNodeId(currentNode);
                if (currentIndex == 1) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"rollback"});
                }
            }
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String customParam = (String) formShowParameter.getCustomParam("is_batch");
        // Any non-empty is_batch value hides the operation panel and bottom bar; otherwise both
        // are shown and setBottomCenter reapplies its rule.
        if (HRStringUtils.isNotEmpty(customParam)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"opreationap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttommarget"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"opreationap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"buttommarget"});
            setBottomCenter();
        }
        checkTaskStatus();
    }

    /**
     * Uses a single-use page-cache slot: the first call queries and stores the index, the next
     * call returns the stored index and removes it, a third call queries again. In afterBindData,
     * showBottomType stores it and showAssTableView consumes it. The key does not include the node
     * id, so both calls must pass the same node.
     */
    private int getIndexByNodeId(Long currentNode) {
        String nodeIndex = getPageCache().get("getIndexByNodeId");
        if (HRStringUtils.isEmpty(nodeIndex)) {
            ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
            Integer indexByNodeId = actEvalObjManageDomainService.getIndexByNodeId(currentNode);
            getPageCache().put("getIndexByNodeId", String.valueOf(indexByNodeId));
            return indexByNodeId;
        }
        getPageCache().remove("getIndexByNodeId");
        return Integer.parseInt(nodeIndex);
    }

    /**
     * Fills the header labels only when the assess form has a score system; the limits drop
     * trailing zeros, so 100.00 shows "100" and 2.50 shows "2.5".
     */
    private void showHeadView(DynamicObject ruleDy) {
        DynamicObject scoreSystem = ruleDy.getDynamicObject("scoresystem");
        if (!HRObjectUtils.isEmpty(scoreSystem)) {
            Label scoreSystemAp = this.getControl("scoresystemap");
            scoreSystemAp.setText(ruleDy.getString("scoresystem.name"));

            Label scoreCalcWayAp = this.getControl("scorecalcwayap");
            ScoreCalcWayEnum scorecalcway =
                    ScoreCalcWayEnum.getScoreCalcWay(ruleDy.getString("scorecalcway"));
            // An unknown score-calculation code yields an empty enum result and a blank label
            // instead of text.
            scoreCalcWayAp.setText(ObjectUtils.isEmpty(scorecalcway) ? "" : scorecalcway.getText());

            Label limitMaxScoreAp = this.getControl("limitmaxscoreap");
            limitMaxScoreAp
                    .setText(scoreSystem.getBigDecimal("maxscore").stripTrailingZeros().toPlainString());

            Label limitMinScoreAp = this.getControl("limitminscoreap");
            limitMinScoreAp
                    .setText(scoreSystem.getBigDecimal("minscore").stripTrailingZeros().toPlainString());
        }
    }

    /**
     * 分配，评分时，显示考核区域
     */
    private void showAssTableView() {
        DynamicObject billObj = getModel().getDataEntity(true);
        //获取当前指标方案的考评规则
        AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
        DynamicObject actObj = assessActivityService.queryOne(billObj.getLong("activity.id"));
        long ruleId = actObj.getLong("assessform.id");
        ActivityEvaluationObjectApplicationService appService =
            new ActivityEvaluationObjectApplicationService();
        DynamicObject assessformDy = appService.queryAssessForm(ruleId);
        showHeadView(assessformDy);
        //获取当前考评方案的所有考评区域，按seq排序
        List<DynamicObject> areaList = assessformDy.getDynamicObjectCollection("areaconfentry")
                .stream().sorted(Comparator.comparing(obj -> obj.getInt("seq")))
                .collect(Collectors.toList());
        //当前方案已配置的指标对象考评区域
        DynamicObjectCollection areaEntry = billObj.getDynamicObjectCollection("areaentry");
        //用areaconf id进行分组
        Map<Long, DynamicObject> areaEntryMap = areaEntry.stream()
                .collect(Collectors.toMap(obj -> obj.getLong("areaconf"), Function.identity(), (v1, v2) -> v2));
        // The container is assembled in memory here; item panels are added in the loop and the
        // finished control is only sent to the client by updateControlMetadata after the loop.
        FlexPanelAp assTableFlex = new HRFlexPanelAp.Builder("asstableflex")
                .setDirection("column")// 子 div垂直排列
                .setAlignItems("stretch")// 拉伸延展
                .setJustifyContent("flex-start")// 居左，item不换行
                .setWrap(false).setGrow(0).setShrink(1).build();

        // Without a task the permission list is null, so the map is empty and "{}" is cached;
        // isShowArea and hasModifyPermission then see no entry for any area.
        List<ContentAreaEntryEvaDto> processPermSetting = getProcessPermSetting(areaList, areaEntry);
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = convert2MapByAreaConf(processPermSetting);
        IPageCache pageCache = this.getView().getPageCache();
        //将动态权限转为map放入缓存
        pageCache.put("indPermissionCache", JSON.toJSONString(areaEntryEvaDtoMap));
        // 是否受流程控制静态权限控制，false不受，true受
        Boolean isCtrlPermission = (Boolean)this.getView().getFormShowParameter().
                getCustomParam("isCtrlPermission");
        //reviewerCanEdit 节点操作人是否可编辑
        boolean reviewerCanEdit = isReviewerCanEdit();
        //记录子页面标识
        List<String> subPageList = Lists.newArrayListWithExpectedSize(areaEntry.size());
        // currentIndex stays 0 unless a task gives a node index or the page was opened from
        // epa_targetformulating, where the domain service supplies the object's current node
        // index.
        int currentIndex = 0;
        Long taskId = getTaskId();
        String from = (String)this.getView().getFormShowParameter().getCustomParam("from");
        if (taskId != null && taskId != 0l) {

            long flowrunodeId = getFlowRuNodeId();
            currentIndex = getIndexByNodeId(flowrunodeId);
        } else if ("epa_targetformulating".equals(from)){
            Long objId = billObj.getLong("id");
            ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService
                    = new ActivityEvaluationObjectDomainService();
            currentIndex =
                    activityEvaluationObjectDomainService.getCurrentNodeIndex(objId);
        }
        String isFromPssTodo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        String isFromPlatformTask
            = (String)this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");

        //标准考核区域的页面标识
        List<String> genAreaPageIdList = new ArrayList<>(10);
        for (int i = 0; i < areaList.size(); i++) {
            //一个考评区域新建一个flexpanel  asstableitemflex
            DynamicObject areaConf = areaList.get(i);
            //方案考核区域的内容
            Long confId = areaConf.getLong("areaconf");
            //该考评区域是否存在实例
            DynamicObject areaIns = areaEntryMap.get(confId);
            // Areas configured on the form but not instantiated on this object are skipped; item
            // keys still use the loop index i, so keys can have gaps such as asstableitemflex0 and
            // asstableitemflex2.
            if(areaIns == null){
                continue;
            }
            String assTableItem = "asstableitemflex" + i;
            FlexPanelAp tableItemAp =
                ((HRFlexPanelAp.Builder) new HRFlexPanelAp.Builder(assTableItem).setMarginBottom("10px")).setGrow(0)
                    .setShrink(1).build();
            // Only the epa_actevalobj_asstable form gets a grey border on all four sides of each
            // area panel.
            if (HRStringUtils.equals(getView().getFormShowParameter().getFormId(),
                "epa_actevalobj_asstable")) {
                Style style = tableItemAp.getStyle();
                style = (style == null) ? new Style() : style;
                Border border = new Border();
                //左边框灰色
                border.setLeft("1px_solid_#D9D9D9");
                border.setTop("1px_solid_#D9D9D9");
                border.setRight("1px_solid_#D9D9D9");
                border.setBottom("1px_solid_#D9D9D9");
                style.setBorder(border);
                tableItemAp.setStyle(style);
            }
            // The item panel is added before the permission checks, so an area that is later
            // skipped still leaves an empty panel in the container.
            assTableFlex.getItems().add(tableItemAp);

            //考评区域实例Id
            Long areaInstanceId = areaIns.getLong("areains");
            //考核区域注册信息
            DynamicObject areaReg = areaIns.getDynamicObject("areareg");
            //考核区域id
            long areaRegId = areaReg.getLong("id");
            // An area with registration id 4 records its confId under attachAreaConfId for code
            // that reads it from the page cache.
            if (areaRegId == 4l) {
                getPageCache().put("attachAreaConfId", confId.toString());
            }

            //根据区域id获取对应的分配打分界面标识
            String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(formId);
            //沿用当前页面状态
            showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
            //区域实例Id
            showParameter.setPkId(areaInstanceId);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(assTableItem);
            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
            //考核区域的内容实例id
            showParameter.setCustomParam("confid", confId);
            //考核对象id
            showParameter.setCustomParam("obj_id", billObj.getLong("id"));
            showParameter.setCustomParam("taskId", getTaskId());
            showParameter.setCustomParam("from", from);
            showParameter.setCustomParam("REVIEWER_CAN_EDIT", reviewerCanEdit); //是否可编辑
            // Manual indicator weights are flagged only when areaweightctrl is "10" and
            // indweightctrl is "20" together.
            boolean isIndWeightCtrl = (HRStringUtils.equals(assessformDy.getString("areaweightctrl"),
                "10")) && (HRStringUtils.equals(assessformDy.getString("indweightctrl"),
                "20"));
            //是否指标权重手动输入
            showParameter.setCustomParam("isIndWeightCtrl", isIndWeightCtrl);
            showParameter.setCustomParam("scorecalcway", assessformDy.getString("scorecalcway"));
            showParameter.setCustomParam("consistentwitharea", assessformDy.getString("consistentwitharea"));
            showParameter.setCustomParam("evalway", assessformDy.getString("evalway"));
            showParameter.setCustomParam("numaccuracy", assessformDy.getString("numaccuracy"));
            //评价上限标识
            showParameter.setCustomParam("evasumlimit", assessformDy.getString("evasumlimit"));
            // limitmaxratio is passed as text and only when the form has a value, so children must
            // treat a missing parameter as no limit.
            if (assessformDy.getBigDecimal("limitmaxratio") != null) {
                showParameter.setCustomParam("limitmaxratio", assessformDy.getBigDecimal("limitmaxratio").toString());
            }
            //考核区域配置内容
            IHRAppCache cache = HRAppCache.get("epa");
            String areaConfStr = "";
            switch (formId) {
                case "epa_genareains_assign":
                    if(!HRStringUtils.isEmpty((String)cache.get("epa_genareains_assign"+confId,String.class))){
                        areaConfStr = (String) cache.get("epa_genareains_assign" + confId, String.class);
                        LOG.info("IndicatorSingleEdit cache conf areaConfStr :{}",
                                (DynamicObject) SerializationUtils.deSerializeFromBase64(areaConfStr));
                    } else {
                        areaConfStr =
                                SerializationUtils.serializeToBase64(assessActivityService.queryNormalConfigByPk(confId));
                        cache.put("epa_genareains_assign"+confId, areaConfStr);
                        LOG.info("IndicatorSingleEdit db conf areaConfStr :{}",
                                (DynamicObject) SerializationUtils.deSerializeFromBase64(areaConfStr));
                    }
                    // Only standard-area pages are collected into normareapageids.
                    genAreaPageIdList.add(showParameter.getPageId());
                    break;
                case "epa_addsubareains_assign":
                    if(!HRStringUtils.isEmpty((String)cache.get("epa_addsubareains_assign"+confId,String.class))){
                        areaConfStr = (String) cache.get("epa_addsubareains_assign" + confId, String.class);
                    } else {
                        areaConfStr =
                                SerializationUtils.serializeToBase64(assessActivityService.queryPlusMinusConfigByPk(confId));
                        cache.put("epa_addsubareains_assign"+confId, areaConfStr);
                    }
                    break;
                case "epa_attachareains_assign":
                    if(!HRStringUtils.isEmpty((String)cache.get("epa_attachareains_assign"+confId,String.class))){
                        areaConfStr = (String) cache.get("epa_attachareains_assign" + confId, String.class);
                    } else {
                        areaConfStr =
                                SerializationUtils.serializeToBase64(assessActivityService.queryAttachConfigByPk(confId));
                        cache.put("epa_attachareains_assign"+confId, areaConfStr);
                    }
                    break;
                default:
                    break;
            }

            showParameter.setCustomParam("conf", areaConfStr);
            //评分体系
            showParameter.setCustomParam("scoresystem",
                assessformDy.getDynamicObject("scoresystem").getLong("id"));
            showParameter.setCustomParam("scoreSystemObj",
                SerializationUtils.serializeToBase64(assessformDy.getDynamicObject("scoresystem")));
            showParameter.setHasRight(true);

            //是否启动流程控制静态权限
            if (!HRObjectUtils.isEmpty(isCtrlPermission) && isCtrlPermission) {
                //流程配置的静态权限信息
                //不显示的区域不打开子页面
                if (!isShowArea(areaEntryEvaDtoMap, confId)) {
                    //自定义区域, 不做判断
                    if (areaRegId == 6l) {
                        // Registration 6 is skipped without touching the must-input caches.
                        continue;
                    }
                    IFormView parentsView = this.getView().getParentView();
                    // For a hidden area, the key indicatorMustInput_<registration>_<confId>, e.g.
                    // indicatorMustInput_1_100, is set to an empty JSON list on this page and on
                    // the parent, so no required fields are expected for it.
                    String cacheKey = "indicatorMustInput_" + areaRegId + "_" + confId;
                    //无权限时必填字段缓存置空
                    List<String> mustInputFieldList = new ArrayList<>(16);
                    getPageCache().put(cacheKey, JSON.toJSONString(mustInputFieldList));
                    if (parentsView != null) {
                        parentsView.getPageCache().put(cacheKey, JSON.toJSONString(mustInputFieldList));
                    }
                    continue;
                }
                // Lacking modify permission downgrades only this child page to VIEW; the other
                // areas keep the inherited status.
                if (!hasModifyPermission(areaEntryEvaDtoMap, confId)) {
                    showParameter.setStatus(OperationStatus.VIEW);
                    //无修改权限则不让编辑，只能查看；
                }
                //传静态权限到子页面
                ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(confId);
                showParameter.setCustomParam("fieldPermSettingJsonStr",
                        JSON.toJSONString(areaEntryEvaDto.getContentfieldentry()));
            }
            // Only child pages actually opened are recorded, so checkIndMustItem later validates
            // exactly these pages, in this order.
            subPageList.add(showParameter.getPageId());
            showParameter.setCustomParam("currentIndex", currentIndex);
            showParameter.setSendToClient(true);
            // 当前页面的状态标志
            showParameter.setCustomParam("isFromPssToDo", isFromPssTodo);
            //来自三方任务标识
            showParameter.setCustomParam("isFromPlatformTask",isFromPlatformTask);
            this.getView().showForm(showParameter);
        }

        // These cache entries are what checkIndMustItem, exportIndicators and other readers rely
        // on; they are rewritten each time afterBindData runs.
        getView().getPageCache().put("subAssignIndicatorPageList", SerializationUtils.toJsonString(subPageList));
        getView().getPageCache().put("reviewercanedit", String.valueOf(reviewerCanEdit));
        getView().getPageCache().put("normareapageids", SerializationUtils.toJsonString(genAreaPageIdList));
        //update考评区域对应的容器
        this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
        showPersonInfoTips(assessformDy);
        //将考评对象中个非自定义区域数量传递至父页面 对应key：area_num
        IFormView parentView = this.getView().getParentView();
        // area_num counts every non-custom area entry on the object, including areas hidden by
        // permissions.
        if (parentView != null) {
            List<DynamicObject> noCustomList = areaEntry.stream()
                .filter(element -> element.getLong("areareg_id") != 6l).collect(Collectors.toList());
            parentView.getPageCache().put("area_num", String.valueOf(noCustomList.size()));
        }
    }

    /**
     * 判断当前区域的指标是否可编辑
     * @param areaEntryEvaDtoMap
     * @param confId
     * @return
     */
    protected boolean hasModifyPermission(Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap, Long confId) {
        ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(confId);
        if (areaEntryEvaDto == null) {
            return true;
        }
        Boolean areaModifyItem = areaEntryEvaDto.getAreaModifyItem();
        return areaModifyItem == null ? true : areaModifyItem.booleanValue();
    }

    /**
     * Returns null when there is no task; otherwise it resolves the definition node behind the
     * runtime node (0 when none is found) and queries the activity's dynamic permission setting
     * for that node.
     */
    private List<ContentAreaEntryEvaDto> getProcessPermSetting(List<DynamicObject> areaList,
                                                               DynamicObjectCollection areaEntry) {
        Long taskId = getTaskId();
        if (ObjectUtils.isEmpty(taskId) || taskId == 0L) {
            return null;
        }
        ActEvalObjDetailApplicationService actEvalObjDetailService
            = new ActEvalObjDetailApplicationService();
        DynamicObject ruNodeDy = actEvalObjDetailService.queryFlowDefNodeIdByruNodeId(getFlowRuNodeId());
        long flowNodeDefId = 0L;
        if (ruNodeDy != null) {
            flowNodeDefId = ruNodeDy.getLong("flownodedef.id");
        }
        Long processPermSetting = getProcessPermSettingId();
        return actEvalObjDetailService.queryProcessPermSettingByKeyFieldNew(processPermSetting, flowNodeDefId);
    }

    /**
     * 根据动态权限判断当前区域是否显示
     * @param areaEntryEvaDtoMap
     * @param areaConfId   当前评价对象实例 areaconf id
     * @return
     */
    private boolean isShowArea(Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap,
                               Long areaConfId) {
        boolean isShowArea = false;
        // 根据 areaConfId 来定位是对哪个区域进行权限设置
        ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(areaConfId);
        if (areaEntryEvaDto == null) {
            return isShowArea;
        }
        Boolean areaDisplayItem = areaEntryEvaDto.getAreaDisplayItem();
        if (areaDisplayItem != null) {
            isShowArea = areaDisplayItem.booleanValue();
        }
        return isShowArea;
    }

    /**
     * 转为Map
     * @param contentAreaEntryEvaDtos
     * @return
     */
    private Map<Long, ContentAreaEntryEvaDto> convert2MapByAreaConf(
            List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos) {
        Map<Long, ContentAreaEntryEvaDto> returnMap = new HashMap<>(16);
        if (contentAreaEntryEvaDtos != null) {
            for (ContentAreaEntryEvaDto areaEntryEvaDto : contentAreaEntryEvaDtos) {
                if (areaEntryEvaDto == null) {
                    continue;
                }
                Long areaPageInsId = areaEntryEvaDto.getAreaPageInsId();
                returnMap.put(areaPageInsId, areaEntryEvaDto);
            }
        }
        return returnMap;
    }

    /**
     * Adds a hover tip to the name label only when the employee-info configuration shows at least
     * one field other than the headsculpture, name and number already displayed in the header.
     */
    private void showPersonInfoTips(DynamicObject assessformDy) {
        // 个人信息
        EmpInfoConfigEntityService empInfoConfigService = new EmpInfoConfigEntityService();
        DynamicObject empInfoConfDy =
                empInfoConfigService.queryOne(assessformDy.getLong("empinfoconf"));
        DynamicObjectCollection empInfoConfEntry =
                empInfoConfDy.getDynamicObjectCollection("entryentity");

        List<String> blackList =
                Arrays.asList("headsculpture", "name", "number");

        Boolean isShowPersonInfoTips = false;
        for (DynamicObject empInfo : empInfoConfEntry) {
            DynamicObject field = empInfo.getDynamicObject("areafield");
            if (field == null) {
                continue;
            }
            String fieldKey = field.getString("number");
            if (blackList.contains(fieldKey)) {
                continue;
            }
            if (empInfo.getBoolean("isshow")) {
                isShowPersonInfoTips = true;
                break;
            }
        }
        if (isShowPersonInfoTips) {
            Tips tips = new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setShowIcon(Boolean.FALSE);
            tips.setPlace("bottom");
            // The tip renders the epa_personinfo bill below the label, without a title or icon,
            // when the pointer hovers.
            tips.setBillno("epa_personinfo");
            tips.setType("bill");
            // 考核对象名称控件增加悬停查看个人信息的tips提示
            Label nameLab = getControl("name");
            nameLab.addTips(tips);
        }
    }

    /**
     * True when there is no task or no node role; otherwise the node role's reviewercanedit flag,
     * cached as "true"/"false". The missing-role case is not cached, so it is queried again on
     * each call.
     */
    private boolean isReviewerCanEdit() {
        Long taskId = getTaskId();
        LOG.info("=====================taskId: {} =========", taskId);
        if (HRObjectUtils.isEmpty(taskId)) {
            return true;
        }
        String reviewercanedit = getPageCache().get("isReviewerCanEdit");
        if (!HRStringUtils.isEmpty(reviewercanedit)) {
            return reviewercanedit.equals(Boolean.TRUE.toString());
        }
        FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
        DynamicObject nodeRole = flowRuProcService.queryNodeRoleByTask(taskId);
        if (HRObjectUtils.isEmpty(nodeRole)) {
            LOG.warn("nodeRole is empty!");
            return true;
        }
        if (nodeRole.getBoolean("reviewercanedit")) {
            getPageCache().put("isReviewerCanEdit", Boolean.TRUE.toString());
        } else {
            getPageCache().put("isReviewerCanEdit", Boolean.FALSE.toString());
        }
        return nodeRole.getBoolean("reviewercanedit");
    }

    /**
     * False when there is no task; otherwise the workflow service decides whether this task is the
     * last formulate task.
     */
    private boolean isIndicatorLastNode() {
        Long taskId = getTaskId();
        if (HRObjectUtils.isEmpty(taskId)) {
            return false;
        }
        FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
        return flowRuProcService.isFormulateLastTask(taskId);
    }

    /**
     * Guards every operation: an expired or inactive task cancels it, and the task id is copied
     * into the operation options so the operation services receive it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        Long taskId = getTaskId();
        OperateOption option = op.getOption();
        if (taskId != null) {
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            String taskStatus = flowRuProcService.getTaskStatus(taskId);
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())
                    || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())) {
                args.setCancel(true);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("任务已失效。", "IndicatorSingleEdit_13", "opmc-epa-formplugin"));
                return;
            }
        }
        if (taskId != null) {
            option.setVariableValue("taskId", taskId.toString());
        }
        // skipValidation is "true" only on the re-invocation from confirmCallBack after the user
        // accepted missing indicators, and it bypasses every check below, including the
        // mandatory-field validation.
        String skipValidation = option.getVariableValue("skipValidation", "false");
        if (HRStringUtils.equals(skipValidation, "true")) {
            return;
        }
        if (HRStringUtils.equals(operateKey, "checkinds") || HRStringUtils.equals(operateKey, "assindsubmit")) {
            DynamicObject actEvalObj = this.getModel().getDataEntity(true);
            //若缺失指标，提示确认是否继续
            ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
            // The service answers with a map carrying a Boolean result and a message; an invalid
            // result cancels this run and asks for confirmation under callback id checkinds.
            Map<String, Object> res = appService.batchCheckIndicatorExist(Collections.singletonList(
                    actEvalObj.getLong("id")));
            boolean isvalid = (Boolean)res.get("result");
            if (!isvalid) {
                String message = (String)res.get("message");
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("checkinds", this));
                args.setCancel(true);
            } else {
                // Only when indicators exist does the mandatory-field and extension validation
                // run; a cancel there stops the submit.
                doAssindSubmit(args, taskId);
            }
        } else if (HRStringUtils.equals(operateKey, "rollback")) {
            if (taskId != null && taskId != 0l) {
                ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService
                        = new ActivityEvaluationObjectDomainService();
                DynamicObject task = activityEvaluationObjectDomainService.getTask(taskId);
                // The domain task holds its status as an int, so the EXPIRED code is parsed to
                // compare; an expired rollback is cancelled and the message box uses
                // CHECK_EXPIRED.
                int taskStatus = task.getInt("taskstatus");
                if (Integer.parseInt(FlowRuTaskStatusEnum.EXPIRED.getCode()) == taskStatus) {
                    String text = ResManager.loadKDString(
                            "该任务处理失败\r\n失败原因可能有以下2点：\r\n"
                                    + "1、该任务已被同一处理角色处理人处理，提交失效\r\n" + "2、您当前任务处理权限已被修改",
                            "IndicatorSingleEdit_2", "opmc-epa-formplugin");
                    this.getView().showMessage(text, "", MessageTypes.Default,
                            new ConfirmCallBackListener(CHECK_EXPIRED, this));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Validates all child area pages plus the custom-area must-input rules and cancels the submit
     * on any failure; with no failure, the submit-check extension point decides.
     */
    private void doAssindSubmit(BeforeDoOperationEventArgs args, Long taskId) {
        DynamicObject billObj = getModel().getDataEntity(true);
        List<Map<String, Object>> validateList = checkIndMustItem();
        // Each map in the list carries a Boolean success flag; a single false marks the whole
        // submit as failed.
        boolean failure = validateList.stream().anyMatch(validate -> !(Boolean)validate.get("success"));
        List<Map<String, Object>> customValidateList = new ActEvalObjDetailDomainService().
                checkCustomMustInput(taskId, billObj);
        //验证之前先将之前打开的校验信息窗口关闭
        removeValidView();
        // Any custom-area result counts as a failure; results with a seq replace the entry at that
        // index of validateList, so seq must be within the list of opened child pages or List.set
        // throws.
        if (customValidateList.size() > 0) {
            failure = true;
            for (Map<String, Object> customValidate : customValidateList) {
                if (customValidate.get("seq") != null) {
                    int seq = (Integer)customValidate.get("seq");
                    validateList.set(seq, customValidate);
                }
            }
        }
        if (failure) {
            // The combined results are cached as JSON under validateList just before the floating
            // validation window opens.
            this.getView().getPageCache().put("validateList", SerializationUtils.toJsonString(validateList));
            showIndMustValidatePage();
            args.setCancel(true);
            return;
        }
        // 指标提交校验扩展点及插件调用
        IndicatorSingleSubmitCheckService indicatorSingleSubmitService =
                new IndicatorSingleSubmitCheckServiceImpl();
        HRPluginProxy<IndicatorSingleSubmitCheckService> proxy = HRPlugInProxyFactory.create(
                indicatorSingleSubmitService,
                IndicatorSingleSubmitCheckService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleSubmitCheckService#checkSingleIndicatorSubmit",
                (PluginFilter)null
        );
        // isIndicatorLastNode and isReviewerCanEdit are evaluated inside the lambda, so they run
        // only when the extension is actually called.
        proxy.callReplaceIfPresent(service -> service.checkSingleIndicatorSubmit(args, this, getView(),isIndicatorLastNode(),isReviewerCanEdit()));
    }

    /**
     * Applies the same expired or inactive task check to control clicks; after cancelling it does
     * not return, which is harmless because nothing follows.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Long taskId = getTaskId();
        if (taskId != null) {
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            String taskStatus = flowRuProcService.getTaskStatus(taskId);
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())
                    || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())) {
                evt.setCancel(true);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("任务已失效。", "IndicatorSingleEdit_13", "opmc-epa-formplugin"));
            }
        }
    }


    /**
     * 校验之前将校验错误信息界面关闭
     */
    private void removeValidView() {
        // The page id comes from showIndMustValidatePage; when no window was opened or it is
        // already gone, getView returns null and nothing happens.
        String validViewId = this.getView().getPageCache().get("validViewPageId");
        IFormView view = this.getView().getView(validViewId);
        if (view != null) {
            // sendFormAction pushes the child view's close action to the client along with this
            // page's response.
            view.close();
            getView().sendFormAction(view);
        }
    }

    /**
     * Opens the validation result window floating at the bottom right in view status and caches
     * its page id so removeValidView can close it on the next submit.
     */
    private void showIndMustValidatePage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId("epa_actindvalidview");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
        getView().getPageCache().put("validViewPageId", showParameter.getPageId());
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Runs the child page's submitvalid operation with ishasright set and appends one result map;
     * the operation message is stored under areaname, and the append order gives the index that
     * custom results replace by seq.
     */
    private void invokeValidateOp(List<Map<String, Object>> validateList, IFormView areaPage) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult operationResult =areaPage.invokeOperation("submitvalid",option);
        boolean success = operationResult.isSuccess();
        String message = operationResult.getMessage();
        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
        Map<String, Object> validateMap = new HashMap<>(16);
        validateMap.put("success", success);
        validateMap.put("areaname", message);
        validateMap.put("errorInfo", allErrorInfo);
        validateList.add(validateMap);
    }

    /**
     * 校验指标是否有必填项
     *
     * @return
     */
    private List<Map<String, Object>> checkIndMustItem() {
        List<Map<String, Object>> validateList = new ArrayList<>(10);
        String subEvalRecordPageListStr
                = this.getView().getPageCache().get("subAssignIndicatorPageList");
        List<String> subEvalRecordPageList = SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            invokeValidateOp(validateList, subAreaPage);
        }
        return validateList;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // checkinds and assindsubmit share the submit path; resultMap is filled by
        // afterAssindsubmit and handed to the SubmitBatchIndicatorResultService extension even
        // when the submit stopped early.
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // 分配提交
            case "checkinds":
            case "assindsubmit":
                OperationResult operationResult = args.getOperationResult();
                // 执行结果信息
                HashMap<String, Object> resultMap = new HashMap<>(16);
                afterAssindsubmit(operationResult, resultMap);
                // 指标提交后 扩展点及插件调用
                HRPluginProxy<SubmitBatchIndicatorResultService> pluginProxy =
                        HRPlugInProxyFactory.create(new SubmitBatchIndicatorResultServiceImpl(),
                                SubmitBatchIndicatorResultService.class,
                                "kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService#submitTaskResult",
                                null);
                pluginProxy.callReplaceIfPresent(service -> service.submitTaskResult(resultMap));
                break;
            case "rollback":
                // Rollback opens the confirmation page only after the operation has passed
                // beforeDoOperation and run.
                showRollBackConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * Submits the workflow task for this single object only when the operation succeeded, and
     * records counts and messages in resultMap for the extension point.
     */
    private void afterAssindsubmit(OperationResult operationResult, HashMap<String, Object> resultMap) {
        // 指标提交 场景 对操作结果进行判断 在操作通过的情况下 再执行流程提交
        boolean isOperationSuccess = !HRObjectUtils.isEmpty(operationResult) && operationResult.isSuccess();
        LOG.info("isOperationSuccess result {} ", isOperationSuccess);
        // 构建需要返回的MAP
        List<String> msgList = new ArrayList<>(16);
        List<Long> successObj= new ArrayList<>(16);
        List<Long> objIds = new ArrayList<>(16);
        List<Long> submitTaskSuccessList = new LinkedList<>();
        Map<Long, Long> taskMap = new HashMap<>(16);
        resultMap.put("msgList", msgList);
        Long objId = getModel().getDataEntity().getLong("id");
        // 获取当前任务id
        Long taskId = getTaskId();
        taskMap.put(objId, taskId);
        objIds.add(objId);
        resultMap.put("evaluationObjectIds", objIds);
        resultMap.put("taskMap", taskMap);
        // The map starts as a failure for one object: success 0, fail 1, total 1. A failed
        // operation or a non-submittable status leaves it that way.
        resultMap.put("success", 0);
        resultMap.put("fail", objIds.size());
        resultMap.put("total", objIds.size());
        resultMap.put("successObj",successObj);
        FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
        if (isOperationSuccess) {
            LOG.info("submitTask {} ", taskId);
            Map<Long, String> taskStatusMap =
                    flowRuProcService.getSubmitTaskStatus(Collections.singletonList(taskId));
            String taskStatusCode = taskStatusMap.get(taskId);
            //如果为处理中或待处理则可以提交
            if (!FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatusCode) && !FlowRuTaskStatusEnum.PROCESSING
                    .getCode().equals(
                            taskStatusCode)) {
                String taskStatusStr = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusCode).getText();
                String failMsg = ResManager.loadKDString("任务状态为“{0}”，不支持提交。", "IndicatorSingleEdit_3",
                        "opmc-epa-formplugin", taskStatusStr);
                msgList.add(failMsg);
                resultMap.put("msgList", msgList);
                // From the indicator workbench the error and the list refresh go to the parent
                // view; from anywhere else the error shows here and the page drops to view status.
                if (HRStringUtils.equals(getView().getFormShowParameter().getParentFormId(),
                        "epa_indicatorworkbench")) {
                    // 从指标工作台打开，显示通用提示框
                    getView().getParentView().showErrorNotification(failMsg);
                    if (isFromPssTodo()) {
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        getView().getParentView().invokeOperation("refresh_entry", option);
                    } else {
                        getView().getParentView().invokeOperation("refresh_entry");
                    }
                    getView().sendFormAction(getView().getParentView());
                } else {
                    // 其他方式打开 显示任务异常
                    getView().showErrorNotification(failMsg);
                    getView().setStatus(OperationStatus.VIEW);
                    getView().updateView();
                }
                return;
            }
            // 提交流程待办
            boolean submitTask = flowRuProcService.submitTask(taskId);
            LOG.info("submitTask result {} ", submitTask);
            if (submitTask) {
                submitTaskSuccessList.add(taskId);
                successObj.add(objId);
                // With one object, a successful submit gives success 1, fail 1 − 1 = 0, total 1.
                resultMap.put("success", submitTaskSuccessList.size());
                resultMap.put("fail", objIds.size() - submitTaskSuccessList.size());
                resultMap.put("total", objIds.size());
                resultMap.put("successObj",successObj);
                //更新权重和指标得分
                ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
                // Weights and indicator scores are recomputed only after a successful submit.
                appService.updateWeightAndIndctrScore(getModel().getDataEntity().getLong("id"));
                LOG.info(" after submitTask {} ",taskId);
                this.getView().setStatus(OperationStatus.VIEW);
                String msg = showSuccessNotification();
                msgList.add(msg);
                resultMap.put("msgList", msgList);
                if (HRStringUtils.equals(getView().getFormShowParameter().getParentFormId(),
                        "epa_indicatorworkbench")) {
                    showParentSuccessNotification();
                    if (isFromPssTodo()) {
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        getView().getParentView().invokeOperation("refresh_entry", option);
                    } else {
                        getView().getParentView().invokeOperation("refresh_entry");
                    }
                    // sendFormAction delivers the parent's refresh and notification to the client
                    // in this response.
                    getView().sendFormAction(getView().getParentView());
                } else {
                    getView().updateView();
                }
                // The badge is recolored afterwards so it reflects the post-submit task status.
                setTaskStatus();
            } else {
                // A false from submitTask shows the generic workflow failure message and records
                // it; the counts stay as a failure.
                String failMsg = showFlowFailNotification();
                msgList.add(failMsg);
                resultMap.put("msgList", msgList);
            }
        }
    }

    private void showRollBackConfirm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_indicatorback_confirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Long taskId = getTaskId();
        if (taskId != null) {
            showParameter.setCustomParam("taskId", taskId.toString());
            showParameter.setCustomParam("objId", getModel().getDataEntity().getLong("id"));
        }
		//设置是否从todo进入
        fromPssTodoHasRight(showParameter);
        //来自三方任务标识
        String isFromPlatformTask =
                (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        if ("1".equals(isFromPlatformTask)) {
            showParameter.setHasRight(true);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Only the exact string "true" counts as opened from a PSS to-do.
     */
    private boolean isFromPssTodo() {
        // 当前页面的状态标志
        String isFromPssTodo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        if ("true".equals(isFromPssTodo)) {
            return true;
        }
        return false;
    }

    /**
     * Marks a child form as permitted when this page came from a PSS to-do; other flag values
     * leave the parameter unchanged.
     */
    public void fromPssTodoHasRight(FormShowParameter showParameter) {
        String isFromPssTodo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        if ("true".equals(isFromPssTodo)) {
            showParameter.setHasRight(true);
        }
    }

    /**
     * Reads nodeTypeId, cached earlier by showBottomType or getNodeType, to choose the parent's
     * success text; other node types show nothing on the parent.
     */
    private void showParentSuccessNotification() {
        String typeIdStr = getPageCache().get("nodeTypeId");
        LOG.info("currentnode typeId {}", typeIdStr);
        Long typeId = Long.valueOf(typeIdStr);
        if (NodeTypeConstants.INDICATOR_FORMULATE.equals(typeId)) {
            this.getView().getParentView().
                    showSuccessNotification(ResManager.loadKDString("提交成功",
                    "IndicatorSingleEdit_4", "opmc-epa-formplugin"));
        } else if (NodeTypeConstants.INDICATOR_AUDIT.equals(typeId)) {
            this.getView().getParentView().
                    showSuccessNotification(ResManager.loadKDString("通过成功",
                    "IndicatorSingleEdit_5", "opmc-epa-formplugin"));
        }else if (NodeTypeConstants.INDICATOR_CONFIRM.equals(typeId)) {
            this.getView().getParentView().showSuccessNotification(
                    ResManager.loadKDString("确认成功",
                            "IndicatorSingleEdit_6", "opmc-epa-formplugin"));
        }
    }

    /**
     * Same node-type text as the parent version, but shown on this page and returned for msgList;
     * for any other node type an empty string is shown and returned.
     */
    private String showSuccessNotification() {
        String typeIdStr = getPageCache().get("nodeTypeId");
        String msgStr = "";
        LOG.info("currentnode typeId {}", typeIdStr);
        Long typeId = Long.valueOf(typeIdStr);
        if (NodeTypeConstants.INDICATOR_FORMULATE.equals(typeId)) {
            msgStr = ResManager.loadKDString("提交成功",
                    "IndicatorSingleEdit_4", "opmc-epa-formplugin");
        } else if (NodeTypeConstants.INDICATOR_AUDIT.equals(typeId)) {
            msgStr = ResManager.loadKDString("通过成功",
                    "IndicatorSingleEdit_5", "opmc-epa-formplugin");
        } else if (NodeTypeConstants.INDICATOR_CONFIRM.equals(typeId)) {
            msgStr = ResManager.loadKDString("确认成功",
                    "IndicatorSingleEdit_6", "opmc-epa-formplugin");
        }
        this.getView().showSuccessNotification(msgStr);
        return msgStr;
    }

    private String showFlowFailNotification() {
        String msg = ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。",
                "IndicatorSingleEdit_7", "opmc-epa-formplugin");
        this.getView().showErrorNotification(msg);
        return msg;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clearing the changed flag before closing keeps the close from prompting about unsaved
        // data.
        this.getModel().setDataChanged(false);
        Long taskId = getTaskId();
        if (taskId == null) {
            return;
        }
        ActEvalObjDetailApplicationService actEvalObjDetailService
            = new ActEvalObjDetailApplicationService();
        // The lock is keyed by the task's node id on epa_actevalobj with operation nodeview, the
        // same key setMutex acquires.
        Long nodeId = actEvalObjDetailService.queryNodeId(getTaskId());
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl",
            "epa_actevalobj");
        if (lockInfoMap != null) {
            Long userId = Long.valueOf(lockInfoMap.get("userid"));
            // Only a lock held by the current user (and not user 0) is released, so closing a
            // locked read-only page leaves the other holder's lock in place.
            if (userId != 0L && currentUserId.equals(userId)) {
                MutexHelper.release("epa_actevalobj", "nodeview", nodeId.toString());
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        Long taskId = getTaskId();
        if (taskId == null) {
            return;
        }
        ActEvalObjDetailApplicationService actEvalObjDetailService
            = new ActEvalObjDetailApplicationService();
        Long nodeId = actEvalObjDetailService.queryNodeId(getTaskId());
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl",
            "epa_actevalobj");
        if (lockInfoMap != null) {
            long userId = Long.parseLong(lockInfoMap.get("userid"));
            if (userId != 0 && currentUserId.equals(userId)) {
                MutexHelper.release("epa_actevalobj", "nodeview", nodeId.toString());
            }
        }
    }

    /**
     * Takes the strict node lock that allows only one editor per node, and caches whether this
     * page is locked out plus the holder's id, name and number.
     */
    private void setMutex(Long taskId) {
        if (taskId == null || taskId == 0l) {
            return;
        }
        // An audit node whose reviewer cannot edit is read-only anyway, so no lock is taken.
        if (NodeTypeConstants.INDICATOR_AUDIT.equals(initNodeType())) {
            if (!isReviewerCanEdit()) {
                return;
            }
        }
        // Only PROCESSING tasks take a lock; any other status leaves isLocked unset, which
        // showLocked treats as unlocked.
        if (!isTaskOperate(taskId)) {
            return;
        }
        ActEvalObjDetailApplicationService actEvalObjDetailService
            = new ActEvalObjDetailApplicationService();
        Long nodeId = actEvalObjDetailService.queryNodeId(taskId);
        MutexLockInfo lockInfo = new MutexLockInfo();
        lockInfo.setStrict(true);
        lockInfo.setEntityNumber("epa_actevalobj");
        lockInfo.setOperationKey("nodeview");
        lockInfo.setCallSource("default");
        lockInfo.setDataObjId(nodeId.toString());
        StringBuilder msg = new StringBuilder();
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl",
            "epa_actevalobj");
        // An existing lock marks this page unlocked only when the current user holds it; held by
        // someone else, or with user id 0, it is locked.
        if (lockInfoMap != null) {
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            long userId = Long.parseLong(lockInfoMap.get("userid"));
            if (userId != 0L && currentUserId.equals(userId)) {
                getPageCache().put("isLocked", "false");
            } else {
                getPageCache().put("isLocked", "true");
            }
            // A holder id of −1 skips loading holder details, so the lock message would show no
            // name.
            if (userId != -1L) {
                DynamicObject userObj =
                    BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                if (userObj != null) {
                    getPageCache().put("operatePersonId", userObj.getString("id"));
                    getPageCache().put("operatePerson", userObj.getString("name"));
                    getPageCache().put("operatePersonNum", userObj.getString("number"));
                }
            }
        } else {
            // With no existing lock, MutexHelper.require tries to acquire it; failure, for example
            // when another request wins the race, marks the page locked.
            boolean require = MutexHelper.require(lockInfo, msg);
            if (!require) {
                getPageCache().put("isLocked", "true");
            } else {
                getPageCache().put("isLocked", "false");
            }
        }
    }

    /**
     * True only when the first task returned by the query has status PROCESSING; no result gives
     * false.
     */
    private boolean isTaskOperate(Long taskId) {
        List<Long> taskIds = new ArrayList<>();
        taskIds.add(taskId);
        FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
        DynamicObject[] taskDys = flowRuProcService.queryTaskByIds(taskIds);
        if (taskDys != null && taskDys.length > 0) {
            String taskstatus = taskDys[0].getString("taskstatus");
            return FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskstatus);
        }
        return false;
    }

    /**
     * A locked page drops to view status, shows the lock panel and hides flexpanelap13; the
     * message names the holder and changes wording when the holder is a cooperator on this task.
     */
    private void showLocked() {
        String isLocked = getPageCache().get("isLocked");
        if (HRStringUtils.equals("true", isLocked)) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.TRUE, new String[]{"lockpanel", "lockpanelpading"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap13"});
            Label lockedmsgAp = this.getControl("lockedmsg");
            String operatePerson = getPageCache().get("operatePerson");
            String operatePersonNum = getPageCache().get("operatePersonNum");
            String operatePersonId = getPageCache().get("operatePersonId");
            Long taskId = getTaskId();
            boolean isCooperator = false;
            if (taskId != null) {
                ActEvalObjManageApplicationService actEvalObjManageAppService =
                    new ActEvalObjManageApplicationService();
                Map<Long, List<Long>> tasksCooperator =
                    actEvalObjManageAppService.getTaskCooperatorIds(Lists.newArrayList(getTaskId()));
                List<Long> cooperatorIds = tasksCooperator.get(taskId);
                if (cooperatorIds != null && operatePersonId != null) {
                    // The holder counts as a cooperator only when both the cooperator list and the
                    // cached holder id exist.
                    isCooperator = cooperatorIds.contains(Long.valueOf(operatePersonId));
                }
            }
            CustomTerminologyDomainService customTerminologyService =
                    new CustomTerminologyDomainService();
            // Both texts pass through the custom-terminology service, so tenant-specific terms
            // replace the defaults in the shown message.
            String lockText = isCooperator ? customTerminologyService.getCusTerminology(
                ResManager.loadKDString("任务正在被协办人{0}（{1}）：处理中，仅支持查看。", "IndicatorSingleEdit_8",
                    "opmc-epa-business", operatePerson, operatePersonNum)) : customTerminologyService
                .getCusTerminology(ResManager.loadKDString(
                    "制定人“{0}”（{1}）正在处理该制定对象的制定任务，暂时仅支持查看。", "IndicatorSingleEdit_9",
                    "opmc-epa-business", operatePerson, operatePersonNum));
            lockedmsgAp.setText(lockText);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"lockpanel", "lockpanelpading"});
        }
    }

    @Override
    public void click(EventObject evt) {
        // Workflow info, import and export all check isFailTaskStatus first and show the failure
        // message with CHECK_EXPIRED instead of acting.
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // 根据点击的控件标识分别处理
        switch (key) {
            case PROCESS_AP:
                if (isFailTaskStatus()) {
                    this.getView()
                        .showMessage(ResManager.loadKDString(
                            "该任务处理失败\\r\\n失败原因可能有以下2点：\\r\\n1、该任务已被同一处理角色处理人处理，提交失效\\r\\n2、您当前任务处理权限已被修改", "IndicatorSingleEdit_11",
                            "opmc-epa-formplugin"), "", MessageTypes.Default, new ConfirmCallBackListener(CHECK_EXPIRED, this));
                    break;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                // The workflow dialog is driven by the object's formulate flow instance and the
                // task, tagged with the indicator-assign step code and opened at 800×600.
                Long evalflowinsId = getModel().getDataEntity().getLong("formulateflowins.id");
                formShowParameter.setCustomParam("evalflowinsId", evalflowinsId);
                formShowParameter.setCustomParam("taskId", getTaskId());
                formShowParameter.setCustomParam("OP_SOURCE", EvalProcStepEnum.IND_ASSIGN.getCode());
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("epa_workflow_proc");
                String caption = ResManager.loadKDString("指标制定流程信息", "IndicatorSingleEdit_10", "opmc-epa-formplugin");
                // 标题
                formShowParameter.setCaption(caption);
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("800");
                styleCss.setHeight("600");
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                // 不校验权限直接打开
                formShowParameter.setHasRight(true);
                this.getView().showForm(formShowParameter);
                break;
            case "imptlap1":
                if (isFailTaskStatus()) {
                    this.getView()
                        .showMessage(ResManager.loadKDString(
                            "该任务处理失败\\r\\n失败原因可能有以下2点：\\r\\n1、该任务已被同一处理角色处理人处理，提交失效\\r\\n2、您当前任务处理权限已被修改", "IndicatorSingleEdit_11",
                            "opmc-epa-formplugin"), "", MessageTypes.Default, new ConfirmCallBackListener(CHECK_EXPIRED, this));
                    break;
                }
                showIndicatorImportStartView();
                break;
            case EXPORTLAP:
                if (isFailTaskStatus()) {
                    this.getView()
                        .showMessage(ResManager.loadKDString(
                            "该任务处理失败\\r\\n失败原因可能有以下2点：\\r\\n1、该任务已被同一处理角色处理人处理，提交失效\\r\\n2、您当前任务处理权限已被修改", "IndicatorSingleEdit_11",
                            "opmc-epa-formplugin"), "", MessageTypes.Default, new ConfirmCallBackListener(CHECK_EXPIRED, this));
                    break;
                }
                exportIndicators();
                break;
            case "indguideap":
                showIndicatorGuideView();
                break;
            case "policyguideap":
                showPolicyGuideApView(true);
                break;
            case "vectorap4":
                showPolicyGuideApView(false);
                break;
            default:
                break;
        }
    }

    /**
     * With a task, true only when its submit status is EXPIRED. Without a task it checks the
     * activity's execution-process permission and shows an error if missing, but still returns
     * false, so the caller goes on.
     */
    private boolean isFailTaskStatus() {
        Long taskId = getTaskId();
        if (taskId != null) {
            LOG.info("submitTask {} ", taskId);
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            Map<Long, String> taskStatusMap =
                    flowRuProcService.getSubmitTaskStatus(Collections.singletonList(taskId));
            String taskStatusCode = taskStatusMap.get(taskId);
            return FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatusCode);
        }
        // 无任务时校验“执行过程管理”权限
        boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "epa",
            "epa_activity", "37LTQSOQE94P");
        if (!hasPermission) {
            getView().showErrorNotification(
                ResManager.loadKDString("无“执行过程管理”的权限，请联系管理员。", "IndicatorGroupEditPlugin_3", "opmc-epa-formplugin"));
        }
        return false;
    }

    /**
     * Showing only toggles the panel; hiding also adds the current user to the activity's
     * distributed set for 7300 days, which showPolicyGuide reads to keep the panel closed on later
     * opens.
     */
    private void showPolicyGuideApView(boolean isShow) {
        this.getView().setVisible(isShow, "flexpanelap19");
        if (!isShow) {
            try {
                DistributeSessionlessCache commonRegionCache = CacheFactory
                    .getCommonCacheFactory()
                    .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                String cacheKey = getPolicyGuideCacheKey();
                String userId = String.valueOf(UserServiceHelper.getCurrentUserId());
                commonRegionCache.addToSet(cacheKey,new String[]{userId}, 7300, TimeUnit.DAYS);
            } catch (Exception e) {
                LOG.error("showPolicyGuideApView  error", e);
            }
        }
    }

    /**
     * The key joins the activity id and number directly, e.g. 123 and "ACT-01" give "123ACT-01".
     */
    private String getPolicyGuideCacheKey() {
        long activityId = getModel().getDataEntity().getLong("activity.id");
        String activityNumber = getModel().getDataEntity().getString("activity.number");
        return activityId + activityNumber;
    }

    //考评分组的指标指引
    private void showIndicatorGuideView() {
        // Shows the evaluation group's indicator guide read-only; the guide texts are passed as
        // JSON keyed by locale id so the guide page can pick a language.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_indicatorguideview");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        //查询考评分组的指标指引
        Long indGroupId = getModel().getDataEntity().getDynamicObject("indigroup").getLong("id");
        IndicatorGroupApplicationService indicatorGroupService = new IndicatorGroupApplicationService();
        DynamicObject indicatorGuideDy = indicatorGroupService.queryIndicatorGuide(indGroupId);
        DynamicObjectCollection indareaconfentry = indicatorGuideDy.getDynamicObjectCollection("indicatorguide");
        Map<String, Object> indGuide = Maps.newHashMapWithExpectedSize(indareaconfentry.size());
        for (DynamicObject dynamicObject : indareaconfentry) {
            indGuide.put(String.valueOf(dynamicObject.getString("locale.id")), dynamicObject.getString("indguide"));
        }
        formShowParameter.setCustomParam("indguide", SerializationUtils.toJsonString(indGuide));
        // 不校验权限直接打开
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Handles the two message-box callbacks: CHECK_EXPIRED refreshes the workbench parent or makes
     * this page read-only, and checkinds on Yes re-runs assindsubmit with skipValidation so
     * beforeDoOperation skips the missing-indicator and mandatory checks.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(CHECK_EXPIRED, callBackId)) {
            if (HRStringUtils.equals(getView().getFormShowParameter().getParentFormId(),
                    "epa_indicatorworkbench")) {
                if (isFromPssTodo()) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", "true");
                    getView().getParentView().invokeOperation("refresh_entry", option);
                } else {
                    getView().getParentView().invokeOperation("refresh_entry");
                }
                getView().sendFormAction(getView().getParentView());
            } else {
                getView().setStatus(OperationStatus.VIEW);
                getView().updateView();
            }
        } else if (HRStringUtils.equals("checkinds", callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            //点击确认
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("skipValidation", "true");
                option.setVariableValue("ishasright", "true");
                this.getView().invokeOperation("assindsubmit", option);
            }
        }
    }

    /**
     * Returns 0 when the object has no activity; otherwise the activity's dynamic-permission id,
     * which getProcessPermSetting uses to look up per-node area permissions.
     */
    private Long getProcessPermSettingId() {
        DynamicObject activityDy = getModel().getDataEntity().getDynamicObject("activity");
        Long processpermsetting = 0L;
        if (activityDy != null) {
            processpermsetting = (Long)activityDy.get("dynamicpermission.id");
        }
        return processpermsetting;
    }

    /**
     * 判断是否全为自定义区域
     * @return
     */
    private boolean isAllCustomArea() {
        DynamicObject billObj = getModel().getDataEntity(true);
        DynamicObjectCollection areaEntry = billObj.getDynamicObjectCollection("areaentry");
        for (DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            if (!AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(areaReg)) {
                return false;
            }
        }
        return true;
    }


}
