/*
 * Drives the evaluator's detail page for one evaluated object inside a workflow task. The task id
 * arrives as a string custom parameter, preOpenForm derives the page status from it, and
 * afterBindData builds the header plus one embedded child page per visible area and a summary
 * page. Child page ids are kept as JSON lists in the page cache (subEvalRecordPageList,
 * subEvalGenAndSubPageList) and the summary page id in the sumareapageid model field; save,
 * validation, total calculation, recalculation and submit all walk these and invoke operations on
 * the children, polling their load state with bounded sleeps first. The isCrossEvaluate,
 * mergeTaskIds and mergeTaskInds parameters steer which areas, indicators and task ids take part.
 * The summary record list combines node index, role turnover order and per-node permission scopes
 * to decide which historical scores and names are shown or anonymized.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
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
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.base.BaseView;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.service.ReCalculateService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.EvalSubmitShowInfoDto;
import kd.opmc.epa.business.utils.EvalOverallPermUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessStatusEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermAnonymityEnum;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.SysUserServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * Form plugin whose handlers the framework calls as the page opens (preOpenForm, beforeBindData,
 * afterBindData) and as the user acts (click, beforeDoOperation, afterDoOperation,
 * closedCallBack). No instance fields are declared; state shared between events lives in this
 * page's cache, the parent view's cache and the sumareapageid model field.
 */
public class ActEvalObjDetailEdit extends HRDataBaseEdit {
    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailEdit.class);
    /**
     * Two minutes in milliseconds. It bounds the whole retry loop of saveSumAreaPage and
     * invokeSumAreaValidateOp, and fractions of it bound single waits: half (60 000 ms) for
     * summary page data loading, a quarter (30 000 ms) in calTotalScoreFirst.
     */
    public static final long MAX_WAIT_MILLIS = 120 * 1000;
    /**
     * Arrow and label that expand the summary record list; they are shown or hidden as a pair,
     * always opposite to CLOSE_LAB, so exactly one toggle is visible.
     */
    private static final String[] OPEN_LAB = {"openvector", "openlab"};
    private static final String[] CLOSE_LAB = {"closevector", "closelab"};
    private static final String ATTACHMENT_AP = "attachmentap";
    private static final String PROCESS_AP = "processap";

    /**
     * Page cache key set to "true" by executeSubmitTask just before the submit confirmation opens,
     * and reset to an empty string by afterDoOperation after every save.
     */
    public static final String NOT_REFRESH_FROM_SUBMIT = "NOT_REFRESH_FROM_SUBMIT";
    /**
     * Compared against differences of System.currentTimeMillis, so the submit path waits at most
     * 10 000 ms for a running total-score calculation before continuing.
     */
    private static final long MAX_WAIT_SENCONDS = 10 * 1000;
    /**
     * Sleep between polls, in milliseconds, used for the calculation flag and for summary page
     * data loading.
     */
    private static final int EVERY_WAIT_SENCONDS = 200;

    /**
     * Equal to Integer.MAX_VALUE; passed to the flow node record page as maxRoleCount.
     */
    private static final int MAX_ROLE_COUNT = 2147483647;
    /**
     * Passed to setDetailField by the summary-record click.
     */
    private static final String SUM_AREA_CLICKED = "1";//总览区域被点击标志
    /**
     * Sent as areaMarker to every area child page and to the view-detail dialog.
     */
    private static final String COMMON_AREA_CLICKED = "2";//区域记录点击标志
    /**
     * Replaces role and handler names in history entries when the node is anonymous and
     * isBeforeRole holds.
     */
    private static final String ANONYMOUS_STR = "***";
    /**
     * User field requested from SysUserServiceHelper and read back in batchQueryUserIsEnable; a
     * forbidden user counts as not enabled.
     */
    private static final String ISFORBIDDEN = "isforbidden";

    /**
     * Every key matched in click must be registered here, otherwise clicks on that control never
     * reach click. Each opener and its alternative control (vector and label, panel and arrow) are
     * registered together so both behave the same.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(OPEN_LAB);
        this.addClickListeners(CLOSE_LAB);
        this.addClickListeners(new String[]{"validateinfoap","validateinfovector"});
        this.addClickListeners(new String[]{ATTACHMENT_AP});
        this.addClickListeners(new String[]{PROCESS_AP});
        this.addClickListeners(new String[]{"openrightvectorap","openrightvector","closerightvectorap","closerightvector"});
        this.addClickListeners(new String[]{"sumarearecordaction"});
        this.addClickListeners(new String[]{"viewdetail"});
        this.addClickListeners(new String[]{"policyguideap","policycloseap"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Keys not matched by the switch below fall through with no effect.
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        switch(key) {
            case "openvector":
            case "openlab":{
                openSumAreaRecord();
                break;
            }
            case "closevector":
            case "closelab":{
                closeSumAreaRecord();
                break;
            }
            case "validateinfoap":
            case "validateinfovector":
                showValidateView();
                break;
            // Opens the attachment bill of this evaluated object as an 800x600 modal with the same
            // operation status as this page, so a view-only task also opens its attachments
            // read-only.
            case ATTACHMENT_AP: {
                BillShowParameter billShowParameter=new BillShowParameter();
                billShowParameter.setFormId("epa_attachment_add");
                billShowParameter.setPkId(getModel().getValue("id"));
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                OperationStatus status = getView().getFormShowParameter().getStatus();

                billShowParameter.setStatus(status);

                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("600");
                inlineStyleCss.setWidth("800");
                billShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                billShowParameter.setHasRight(true);
                getView().showForm(billShowParameter);
                break;
            }
            // Before opening the workflow process dialog the task is re-read; if it no longer
            // exists or is expired, an error is shown on the parent, the parent is refreshed,
            // sendFormAction pushes those parent changes to the client in this request, and the
            // click ends.
            case PROCESS_AP:{
                FormShowParameter formShowParameter  = new FormShowParameter();
                Long evalflowinsId = (Long)getModel().getDataEntity().getLong("evalflowins.id");
                // taskId arrives as a string custom parameter; Long.parseLong throws
                // NumberFormatException if it is missing or not numeric.
                Long taskId = Long.parseLong((String)getView().getFormShowParameter().getCustomParam("taskId"));
                DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
                if (taskObj == null) {
                    IFormView parentView = getView().getParentView();
                    parentView.showErrorNotification(ResManager.loadKDString("任务已失效。","ActEvalObjDetailEdit_0", "opmc-epa-formplugin"));
                    parentView.updateView();
                    getView().sendFormAction(parentView);
                    return;
                }
                String taskStatus = taskObj.getString("taskstatus");
                if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                    IFormView parentView = getView().getParentView();
                    parentView.showErrorNotification(ResManager.loadKDString("任务已失效。","ActEvalObjDetailEdit_0", "opmc-epa-formplugin"));
                    parentView.updateView();
                    getView().sendFormAction(parentView);
                    return;
                }
                formShowParameter.setCustomParam("taskId", taskId);
                formShowParameter.setCustomParam("evalflowinsId", evalflowinsId);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("epa_workflow_proc");

                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("600");
                styleCss.setHeight("600");
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                formShowParameter.setHasRight(true);
                getView().showForm(formShowParameter);
                break;
            }
            // Shows the right-hand detail panel and remembers isCloseRight=false, which the
            // summary-record click reads to decide whether to reopen the panel.
            case "openrightvectorap":
            case "openrightvector":{
                getView().setVisible(Boolean.TRUE, new String[]{"actevaldetial"});
                showCloseVector();
                getPageCache().put("isCloseRight", "false");
                break;
            }
            case "closerightvectorap":
            case "closerightvector":{
                getView().setVisible(Boolean.FALSE, new String[]{"actevaldetial"});
                showOpentVector();
                getPageCache().put("isCloseRight", "true");
                break;
            }
            // In cross-process evaluation this click does nothing. Otherwise the other-evaluation
            // panel is shown, the right panel opens unless the user last closed it, the indicator
            // panel is hidden, and setDetailField builds the node-by-node record list, only on the
            // first click.
            case "sumarearecordaction":{
                //跨流程状态下不支持点总记录
                boolean isCrossEvaluate = isCrossEval();
                if(isCrossEvaluate){
                    break;
                }
                //显示其各业务组实例的评估记录
                getView().setVisible(Boolean.TRUE, new String[]{"otherevalap"});
                // isCloseRight is null until a right-panel toggle was clicked; null counts as
                // open, so the first summary click opens the panel.
                String isCloseRight = getPageCache().get("isCloseRight");
                if(!HRStringUtils.equals(isCloseRight, "true")){
                    getView().setVisible(Boolean.TRUE, new String[]{"actevaldetial"});
                    showCloseVector();
                }
                getView().setVisible(Boolean.FALSE, new String[]{"indicatorpanelap"});
                setDetailField(SUM_AREA_CLICKED);
                break;
            }
            case "viewdetail":
                showViewdetail();
                break;
            case "policyguideap":
                // 展开部门指南
                showPolicyGuideApView(true);
                break;
            case "policycloseap":
                // 合并部门指南
                showPolicyGuideApView(false);
                break;
        }
    }

    /**
     * Collapsing adds the current user id to a distributed set keyed by activity id plus number,
     * kept for 7300 days; showPolicyGuide collapses the guide on later opens for users in that
     * set. Expanding only changes visibility and leaves the set unchanged, so a user who once
     * collapsed it sees it collapsed next time. Cache failures are logged and the visibility
     * change still applies.
     */
    private void showPolicyGuideApView(boolean isShow) {
        getView().setVisible(isShow,new String[]{"policycontainer"});
        if (!isShow) {
            try {
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                String cacheKey = getPolicyGuideCacheKey();
                String userId = String.valueOf(UserServiceHelper.getCurrentUserId());
                commonRegionCache.addToSet(cacheKey,new String[]{userId},7300, TimeUnit.DAYS);
            } catch (Exception e) {
                LOG.error("showPolicyGuideApView  error",e);
            }
        }
    }

    /**
     * Opens the evaluation detail dialog modally, marked as opened from a common area.
     */
    private void showViewdetail() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_actevalobj_viewdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("areaMarker", COMMON_AREA_CLICKED);
        formShowParameter.setHasRight(true);
        getView().showForm(formShowParameter);
    }

    /**
     * 展开总览区域记录
     */
    private void openSumAreaRecord() {
        // Hiding the open pair and showing the close pair keeps exactly one toggle visible;
        // closeSumAreaRecord does the reverse.
        getView().setVisible(Boolean.FALSE, OPEN_LAB);
        getView().setVisible(Boolean.TRUE, CLOSE_LAB);
        getView().setVisible(Boolean.TRUE, new String[] { "sumarearecordap" });
    }
    /**
     * 收起总览区域记录
     */
    private void closeSumAreaRecord() {
        // Collapsing restores the open toggle and hides the record list; afterBindData and
        // showSumAreaEvalRecordView both start from this collapsed state.
        getView().setVisible(Boolean.FALSE, CLOSE_LAB);
        getView().setVisible(Boolean.TRUE, OPEN_LAB);
        getView().setVisible(Boolean.FALSE, new String[] { "sumarearecordap" });
    }
    /**
     * Runs before the form exists: it grants rights, sets the page operation status from
     * getViewStatusOfTask, and calls processTask for the task on every open. Every later
     * status-based choice for child pages, the summary page and attachments starts from the status
     * set here. A missing or non-numeric taskId makes Long.valueOf throw, so the page does not
     * open.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();

        Long taskId = Long.valueOf((String)parameter.getCustomParam("taskId"));
        parameter.setHasRight(true);

        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        parameter.setStatus(APP_SERVICE.getViewStatusOfTask(taskId));

        APP_SERVICE.processTask(taskId);

    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // The recalculation tip area starts hidden; invokeRecalculate hides it again after
        // redistributing a total.
        getView().setVisible(Boolean.FALSE, new String[]{"tipsflex"});
        //提取被评估对象主表活动id
        Long activityId = (Long)getModel().getDataEntity().getLong("activity.id");
        //活动业务实体服务对象
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        //查询活动评估方案字段
        DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);
        Long assessFormId = activityObj.getLong("assessform.id");
        //查询考核规则业务实体数据
        DynamicObject assessform = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        setActivityInfo(assessform);
        //显示附件张数
        setAttchmentCount();
        // 显示人员信息
        setPersonInfo();
        // 显示评估对象状态
        setAssessStatus();
        // 显示部门指南
        showPolicyGuide();
        //显示评估页面
        showEvaluationView(assessform);
        //收起总览区域记录
        closeSumAreaRecord();
        //收起校验问题浮层
        getView().setVisible(Boolean.FALSE, new String[]{"validateinfoap","emptyap"});
        //隐藏其他评估记录
        hidePanelap();
        // showOpentVector shows the open arrow and it is hidden right after, so after binding both
        // right-panel arrows are hidden; the summary-record click later shows the close arrow
        // through showCloseVector.
        showOpentVector();
        getView().setVisible(Boolean.FALSE, new String[]{"openrightvectorap"});
        // 跨流程评估时，不显示：“整体表现评级”与“点击可查看该流程整体表现记录”
        if (isCrossEval()) {
            getView().setVisible(Boolean.FALSE, new String[]{"oselabelap","sumareainfoap"});
        }

        // The page id is stored under epa_actevalobj_eval_page_id in the parent, or else the
        // grandparent, whose entity is epa_actevalobj_evalmsg; deeper ancestors are not searched
        // and nothing is stored if neither matches.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            if ("epa_actevalobj_evalmsg".equals(entityId)) {
                parentView.getPageCache().put("epa_actevalobj_eval_page_id",getView().getPageId());
            } else {
                IFormView grandView = parentView.getParentView();
                if (grandView != null && "epa_actevalobj_evalmsg".equals(grandView.getEntityId())) {
                    grandView.getPageCache().put("epa_actevalobj_eval_page_id",getView().getPageId());
                }
            }
        }
        // 缓存当前评估被评估人的用户id
        setActEvalObjUserIdCache();

        //缓存当前页面存在合并流程任务的跨流程指标任务实例
        cacheCurrentPageCrossInds();

        //缓存重新赋值相应的信息给横向打总分使用
        initRecalculateCache(assessform);
    }

    /**
     * Puts the department guide for the current language into the rich text editor: each policy
     * entry whose locale number equals Lang.get().name() sets the text, so with several matches
     * the last wins. Without matching non-empty text both the guide toggle and its container are
     * hidden; otherwise the container starts collapsed only for users recorded by
     * showPolicyGuideApView, and a cache error leaves it expanded.
     */
    private void showPolicyGuide() {
        RichTextEditor policyEditorAp = (RichTextEditor)getView().getControl("policyeditorap");
        DynamicObjectCollection perfPolicyEntry = getModel().getDataEntity(true).getDynamicObjectCollection("activity.perfpolicyentry");
        //是否有相应的部门指南
        String policyStr = null;
        for (DynamicObject policy : perfPolicyEntry) {
            if (Lang.get().name().equals(policy.getString("locale.number"))) {
                policyEditorAp.setText(policy.getString("policyguide"));
                policyStr = policy.getString("policyguide");
            }
        }
        // 如果未设置部门指南，则隐藏
        if (HRStringUtils.isEmpty(policyStr)) {
            getView().setVisible(Boolean.FALSE,new String[]{"policyguideap","policycontainer"});
        } else {
            // 当前用户曾收起过该活动的部门指南时，默认收起显示
            try {
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                String cacheKey = getPolicyGuideCacheKey();
                String userId = String.valueOf(UserServiceHelper.getCurrentUserId());
                String[] userIds = commonRegionCache.getSetValues(cacheKey);
                Set<String> userIdSet = Arrays.stream(userIds).collect(Collectors.toSet());
                if (userIdSet.contains(userId)) {
                    getView().setVisible(Boolean.FALSE,new String[]{"policycontainer"});
                }
            } catch (Exception e) {
                LOG.error("showPolicyGuide  error",e);
            }
        }
    }

    /**
     * 缓存Guidecache的key
     * @return 活动id与活动编码拼接的key
     */
    private String getPolicyGuideCacheKey() {
        // Plain concatenation without separator, e.g. id 1001 and number ACT01 give "1001ACT01";
        // showPolicyGuide and showPolicyGuideApView both rely on this same key.
        long activityId = getModel().getDataEntity().getLong("activity.id");
        String activityNumber = getModel().getDataEntity().getString("activity.number");
        return activityId + activityNumber;
    }

    /**
     * 查询评估对象被评估人，将结果缓存在pageCache里
     */
    private void setActEvalObjUserIdCache() {
        // Resolves the evaluated person to an enabled system user and caches that id as
        // actEvalObjUserId, which isBeforeRole compares with the current user. Only the first map
        // value is read, since a single person id is passed. When the person has no user or the
        // user is disabled, nothing is written.
        Long actEvalObjId = getModel().getDataEntity().getLong("person.id");
        //查询被评估人的userId
        Map<Long, Long>  userIdsByPersonIds = getUserIdsByPersonIds(Collections.singletonList(actEvalObjId));
        if (userIdsByPersonIds != null) {
            Collection<Long> values = userIdsByPersonIds.values();
            if (values.size() > 0) {
                Object userId = userIdsByPersonIds.values().toArray()[0];
                if (userId != null) {
                    getView().getPageCache().put("actEvalObjUserId",userId.toString());
                }
            }
        }
    }

    /**
     * Calls the HR person service with {"person": personIds} and reads {"success": Boolean,
     * "data": {personId: {"user": userId}}}. Two passes: first collect the user ids, then keep
     * only persons whose user batchQueryUserIsEnable reports enabled. Example: persons [7] with
     * data {7: {user: 55}} give {7: 55} when user 55 is enabled and {} otherwise. A service
     * exception is logged and yields an empty map.
     */
    private Map<Long,Long> getUserIdsByPersonIds(List<Long> personIds) {
        Map<Long,Long> retMap = new HashMap<>(16);
        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        personIdMap.put("person", personIds);
        Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
        try {
            IHRPIPersonService PERSON_SERVICE = new HRPIPersonService();
            userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(personIdMap);
        } catch (Exception e) {
            LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}",personIds);
            LOG.error(e);
        }
        // An empty response, which is also what remains after a service exception, returns the
        // empty result before success is read.
        if (userIdByPersonInfo.isEmpty()) {
            return retMap;
        }
        Boolean success = (Boolean)userIdByPersonInfo.get("success");
        if (success) {
            Map<Long, Object> userInfo = (Map<Long, Object>)userIdByPersonInfo.get("data");
            List<Long> userIds = new ArrayList<>(personIds.size());
            for (Long personId : personIds) {
                Map<String, Long> user = (Map<String, Long>)userInfo.get(personId);
                if (user == null) {
                    continue;
                }
                Long userId = user.get("user");
                userIds.add(userId);
            }
            // One batch lookup covers all collected users instead of one call per person.
            Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
            for (Long personId : personIds) {
                Map<String, Long> user = (Map<String, Long>)userInfo.get(personId);
                if (user == null) {
                    continue;
                }
                Long userId = user.get("user");
                // Users absent from the enable map count as disabled through getOrDefault(false).
                if (userIsEnableMap.getOrDefault(userId, false)) {
                    retMap.put(personId,userId);
                }
            }
        }
        return retMap;
    }

    /**
     * A user is enabled only when isforbidden is false and enable equals the string "1". Users not
     * returned by the lookup are absent from the map, and an empty lookup result gives an empty
     * map.
     */
    public Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        List<Map<String, Object>> userInfo = SysUserServiceHelper.getSysUserInfo(userIds, new String[]{"id", ISFORBIDDEN, "enable"});
        Map<Long, Boolean> ret = new HashMap<>(16);
        if (CollectionUtils.isEmpty(userInfo)) {
            return ret;
        }
        for (Map<String, Object> user: userInfo) {
            ret.put((Long) user.get("id"), !(Boolean) user.get(ISFORBIDDEN) && "1".equals(user.get("enable")));
        }
        return ret;
    }

    /**
     * Shows the attachment count in the attachment button text through the client view proxy; the
     * count fills the {0} placeholder of the localized text, e.g. 3 gives "附件 (3)".
     */
    private void setAttchmentCount(){
        Long actEvalObjId = (Long)getModel().getDataEntity().getPkValue();
        //活动业务实体服务对象
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        int attchmentCount = APP_SERVICE.queryAttachmentCount(actEvalObjId);
        IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(ATTACHMENT_AP, "text", ResManager.loadKDString("附件 ({0})","ActEvalObjDetailEdit_1", "opmc-epa-formplugin", attchmentCount));
    }

    private void hidePanelap(){
        //关闭其他评估记录
        getView().setVisible(Boolean.FALSE, new String[]{"actevaldetial"});
    }

    /**
     * The right-panel arrows are mutually exclusive: showOpentVector shows open and hides close,
     * showCloseVector does the reverse.
     */
    private void showOpentVector(){
        getView().setVisible(Boolean.TRUE, new String[]{"openrightvectorap"});
        getView().setVisible(Boolean.FALSE, new String[]{"closerightvectorap"});
    }

    private void showCloseVector(){
        getView().setVisible(Boolean.FALSE, new String[]{"openrightvectorap"});
        getView().setVisible(Boolean.TRUE, new String[]{"closerightvectorap"});
    }

    /**
     * 设置被评估对象人员信息
     */
    private void setPersonInfo(){
        // Fills the header from the person and perffile references of the model: photo, name and
        // file number are always set, while admin org and position are hidden together with their
        // separator lines when their name is null, instead of showing an empty label.
        DynamicObject evalObj = getView().getModel().getDataEntity();
        //头像标签
        Image headSculpture = (Image)getView().getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("person.headsculpture")));
        //姓名
        setLabelText("name", evalObj.getString("perffile.name"));
        //编号
        setLabelText("number", evalObj.getString("perffile.billno"));
        //管理组织
        String adminorgName = evalObj.getString("perffile.adminorg.name");
        if(adminorgName != null){
            setLabelText("adminorg", adminorgName);
        }else{
            getView().setVisible(Boolean.FALSE,new String[]{"adminorg","adminorgline"});
        }
        //职位
        String positonName = evalObj.getString("perffile.position.name");
        if(positonName != null){
            setLabelText("position", positonName);
        }else{
            getView().setVisible(Boolean.FALSE,new String[]{"position","positionline"});
        }
    }

    /**
     * 设置评估状态
     */
    private void setAssessStatus(){
        // Re-reads the task and turns its status code into a localized label plus the matching
        // AssessStatusEnum colours; a code not listed in the switch leaves label and style
        // unchanged.
        Long taskId = Long.valueOf((String)getView().getFormShowParameter().getCustomParam("taskId"));
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(taskId);
        String taskstatus = taskInfo.getString("taskstatus");//"20":待办理;"30":办理中;"40":已办理;"60":已失效;"90":已挂起;"80":已退回
        switch (taskstatus) {
            case "20": //待办理
                setLabelText("assessstatus", ResManager.loadKDString("待评估","ActEvalObjDetailEdit_2", "opmc-epa-formplugin"));
                setAssessStatusStyles(AssessStatusEnum.ASSESS_WAITING.getForeColor(), AssessStatusEnum.ASSESS_WAITING.getBgColor(), AssessStatusEnum.ASSESS_WAITING.getBorderColor());
                break;
            case "30": //办理中=评估中
                setLabelText("assessstatus", ResManager.loadKDString("评估中","ActEvalObjDetailEdit_3", "opmc-epa-formplugin"));
                setAssessStatusStyles(AssessStatusEnum.ASSESSING.getForeColor(), AssessStatusEnum.ASSESSING.getBgColor(), AssessStatusEnum.ASSESSING.getBorderColor());
                break;
            case "40": //办理完成=已评估
                setLabelText("assessstatus", ResManager.loadKDString("已评估","ActEvalObjDetailEdit_4", "opmc-epa-formplugin"));
                setAssessStatusStyles(AssessStatusEnum.ASSESSED.getForeColor(), AssessStatusEnum.ASSESSED.getBgColor(), AssessStatusEnum.ASSESSED.getBorderColor());
                break;
            case "60": //已失效
                setLabelText("assessstatus", ResManager.loadKDString("已失效","ActEvalObjDetailEdit_5", "opmc-epa-formplugin"));
                setAssessStatusStyles(AssessStatusEnum.EXPIRED.getForeColor(), AssessStatusEnum.EXPIRED.getBgColor(), AssessStatusEnum.EXPIRED.getBorderColor());
                break;
            case "80": //已退回
                setLabelText("assessstatus", ResManager.loadKDString("已退回","ActEvalObjDetailEdit_6", "opmc-epa-formplugin"));
                setAssessStatusStyles(AssessStatusEnum.RETURNED.getForeColor(), AssessStatusEnum.RETURNED.getBgColor(), AssessStatusEnum.RETURNED.getBorderColor());
                break;
            case "90": //已挂起
                setLabelText("assessstatus", ResManager.loadKDString("已挂起","ActEvalObjDetailEdit_7", "opmc-epa-formplugin"));
                setAssessStatusStyles(AssessStatusEnum.PENDING.getForeColor(), AssessStatusEnum.PENDING.getBgColor(), AssessStatusEnum.PENDING.getBorderColor());
                break;
        }
    }

    /**
     * 设置评估状态框样式
     * @param foreColor 前景色
     * @param bgColor 背景色
     * @param borderColor 边框色
     */
    private void setAssessStatusStyles(String foreColor,String bgColor,String borderColor){
        //前景色--字体颜色
        HashMap<String, Object> foreColorMap = new HashMap<>(16);
        // Three metadata updates: fc sets the label's font colour, bc the panel background, and
        // s.b with sides r, l, t, b the panel borders, e.g. borderColor "#ff0000" gives
        // "1px_solid_#ff0000" on each side.
        foreColorMap.put("fc", foreColor);
        getView().updateControlMetadata("assessstatus", foreColorMap);
        //背景色
        HashMap<String, Object> bgColorMap = new HashMap<>(16);
        bgColorMap.put("bc", bgColor);
        getView().updateControlMetadata("assessstatusap", bgColorMap);
        //外边框颜色
        HashMap<String, Object> borderMap = new HashMap<>(16);
        borderMap.put("r", "1px_solid_" + borderColor);
        borderMap.put("l", "1px_solid_" + borderColor);
        borderMap.put("t", "1px_solid_" + borderColor);
        borderMap.put("b", "1px_solid_" + borderColor);
        HashMap<String, Object> statusapMap = new HashMap<>(16);
        statusapMap.put("b", borderMap);
        HashMap<String, Object> styleMap = new HashMap<>(16);
        styleMap.put("s", statusapMap);
        getView().updateControlMetadata("assessstatusap", styleMap);
    }

    /**
     * 显示评估相关页面
     * @param assessform 考核规则实体
     */
    private void showEvaluationView(DynamicObject assessform) {
        //接收工单的id
        Long taskId = Long.valueOf((String)getView().getFormShowParameter().getCustomParam("taskId"));

        //工单服务对象
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // The summary page is opened first, which sets sumareapageid and the sumAreaPageId cache
        // entry; the area pages follow, then rule settings are cached for child pages and later
        // calculations.
        DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(taskId);
        //总览记录
        showSumAreaView(taskInfo, assessform, null);
        //记录区域
        showAreaEvaluationView(assessform, taskId, taskInfo);
        //缓存总分级次是否配了值
        setSumperflevelCache(assessform);
        //允许超额缓存
        setAllowexceedCache(assessform);
        showPersonInfoTips(assessform);
        //隐藏允许超额区域
        hideAllowexceed();
    }

    /**
     * 缓存允许超额设置
     * @param assessformDy 执行考核规则
     */
    private void setAllowexceedCache(DynamicObject assessformDy) {
        // Overrun settings go to the page cache as strings, the limits via toPlainString (e.g.
        // 120.00 stays "120.00", never scientific notation) so they can be parsed back with new
        // BigDecimal.
        boolean allowexceedupper = assessformDy.getBoolean("allowexceedupper");
        getPageCache().put("allowexceedupper", String.valueOf(allowexceedupper));
        BigDecimal limitmaxscore = assessformDy.getBigDecimal("limitmaxscore");
        getPageCache().put("limitmaxscore", limitmaxscore.toPlainString());
        boolean allowexceedlower = assessformDy.getBoolean("allowexceedlower");
        getPageCache().put("allowexceedlower", String.valueOf(allowexceedlower));
        BigDecimal limitminscore = assessformDy.getBigDecimal("limitminscore");
        getPageCache().put("limitminscore", limitminscore.toPlainString());
    }

    /**
     * 设置缓存总分级次是否配了值
     * @param assessformDy 执行考核规则
     */
    private void setSumperflevelCache(DynamicObject assessformDy) {
        // Stores "true" when the rule has a total performance level scheme and "false" when
        // sumperflevel.id reads as null.
        if (assessformDy.getString("sumperflevel.id") == null) {
            getPageCache().put("sumperflevel", "false");
        } else {
            getPageCache().put("sumperflevel", "true");
        }
    }

    /**
     * Adds a hover tooltip showing the epa_personinfo bill under the name label, but only when the
     * rule's employee info configuration shows at least one field other than headsculpture, name
     * and number, which setPersonInfo already puts in the header. Entries without a field are
     * skipped, and the scan stops at the first shown field.
     */
    private void showPersonInfoTips(DynamicObject assessformDy){
        EmpInfoConfigEntityService EMP_INFO_CONFIG_ENTITY_SERVICE = new EmpInfoConfigEntityService();
        DynamicObject empInfoConfDy = EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(assessformDy.getLong("empinfoconf"));
        DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
        List<String> blackList = Arrays.asList("headsculpture", "name", "number");
        Boolean isShowPersonInfoTips = false;
        for (DynamicObject empInfo : empInfoConfEntry) {
            DynamicObject field = empInfo.getDynamicObject("areafield");
            if(field == null){
                continue;
            }
            String fieldKey = field.getString("number");
            if(blackList.contains(fieldKey)){
                continue;
            }
            if(empInfo.getBoolean("isshow")){
                isShowPersonInfoTips = true;
                break;
            }
        }
        if(isShowPersonInfoTips){
            Tips tips = new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setShowIcon(Boolean.FALSE);
            tips.setPlace("bottom");
            tips.setBillno("epa_personinfo");
            tips.setType("bill");
            Label nameLab = (Label) this.getControl("name");
            nameLab.addTips(tips);
        }
    }

    /**
     * 隐藏允许超额区域
     */
    private void hideAllowexceed() {
        // The overrun area stays hidden on this page; its settings travel only through the page
        // cache and the child pages' custom parameters.
        getView().setVisible(Boolean.FALSE, new String[]{"allowexceedap"});

    }


    /**
     * 设置活动等信息
     * @param assessform 考核规则实体对象
     */
    private void setActivityInfo(DynamicObject assessform) {
        //活动名称
        DynamicObject activityDy = getModel().getDataEntity().getDynamicObject("activity");
        // Header labels come from three sources: activity name and period from the model, scope
        // from the execution scheme found via the activity id, and score system name from the
        // rule.
        setLabelText("activitynamelab", activityDy.getString("name"));
        //考核期间
        setLabelText("periodlab", activityDy.getString("period"));

        //提取被评估对象主表活动id
        Long activityId = (Long)getModel().getDataEntity().getLong("activity.id");
        //活动业务实体服务对象
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        Long executeSchemeId = APP_SERVICE.queryExecuteSchemeByActivityID(activityId);
        DynamicObject executeScheme = APP_SERVICE.queryExecuteScheme(executeSchemeId);
        //考核范围=考核方案--考核范围
        setLabelText("assessscopelab", executeScheme.getString("assessscope.name"));
        //评分体系
        setLabelText("scoresystemlab", assessform.getString("scoresystem.name"));
    }

    /**
     * Returns an empty map without a query for null or empty input; otherwise the service maps
     * each task id to its indicator ids.
     */
    public Map<Long,List<Long>> getTaskIndsOfMerge(List<Long> taskIds) {
        Map<Long, List<Long>> map = new HashMap<>(16);
        if (taskIds == null || taskIds.isEmpty()) {
            return map;
        }
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        map = APP_SERVICE.queryTaskIndicators(taskIds);
        return map;
    }

    /**
     * Collects the current task id and the ids of the mergeTaskIds JSON array into a set, so a
     * task listed in both counts once; a blank taskId is left out.
     */
    public Set<Long> getAllTaskIdIncludeMerge() {
        //提取当前任务id及mergeTaskIds参数值
        String taskId = (String)getView().getFormShowParameter().getCustomParam("taskId");
        Set<Long> taskIds = new HashSet<>(16);
        if (!HRStringUtils.isBlank(taskId)) {
            taskIds.add(Long.parseLong(taskId));
        }
        String mergeTaskIdsStr = (String)getView().getFormShowParameter().getCustomParam("mergeTaskIds");
        if (HRStringUtils.isNotEmpty(mergeTaskIdsStr)) {
            List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
            if (mergeTaskIds != null) {
                taskIds.addAll(mergeTaskIds);
            }
        }
        return taskIds;
    }

    /**
     * 缓存当前页面，(当前任务与该任务合并流程的任务指标)，用于暂存/退回/提交时判断指标是否有变更
     */
    public void cacheCurrentPageCrossInds() {
        // Only in cross-process evaluation: counts indicators per task over the current and merged
        // tasks and stores the map as JSON under CURRENT_PAGE_MERGE_INDS in this page and its
        // parent. isChangeOfCross compares against it on save, and the rollback and cross-submit
        // dialogs receive it. An empty count map is not stored.
        if (isCrossEval()) {
            Set<Long> taskIds = getAllTaskIdIncludeMerge();
            //查询对应的taskId中合并流程的所有评估对象对应的所有指标
            List<Long> taskIdList = new ArrayList<>(10);
            taskIdList.addAll(taskIds);

            Map<Long, List<Long>> indsMap = getTaskIndsOfMerge(taskIdList);
            if (indsMap == null) {
                return;
            }

            //<taskId#indicatorId, 数量>
            Map<String, Integer> taskIndCountMap = change2TaskIndCountMap(indsMap);
            //缓存
            if (!taskIndCountMap.isEmpty()) {
                getPageCache().put("CURRENT_PAGE_MERGE_INDS", JSON.toJSONString(taskIndCountMap));
                getView().getParentView().getPageCache().put("CURRENT_PAGE_MERGE_INDS", JSON.toJSONString(taskIndCountMap));
            }
        }
    }

    /**
     * Counts how often each task and indicator pair occurs, keyed "taskId#indicatorId". Example:
     * {10: [5, 5, 6]} gives {"10#5": 2, "10#6": 1}. Null entries, null keys, null or empty lists
     * and null indicator ids are skipped, and null input gives an empty map.
     */
    public Map<String, Integer> change2TaskIndCountMap(Map<Long, List<Long>> indsMap) {
        Map<String, Integer> taskIndCountMap = new HashMap<>(16);
        if (indsMap != null) {
            for (Map.Entry<Long, List<Long>> entry : indsMap.entrySet()) {
                if (entry == null) {
                    continue;
                }
                Long taskIdTmp = entry.getKey();
                List<Long> indList = entry.getValue();
                if (taskIdTmp == null ||indList == null || indList.isEmpty()) {
                    continue;
                }
                for (Long indicatorId : indList) {
                    if (indicatorId == null) {
                        continue;
                    }
                    String key = taskIdTmp + "#" + indicatorId;
                    Integer count = taskIndCountMap.get(key) == null ? 0 : taskIndCountMap.get(key);
                    count ++;
                    taskIndCountMap.put(key, count);
                }
            }
        }
        return taskIndCountMap;
    }

    /**
     * A missing isCrossEvaluate parameter counts as false.
     */
    public boolean isCrossEval() {
        Boolean isCrossEvaluate = (Boolean)getView().getFormShowParameter().getCustomParam("isCrossEvaluate");
        if (isCrossEvaluate != null && isCrossEvaluate) {
            return true;
        }
        return false;
    }

    /**
     * 显示记录区域
     * @param assessformDy 考核规则实体对象
     * @param taskId 工单id
     * @param taskInfo 任务实体对象
     */
    private void showAreaEvaluationView(DynamicObject assessformDy,
        Long taskId, DynamicObject taskInfo) {
        //按实体中序号字段升序排列
        List<DynamicObject> areaList = assessformDy.getDynamicObjectCollection("areaconfentry")
            .stream().sorted(Comparator.comparing(obj -> obj.getInt("seq")))
            .collect(Collectors.toList());

        // Opens one child page per displayable area, in ascending seq order of the rule's area
        // configuration. Each child goes into a container asstableapN, N being the index in the
        // sorted list, so skipped areas leave gaps such as asstableap0, asstableap2. areaEntryMap
        // links each area configuration id to this object's area instance row; general areas
        // depend on it, custom areas are looked up by task and configuration instead.
        DynamicObjectCollection areaEntry = getModel().getEntryEntity("areaentry");
        //记录区域及区域实例对应关系
        Map<Long, DynamicObject> areaEntryMap = new HashMap<>(16);
        if (areaEntry != null) {
            for (DynamicObject entry : areaEntry) {
                if (entry == null) {
                    continue;
                }
                long areaConfId = entry.getLong("areaconf");//获取配置表上区域id
                areaEntryMap.put(areaConfId, entry);
            }
        }

        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

        Map<String, Object> evalRecordMap = APP_SERVICE.queryAreaEvalRecord(taskId);

        //流式布局
        HRFlexPanelAp.Builder builder = new HRFlexPanelAp.Builder("asstableap");
        builder.setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start")
            .setMarginLeft("10px");
        FlexPanelAp assTableFlex = ((HRFlexPanelAp.Builder)((HRFlexPanelAp.Builder)builder).setMarginLeft("10px"))
            .setWrap(false).setGrow(1).setShrink(0).build();
        //子记录的区域，既存储一般区域，也存储附件区域。
        List<String> subEvalRecordPageList = new ArrayList<>(10);
        // Receives only general and plus-minus pages; calTotalScoreFirst sums over these.
        List<String> subEvalGenAndSubPageList = new ArrayList<>(10);

        DynamicObject ruNodeDy = APP_SERVICE.queryFlowDefNodeIdByruNodeId(taskInfo.getLong("flowrunode.id"));
        // Stays 0 when the task's runtime node cannot be found; the permission queries are then
        // made with node definition 0.
        long flowNodeDefId = 0;
        if (ruNodeDy != null) {
            flowNodeDefId = ruNodeDy.getLong("flownodedef.id");
        }
        List<ContentAreaEntryEvaDto> processPermSetting = getProcessPermSetting(flowNodeDefId);
        //获取当前动态权限设置id
        Long processPermSettingId = getProcessPermSettingId();

        // The weight display setting of the permission scope is cached as areaWeigthDisplay, which
        // showAreaSubTotalAndTotal reads when adding weights to area names.
        Map<String, Object> permScopeMap = APP_SERVICE.queryProcessPermSettingScopeNew(processPermSettingId, flowNodeDefId);
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = this
            .convert2MapByAreaConf(processPermSetting);
        if (permScopeMap != null) {
            String display = (String)permScopeMap.get("weight");
            getView().getPageCache().put("areaWeigthDisplay", display);
        }

        for (int i = 0; i < areaList.size(); i++) {
            String assTableItem = "asstableap" + i;
            DynamicObject areaDy = areaList.get(i);
            Long arearegId = areaDy.getLong("areareg.id");
            long areaConfIdForm = areaDy.getLong("areaconf");
            // Custom areas need only the permission flag; general areas also need an area instance
            // row and at least one indicator entry.
            if (AssessRuleConstants.CUSTOM_AREA_PK.equals(arearegId)) {
                //自定义区域
                boolean showArea = this.isShowArea(areaEntryEvaDtoMap, areaConfIdForm);
                if (showArea) {
                    this.showCustomAreaView(assTableItem, assessformDy, areaConfIdForm, assTableFlex,
                            taskInfo, subEvalRecordPageList);
                }
            } else {
                //通用区域
                //找出服务上对应的区域id
                DynamicObject areaInsDy = areaEntryMap.get(areaConfIdForm);
                // insId is the area instance id, the key into the merged indicator map and the
                // child's area parameter.
                Long insId = areaInsDy.getLong("areains");
                Long areaConfId = areaInsDy.getLong("areaconf");

                // 判断是否为跨流程或合并流程的指标设计
                Boolean isCrossEvaluate = (Boolean)getView().getFormShowParameter().getCustomParam("isCrossEvaluate");

                //提取mergeTaskIds参数值
                Map<Long, List<Long>> areaRegIndicaMap = new HashMap<>();
                String mergeTaskIdsStr = (String)getView().getFormShowParameter().getCustomParam("mergeTaskIds");
                String mergeTaskIndsStr = (String)getView().getFormShowParameter().getCustomParam("mergeTaskInds");
                // When both merge parameters are present, mergeTaskInds maps task id to (area
                // instance id to indicator ids). With more than one task in it, this area's
                // indicators are gathered over all tasks in mergeTaskIds order, e.g. tasks [1, 2]
                // with {1: {100: [a]}, 2: {100: [b]}} give {100: [a, b]}; with a single task only
                // that task's map is used.
                if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
                    List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
                    Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
                    if(mergeTaskInds.size() > 1){
                        List<Long> areaIndList = new ArrayList<>(10);
                        for (int j = 0; j < mergeTaskIds.size(); j++) {
                            Long taskItemId = mergeTaskIds.get(j);
                            final Map<Long, List<Long>> areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
                            if (areaRegIndicaItemMap.containsKey(insId)) {
                                List<Long> areaIndItemList = areaRegIndicaItemMap.get(insId);
                                areaIndList.addAll(areaIndItemList);
                            }
                        }
                        areaRegIndicaMap.put(insId, areaIndList);
                    }else{
                        areaRegIndicaMap =mergeTaskInds.get(taskId);
                    }

                }

                // In cross-process evaluation a plus-minus area is shown only if its configuration
                // allows cross scoring; otherwise the loop moves on without opening a page.
                if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(arearegId) && isCrossEval()) {
                    AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();

                    DynamicObject confObj = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(areaConfId);
                    boolean iscrossscore = confObj.getBoolean("iscrossscore");
                    if (!iscrossscore) {
                        continue;
                    }
                }
                //区域下不存在指标分录时，当前区域无需展示
                boolean existIndicatorEntry = APP_SERVICE.queryObjIndicatorAreaEntry(arearegId, insId, isCrossEvaluate,areaRegIndicaMap);
                boolean showArea = this.isShowArea(areaEntryEvaDtoMap, areaConfId);//不为true，表示不显示
                if (existIndicatorEntry && showArea) {
                    //获取动态权限配置
                    ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(areaConfId);
                    this.showCommonAreaView(assTableItem, areaInsDy, assessformDy,
                        assTableFlex, taskInfo, evalRecordMap, subEvalRecordPageList, areaEntryEvaDto, subEvalGenAndSubPageList, permScopeMap);
                }
            }
        }
        // The two page id lists are stored only after every child is opened; save, validation,
        // calculation, recalculation and submit all read them from here.
        getView().getPageCache().put("subEvalRecordPageList", SerializationUtils.toJsonString(subEvalRecordPageList));
        getView().getPageCache().put("subEvalGenAndSubPageList", SerializationUtils.toJsonString(subEvalGenAndSubPageList));
        // The container layout with all appended item panels is sent once at the end, after every
        // child was targeted at its asstableapN key.
        getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
    }

    /**
     * An area is shown only when a permission entry exists for the configuration id and its
     * display flag is true; a missing entry or a null flag hides it.
     */
    private boolean isShowArea(Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap, Long areaConfId) {
        boolean isShowArea = false;
        ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(areaConfId);
        if (areaEntryEvaDto != null) {
            Boolean areaDisplayItem = areaEntryEvaDto.getAreaDisplayItem();
            if (areaDisplayItem != null) {
                isShowArea = areaDisplayItem;
            }
        }
        return isShowArea;
    }

    /**
     * Indexes the permission entries by getAreaPageInsId, which callers look up with area
     * configuration ids; null entries are skipped and a later duplicate replaces an earlier one.
     */
    private Map<Long, ContentAreaEntryEvaDto> convert2MapByAreaConf(List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos) {
        Map<Long, ContentAreaEntryEvaDto> returnMap = new HashMap<>(16);
        if (contentAreaEntryEvaDtos == null) {
            return returnMap;
        }
        for (ContentAreaEntryEvaDto areaEntryEvaDto : contentAreaEntryEvaDtos) {
            if (areaEntryEvaDto == null) {
                continue;
            }
            Long areaPageInsId = areaEntryEvaDto.getAreaPageInsId();
            returnMap.put(areaPageInsId, areaEntryEvaDto);
        }
        return returnMap;
    }

    /**
     * Loads the content area permission entries of the activity's dynamic permission setting for
     * the given node definition.
     */
    private List<ContentAreaEntryEvaDto> getProcessPermSetting(long flowNodeDefId) {
        Long processPermSetting = getProcessPermSettingId();
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtoList = APP_SERVICE.queryProcessPermSettingByKeyFieldNew(processPermSetting, flowNodeDefId);
        return contentAreaEntryEvaDtoList;
    }

    /**
     * Returns 0 when the activity reference is missing; when the activity has no dynamic
     * permission the cast yields null, which callers pass on to the service as is.
     */
    private Long getProcessPermSettingId() {
        DynamicObject activityDy = getModel().getDataEntity().getDynamicObject("activity");
        Long processpermsetting = 0L;
        if(activityDy != null){
            processpermsetting = (Long)activityDy.get("dynamicpermission.id");
        }
        return processpermsetting;
    }

    /**
     * 显示通用区域
     * @param assTableItem 业务组记录子页面的容器
     * @param areaInsDy 区域实例
     * @param assessformDy 考核规则
     * @param assTableFlex 流式布局
     * @param taskInfo 任务信息
     * @param evalRecordMap 评估记录
     */
    private void showCommonAreaView(String assTableItem, DynamicObject areaInsDy,
        DynamicObject assessformDy, FlexPanelAp assTableFlex, DynamicObject taskInfo,
        Map<String, Object> evalRecordMap, List<String> subEvalRecordPageList,
        ContentAreaEntryEvaDto areaEntryEvaDto, List<String> subEvalGenAndSubPageList, Map<String, Object> permScopeMap) {
        // Appends a white item panel for the area to the shared flex container and opens the
        // area's entry page inside it. The existing record is found in evalRecordMap under task id
        // and area instance id joined as text, e.g. 12 and 34 give "1234". Field permissions,
        // weight display, merge parameters, rule settings and common task fields all travel as
        // custom parameters.
        FlexPanelAp tableItemAp = ((HRFlexPanelAp.Builder)new HRFlexPanelAp.Builder(assTableItem)
            .setMarginBottom("10px")).setGrow(0).setShrink(0).setBackColor("#ffffff")
            .build();//流式布局为0 0

        //布局到容器
        assTableFlex.getItems().add(tableItemAp);

        //接收区域记录实例对象信息
        Long confId = areaInsDy.getLong("areaconf");
        long areaInstanceId = areaInsDy.getLong("areains");
        DynamicObject areaReg = areaInsDy.getDynamicObject("areareg");
        Long areaRegId = (Long)areaReg.getLong("id");

        Long taskId = (Long)taskInfo.getPkValue();
        Object areaRecordId = evalRecordMap.get(taskId + "" + areaInstanceId);
        //区域评估记录子页面
        AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
        String formId = areaRegEnum.getEvalObjAreaPageIdOfEval();
        BaseShowParameter showParameter = new BaseShowParameter();

        showParameter.setFormId(formId);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Without a record, a page in EDIT or ADDNEW opens the child in ADDNEW and any other
        // status in VIEW; with a record, the child opens that record in this page's own status.
        if (areaRecordId == null) {
            status = status != OperationStatus.EDIT && status != OperationStatus.ADDNEW
                ? OperationStatus.VIEW : OperationStatus.ADDNEW;
        } else {
            showParameter.setPkId(areaRecordId);
        }
        /**
         * 这里判断是否为跨流程或合并流程的指标设计
         */
        Boolean isCrossEvaluate = (Boolean)getView().getFormShowParameter().getCustomParam("isCrossEvaluate");

        //提取mergeTaskIds参数值
        final String mergeTaskIdsStr = (String)getView().getFormShowParameter().getCustomParam("mergeTaskIds");
        final String mergeTaskIndsStr = (String)getView().getFormShowParameter().getCustomParam("mergeTaskInds");

        // Field-level permissions reach the child as JSON only when a permission entry exists.
        if (areaEntryEvaDto != null) {
            // 自定义字段/内容权限
            showParameter.setCustomParam("fieldPermSettingJsonStr", JSON.toJSONString(areaEntryEvaDto.getContentfieldentry()));
        }
        String weightDisplay = "";
        if (permScopeMap != null) {
            weightDisplay = (String)permScopeMap.get("weight");
        }
        showParameter.setCustomParam("weightDisplay", weightDisplay);
        showParameter.setCustomParam("isCrossEvaluate", isCrossEvaluate);
        showParameter.setCustomParam("mergeTaskIds", mergeTaskIdsStr);
        showParameter.setCustomParam("mergeTaskInds", mergeTaskIndsStr);
        // preRoleIsCrossNode is written by showBackBtn during beforeBindData, before the child
        // pages are built; on the first node and role it is not written and the child receives
        // null.
        showParameter.setCustomParam("preRoleIsCrossNode", getView().getPageCache().get("preRoleIsCrossNode"));
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(assTableItem);
        // The close callback uses the child form id as action id; closedCallBack reacts only to
        // epa_actevalvalidview.
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        //关键参数填值
        showParameter.setCustomParam("confid", confId);
        //设置考核规则相关参数值
        setAssessFormParamInfo(assessformDy, showParameter);
        // For general areas "area" carries the area instance id; initRecalculateCache reads it
        // back as a Long.
        showParameter.setCustomParam("area", areaInstanceId);//本质是区域实例id
        //区域录入页面通用参数值
        setAreaEvalRecordInitField(taskInfo, showParameter);
        // Every child page id joins the save and submit list; general and plus-minus pages also
        // join the list used for the first total score.
        subEvalRecordPageList.add(showParameter.getPageId());
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)
                || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
            subEvalGenAndSubPageList.add(showParameter.getPageId());
        }
        showParameter.setHasRight(true);

        getView().showForm(showParameter);
    }

    /**
     * 显示自定义区域
     * @param assTableItem 业务组记录子页面的容器
     * @param assessformDy 考核规则
     * @param assTableFlex 流式布局
     * @param taskInfo 任务信息
     * @param confId 区域配置id
     */
    private void showCustomAreaView(String assTableItem, DynamicObject assessformDy,
        Long confId, FlexPanelAp assTableFlex, DynamicObject taskInfo, List<String> subEvalRecordPageList) {
        //获得自定义区域
        List<DynamicObject> customAreaList = assessformDy.getDynamicObjectCollection("areaconfentry").stream()
            .filter(obj -> obj.getLong("areaconf") == confId).collect(Collectors.toList());
        // Opens a custom area page for one configuration id. Its record is looked up by task and
        // configuration; without one the status follows the same EDIT/ADDNEW to ADDNEW, else VIEW
        // rule as general areas. A record flagged not editable, or any cross-process evaluation,
        // forces VIEW. Here "area" carries the record id, null when none exists, and the page
        // joins subEvalRecordPageList only.
        if (customAreaList.isEmpty()) {
            return;
        }
        DynamicObject customArea = customAreaList.get(0);
        FlexPanelAp tableItemAp = ((HRFlexPanelAp.Builder)new HRFlexPanelAp.Builder(assTableItem)
            .setMarginBottom("10px")).setShrink(0).setBackColor("#ffffff").build();
        //布局到容器
        assTableFlex.getItems().add(tableItemAp);

        //接收区域记录实例对象信息
        DynamicObject areaReg = customArea.getDynamicObject("areareg");
        Long areaRegId = (Long)areaReg.getLong("id");
        Long taskId = (Long)taskInfo.getPkValue();
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject customAreaIns = APP_SERVICE.queryCustomAreaEvalRecordByConfId(taskId, confId);
        Long areaRecordId = null;
        boolean isCanEdit = true;
        if (customAreaIns != null) {
            areaRecordId = (Long)customAreaIns.getPkValue();
            isCanEdit = customAreaIns.getBoolean("iscanedit");
        }
        //区域评估记录子页面
        AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
        String formId = areaRegEnum.getEvalObjAreaPageIdOfEval();
        BaseShowParameter showParameter = new BaseShowParameter();

        showParameter.setFormId(formId);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (areaRecordId == null) {
            status = status != OperationStatus.EDIT && status != OperationStatus.ADDNEW
                ? OperationStatus.VIEW : OperationStatus.ADDNEW;
        } else {
            showParameter.setPkId(areaRecordId);
        }
        showParameter.setStatus(status);
        if (!isCanEdit || isCrossEval()) {
            showParameter.setStatus(OperationStatus.VIEW);

        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(assTableItem);
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        //关键参数填值
        showParameter.setCustomParam("areaconf", confId);
        showParameter.setCustomParam("confid", confId);
        showParameter.setCustomParam("taskId", taskId);
        //设置考核规则相关参数值
        setAssessFormParamInfo(assessformDy, showParameter);
        showParameter.setCustomParam("area", areaRecordId);
        //区域录入页面通用参数值
        setAreaEvalRecordInitField(taskInfo, showParameter);
        subEvalRecordPageList.add(showParameter.getPageId());
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    /**
     * 设置标签全部
     * @param label 标签key
     * @param text 值
     */
    private void setLabelText(String label, String text){
        Label activityNameLab = ((Label) getControl(label));
        activityNameLab.setText(text);
    }

    /**
     * 显示总览区
     * @param taskInfo 任务信息
     * @param assessformDy 考核规则
     */
    private void showSumAreaView(DynamicObject taskInfo, DynamicObject assessformDy, BigDecimal ose) {
        // Opens the summary page in sumareaap when the summary configuration shows it in the flow.
        // showEvaluationView passes null for ose, which clears param_ose. When the summary is not
        // shown the method returns before creating a page, so sumareapageid stays empty and
        // summary save and validation do nothing.
        if (ose == null) {
            getView().getPageCache().remove("param_ose");
        } else {
            getView().getPageCache().put("param_ose", ose.toString());
        }
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
        getView().setVisible(isShowInFlow, new String[]{"sumareainfoap"});
        if (!isShowInFlow) {
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Of the summary records queried for this object, the one whose task is the current task
        // is opened here; all of them, filtered to processed tasks, fill the summary record list.
        DynamicObject[] sumAreaEvalRecords = APP_SERVICE.querySumAreaEvalRecordDesc(this.getModel().getDataEntity().getLong("id"));
        //当前工单对应的总览区域评估记录
        DynamicObject sumAreaEvalRecordOfCurr = Arrays.stream(sumAreaEvalRecords).
            filter(sumAreaEvalRecord ->
                sumAreaEvalRecord.getLong("flowrutask.id") == taskInfo.getLong("id")).findFirst().orElse(null);
        if (ObjectUtils.isEmpty(sumAreaEvalRecordOfCurr)) {
            // Without a record for this task an EDIT page opens the summary in ADDNEW and every
            // other status, ADDNEW included, in VIEW.
            status = (status == OperationStatus.EDIT ? OperationStatus.ADDNEW : OperationStatus.VIEW);
        } else {
            showParameter.setPkId(sumAreaEvalRecordOfCurr.getLong("id"));
        }
        showParameter.setStatus(status);
        showParameter.setFormId("epa_evalsumareains");
        showParameter.setCustomParam("param_config_id", sumConf.getPkValue());
        showParameter.setCustomParam("param_assess_form_id", assessformDy.getPkValue());
        getView().getPageCache().put("ruleId", assessformDy.getPkValue().toString());

        /*由于考核方案中没有分数上下限，故在此处取出，传递至总结录入界面*/
        BigDecimal scoreSysMaxScore = BigDecimal.ZERO;
        BigDecimal scoreSysMinScore = BigDecimal.ZERO;
        // Score system bounds default to 0 when the system or either bound is missing and are
        // passed as plain strings.
        Long scoreSystemId = assessformDy.getDynamicObject("scoresystem").getLong("id");
        DynamicObject scoreSystemDy = APP_SERVICE.queryScoreSystemById(scoreSystemId);
        if (scoreSystemDy != null) {
            scoreSysMaxScore = scoreSystemDy.getBigDecimal("maxscore") == null ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("maxscore");
            scoreSysMinScore = scoreSystemDy.getBigDecimal("minscore") == null ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("minscore");
        }
        showParameter.setCustomParam("scoreSysMaxScoreString", scoreSysMaxScore.toPlainString());
        showParameter.setCustomParam("scoreSysMinScoreString", scoreSysMinScore.toPlainString());
        //设置其他参数信息
        setAssessFormParamInfo(assessformDy, showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("sumareaap");

        //其余通用属性赋值
        setAreaEvalRecordInitField(taskInfo, showParameter);

        List<ContentAreaEntryEvaDto> sumProcessPermSetting = getSumProcessPermSetting(taskInfo, assessformDy.getLong("sumconf"));
        Map<Long, ContentAreaEntryEvaDto> sumEntryEvaDtoMap = this
            .convert2MapByAreaConf(sumProcessPermSetting);
        // Summary permissions are keyed by the summary configuration id and sent as JSON only when
        // present.
        ContentAreaEntryEvaDto sumEntryEvaDto = sumEntryEvaDtoMap.get(assessformDy.getLong("sumconf"));
        if (sumEntryEvaDto != null) {
            showParameter.setCustomParam("sumPermSettingJsonStr", JSON.toJSONString(sumEntryEvaDto.getContentfieldentry()));
        }
        // A cached evalValue is handed to the new summary page; saveSumAreaPage removes it after
        // saving.
        String evalCacheVal = getView().getPageCache().get("evalValue");
        if (evalCacheVal != null) {
            showParameter.setCustomParam("evalValue", evalCacheVal);
        }

        showParameter.setHasRight(true);

        //展示为子页面
        getView().showForm(showParameter);
        getView().getPageCache().put("sumAreaPageId", showParameter.getPageId());

        // Only an editable summary page is registered in the model field; save, validation and
        // total updates look it up there, so a view-only summary is skipped.
        if (status != OperationStatus.VIEW) {
            getView().getModel().setValue("sumareapageid", showParameter.getPageId());
        }

        this.showSumAreaEvalRecordView(assessformDy, sumAreaEvalRecords, sumConf);

    }

    /**
     * Same permission lookup as getProcessPermSetting, but the node definition is resolved from
     * the task's runtime node, which must exist since its field is read directly.
     */
    private List<ContentAreaEntryEvaDto> getSumProcessPermSetting(DynamicObject taskInfo, Long areaConfigId) {
        Long processpermsetting = getProcessPermSettingId();
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject ruNodeDy = APP_SERVICE.queryFlowDefNodeIdByruNodeId(taskInfo.getLong("flowrunode.id"));
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtoList = APP_SERVICE.queryProcessPermSettingByKeyFieldNew(processpermsetting, ruNodeDy.getLong("flownodedef.id"));
        return contentAreaEntryEvaDtoList;
    }

    /**
     * Runs before data binding: the overall score and level labels start hidden, and showBackBtn
     * decides the back button and caches preRoleIsCrossNode before afterBindData opens the child
     * pages that receive it.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        getView().setVisible(false, "oselabel", "olelabel", "oseline");

        //接收工单的id
        Long taskId = Long.valueOf((String)getView().getFormShowParameter().getCustomParam("taskId"));
        showBackBtn(taskId);

    }

    /**
     * 是否需要显示“退回”按钮
     * @param taskId 任务id
     */
    private void showBackBtn(Long taskId) {
        // On the first node and role the back button and the parent's batch reject button are
        // hidden. Otherwise preRoleIsCrossNode is cached as "true" or "false" according to
        // isCrossNodeOfPreRole.
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
        if (firstNodeAndRole) {
            getView().setVisible(false, "bar_back");
            isShowBatchReject(false);
        } else {
            boolean crossNodeOfPreRule = APP_SERVICE.isCrossNodeOfPreRole(taskId);
            getView().getPageCache().put("preRoleIsCrossNode","false");
            if (crossNodeOfPreRule) {
                getView().getPageCache().put("preRoleIsCrossNode","true");
            }

        }
    }

    /**
     * Only acts when the parent is the multi-object evaluation list; sendFormAction pushes the
     * parent's visibility change to the client.
     */
    private void isShowBatchReject(boolean isShow) {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            String parentViewEntityId = parentView.getEntityId();
            if ("epa_actevalobj_eval_multi".equals(parentViewEntityId)) {
                parentView.setVisible(isShow, "reject");
                getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 展示总记录区
     * @param ruleDy 执行考核规则
     * @param sumAreaEvalRecords 总览区域记录
     */
    private void showSumAreaEvalRecordView(DynamicObject ruleDy, DynamicObject[] sumAreaEvalRecords, DynamicObject sumConf) {
        //只取已办理的评估记录
        List<DynamicObject> recordList = Arrays.stream(sumAreaEvalRecords)
            .filter(record -> StringUtils.equals(record.getString("flowrutask.taskstatus")
                , FlowRuTaskStatusEnum.PROCESSED.getCode())).collect(Collectors.toList());
        //若不存在已评估记录，则取消总记录展示
        getView().setVisible(!ObjectUtils.isEmpty(recordList), new String[]{"recordopap", "sumarearecordap"});
        // Fills the summary record card with one row per summary record whose task is processed;
        // with none, the record toggle and list are hidden and nothing else happens.
        if (ObjectUtils.isEmpty(recordList)) {
            return;
        }
        this.closeSumAreaRecord();

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created between beginInit and endInit so the batch insert and value copies
        // below do not fire change events, and setDataChanged(false) afterwards keeps the page
        // from counting as modified.
        model.beginInit();
        model.deleteEntryData("sumrecordentry");
        TableValueSetter vs = new TableValueSetter();
        vs.addField("handler", new Object[0]);
        vs.addField("sumrecord", new Object[0]);
        vs.addField("flowrunode", new Object[0]);
        vs.addField("flowrurole", new Object[0]);

        for(DynamicObject recordDy : recordList) {
            // Each row holds handler, summary record id, node and role, in the order of the
            // filtered records.
            vs.addRow(new Object[]{recordDy.get("flowrutask.handler.id"), recordDy.getPkValue(), recordDy.get("flowrunode"), recordDy.get("flowrurole")});
        }
        model.batchCreateNewEntryRow("sumrecordentry", vs);
        DynamicObjectCollection sumRecordEntry = getModel().getEntryEntity("sumrecordentry");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleDy.getLong("id"));
        for(DynamicObject sumRecord : sumRecordEntry) {
            sumRecord.set("nodeweight", sumRecord.get("flowrunode.nodeweight"));
            sumRecord.set("roleweight", sumRecord.get("flowrurole.roleweight"));
            sumRecord.set("handlerhead", sumRecord.get("handler.picturefield"));
            sumRecord.set("ose", sumRecord.get("sumrecord.ose"));
            // The stored level value is shown as its caption in the current locale; a value
            // without a matching rule level leaves ole empty.
            perfLevelItems.stream()
                .filter(perfLevelItem -> HRStringUtils
                    .equals(perfLevelItem.getValue(), sumRecord.getString("sumrecord.ole")))
                .findFirst()
                .ifPresent(comboItem -> sumRecord.set("ole", comboItem.getCaption().getLocaleValue()));
        }
        model.endInit();
        this.getView().updateView("sumrecordentry");
        getModel().setDataChanged(false);

        CardEntry sumRecordCard = this.getControl("sumrecordentry");
        // The three fixed field panels start hidden; then every field configured on the summary
        // configuration is made visible in each row under key field number + "ap", and its label
        // gets the custom name, or the field name when none, plus a full-width colon.
        getView().setVisible(Boolean.FALSE, new String[]{"oseap", "oleap", "evalap"});
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        for (DynamicObject filedInfo : filedEntry) {
            DynamicObject filed = filedInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            boolean isShow = true;
            for (int i = 0, size = sumRecordEntry.size(); i < size; ++i) {
                sumRecordCard.setChildVisible(isShow, i, new String[]{filedKey + "ap"});
            }
            Label filedNameLab = getView().getControl(filedKey + "lab");
            if (filedNameLab != null) {
                String fieldCustName = filedInfo.getString("fieldcustname");
                String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
                filedNameLab.setText(fieldName + "：");
            }
        }

    }

    /**
     * Builds the node-by-node record list once per page: after the first run clickedId is
     * sumrecordentry and later calls return early. It collects summary, calibration and node
     * average records, assembles the node map with assembleSumEvalData, blanks averages of nodes
     * after the current one, and opens epa_actevalind_flownode in evaluationlist with both maps as
     * JSON.
     */
    private void setDetailField(String clickedArea) {

        Long taskId = Long.parseLong((String)getView().getFormShowParameter().getCustomParam("taskId"));
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        int numAccuracy  = assessForm.getInt("numaccuracy");
        String scaleType  = assessForm.getString("scaletype");

        String clickedId = (String)getPageCache().get("clickedId");
        if (HRStringUtils.equals("sumrecordentry", clickedId)) {
            return;
        }

        getPageCache().put("isHideSoePanel", "false");

        setLabelText("indicatorlabel", ResManager.loadKDString("总评","ActEvalObjDetailEdit_8", "opmc-epa-formplugin"));
        //显示其他评估记录
        getView().setVisible(Boolean.FALSE, new String[]{"viewdetail", "emptyap"});
        getView().setVisible(Boolean.TRUE, new String[]{"otherevaltitle", "evaluationlist"});
        setGrow(1,this.getView());
        Long actEvalObjId = (Long)getModel().getValue("id");

        DynamicObject[] sumRecord = APP_SERVICE.querySumRecordByActEvalObjId(actEvalObjId, taskId);
        DynamicObject[] adjRecord = APP_SERVICE.queryAdjRecordByActEvalObjId(actEvalObjId, taskId);
        DynamicObject[] ndrRecord = APP_SERVICE.queryNdrRecordByActEvalObjId(actEvalObjId);

        // 查询taskId合并流程下所有的任务实例Id
        List<Long> evalTaskIdList = APP_SERVICE.queryEvalTaskIdsByTaskId(taskId);
        //正常评估的节点对应的评估范围内平均分
        Map<Long, String> ndrMap = Arrays.asList(ndrRecord).stream().collect(Collectors.toMap(x -> x.getLong("flowrunode"),
                y -> y.getBigDecimal("sont").setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString()));
        // 先找到合并流程所有任务，在处理其中是否有旁流程的，后处理
        List<Long> sumTaskIdList = Arrays.asList(sumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        // Union of tasks that have summary records and all tasks of the merged flow, duplicates
        // removed.
        List<Long> mergedList = Stream.concat(sumTaskIdList.stream(), evalTaskIdList.stream()).distinct().collect(Collectors.toList());
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);

        // If several tasks share a node, the one later in the query result is kept.
        Map<Long,DynamicObject> taskNodeMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("flowrunode.id"), Function.identity(), (v1, v2) -> v2));

        LinkedHashMap<String, Object> nodeMap = assembleSumEvalData(taskObjs, adjRecord, sumRecord, assessForm);

        Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(taskId);
        int currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");
        // 根据节点序号，如果发现是旁系节点，不予显示平均分
        for(Long flowrunodeKey : ndrMap.keySet()){
            DynamicObject taskObj = taskNodeMap.get(flowrunodeKey); // 当前节点关联的任务实例
            if (!HRObjectUtils.isEmpty(taskObj)) {
                int nodeIndex = taskObj.getInt("flowrunode.index");
                // Example: current node index 2 and a node with index 3 give a null average for
                // that node; nodes without a task keep theirs. Replacing the value of an existing
                // key while iterating keySet is not a structural change, so the loop may do it.
                if (currentNodeIndex < nodeIndex) { // 旁系节点在主流程之后，不予显示平均分
                    ndrMap.put(flowrunodeKey,null);
                }
            }
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_actevalind_flownode");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("evaluationlist");
        formShowParameter.setCustomParam("flowNodeMap", JSON.toJSONString(nodeMap));
        formShowParameter.setCustomParam("ndrMap", JSON.toJSONString(ndrMap));
        formShowParameter.setCustomParam("maxRoleCount", MAX_ROLE_COUNT);
        formShowParameter.setHasRight(Boolean.TRUE);
        this.getView().showForm(formShowParameter);
        // Marks the list as built; setDetailField checks this at its start.
        getPageCache().put("clickedId", "sumrecordentry");
    }

    /**
     * Sets the flex grow (gr) of the other-evaluation panel.
     */
    private void setGrow(int growVal,IFormView view) {
        Map<String, Object> propsMap = new HashMap<>(16);
        propsMap.put("gr", growVal);
        view.updateControlMetadata("otherevalap", propsMap);
    }

    /**
     * Builds the data behind the flow node list: an insertion-ordered map from
     * "nodeId__SEPARATOR__nodeName__SEPARATOR__weight" to a list of entries with role name,
     * handler photo and name and, where permitted, score soe, level ole and comment evaldesc.
     * Calibration entries are added first, then entries of processed tasks without calibration,
     * from the highest node index down. Anonymity and field visibility are decided per task
     * against the current task's permission configuration.
     */
    private LinkedHashMap<String, Object> assembleSumEvalData(DynamicObject[] tasks,DynamicObject[] actEvalObjAdjRecord, DynamicObject[] actEvalObjSumRecord, DynamicObject assessForm){
        LinkedHashMap<String, Object> evalRecordMap = new LinkedHashMap<>(16);

        Long sumperflevelId = assessForm.getLong("sumperflevel.id");

        int numAccuracy  = assessForm.getInt("numaccuracy");
        String scaleType  = assessForm.getString("scaletype");
        List<Long> adjTaskIdList = Arrays.asList(actEvalObjAdjRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        List<Long> sumTaskIdList = Arrays.asList(actEvalObjSumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        List<Long> containCrossTaskIdList = Arrays.asList(tasks).stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<Long> taskIdList = Stream.of(adjTaskIdList, sumTaskIdList).flatMap(Collection::stream).collect(Collectors.toList());
        // Tasks with calibration or summary records plus all given tasks, without duplicates, are
        // loaded in one query.
        List<Long> mergedList = Stream.concat(taskIdList.stream(), containCrossTaskIdList.stream()).distinct().collect(Collectors.toList());

        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);
        // Example: processed tasks at node indexes 1, 3, 2 are sorted to 1, 2, 3 and then reversed
        // to 3, 2, 1.
        List<DynamicObject> processedTasks = Arrays.stream(taskObjs).filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus")) && !adjTaskIdList.contains(obj.getLong("id"))).sorted(Comparator.comparingInt(x -> x.getInt("flowrunode.index"))).collect(Collectors.toList());
        Collections.reverse(processedTasks);
        // Only processed tasks are indexed; a calibration record whose task is not processed is
        // skipped in assembleAdjEvalData.
        Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream().filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus"))).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
        // 查询流程配置
        Map<Long, Object> permCfgMap = APP_SERVICE.queryBatchProcessPermSettingScope(mergedList);
        // 查询工单
        Long currentTaskId = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("taskId"));
        // permissionConfig belongs to the current task and is shared by all entries; its
        // flowrunodeIndex, turnoversort and field scopes form the viewer's side of every
        // comparison.
        Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(currentTaskId);

        // 当前登录人id
        Long currUserId = RequestContext.get().getCurrUserId();
        // The current role's turnover order, compared with each role's order in isBeforeRole.
        int currentTurnoversort = (int)permissionConfig.get("turnoversort");
        if (actEvalObjAdjRecord != null && actEvalObjAdjRecord.length > 0) {
            // 组装校准的数据
            assembleAdjEvalData(taskMap, permCfgMap, actEvalObjAdjRecord, evalRecordMap, currentTurnoversort, sumperflevelId, permissionConfig, numAccuracy, scaleType);
        }
        for (DynamicObject task: processedTasks) {
            Long taskId = task.getLong("id");
            DynamicObject taskInfo = taskMap.get(taskId);
            if (!HRObjectUtils.isEmpty(taskInfo)) {
                // 是否跨流程
                Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
                String flowrunodeName = taskInfo.getString("flowrunode.name");
                int flowrunodeIndex = taskInfo.getInt("flowrunode.index");

                Long modifierId = taskInfo.getLong("handler.id");

                BigDecimal flowrunodeWeight = taskInfo.getBigDecimal("flowrunode.nodeweight");
                String flowruroleName = taskInfo.getString("flowrurole.name");
                Long flowruroleId = taskInfo.getLong("flowrurole.id");
                String flowrunodeId = taskInfo.getString("flowrunode.id");
                String modifierPicturefield = taskInfo.getString("handler.picturefield");
                String modifierName = taskInfo.getString("handler.name");
                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");

                //权限设置点击入口进行过滤
                Map<String, Object> anonymousConfig = (Map<String, Object>)permCfgMap.get(flowDefNodeId);
                // Anonymity is off unless the configuration of the task's node definition says
                // otherwise.
                String anonymous = "not_anonymous";
                if (anonymousConfig != null && anonymousConfig.get("anonymous") != null) {
                    anonymous = anonymousConfig.get("anonymous").toString();
                }
                // The viewer's node index is used only when the node's configuration carries
                // flowrunodeIndex; otherwise 0 is passed, which makes isBeforeRole treat every
                // node with a positive index as later.
                int currentNodeIndex = 0;
                if (anonymousConfig != null && anonymousConfig.get("flowrunodeIndex") != null) {
                    currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");
                }
                // histurnoversort and hisflowrurole are overwritten with this task's values before
                // the field checks, which pass the same map on to IndicatorDetailUtils for
                // show_selfandpre; after the loop they hold the last task's values.
                permissionConfig.put("histurnoversort", taskInfo.getInt("flowrurole.turnoversort"));
                permissionConfig.put("hisflowrurole", taskInfo.getLong("flowrurole.id"));
                // "姓名、“评估数据”这两列信息匿名： ** *
                if (HRStringUtils.equals(anonymous, ProcPermAnonymityEnum.ANONYMOUS.getCode()) && isBeforeRole(flowrunodeIndex, currentNodeIndex, flowruroleId, currentTurnoversort)
                    && !modifierId.equals(currUserId)) {
                    // Role and handler names become *** and the photo is cleared only when the
                    // node is anonymous, isBeforeRole holds and the handler is not the current
                    // user, so the viewer's own entries are never anonymized.
                    flowruroleName = ANONYMOUS_STR;
                    modifierName = ANONYMOUS_STR;
                    modifierPicturefield = "";
                }
                List<Map<String, Object>> hisItemList = new ArrayList<>(10);
                // Cross-process nodes still get their key, with an empty list.
                if (!iscrossnode) {
                    DynamicObject evalRecord = Arrays.stream(actEvalObjSumRecord).filter(obj -> taskId.equals(obj.getLong("flowrutask.id"))).findFirst().orElse(null);
                    if (evalRecord != null) {
                        BigDecimal soe = evalRecord.getBigDecimal("ose");
                        String evaldesc = evalRecord.getString("eval");
                        String ole = evalRecord.getString("ole");
                        String oleShowText = getOleShowText(sumperflevelId, ole);

                        // Entries of several roles on one node share one list under the node key;
                        // the weight is written without trailing zeros, e.g. 30.00 gives "30".
                        hisItemList = (List<Map<String, Object>>) evalRecordMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString());
                        if (hisItemList == null) {
                            hisItemList = new ArrayList<>(10);
                        }
                        Map<String, Object> flowrunodeMap = new HashMap<>(16);

                        flowrunodeMap.put("flowruroleName", flowruroleName);
                        flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                        flowrunodeMap.put("modifierName", modifierName);

                        boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                        // A missing score is left out even when the scope allows it.
                        if (isShowSoe && soe != null) {
                            flowrunodeMap.put("soe", soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString());
                        }
                        boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                        if (isShowOle) {
                            flowrunodeMap.put("ole", oleShowText);
                        }
                        boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                        if (isShowEvaldesc) {
                            flowrunodeMap.put("evaldesc", evaldesc);
                        }
                        hisItemList.add(flowrunodeMap);
                    }
                }
                evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString(), hisItemList);

            }
        }

        return evalRecordMap;
    }

    /**
     * Adds calibration entries in the order of the calibration records, using calibrated score
     * atcs, instruction ins and level atcl. The key ends after the second separator with no
     * weight, so calibration lists stay apart from the summary lists of the same node. Anonymity
     * and field permissions follow the same rules as in assembleSumEvalData.
     */
    private void assembleAdjEvalData(Map<Long, DynamicObject> taskMap, Map<Long, Object> permCfgMap,
        DynamicObject[] actEvalObjAdjRecord, LinkedHashMap<String, Object> evalRecordMap, int currentTurnoversort, Long sumperflevelId, Map<String, Object> permissionConfig, int numAccuracy, String scaleType) {
        // 当前登录人id
        Long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject evalRecord : actEvalObjAdjRecord) {

            Long taskId = evalRecord.getLong("flowrutask.id");
            DynamicObject taskInfo = taskMap.get(taskId);
            if (!HRObjectUtils.isEmpty(taskInfo)) {
                // 是否跨流程
                Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
                String flowrunodeName = taskInfo.getString("flowrunode.name");
                int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
                Long modifierId = taskInfo.getLong("handler.id");
                BigDecimal flowrunodeWeight = taskInfo.getBigDecimal("flowrunode.nodeweight");
                String flowruroleName = taskInfo.getString("flowrurole.name");
                String flowrunodeId = taskInfo.getString("flowrunode.id");
                Long flowruroleId = taskInfo.getLong("flowrurole.id");
                String modifierPicturefield = taskInfo.getString("handler.picturefield");
                String modifierName = taskInfo.getString("handler.name");
                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");

                //权限设置点击入口进行过滤
                Map<String, Object> anonymousConfig = (Map<String, Object>)permCfgMap.get(flowDefNodeId);
                String anonymous = "not_anonymous";
                if (anonymousConfig != null && anonymousConfig.get("anonymous") != null) {
                    anonymous = anonymousConfig.get("anonymous").toString();
                }
                int currentNodeIndex = 0;
                if (anonymousConfig != null && anonymousConfig.get("flowrunodeIndex") != null) {
                    currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");
                }
                // "姓名、“评估数据”这两列信息匿名： ** *
                if (HRStringUtils.equals(anonymous, ProcPermAnonymityEnum.ANONYMOUS.getCode()) && isBeforeRole(flowrunodeIndex, currentNodeIndex, flowruroleId, currentTurnoversort)
                    && !modifierId.equals(currUserId)) {
                    flowruroleName = ANONYMOUS_STR;
                    modifierName = ANONYMOUS_STR;
                    modifierPicturefield = "";
                }

                BigDecimal soe = evalRecord.getBigDecimal("atcs");
                String evaldesc = evalRecord.getString("ins");
                String ole = evalRecord.getString("atcl");
                String oleShowText = getOleShowText(sumperflevelId, ole);
                //当前页面是校准记录，角色取的就是提交了校准的角色
                permissionConfig.put("histurnoversort", taskInfo.getInt("flowrurole.turnoversort"));
                permissionConfig.put("hisflowrurole", taskInfo.getLong("flowrurole.id"));
                List<Map<String, Object>> hisItemList = (List<Map<String, Object>>) evalRecordMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__");
                if (hisItemList == null) {
                    hisItemList = new ArrayList<>(10);
                }
                // 是否跨流程，非跨流程，显示其评估流程节点评估内容
                if (!iscrossnode) {
                    // Cross-process calibration tasks keep their key with the list unchanged.
                    Map<String, Object> flowrunodeMap = new HashMap<>(16);

                    flowrunodeMap.put("flowruroleName", flowruroleName);
                    flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                    flowrunodeMap.put("modifierName", modifierName);

                    boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                    if (isShowSoe && soe != null) {
                        flowrunodeMap.put("soe", soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString());
                    }
                    boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                    if (isShowOle) {
                        flowrunodeMap.put("ole", oleShowText);
                    }
                    boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                    if (isShowEvaldesc) {
                        flowrunodeMap.put("evaldesc", evaldesc);
                    }
                    hisItemList.add(flowrunodeMap);
                }
                // 添加进流程map中，key: nodeId
                evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__", hisItemList);
            }
        }


    }

    /**
     *
     * @param flowrunodeIndex 任务流程节点序号
     * @param currentNodeIndex    当前登录人流程节点序号
     * @param flowruroleId    任务流程角色
     * @param currentTurnoversort 当前角色轮次
     * @return 是否需要匿名显示
     */
    private boolean isBeforeRole(int flowrunodeIndex, int currentNodeIndex,
        Long flowruroleId, int currentTurnoversort) {
        // Decides whether an entry counts as at or after the viewer, which together with anonymity
        // hides its names. It is always true when the current user is the evaluated person. A
        // higher node index counts; on the same node, index above 0, the role's turnoversort from
        // the runtime process is compared, nodes being 1-based so index n reads position n-1.
        // Example: viewer on node 2 with order 1, role on node 2 with order 2 gives true, order 0
        // gives false. Lower nodes give false.
        String actEvalObjUserId = getView().getPageCache().get("actEvalObjUserId");
        long currUserId = RequestContext.get().getCurrUserId();
        if (HRStringUtils.equals(String.valueOf(currUserId), actEvalObjUserId)) {
            return true;
        }
        if (flowrunodeIndex > currentNodeIndex) {
            return true;
        } else if (flowrunodeIndex == currentNodeIndex) {
            // 查询流程下的节点-节点配置的绑定角色-判断当前节点下轮次值是否>=当前登录人轮次值
            if (currentNodeIndex > 0) {
                Long evalflowinsId = (Long)getModel().getDataEntity().getLong("evalflowins.id");
                FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = new FlowRunSupDomainService();
                WorkflowRuProcBo flowRuProcBo = FLOW_RUN_SUP_DOMAIN_SERVICE.getRuProcInstance(evalflowinsId);
                List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();
                // A process with fewer nodes than the index gives false instead of reading past
                // the list; a role not found on the node keeps order 0.
                if (flowRuNodeBoList == null || flowRuNodeBoList.size() < currentNodeIndex) {
                    return false;
                }
                FlowRuNodeBo flowRuNodeBo = flowRuNodeBoList.get(currentNodeIndex-1);
                if (flowRuNodeBo != null) {
                    List<FlowRuRoleBo> flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();
                    if (flowRuRoleBoList != null) {
                        int turnoversort = 0;
                        for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
                            Long pkValue = (Long) flowRuRoleBo.getFlowRuRole().getPkValue();
                            if (HRObjectUtils.equals(pkValue, flowruroleId)) {
                                turnoversort = (Integer) flowRuRoleBo.getFlowRuRole().get("turnoversort");
                            }
                        }
                        if (turnoversort >= currentTurnoversort) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks up the caption of the given level value in the performance level scheme, in the
     * current locale; returns null when ole is null, no item matches or the caption is missing.
     * The level items are queried on every call.
     */
    private String getOleShowText(Long sumperflevelId, String ole) {
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByLevel(sumperflevelId);
        if (perfLevelItems != null) {
            for (ComboItem perfLevelItem : perfLevelItems) {
                if (perfLevelItem == null) {
                    continue;
                }
                String perfLevelItemValue = perfLevelItem.getValue();
                if (ole != null && ole.equals(perfLevelItemValue)) {
                    LocaleString caption = perfLevelItem.getCaption();
                    if (caption != null) {
                        return caption.getLocaleValue();
                    }
                }
            }
        }
        return null;

    }

    /**
     * Maps a field's scope in permissionConfig to visibility of one history entry: show_self only
     * the viewer's own entries, show_selfnode the viewer's node, show_pre nodes up to the
     * viewer's, show_all everything, show_selfandpre own entries, earlier nodes and, on the same
     * node, what IndicatorDetailUtils decides. Example: show_pre with the viewer on node 3 shows
     * nodes 1 to 3. A missing or unknown scope hides the field.
     */
    private static boolean isShowFieldByPermission(Map<String, Object> permissionConfig, int flowrunodeIndex, long modifierId,
        String field) {
        boolean isShow = false;
        String scope = (String)permissionConfig.get(field);
        if (scope != null) {
            int currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");
            switch (scope) {
                case "show_self":

                    long currUserId = RequestContext.get().getCurrUserId();
                    isShow = (modifierId == currUserId);
                    break;
                case "show_selfnode":
                    isShow = (flowrunodeIndex == currentNodeIndex);
                    break;
                case "show_pre":
                    isShow = (flowrunodeIndex <= currentNodeIndex);
                    break;
                case "show_all":
                    isShow = true;
                    break;
                case "show_selfandpre":
                    long currUserId1 = RequestContext.get().getCurrUserId();
                    if (modifierId == currUserId1) {
                        return true;
                    }
                    if (flowrunodeIndex < currentNodeIndex) {
                        isShow = true;
                    } else if (flowrunodeIndex == currentNodeIndex) {
                        isShow = IndicatorDetailUtils.isShowBySelfAndPre(permissionConfig, modifierId, currUserId1);
                    } else {
                        isShow = false;
                    }
                    break;
            }
        }
        return isShow;
    }

    /**
     * 设置考核规则相关属性
     * @param assessFormDy 考核规则
     * @param showParameter 子页面参数
     */
    private void setAssessFormParamInfo(DynamicObject assessFormDy, BaseShowParameter showParameter) {
        // Copies the rule settings that area and summary pages need. Score limits are sent twice,
        // raw (possibly null) and as plain strings defaulting to "0"; areaMarker marks the page as
        // opened from a common area.
        showParameter.setCustomParam("consistentwitharea", assessFormDy.getString("consistentwitharea"));
        showParameter.setCustomParam("scorecalcway", assessFormDy.getString("scorecalcway"));
        showParameter.setCustomParam("indweightctrl", assessFormDy.getString("indweightctrl"));
        showParameter.setCustomParam("evalway", assessFormDy.getString("evalway"));

        showParameter.setCustomParam("evasumlimit", assessFormDy.getString("evasumlimit"));

        showParameter.setCustomParam("numaccuracy", assessFormDy.getString("numaccuracy"));

        showParameter.setCustomParam("scoresystem",
            assessFormDy.getDynamicObject("scoresystem").getLong("id"));
        showParameter.setCustomParam("scaletype", assessFormDy.getString("scaletype"));
        //总分计算
        showParameter.setCustomParam("issupcalcsum",
            assessFormDy.getBoolean("issupcalcsum"));
        //赋值为是否允许超额封顶
        showParameter.setCustomParam("allowexceedupper",
            assessFormDy.getBoolean("allowexceedupper"));
        //最大分数上限
        showParameter.setCustomParam("limitmaxscore",
            assessFormDy.getBigDecimal("limitmaxscore"));
        BigDecimal limitMaxScore = assessFormDy.getBigDecimal("limitmaxscore") == null ? BigDecimal.ZERO
            : assessFormDy.getBigDecimal("limitmaxscore");
        showParameter.setCustomParam("limitmaxscoreString", limitMaxScore.toPlainString());
        //是否允许超额设低
        showParameter.setCustomParam("allowexceedlower",
            assessFormDy.getBoolean("allowexceedlower"));
        //最小分数上限
        showParameter.setCustomParam("limitminscore",
            assessFormDy.getBigDecimal("limitminscore"));
        BigDecimal limitMinScore = assessFormDy.getBigDecimal("limitminscore") == null ? BigDecimal.ZERO
            : assessFormDy.getBigDecimal("limitminscore");
        showParameter.setCustomParam("limitminscoreString", limitMinScore.toPlainString());
        showParameter.setCustomParam("areaMarker", COMMON_AREA_CLICKED);
        showParameter.setCustomParam("evasumlimit", assessFormDy.getString("evasumlimit"));
        //评分体系的分数上下限
        DynamicObject scoreSystemDy = assessFormDy.getDynamicObject("scoresystem");
        if (scoreSystemDy != null) {
            showParameter.setCustomParam("scoreUpperLimit", scoreSystemDy.getBigDecimal("maxscore").toPlainString());
            showParameter.setCustomParam("scoreLowerLimit", scoreSystemDy.getBigDecimal("minscore").toPlainString());
            showParameter.setCustomParam("scoresystemId", String.valueOf(scoreSystemDy.getLong("id")));

        }
    }

    /**
     * 设置子记录页面通用属性值
     * @param taskInfo 任务信息
     * @param showParameter 子记录页面参数
     */
    private void setAreaEvalRecordInitField(DynamicObject taskInfo, BaseShowParameter showParameter) {
        // Every child record page receives the same identity: evaluated object, year, period,
        // activity, organization, and the task's node, role, task and process ids.
        DynamicObject evalObjDy = getModel().getDataEntity();
        //被评估对象信息
        showParameter.setCustomParam("actevalobj", evalObjDy.getLong("id"));
        showParameter.setCustomParam("assessyear", evalObjDy.getInt("assessyear"));
        showParameter.setCustomParam("assessperiod", evalObjDy.getString("assessperiod"));

        //活动
        showParameter.setCustomParam("activity", evalObjDy.getLong("activity.id"));
        //所属组织
        showParameter.setCustomParam("perforg", evalObjDy.getLong("perforg.id"));
        //任务相关信息
        showParameter.setCustomParam("flowrunode", taskInfo.getLong("flowrunode.id"));
        showParameter.setCustomParam("flowrurole", taskInfo.getLong("flowrurole.id"));
        showParameter.setCustomParam("flowrutask", taskInfo.getLong("id"));
        showParameter.setCustomParam("flowruproc", taskInfo.getLong("flowruproc.id"));
    }

    /**
     * 保存操作前事件
     * 校验
     * @param args 前操作事件参数
     */
    @SuppressWarnings("unchecked")
    public void doSave(BeforeDoOperationEventArgs args) {
        // Saves every editable child page with the same operation key, then the summary page,
        // before this page's own save proceeds. Blank ids, missing views and VIEW pages are
        // skipped. Each child must also have page_load_finished_key set; otherwise a tip is shown
        // and the whole operation is cancelled, while children already saved in this loop stay
        // saved.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        String subEvalRecordPageListStr = (String)this.getView().getPageCache().get("subEvalRecordPageList");
        // Without the page list nothing is saved here, the summary page included.
        if (subEvalRecordPageListStr == null) {
            return;
        }
        List<String> subEvalRecordPageList = SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        long startMillis = System.currentTimeMillis();
        long endMillis = System.currentTimeMillis();
        for (String subEvalRecordPage : subEvalRecordPageList) {
            startMillis = System.currentTimeMillis();
            if (HRStringUtils.isBlank(subEvalRecordPage)) {
                continue;
            }
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            if (subAreaPage == null || OperationStatus.VIEW == subAreaPage.getFormShowParameter().getStatus()) {
                continue;
            }
            IDataModel model = subAreaPage.getModel();
            boolean dataLoaded = model.isDataLoaded();
            LOG.info("***save Operation dataLoaded:{}", dataLoaded);
            long startWaitMillis = System.currentTimeMillis();
            long maxWaitMillis = 2000L;
            // Data loading is polled every 80 ms for up to 2 000 ms; running out of time does not
            // stop the save by itself, only a missing load marker does.
            while (!model.isDataLoaded()) {
                try {
                    Thread.sleep(80L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                long endWaitMillis = System.currentTimeMillis();
                if (endWaitMillis - startWaitMillis > maxWaitMillis) {
                    break;
                }
            }
            String page_load = (String) subAreaPage.getPageCache().get("page_load_finished_key");
            if (page_load == null) {
                getView().showTipNotification(ResManager.loadKDString("保存中，请稍后。","ActEvalObjDetailEdit_9", "opmc-epa-formplugin"));
                args.setCancel(Boolean.TRUE);
                return;
            }

            // The BACKEN_SAVE variable of the outer operation, default "false", is passed on to
            // each child's save.
            String backenSave = source.getOption().getVariableValue("BACKEN_SAVE", "false");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("BACKEN_SAVE", backenSave);
            subAreaPage.invokeOperation(operateKey, option); //保存
            endMillis = System.currentTimeMillis();
            LOG.info("ActEvalObjDetailEdit save usetime:{}", endMillis - startMillis);
        }
        //保存总览区域
        startMillis = System.currentTimeMillis();
        // The summary save gets a fresh start time and so its own two-minute retry budget.
        this.saveSumAreaPage(System.currentTimeMillis());
        endMillis = System.currentTimeMillis();
        LOG.info("ActEvalObjDetailEdit saveSumAreaPage usetime:{}", endMillis - startMillis);
    }

    /**
     * 判断任务是否有效
     * @return 任务是否有效
     */
    public boolean isTaskStatusValid() {
        // A task counts as invalid only when returned, expired or processed; an unknown (null)
        // status counts as valid.
        String taskId = (String)getView().getFormShowParameter().getCustomParam("taskId");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        FlowRuTaskStatusEnum taskStatus = APP_SERVICE.getTaskStatus(taskId);
        if (taskStatus != null) {
            String statusCode = taskStatus.getCode();
            if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode)
                || FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode)
                || FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 操作前事件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Routes operations by key. save checks the tasks and cross-process indicators, then saves
        // children first; submiteval saves, checks, waits for a running calculation and validates
        // before opening a confirmation; calculateose recomputes the total; rollbacktask saves and
        // opens the return dialog; recalculate spreads a directly entered total.
        // caltotalscorefirst is handled by a separate switch after this chain.
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

        if (StringUtils.equals(operateKey, "save")) {
            // 首先判断任务状态
            boolean isValid = true;
            String taskId = (String)getView().getFormShowParameter().getCustomParam("taskId");
            //查询交叉的taskId
            List<Long> taskIdList = getTaskIdList(taskId);

            // Status is checked over the current and merged tasks together; returned, expired,
            // processed or not active blocks the save.
            FlowRuTaskStatusEnum taskStatus = APP_SERVICE.getTaskStatusForCheck(taskIdList);
            if (taskStatus != null) {
                String statusCode = taskStatus.getCode();
                if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode)
                        || FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode)
                        || FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)
                        || FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(statusCode)) {
                    isValid = false;
                }
            }
            // Even with valid tasks, a changed indicator set in cross-process evaluation cancels
            // the save; the tips for both cases are suppressed when option variable
            // IS_NOT_SHOW_TASK_VALIDATE_TIPS is "true".
            boolean indicatorChangeOfCross = isChangeOfCross();
            if (!isValid || indicatorChangeOfCross) {
                args.setCancel(true);
                if (!isValid) {
                    doShowSaveTips(source, taskStatus);
                } else if (indicatorChangeOfCross) {
                    showNotSaveTips(source);
                }
                return;
            }

            DynamicObject[] taskObjs = APP_SERVICE.queryTaskInfos(taskIdList);
            // Only the first task decides whether these are co-tasks; if so, the host task ids of
            // all tasks are appended, possibly repeating ids, before the rolled-back marks are
            // reset.
            boolean isCoTask = taskObjs[0].getBoolean("iscotask");
            if (isCoTask) {
                List<Long> coTaskIdList = Arrays.stream(taskObjs).map(obj -> obj.getLong("hosttask.id")).collect(Collectors.toList());
                taskIdList.addAll(coTaskIdList);
            }
            APP_SERVICE.resetRollBackedMark(taskIdList);
            // Children and summary are saved here inside beforeDoOperation, so they are saved
            // before this page's own save runs.
            doSave(args);
        } else if(StringUtils.equals(operateKey, "submiteval")) {
            long startMillis = System.currentTimeMillis();
            // Saves through the save branch first, with validation tips suppressed and the result
            // message hidden by afterDoOperation.
            this.invokeSaveOp();
            long endMillis = System.currentTimeMillis();
            LOG.info("ActEvalObjDetailEdit OP_SUBMIT_EVAL usetime:{}", endMillis - startMillis);
            //当前任务id
            String taskId = (String)getView().getFormShowParameter().getCustomParam("taskId");
            //评估对象信息
            long actEvalObjId = getModel().getDataEntity().getLong("id");
            try {
                List<Long> taskIdList = this.getTaskIdList(taskId);
                // A failed task or process check throws KDException, handled by the outer catch;
                // area record problems come back as a message or as KDException in the inner
                // catch, and either cancels with a tip.
                APP_SERVICE.checkEvalTaskAndProcStatus(taskIdList );
                try {
                    String errorMsg = APP_SERVICE.checkAreaRecord(actEvalObjId ,taskIdList, false);
                    if (StringUtils.isNotEmpty(errorMsg) ){
                        getView().showTipNotification(errorMsg);
                        args.setCancel(true);
                        return;
                    }
                } catch (KDException bizException) {
                    String message = bizException.getMessage();
                    getView().showTipNotification(message);
                    args.setCancel(true);
                    return;
                }

            } catch (KDException bizException) {
                String message = bizException.getMessage();
                IFormView parentView = getView().getParentView();
                if (parentView != null) {
                    String parentViewEntityId = parentView.getEntityId();
                    // In the multi-object list the parent shows the message and refreshes while
                    // isEmptyPage is "true", then resets it, and control falls through to refresh
                    // this page as well. Any other parent gets a confirm box and the operation
                    // ends without refreshing. Without a parent only a tip is shown before the
                    // refresh.
                    if ("epa_actevalobj_eval_multi".equals(parentViewEntityId)) {
                        parentView.showTipNotification(message);
                        parentView.getPageCache().put("isEmptyPage","true");
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        parentView.invokeOperation("refresh", option);
                        parentView.getPageCache().put("isEmptyPage","false");
                        getView().sendFormAction(parentView);
                    } else {
                        getView().showConfirm(message, MessageBoxOptions.OK);
                        getView().getPageCache().put("propChanged", "false");
                        getView().getPageCache().put("needSubmit", "false");
                        args.setCancel(true);
                        return;
                    }
                } else {
                    getView().showTipNotification(message);
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                getView().invokeOperation("refresh", option);
                getView().getPageCache().put("propChanged", "false");
                getView().getPageCache().put("needSubmit", "false");
                args.setCancel(true);
                return;
            }

            try {
                // A fixed 600 ms pause before the calculation flag is read; the flag is written by
                // the calculateose branch under a key derived from this page id.
                Thread.sleep(600);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            IHRAppCache epaCache = HRAppCache.get("epa");
            String currentViewPageId = getView().getPageId();
            String calculating = epaCache.get(ObjEvaluationUtils.getCalculateKey(currentViewPageId), String.class);
            // Without a running calculation the submit goes on at once; otherwise the flag is
            // polled every 200 ms for up to 10 000 ms and the submit goes on either way.
            // Cross-process evaluation opens the cross confirmation, otherwise executeSubmitTask
            // validates and opens the submit tips. The flag is removed afterwards on both paths.
            if (!"true".equals(calculating)) {
                if (isCrossEval()) {
                    showCrossConfirm(args);
                } else {
                    executeSubmitTask(args);
                }
                epaCache.remove(ObjEvaluationUtils.getCalculateKey(currentViewPageId));
            }else {
                final long startTime = System.currentTimeMillis();
                long endTime = System.currentTimeMillis();
                //轮询直到打分换算操作结束
                String calculateKey = ObjEvaluationUtils.getCalculateKey(currentViewPageId);
                while(endTime - startTime < MAX_WAIT_SENCONDS){
                    calculating = epaCache.get(calculateKey, String.class);
                    if ("true".equals(calculating)) {
                        try {
                            Thread.sleep(EVERY_WAIT_SENCONDS);
                            endTime = System.currentTimeMillis();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        break;
                    }
                }
                if (isCrossEval()) {
                    showCrossConfirm(args);
                } else {
                    executeSubmitTask(args);
                }
                epaCache.remove(calculateKey);
            }
        } else if (StringUtils.equals(operateKey, "calculateose")) {
            // Marks a calculation as running under this page's key while calculateOse runs;
            // finally resets it to "false" even when the calculation throws, and errors are only
            // logged, so the operation itself continues.
            try {
                String currentViewPageId = getView().getPageId();
                IHRAppCache epaCache = HRAppCache.get("epa");
                epaCache.put(ObjEvaluationUtils.getCalculateKey(currentViewPageId), "true");
                this.calculateOse();
                epaCache.put(ObjEvaluationUtils.getCalculateKey(currentViewPageId), "false");
            } catch (Exception e) {
                LOG.error(e.getMessage(),e);
            } finally {
                String currentViewPageId = getView().getPageId();
                IHRAppCache epaCache = HRAppCache.get("epa");
                epaCache.put(ObjEvaluationUtils.getCalculateKey(currentViewPageId), "false");//无论中间计算是否抛错，最后重新置位
            }

        } else if(StringUtils.equals(operateKey, "rollbacktask")) {
            long startMillis = System.currentTimeMillis();
            // Rolling back saves first, then requires every child page to have finished loading;
            // otherwise the operation is cancelled with a tip and no dialog opens.
            this.invokeSaveOp();
            long endMillis = System.currentTimeMillis();
            LOG.info("ActEvalObjDetailEdit OP_ROLLBACK_TASK SAVE usetime:{}", endMillis - startMillis);

            String subEvalRecordPageListStr = (String)this.getView().getPageCache().get("subEvalRecordPageList");
            List<String> subEvalRecordPageList = SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
            for (String subEvalRecordPage : subEvalRecordPageList) {
                IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
                String page_load = (String) subAreaPage.getPageCache().get("page_load_finished_key");
                if (page_load == null) {
                    getView().showTipNotification(ResManager.loadKDString("保存中，请稍后。","ActEvalObjDetailEdit_9", "opmc-epa-formplugin"));
                    args.setCancel(Boolean.TRUE);
                    return;
                }
            }

            showRollBackConfirm();
        } else if (HRStringUtils.equals(operateKey, "recalculate")) {
            // Spreads the entered total onto the area pages, then shows an acknowledgement with a
            // single renamed OK button and callback id SaveConfirmAction.
            this.invokeRecalculate(source);
            //操作弹框提示
            //提示信息：您操作了直接打总分，在一定条件下，我们将按“指标顺序/等比例”的方式将总分反算到指标分上。
            //按钮：我知道了

            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("我知道了","ActEvalObjDetailEdit_15", "opmc-epa-formplugin"));

            this.getView().showConfirm(ResManager.loadKDString("您操作了直接打总分，在一定条件下，我们将按“指标顺序/等比例”的方式将总分反算到指标分上。","ActEvalObjDetailEdit_14", "opmc-epa-formplugin"), "", MessageBoxOptions.OK, ConfirmTypes.Default,
                    new ConfirmCallBackListener("SaveConfirmAction"), btnNameMaps);
        }
        // Runs after the if chain and independently of it; only caltotalscorefirst has an action.
        switch (operateKey) {
            case "caltotalscorefirst":
                calTotalScoreFirst();
                break;
            default:
                break;
        }
    }

    /**
     * Current task plus the mergeTaskIds array, deduplicated through a HashSet, so the returned
     * order need not follow the input.
     */
    private List<Long> getTaskIdList(String taskId) {
        //查询交叉的taskId
        List<Long> taskIdList = new ArrayList<>(10);
        Set<Long> taskIdSet = new HashSet<>(16);
        taskIdSet.add(Long.parseLong(taskId));
        String mergeTaskIdsStr = (String)getView().getFormShowParameter().getCustomParam("mergeTaskIds");
        if (HRStringUtils.isNotEmpty(mergeTaskIdsStr)) {
            List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
            if (mergeTaskIds != null) {
                taskIdSet.addAll(mergeTaskIds);
            }
        }
        taskIdList.addAll(taskIdSet);
        return taskIdList;
    }

    /**
     * Only in cross-process evaluation: passes the indicator counts cached at page load under
     * CURRENT_PAGE_MERGE_INDS and all involved task ids to
     * ObjEvaluationUtils.isIndicatorChangeOfCross; otherwise false.
     */
    private boolean isChangeOfCross() {
        boolean indicatorChangeOfCross = false;
        if (isCrossEval()) {
            String taskIndCountMapStr = getView().getPageCache().get("CURRENT_PAGE_MERGE_INDS");
            Set<Long> allTaskIdOfCross = getAllTaskIdIncludeMerge();
            List<Long> taskIdList = new ArrayList<>(10);
            taskIdList.addAll(allTaskIdOfCross);
            indicatorChangeOfCross = ObjEvaluationUtils.isIndicatorChangeOfCross(taskIndCountMapStr, taskIdList);
        }

        return indicatorChangeOfCross;
    }

    /**
     * Shows the refresh hint unless IS_NOT_SHOW_TASK_VALIDATE_TIPS is "true", as invokeSaveOp sets
     * it; when the option has no variables map nothing is shown.
     */
    private void showNotSaveTips(AbstractOperate source) {
        //判断是否显示提示文案（IS_NOT_SHOW_TASK_VALIDATE_TIPS为true时不显示）
        Map<String, String> variables = source.getOption().getVariables();
        if (variables != null) {
            String isShowTips = variables.get("IS_NOT_SHOW_TASK_VALIDATE_TIPS");
            if (!"true".equals(isShowTips)) {
                getView().showTipNotification(ResManager.loadKDString("当前任务指标数据已发生变动，请刷新界面。","ActEvalObjDetailEdit_10", "opmc-epa-formplugin"));
            }
        }
    }

    /**
     * Picks the tip by status: returned and processed get a tip on this page; expired and not
     * active refresh the multi-object parent list, with isEmptyPage "true" during the refresh, or
     * show a confirm box elsewhere. Suppressed by the same option variable as showNotSaveTips.
     */
    private void doShowSaveTips(AbstractOperate source, FlowRuTaskStatusEnum taskStatus) {
        //判断是否显示提示文案（IS_NOT_SHOW_TASK_VALIDATE_TIPS为true时不显示）
        Map<String, String> variables = source.getOption().getVariables();
        if (variables != null) {
            String isShowTips = variables.get("IS_NOT_SHOW_TASK_VALIDATE_TIPS");
            if (!"true".equals(isShowTips)) {
                if (taskStatus != null) {
                    String statusCode = taskStatus.getCode();
                    if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode)) {
                        getView().showTipNotification(ResManager.loadKDString("保存失败，当前任务已退回。","ActEvalObjDetailEdit_11", "opmc-epa-formplugin"));
                    } else if(FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)) {
                        getView().showTipNotification(ResManager.loadKDString("保存失败，当前任务已评估。","ActEvalObjDetailEdit_12", "opmc-epa-formplugin"));
                    } else if(FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(statusCode)) {
                        String message = ResManager.loadKDString("保存失败，当前任务已失效。","ActEvalObjDetailEdit_13", "opmc-epa-formplugin");
                        IFormView parentView = getView().getParentView();
                        if (parentView != null) {
                            String parentViewEntityId = parentView.getEntityId();
                            if ("epa_actevalobj_eval_multi".equals(parentViewEntityId)) {
                                parentView.showTipNotification(message);
                                parentView.getPageCache().put("isEmptyPage","true");
                                OperateOption option = OperateOption.create();
                                option.setVariableValue("ishasright", "true");
                                parentView.invokeOperation("refresh", option);
                                parentView.getPageCache().put("isEmptyPage","false");
                                getView().sendFormAction(parentView);
                            } else {
                                getView().showConfirm(message, MessageBoxOptions.OK);
                            }
                        } else {
                            getView().showConfirm(message, MessageBoxOptions.OK);
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the first total score from general and plus-minus pages and writes it to the
     * summary page via updatetotalscore with firstInit "true". All those pages must report loaded,
     * and a page that has disappeared aborts without update. Only pages with isPartInStr "true"
     * count, using SSR_SCORE_AFTERBING with blank as 0, e.g. 60, blank and 25 give 85. Returns
     * early without a summary page id or without such pages.
     */
    private void calTotalScoreFirst() {
        String subEvalRecordPageListStr = (String)this.getView().getPageCache().get("subEvalGenAndSubPageList");
        List<String> subEvalGenAndSubPageList = SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        //总览区域记录实例id
        String sumAreaPageId = getView().getModel().getDataEntity(true).getString("sumareapageid");
        if (HRStringUtils.isBlank(sumAreaPageId)) {
            return;
        }
        if (subEvalGenAndSubPageList == null || subEvalGenAndSubPageList.isEmpty()) {
            return;
        }
        boolean isSubPageLoaded = this.isSubPageLoadedForCal(subEvalGenAndSubPageList);
        if (isSubPageLoaded) {
            BigDecimal totalScore = BigDecimal.ZERO;
            boolean update = true;
            for (String subEvalRecordPage : subEvalGenAndSubPageList) {
                IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
                if (subAreaPage == null) {
                    update = false;
                    break;
                }
                String isPartInStr = (String) subAreaPage.getPageCache().get("isPartInStr");
                if (!"true".equals(isPartInStr)) {
                    continue;
                }
                String ssr = subAreaPage.getPageCache().get("SSR_SCORE_AFTERBING");
                if (HRStringUtils.isBlank(ssr)) {
                    ssr = "0";
                }
                BigDecimal ssrVal = new BigDecimal(ssr);
                totalScore = totalScore.add(ssrVal);
            }
            if (update) {
                sumAreaPageId = getView().getModel().getDataEntity().getString("sumareapageid");
                if (HRStringUtils.isBlank(sumAreaPageId)) {
                    return;
                }
                IFormView sumAreaView = this.getView().getView(sumAreaPageId);
                if (sumAreaView == null) {
                    return;
                }
                IDataModel model = sumAreaView.getModel();
                long startMillis = System.currentTimeMillis();
                // Waits up to 30 000 ms, a quarter of MAX_WAIT_MILLIS, for the summary data in 80
                // ms steps, and invokes the update even if the wait ran out.
                long maxWaitMillis = MAX_WAIT_MILLIS/4;
                while (!model.isDataLoaded()) {
                    try {
                        Thread.sleep(80L);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    long endMillis = System.currentTimeMillis();
                    if (endMillis - startMillis > maxWaitMillis) {
                        break;
                    }
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("totalScore",totalScore.toPlainString());
                option.setVariableValue("firstInit","true");
                sumAreaView.invokeOperation("updatetotalscore", option);
                // sendFormAction pushes the summary page's changes to the client, then sumareaap
                // is refreshed.
                getView().sendFormAction(sumAreaView);
                getView().updateView("sumareaap");

            }
        }
    }

    /**
     * True only when every listed page exists and has page_load_finished_key "true"; a missing
     * view is not counted and so makes the result false, e.g. 2 of 3 loaded gives false. An empty
     * list also gives false.
     */
    private boolean isSubPageLoadedForCal(List<String> subEvalRecordPageList) {
        boolean isSubPageLoaded = false;
        int loadedCount = 0;
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            if (subAreaPage == null) {
                continue;
            }
            String pageLoaded = (String) subAreaPage.getPageCache().get("page_load_finished_key");
            if ("true".equals(pageLoaded)) {
                loadedCount ++;
            }
        }
        if (loadedCount == subEvalRecordPageList.size()) {
            isSubPageLoaded = true;
        }
        if (subEvalRecordPageList == null || subEvalRecordPageList.size() == 0) {
            isSubPageLoaded = false;
        }
        return isSubPageLoaded;
    }

    /**
     * Opens the return confirmation dialog for the current task. The mergeTaskIds array is wrapped
     * as one batch, e.g. [1, 2] becomes [[1, 2]]; the single mergeTaskId parameter goes on as
     * BACK_MERGE_TASK_ID, together with the cached indicator counts and the task's runtime process
     * and node.
     */
    public void showRollBackConfirm() {
        //初始化参数
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_evalback_confirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);//打开
        //当前任务id
        String taskId = (String)getView().getFormShowParameter().getCustomParam("taskId");
        showParameter.setCustomParam("taskId", taskId);

        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        String mergeTaskIdJson = (String)getView().getFormShowParameter().getCustomParam("mergeTaskId");
        showParameter.setCustomParam("BACK_MERGE_TASK_ID", mergeTaskIdJson);

        final String taskIndCountMapStr = getView().getPageCache().get("CURRENT_PAGE_MERGE_INDS");
        final String mergeTaskIdsStr = (String)getView().getFormShowParameter().getCustomParam("mergeTaskIds");
        List<Long> taskList = JSON.parseObject(mergeTaskIdsStr, List.class);
        final List<List<Long>> batchTaskList = Collections.singletonList(taskList);
        DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(Long.parseLong(taskId));
        showParameter.setCustomParam("taskIndCountMapStr", taskIndCountMapStr);
        showParameter.setCustomParam("mergeTaskIdsStr", JSON.toJSONString(batchTaskList));
        showParameter.setCustomParam("ruProcId", taskInfo.getLong("flowruproc.id"));
        showParameter.setCustomParam("ruNodeId", taskInfo.getLong("flowrunode.id"));
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    /**
     * Validates every area page with submitvalid. It is reached from submit only in cross-process
     * evaluation, where the !isCrossEval() guard is false, so the summary page is not validated
     * here. Any failure stores the results under validateList, opens the floating validation view
     * and cancels; otherwise the old view is closed and epa_crosssubmit opens with the page list,
     * merge parameters, cached indicator counts and the rule's score calculation way.
     */
    @SuppressWarnings("unchecked")
    public void showCrossConfirm(BeforeDoOperationEventArgs args) {

        String subEvalRecordPageListStr = (String)this.getView().getPageCache().get("subEvalRecordPageList");
        List<String> subEvalRecordPageList = SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        List<Map<String, Object>> validateList = new ArrayList<>(10);
        LOG.info("executeSubmitTask start");
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            this.invokeValidateOp(validateList, subAreaPage);
        }
        LOG.info("executeSubmitTask end");
        if (!isCrossEval()) {
            long startMillis = System.currentTimeMillis();
            this.invokeSumAreaValidateOp(validateList, System.currentTimeMillis());
            long endMillis = System.currentTimeMillis();
            LOG.info("executeSubmitTask invokeSumAreaValidateOp use time:{}", endMillis - startMillis);
        }
        boolean fail = validateList.stream().anyMatch(validate -> !(boolean)validate.get("success"));
        if (fail) {
            getView().getPageCache().put("validateList", SerializationUtils.toJsonString(validateList));
            this.showValidateView();
            args.setCancel(true);
        } else {
            this.removeValidView();
            Long activityId = (Long)getModel().getDataEntity().getLong("activity.id");
            //活动业务实体服务对象
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            //查询活动评估方案字段
            DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);
            Long assessFormId = activityObj.getLong("assessform.id");
            //查询考核规则业务实体数据
            DynamicObject assessform = APP_SERVICE.queryExecuteAssessForm(assessFormId);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_crosssubmit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);//打开
            String taskId = (String)getView().getFormShowParameter().getCustomParam("taskId");
            showParameter.setCustomParam("taskId", taskId);
            showParameter.setCustomParam("subEvalRecordPageList", subEvalRecordPageListStr);
            showParameter.setCustomParam("mergeTaskId",getView().getFormShowParameter().getCustomParam("mergeTaskId"));
            final String taskIndCountMapStr = getView().getPageCache().get("CURRENT_PAGE_MERGE_INDS");
            final String mergeTaskIdsStr = (String)getView().getFormShowParameter().getCustomParam("mergeTaskIds");
            final String mergeTaskIndsStr = (String)getView().getFormShowParameter().getCustomParam("mergeTaskInds");
            showParameter.setCustomParam("mergeTaskIds", mergeTaskIdsStr);
            showParameter.setCustomParam("mergeTaskInds", mergeTaskIndsStr);
            showParameter.setCustomParam("taskIndCountMapStr", taskIndCountMapStr);
            showParameter.setCustomParam("scorecalcway", assessform.getString("scorecalcway"));
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        }
    }

    /**
     * 获取主页面所有的子页面，校验通过之后，直接弹框发送评估
     * @param args
     */
    @SuppressWarnings("unchecked")
    private void executeSubmitTask(BeforeDoOperationEventArgs args) {
        //评估包含的记录区域
        String subEvalRecordPageListStr = (String) this.getView().getPageCache().get("subEvalRecordPageList");
        // Validates every area page and, outside cross-process evaluation, the summary page. Any
        // failed result stores the list under validateList, opens the floating view and cancels
        // the submit; otherwise NOT_REFRESH_FROM_SUBMIT is set and showAreaSubTotalAndTotal opens
        // the submit tips with the area scores.
        List<String> subEvalRecordPageList = SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        List<Map<String, Object>> validateList = new ArrayList<>(10);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        LOG.info("executeSubmitTask start");
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            this.invokeValidateOp(validateList, subAreaPage);
        }
        LOG.info("executeSubmitTask end");
        //总览区域
        if (!isCrossEval()) {
            long startMillis = System.currentTimeMillis();
            this.invokeSumAreaValidateOp(validateList, System.currentTimeMillis());
            long endMillis = System.currentTimeMillis();
            LOG.info("executeSubmitTask invokeSumAreaValidateOp use time:{}", endMillis - startMillis);
        }
        boolean fail = validateList.stream().anyMatch(validate -> !(boolean) validate.get("success"));
        if (fail) {
            getView().getPageCache().put("validateList",SerializationUtils.toJsonString(validateList));
            this.showValidateView();
            //取消操作执行
            args.setCancel(true);
        } else {
            this.removeValidView();
            //提取被评估对象主表活动id
            Long activityId = (Long)getModel().getDataEntity().getLong("activity.id");
            //查询活动评估方案字段
            DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);
            Long assessFormId = activityObj.getLong("assessform.id");
            //查询考核规则业务实体数据
            DynamicObject assessFormDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
            this.getView().getPageCache().put("NOT_REFRESH_FROM_SUBMIT", "true");
            //总分字段赋值以及显示页面
            this.showAreaSubTotalAndTotal(assessFormDy);
        }
    }

    /**
     * 完成评估的总评和总计汇总
     * @param assessFormDy
     */
    public void showAreaSubTotalAndTotal(DynamicObject assessFormDy) {
        // Builds the per-area score list for the submit tips. Attachment pages, pages whose
        // IS_ALLOW_EVAL_AREA is not "true" and pages not taking part (isPartInStr) are left out.
        // areaWeigthDisplay is re-read from the permission scope when the cache no longer holds
        // it.
        LOG.info("showAreaSubTotalAndTotal start");
        String subEvalRecordPageListStr = (String)this.getView().getPageCache().get("subEvalRecordPageList");
        List<String> subEvalRecordPageList = SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        String scoreCalWay = assessFormDy.getString("scorecalcway");
        //需要展示的list
        List<EvalSubmitShowInfoDto> submitShowInfoDtoList = new ArrayList<>(10);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        String areaWeigthDisplay = getView().getPageCache().get("areaWeigthDisplay");
        if (HRStringUtils.isBlank(areaWeigthDisplay)) {
            Long taskId = Long.valueOf((String)getView().getFormShowParameter().getCustomParam("taskId"));
            DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(taskId);
            DynamicObject ruNodeDy = APP_SERVICE.queryFlowDefNodeIdByruNodeId(taskInfo.getLong("flowrunode.id"));
            long flowNodeDefId = 0;
            if (ruNodeDy != null) {
                flowNodeDefId = ruNodeDy.getLong("flownodedef.id");
            }
            //获取当前动态权限设置id
            Long processPermSettingId = getProcessPermSettingId();

            Map<String, Object> permScopeMap = APP_SERVICE.queryProcessPermSettingScopeNew(processPermSettingId, flowNodeDefId);
            if (permScopeMap != null) {
                String weightDisplay = (String)permScopeMap.get("weight");
                areaWeigthDisplay = weightDisplay;
                getView().getPageCache().put("areaWeigthDisplay", areaWeigthDisplay);
            }
        }
        for (String subEvalRecordPage : subEvalRecordPageList) {
            //精度位数
            String numAccuracy = assessFormDy.getString("numaccuracy");
            if (numAccuracy == null) {
                // Rules without a precision use 2 decimals.
                numAccuracy = "2";
            }
            //舍入方式
            String scaleTypeStr = assessFormDy.getString("scaletype");
            int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            String formId = subAreaPage.getFormShowParameter().getFormId();
            if (StringUtils.equals(formId, AreaRegEnum.ATTACH_AREA.getEvalObjAreaPageIdOfEval())) {
                continue;
            }
            String isPartInStr = (String) subAreaPage.getPageCache().get("isPartInStr");
            String isAllowEval = (String) subAreaPage.getPageCache().get("IS_ALLOW_EVAL_AREA");
            if (!"true".equals(isAllowEval)) {
                continue;
            }
            if (!"true".equals(isPartInStr)) {
                continue;
            }
            IDataModel model = subAreaPage.getModel();
            //存在内存中的ssr值
            BigDecimal ssr = model.getDataEntity().getBigDecimal("ssr");
            //若区域对应的分数为空，计按照数值为0处理
            if (ssr == null) {
                ssr = BigDecimal.ZERO;
            }
            EvalSubmitShowInfoDto infoDto = new EvalSubmitShowInfoDto();
            //从缓存取实际分数，若缓存的为0，也取此数值
            String ssrCacheValue = (String) subAreaPage.getPageCache().get("ssrCacheValue");
            // The model's ssr, 0 when null, is replaced by ssrCacheValue whenever that is not
            // blank, including "0"; the result is scaled with the rule's precision and rounding
            // mode, e.g. 85.456 at 2 decimals becomes 85.46 or 85.45 depending on that mode.
            if (!HRStringUtils.isBlank(ssrCacheValue)) {
                ssr = new BigDecimal(ssrCacheValue);
            }
            ssr = ssr.setScale(Integer.parseInt(numAccuracy), scaleType);
            infoDto.setScore(ssr);
            //根据按照权重打分，并且参与了业务组合，则展示权重
            boolean hasWeight = false;
            String weight = (String) subAreaPage.getPageCache().get("areaWeightCache");
            if(weight != null) {
                hasWeight = true;
            }
            //根据按照总分打分，并且参与了业务组合，则展示区域分数
            boolean hasScore = false;
            String areaScore = (String) subAreaPage.getPageCache().get("areaScoreCache");//上下限区域分数
            if(areaScore != null){
                hasScore = true;
            }
            //业务组合名称
            String areaName = (String)subAreaPage.getPageCache().get("areaCustomerName");
            //内部评估流程权重值
            if (!isCrossEval()) {
                // Outside cross-process evaluation the name is extended: under weight scoring,
                // when a weight is cached and the node displays weights, e.g. weight 30.00 gives
                // "Name(30%)"; under sum scoring, when an area score is cached, e.g. "Name(20)".
                // Cross-process names stay plain.
                if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalWay) && hasWeight && "display".equals(areaWeigthDisplay)) {
                    BigDecimal weightDecimal = BigDecimal.ZERO;
                    if (!HRStringUtils.isBlank(weight)) {
                        weightDecimal = new BigDecimal(weight);
                    }
                    StringBuilder builder = new StringBuilder();
                    String plainString = weightDecimal.setScale(Integer.parseInt(numAccuracy), scaleType).stripTrailingZeros().toPlainString();
                    builder.append(areaName).append('(').append(plainString).append("%)");
                    areaName =  builder.toString();
                } else if(ScoreCalcWayEnum.SUM.getValue().equals(scoreCalWay) && hasScore){
                    BigDecimal areaScoreDecimal = BigDecimal.ZERO;
                    if (!HRStringUtils.isBlank(areaScore)) {
                        areaScoreDecimal = new BigDecimal(areaScore);
                    }
                    String plainString = areaScoreDecimal.setScale(Integer.parseInt(numAccuracy), scaleType).stripTrailingZeros().toPlainString();
                    StringBuilder builder = new StringBuilder();
                    builder.append(areaName).append('(').append(plainString).append(")");
                    areaName =  builder.toString();
                }
            }
            String entityKey = subAreaPage.getFormShowParameter().getFormId();

            Long confId = (Long) subAreaPage.getFormShowParameter()
                    .getCustomParam("confid");
            DynamicObject confObj = null;
            if (confId != null) {
                // For general and plus-minus pages the area configuration decides, for the task's
                // runtime node, whether the evaluation score column is shown (evalscore).
                if (HRStringUtils.equalsIgnoreCase("epa_genarearecord", entityKey)) {
                    confObj = new NormalConfigEntityService().queryOne(confId);
                } else if (HRStringUtils.equalsIgnoreCase("epa_addsubarearecord", entityKey)) {
                    confObj = new PlusMinusConfigEntityService().queryOne(confId);
                }
                if (confObj != null) {
                    Long taskId = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("taskId"));
                    DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(Collections.singletonList(taskId));
                    if (taskObjs.length > 0) {
                        Map<String, Boolean> soeShowPerm = EvalOverallPermUtils.getSonPermMapByRunnode(confObj,null,taskObjs[0].getLong("flowrunode.id"));
                        infoDto.setShowson(soeShowPerm.get("evalscore"));
                    }
                }
            }
            infoDto.setName(areaName);
            submitShowInfoDtoList.add(infoDto);
        }

        // Opens the confirmation once all areas are collected.
        this.openSubmitConfirmForm(assessFormDy, submitShowInfoDtoList);
    }

    /**
     * 打开提交确认子页面
     * @param assessFormDy
     * @param submitShowInfoDtoList
     */
    private void openSubmitConfirmForm(DynamicObject assessFormDy, List<EvalSubmitShowInfoDto> submitShowInfoDtoList) {
        //精度位数
        String numAccuracy = assessFormDy.getString("numaccuracy");
        //没有考虑到之前的数据没有精度位数的情况
        if (numAccuracy == null) {
            // Opens the submit tips dialog with the area list as JSON, the summary score and
            // level, and the precision settings; a null or blank precision becomes 2.
            numAccuracy = "2";
        }
        if (HRStringUtils.isBlank(numAccuracy)) {
            numAccuracy = "2";
        }

        //舍入方式
        String scaleTypeStr = assessFormDy.getString("scaletype");
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_evalsubittips");
        String jsonString = kd.bos.dataentity.serialization.SerializationUtils.toJsonString(submitShowInfoDtoList);
        showParameter.setCustomParam("areaSubTotalList",jsonString);
        String taskId = (String)getView().getFormShowParameter().getCustomParam("taskId");
        showParameter.setCustomParam("taskId", taskId);
        //是否总览区域展示在流程中
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessFormDy.getLong("sumconf"));
        boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
        showParameter.setCustomParam("isShowInFlow", isShowInFlow);
        showParameter.setCustomParam("isCrossEvaluate", isCrossEval());
        String sumAreaPageId = (String)getView().getModel().getValue("sumareapageid");
        //等待总览区域页面数据加载后取总分和等级
        IFormView sumAreaPage = this.getView().getView(sumAreaPageId);
        // When the summary page exists its data gets up to 60 000 ms to load, then ose (0 when
        // empty) scaled to the precision and the caption of level ole are sent as totalScore and
        // totalLevel; without the page those two parameters are not set.
        if (sumAreaPage != null) {
            IDataModel model = sumAreaPage.getModel();
            long startMillis = System.currentTimeMillis();
            long maxWaitMillis = MAX_WAIT_MILLIS/2;
            while (!model.isDataLoaded()) {
                try {
                    Thread.sleep(EVERY_WAIT_SENCONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                long endMillis = System.currentTimeMillis();
                if (endMillis - startMillis > maxWaitMillis) {
                    break;
                }
            }
            DynamicObject dataEntity = model.getDataEntity();
            BigDecimal ose = dataEntity.getBigDecimal("ose") == null ? BigDecimal.ZERO
                : dataEntity.getBigDecimal("ose");
            if (ose != null) {
                ose = ose.setScale(Integer.parseInt(numAccuracy), scaleType);
            }
            String level = dataEntity.getString("ole");
            String ole = "";
            long id = assessFormDy.getLong("id");
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(id);
            if (perfLevelItems != null) {
                for (ComboItem perfLevelItem : perfLevelItems) {
                    if (perfLevelItem == null) {
                        continue;
                    }
                    String value = perfLevelItem.getValue();
                    // The first non-blank level value equal to the stored level supplies the
                    // caption.
                    if (!HRStringUtils.isBlank(value) && value.equals(level)) {
                        ole = perfLevelItem.getCaption().toString();
                        break;
                    }
                }
            }
            showParameter.setCustomParam("totalScore", ose);
            showParameter.setCustomParam("totalLevel", ole);
        }
        String subEvalRecordPageListStr = (String)this.getView().getPageCache().get("subEvalRecordPageList");
        showParameter.setCustomParam("subEvalRecordPageList",subEvalRecordPageListStr);
        showParameter.setCustomParam("numAccuracy",Integer.parseInt(numAccuracy));
        showParameter.setCustomParam("scaleType",scaleType);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    /**
     * 总览校验操作
     */
    @SuppressWarnings("unchecked")
    private void invokeSumAreaValidateOp(List<Map<String, Object>> validateList, Long startMillis) {
        // Validates the summary page and appends a result map. Each attempt waits up to 60 000 ms
        // for the page data; a KDException is logged and, outside cross-process evaluation, the
        // method calls itself again after 10 ms until MAX_WAIT_MILLIS has passed since
        // startMillis, after which it returns without a result. A missing summary page adds
        // nothing.
        if (startMillis == null) {
            startMillis = System.currentTimeMillis();
        }
        long endMillis = System.currentTimeMillis();
        if (endMillis - startMillis > MAX_WAIT_MILLIS) {
            return ;
        }
        try {
            String sumAreaPageId = (String)getView().getModel().getValue("sumareapageid");
            IFormView sumAreaPage = this.getView().getView(sumAreaPageId);
            if (sumAreaPage != null) {
                IDataModel model = sumAreaPage.getModel();
                long s = System.currentTimeMillis();
                long maxWaitMillis = MAX_WAIT_MILLIS/2;
                while (!model.isDataLoaded()) {
                    try {
                        Thread.sleep(EVERY_WAIT_SENCONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    long e = System.currentTimeMillis();
                    if (e - s > maxWaitMillis) {
                        break;
                    }
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                OperationResult operationResult = sumAreaPage.invokeOperation("submitvalid", option);
                boolean success = operationResult.isSuccess();
                String message = operationResult.getMessage();
                List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
                Map<String, Object> validateMap = new HashMap<>(16);
                validateMap.put("success", success);
                validateMap.put("areaname", message);
                validateMap.put("errorInfo", allErrorInfo);
                validateList.add(validateMap);
            }
        } catch (KDException exception) {
            LOG.error(exception);
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                LOG.error(e);
            }
            LOG.info("Waiting for sumArea page to  load...");
            if (!isCrossEval()) {
                invokeSumAreaValidateOp(validateList, startMillis);
            }
        }
    }

    /**
     * 显示校验问题
     */
    private void showValidateView() {
        // Replaces any open validation view with a new floating one at the bottom right and caches
        // its page id for removeValidView; the close callback shows the validateinfoap entry again
        // so the problems can be reopened through click.
        removeValidView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId("epa_actevalvalidview");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);//从右下方浮动打开
        showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_actevalvalidview"));
        getView().getPageCache().put("validViewPageId", showParameter.getPageId());
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    /**
     * Closes the cached validation view if it is still open, pushing the close to the client, and
     * hides its entry button.
     */
    private void removeValidView() {
        //移除之前的
        String validViewId = (String)getView().getPageCache().get("validViewPageId");
        IFormView view = getView().getView(validViewId);
        if (view != null) {
            view.close();
            getView().sendFormAction(view);
        }
        getView().setVisible(Boolean.FALSE, new String[]{"validateinfoap"});

    }

    /**
     * 校验页面关闭回调方法
     * @param event 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // When the validation view closes its entry button reappears; other callbacks only reach
        // the base class.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if(StringUtils.equals(actionId, "epa_actevalvalidview")) {
            getView().setVisible(Boolean.TRUE, new String[]{"validateinfoap"});
        }
    }

    /**
     * 校验
     * @param validateList
     * @param areaPage
     */
    private void invokeValidateOp(List<Map<String, Object>> validateList, IFormView areaPage)  {
        // Runs submitvalid on one page with rights granted and records success, the message under
        // areaname and all error details; on failure callers serialize the list into the page
        // cache under validateList.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult operationResult = areaPage.invokeOperation("submitvalid", option);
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
     * 总览区域保存操作
     * @return 保存操作结果
     */
    @SuppressWarnings({"static-access", "unchecked"})
    private OperationResult saveSumAreaPage(Long startMillis) {
        // Saves the summary page. Returns null when the two-minute budget since startMillis is
        // used up, when no summary page id is set or when the page is view-only. Waits up to 60
        // 000 ms for data, saves, and removes evalValue from the cache. A KDException is logged
        // and the save is retried after 100 ms with the same start time.
        if (startMillis == null) {
            startMillis = System.currentTimeMillis();
        }
        long endMillis = System.currentTimeMillis();
        if (endMillis - startMillis > MAX_WAIT_MILLIS) {
            return null;
        }
        try {
            OperationResult operationResult = null;
            String sumAreaPageId = (String)getView().getModel().getValue("sumareapageid");
            if(HRStringUtils.isBlank(sumAreaPageId)){
                return null;
            }
            IFormView sumAreaPage = this.getView().getView(sumAreaPageId);
            if (sumAreaPage != null) {
                if (OperationStatus.VIEW == sumAreaPage.getFormShowParameter().getStatus()) {
                    return null;
                }
                IDataModel model = sumAreaPage.getModel();
                long s = System.currentTimeMillis();
                long maxWaitMillis = MAX_WAIT_MILLIS/2;
                while (!model.isDataLoaded()) {
                    try {
                        Thread.sleep(EVERY_WAIT_SENCONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    long e = System.currentTimeMillis();
                    if (e - s > maxWaitMillis) {
                        break;
                    }
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                operationResult = sumAreaPage.invokeOperation("save", option);//正常的保存操作
                getView().getPageCache().remove("evalValue");
            }
            return operationResult;
        } catch (KDException exception) {
            LOG.error(exception);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                LOG.error(e);
            }
            LOG.info("Waiting for page to load...");
            return saveSumAreaPage(startMillis);
        }

    }

    /**
     * Recomputes the total: after a 20 ms pause it sums ssrCacheValue of every participating
     * non-attachment page, blank as 0, e.g. 40 and 35.5 give 75.5, and sends it to the summary
     * page via updatetotalscore with firstInit "false". Without a summary page id nothing is sent.
     */
    private void calculateOse() {
        String subEvalRecordPageListStr = (String)this.getView().getPageCache().get("subEvalRecordPageList");
        List<String> subEvalRecordPageList = SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        BigDecimal ose = BigDecimal.ZERO;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            LOG.error(e.getMessage());
        }
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            String formId = subAreaPage.getFormShowParameter().getFormId();
            //计算其实不应该算上附件页面
            if (StringUtils.equals(formId, AreaRegEnum.ATTACH_AREA.getEvalObjAreaPageIdOfEval())) {
                continue;
            }
            String isPartInStr = (String)subAreaPage.getPageCache().get("isPartInStr");
            if (!HRStringUtils.equals(isPartInStr, "true")) {
                continue;
            }
            String ssrCacheValue = (String)subAreaPage.getPageCache().get("ssrCacheValue");
            BigDecimal ssr = BigDecimal.ZERO;
            if (!HRStringUtils.isBlank(ssrCacheValue)) {
                ssr = new BigDecimal(ssrCacheValue);
            }
            ose = ose.add(ssr);

        }
        String sumAreaPageId = getView().getModel().getDataEntity().getString("sumareapageid");
        LOG.info("sumAreaPageId:{}", sumAreaPageId);
        if (HRStringUtils.isBlank(sumAreaPageId)) {
            return;
        }
        IFormView sumAreaView = this.getView().getView(sumAreaPageId);
        if (sumAreaView != null) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("totalScore",ose.toPlainString());
            option.setVariableValue("firstInit","false");
            sumAreaView.invokeOperation("updatetotalscore", option);
            getView().sendFormAction(sumAreaView);
            getView().updateView("sumareaap");

        }
    }

    /**
     * 操作后事件
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // For a save started by invokeSaveOp the result message is hidden and the marker removed,
        // so the next operation shows its message again. After any save NOT_REFRESH_FROM_SUBMIT is
        // reset to an empty string.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        String isInvokeOperation = (String)getView().getPageCache().get("isInvokeOperation");
        if (HRStringUtils.equals("true", isInvokeOperation)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult != null) {
                operationResult.setShowMessage(false);//保存操作不弹出提示
            }
            getView().getPageCache().remove("isInvokeOperation");
        }

        if (StringUtils.equals(operateKey,"save")) {
            String isNotRefresh = (String)getView().getPageCache().get("NOT_REFRESH_FROM_SUBMIT");
            if (!"true".equals(isNotRefresh)) {
            }
            getView().getPageCache().put("NOT_REFRESH_FROM_SUBMIT", "");

        }
    }

    /**
     * Marks the save as internal for afterDoOperation, suppresses task validation tips and invokes
     * save on this view, which passes through the save branch of beforeDoOperation and so saves
     * children and summary.
     */
    protected void invokeSaveOp() {
        this.getView().getPageCache().put("isInvokeOperation" ,"true");
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("IS_NOT_SHOW_TASK_VALIDATE_TIPS", "true");
        this.getView().invokeOperation("save", option);
    }

    /**
     * Prepares the page cache for direct total scoring once all child pages exist: score system
     * bounds; from the general area ids of the child pages, the weighted score, weight, indicator
     * score and total score returned by ReCalculateService plus its reverse points flag; and from
     * the plus-minus area ids their upper limit sum. Flags are written as "1" or "0", amounts as
     * plain strings that stay 0 when no such area exists.
     */
    private void initRecalculateCache(DynamicObject assessform) {

        DynamicObject scoreSystemDy = assessform.getDynamicObject("scoresystem");
        if (scoreSystemDy != null) {
            getPageCache().put("scoreUpperLimit", scoreSystemDy.getBigDecimal("maxscore").toPlainString());
            getPageCache().put("scoreLowerLimit", scoreSystemDy.getBigDecimal("minscore").toPlainString());
            getPageCache().put("scoresystemId", String.valueOf(scoreSystemDy.getLong("id")));
        }


        String subEvalRecordPageListStr = (String)this.getView().getPageCache().get("subEvalRecordPageList");
        List<String> subEvalRecordPageList = SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        List<Long> areaIdList = new ArrayList<>(10);
        List<Long> addSubAreaIdList = new ArrayList<>(10);
        BigDecimal excludeScore = BigDecimal.ZERO;
        BigDecimal excludeWeight = BigDecimal.ZERO;
        BigDecimal excludeIndScore = BigDecimal.ZERO;
        BigDecimal excludeTotalScore = BigDecimal.ZERO;
        String isContainGenArea = "0";
        Boolean isExistReversePoints = false; //计算排除的区域中是否存在相关逆向积分
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            String formId = ((BaseView)subAreaPage).getFormId();
            Long areaId = (Long)subAreaPage.getFormShowParameter().getCustomParam("area");
            if (HRStringUtils.equals("epa_genarearecord", formId)) { //通用区域
                isContainGenArea = "1";
                areaIdList.add(areaId);
            } else if (HRStringUtils.equals("epa_addsubarearecord", formId)) { //上下限
                addSubAreaIdList.add(areaId);
            }
        }
        ReCalculateService reCalculateService = new ReCalculateService();
        if (areaIdList.size() > 0) { //若存在通用区域，则去存储排除通用区域的分数之和，以及排除通用后区域的总权重
            Map<String, Object> excludeWeightAndScore = reCalculateService.getExcludeWeightAndScore(areaIdList);
            excludeScore = (BigDecimal) excludeWeightAndScore.get("score");
            excludeWeight = (BigDecimal) excludeWeightAndScore.get("weight");
            excludeIndScore = (BigDecimal) excludeWeightAndScore.get("indScore");
            excludeTotalScore = (BigDecimal) excludeWeightAndScore.get("totalScore");
            isExistReversePoints = (Boolean) excludeWeightAndScore.get("isExistReversePoints");
        }

        BigDecimal addSubAreaUpperLimit = BigDecimal.ZERO;
        if (addSubAreaIdList.size() > 0) { //若存在上下限，则去存储上下限的加分之和
            addSubAreaUpperLimit = reCalculateService.getAddSubAreaUpperLimit(addSubAreaIdList);
        }
        getPageCache().put("excludeScore", excludeScore.toPlainString());
        getPageCache().put("excludeWeight", excludeWeight.toPlainString());
        getPageCache().put("excludeIndScore", excludeIndScore.toPlainString());
        getPageCache().put("excludeTotalScore", excludeTotalScore.toPlainString());
        getPageCache().put("scoreCalcWay", assessform.getString("scorecalcway"));
        getPageCache().put("isContainGenArea", isContainGenArea);
        getPageCache().put("addSubAreaUpperLimit", addSubAreaUpperLimit.toPlainString());
        getPageCache().put("isExistReversePoints", isExistReversePoints ? "1" : "0");
    }

    /**
     * Distributes a directly entered total taken from option variable soe. General pages receive
     * soe and the exclusion figures and recalculate themselves. For plus-minus pages the overflow
     * is soe minus excludeScore above the score system maximum, the maximum first reduced by
     * excludeTotalScore under weight scoring or excludeIndScore otherwise; it is handed out in
     * page order, each page taking at most its plusLimit.
     */
    private void invokeRecalculate(AbstractOperate source) {
        String subEvalRecordPageListStr = (String)this.getView().getPageCache().get("subEvalRecordPageList");
        List<String> subEvalRecordPageList = SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        BigDecimal overScore = null;
        String excludeScoreStr = getPageCache().get("excludeScore");
        if (HRStringUtils.isEmpty(excludeScoreStr)) {
            excludeScoreStr = "0";
        }
        BigDecimal excludeScore = new BigDecimal(excludeScoreStr);//排除通用区域后的加权分数

        String excludeWeightStr = getPageCache().get("excludeWeight");
        if (HRStringUtils.isEmpty(excludeWeightStr)) {
            excludeWeightStr = "0";
        }
        BigDecimal excludeWeight = new BigDecimal(excludeWeightStr);//排除通用区域后的权重之和

        String excludeIndScoreStr = getPageCache().get("excludeIndScore");
        if (HRStringUtils.isEmpty(excludeIndScoreStr)) {
            excludeIndScoreStr = "0";
        }
        BigDecimal excludeIndScore = new BigDecimal(excludeIndScoreStr);//考核排除通用后的分数之和
        String excludeTotalScoreStr = getPageCache().get("excludeTotalScore");//考核排除通用后的区域总分数之和
        if (HRStringUtils.isEmpty(excludeTotalScoreStr)) {
            excludeTotalScoreStr = "0";
        }
        BigDecimal excludeTotalScore = new BigDecimal(excludeTotalScoreStr);
        String scoreCalcWay = getPageCache().get("scoreCalcWay");
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            String formId = ((BaseView)subAreaPage).getFormId();
            if (HRStringUtils.equals("epa_genarearecord", formId)) {
                OperateOption operateOption = source.getOption();
                String soe = operateOption.getVariableValue("soe");
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("isReCalculate", "1"); //是否是重算

                option.setVariableValue("soe", soe);
                option.setVariableValue("excludeScore", excludeScore.toPlainString());
                option.setVariableValue("excludeWeight", excludeWeight.toPlainString());
                option.setVariableValue("excludeIndScore", excludeIndScore.toPlainString());
                option.setVariableValue("excludeTotalScore", excludeTotalScore.toPlainString());
                subAreaPage.invokeOperation("recalculate", option); //重算
                getView().sendFormAction(subAreaPage);
            } else if (HRStringUtils.equals("epa_addsubarearecord", formId)) {
                OperateOption operateOption = source.getOption();
                String scoreUpperLimitStr = getPageCache().get("scoreUpperLimit");
                if (HRStringUtils.isEmpty(scoreUpperLimitStr)) {
                    scoreUpperLimitStr = "0";
                }
                BigDecimal scoreUpperLimit = new BigDecimal(scoreUpperLimitStr);
                // Example: maximum 100 and excludeTotalScore 20 under weight scoring give limit
                // 80; soe 95 and excludeScore 5 give 90, so the overflow is 10; a first page with
                // plusLimit 6 takes 6, the next takes the remaining 4 if its limit allows, and
                // later pages get 0.
                if (HRStringUtils.equals(ScoreCalcWayEnum.WEIGHT.getValue(), scoreCalcWay)) {
                    scoreUpperLimit = scoreUpperLimit.subtract(excludeTotalScore);
                } else {
                    scoreUpperLimit = scoreUpperLimit.subtract(excludeIndScore);
                }
                String soe = operateOption.getVariableValue("soe");
                if (HRStringUtils.isEmpty(soe)) {
                    soe = "0";
                }

                BigDecimal soeBig = new BigDecimal(soe);
                soeBig = soeBig.subtract(excludeScore);
                if (soeBig.compareTo(scoreUpperLimit) > 0) {
                    // The overflow is computed only once; later plus-minus pages consume what is
                    // left of it.
                    if (overScore == null) {
                        overScore = soeBig.subtract(scoreUpperLimit);
                    }

                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("isReCalculate", "1"); //是否是重算
                BigDecimal overSoe = BigDecimal.ZERO;
                if (overScore != null && overScore.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal plusLimit = (BigDecimal) subAreaPage.getFormShowParameter().getCustomParam("plusLimit");
                    if (overScore.compareTo(plusLimit) > 0) {
                        overSoe = plusLimit;
                    } else {
                        overSoe = overScore;
                    }
                    overScore = overScore.subtract(overSoe);
                }
                option.setVariableValue("soe", overSoe.toPlainString());
                subAreaPage.invokeOperation("recalculate", option); //重算
                getView().sendFormAction(subAreaPage);
            }

        }
        // The tip area is hidden after every page was recalculated.
        getView().setVisible(Boolean.FALSE, new String[]{"tipsflex"});
    }
}
