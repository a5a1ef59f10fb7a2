/*
 * Drives the assessment activity list: it blocks opening while an upgrade is pending, checks each
 * toolbar operation before it runs, and acts on the result afterwards, mostly by opening modal or
 * tab forms. Those forms and confirm boxes report back through closedCallBack and confirmCallBack,
 * which finish the work by changing the activity status, syncing summary rules or dispatching
 * background tasks. Ending an activity takes two passes of the same operation, linked by a
 * page-cache flag. The per-activity object counts shown in the list are loaded once per page in
 * beforePackageData and read cell by cell in packageData. When the list is opened from scheme
 * management, the current user's manager record narrows both the filter and each permission check.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;
import kd.opmc.epa.business.application.service.upgradeparam.UpgradeParamApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.business.task.AtivityPermUpdateTask;
import kd.opmc.epa.business.task.StartUpActivityAddActObjectTask;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;
import kd.opmc.pbs.business.domain.timetag.entityservice.TimeTagEntityService;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * @description: 考核活动配置
 */
public class AssessActivityConfList extends HRDataBaseList {

    private static final Log LOG = LogFactory.getLog(AssessActivityConfList.class);
    private static final String BATCH_NEW = "batchnew";
    private static final String START_UP_ACTIVITY = "startupactivity";
    private static final String END_ACTIVITY = "endactivity";
    private static final String DELETE = "delete";
    private static final String ALL = "all";
    /**
     * These keys do two jobs: in packageData they are the count column keys, and in
     * billListHyperLinkClick they are the hyperlink field names, so renaming one affects both.
     */
    private static final String JOINED = "joined";
    private static final String HAVE_IN_HAND = "haveinhand";
    private static final String COMPLETED = "completed";
    private static final String DO_NOTHING_ADD = "donothing_add";
    /**
     * Maps activity id to its evaluation object counts for the page being rendered.
     * beforePackageData replaces it with a fresh query each time. packageData only reads it, and
     * leaves the count cells unformatted when it is empty or has no entry for a row.
     */
    private Map<Long, ActObjStatBo> actObjStatusMap = new HashMap<>();

    private static final String ACTIVITY_LIST_EMP_PAGE = "activitylistemppage";
    /**
     * Page-cache key meaning the user has confirmed ending the activity. While it is absent,
     * beforeDoOperation runs endActivityCheck and cancels. Once confirmCallBack sets it, the
     * re-invoked operation goes through, and endActivity removes the key once that pass completes.
     */
    private static final String END_ACTIVITY_EXECUTE = "end_activity_execute";
    private static final String CANCEL_START_UP = "cancel_start_up";
    private static final String CANCEL_END = "cancel_end";
    private static final String ACTIVITY_UPDATE = "activity_update";
    private static final String SYNC_MPRULE = "sync_mprule";
    /**
     * Compared by checkCanUpdate with the scheme's cycle type id. A match also requires the
     * scheme's isperiodassess flag before summary rules may be synced.
     */
    private static final Long CYCLE_YEAR = 1363179570613844992L;

    /**
     * Two gates, in order. The first is a per-tenant flag in the distributed cache. The second
     * applies when the upgrade parameter is on and any activity still has a dynamicpermission of
     * 0. Either one cancels the open with the same upgrade message.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // 升级提示
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().
        getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
        // The key includes the tenant id, so one tenant's flag never blocks another tenant's
        // users.
        String key = "isUpdateActivity" + RequestContext.get().getTenantId();
        try {
            if ("1".equals(cache.get(key))){
                args.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("功能实施部署中，请前往“目标绩效云>个人绩效考核>基础配置>系统升级管理”升级功能，数据升级完成后，提示将不再出现。如无”升级功能“权限，请联系系统管理员。","AssessActivityConfList_0",
                        "opmc-epa-formplugin"));
                return;
            }
        } catch (Exception e) {
            String errorMsg = "cache error, read error: "+e.getMessage();
            LOG.error(errorMsg, e);
        }
        // isupgrade为true且存在未升级权限的考核活动时弹出提示
        UpgradeParamApplicationService upgradeParamApplicationService = new UpgradeParamApplicationService();
        DynamicObject upgradeParamObj = upgradeParamApplicationService.getUpgradeParam();
        boolean isupgrade = upgradeParamObj.getBoolean("isupgrade");
        // Only an enabled upgrade parameter triggers the database lookup. When it is off, the form
        // opens no matter what the activities' dynamicpermission values are.
        if (isupgrade){
            QFilter activityQFilter = new QFilter("dynamicpermission", "=", 0L);
            AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
            if (activityEntityService.isExists(activityQFilter)){
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("功能实施部署中，请前往“目标绩效云>个人绩效考核>基础配置>系统升级管理”升级功能，数据升级完成后，提示将不再出现。如无”升级功能“权限，请联系系统管理员。",
                    "AssessActivityConfList_0","opmc-epa-formplugin"));
                return;
            }
        }
    }

    /**
     * Pins the sequence, number and name columns so they stay in view while the other columns
     * scroll horizontally.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<String> fixedColumnList = Arrays.asList("fseq","number", "name");
        fixedColumnList.forEach(column -> {
            args.getListColumn(column).setFixed(true);
        });
    }

    /**
     * Runs after an operation completes and dispatches on its key. isSuccess is false when there
     * is no operation result, so every branch that checks it does nothing for a failed or
     * cancelled operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Selected rows are read once here. The cancel branches act only on the first selected
        // primary key and assume the list still holds that selection.
        ListSelectedRowCollection col = getSelectedRows();
        boolean isSuccess = !ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess();
        switch (operateKey) {
            case BATCH_NEW:
                showBatchAddEvalActivity(isSuccess);
                break;
            case START_UP_ACTIVITY:
                showStartUpConfirmBox(isSuccess);
                break;
            case END_ACTIVITY:
                endActivity(col,isSuccess);
                break;
            case DO_NOTHING_ADD:
                showAddEvalActivity(isSuccess);
                break;
            // Undoing a start returns the activity to "to be executed" and clears its start-up
            // date. Undoing an end returns it to "executing" and clears its end date. Both are
            // done through updataActivityStatus.
            case CANCEL_START_UP:
                if (isSuccess){
                    updataActivityStatus((Long) col.getPrimaryKeyValues()[0], ActivityStatusEnum.TO_BE_EXECUTE.getValue());
                    getView().invokeOperation("refresh");
                }
                break;
            case CANCEL_END:
                if (isSuccess){
                    updataActivityStatus((Long) col.getPrimaryKeyValues()[0], ActivityStatusEnum.EXECUTING.getValue());
                    getView().invokeOperation("refresh");
                }
                break;
            // A successful sync operation only asks for confirmation here. The rule copy itself
            // happens in confirmCallBack, after the user presses OK and the permission check
            // passes.
            case SYNC_MPRULE:
                if(isSuccess){
                    getView().showConfirm(ResManager.loadKDString("考核计划的汇总规则将同步至当前考核活动，同步之后考核活动上原汇总规则不支持恢复，确定同步？",
                            "AssessActivityConfList_1","opmc-epa-formplugin"), MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener(SYNC_MPRULE,this));
                }
            default:
                break;
        }
    }

    /**
     * Loads the activity, clears the date that belongs to the state being undone, sets the new
     * status and saves. For example, TO_BE_EXECUTE clears startupdate and EXECUTING clears
     * enddate. Any other status value changes only activitystatus.
     */
    private void updataActivityStatus(Long activityId, String status){
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityDynObj = assessActivityApplicationService.queryOne(activityId);
        if (HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), status)){
            activityDynObj.set("startupdate", null);
        } else if (HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), status)){
            activityDynObj.set("enddate", null);
        }
        activityDynObj.set("activitystatus", status);
        assessActivityApplicationService.updateActivityDynObj(activityDynObj);
    }

    /**
     * Second pass of the end flow. It acts only when the operation succeeded and the confirmation
     * flag is in the page cache, which confirmCallBack sets after the user presses OK.
     */
    private void endActivity(ListSelectedRowCollection col, boolean isSuccess){
        if (isSuccess && HRStringUtils.isNotEmpty(getPageCache().get(END_ACTIVITY_EXECUTE))) {
            // Ending and archiving the selected activity both run inside one new transaction
            // scope, opened by TX.requiresNew and closed by try-with-resources.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                    assessActivityApplicationService.endActivity((Long) col.getPrimaryKeyValues()[0]);
                    assessActivityApplicationService.fileActivity((Long) col.getPrimaryKeyValues()[0]);
                } catch (Throwable e) {
                    txHandle.markRollback();
                    throw e;
                }
            }
            getView().showSuccessNotification(
                    ResManager.loadKDString("结束成功", "AssessActivityConfList_2",
                            "opmc-epa-formplugin"));
            refreshActivityList();
        }
        // Removing the flag makes the next end request start again from the checks and
        // confirmation in beforeDoOperation.
        getPageCache().remove(END_ACTIVITY_EXECUTE);
    }

    /**
     * Opens the start-up dialog for exactly one selected activity. It passes the activity id and
     * its period start and end dates as yyyy-MM-dd strings. The dialog's close callback, with
     * action id "epa_activity", is where closedCallBack sets the status to executing.
     */
    private void showStartUpConfirmBox(boolean isSuccess) {
        if (!isSuccess) {
            return;
        }
        ListSelectedRowCollection col = getSelectedRows();
        if (isNotOnlyOneSelect(col)){
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        // queryOne takes the raw primary key object here, and its period dates are formatted
        // directly, so the activity is expected to still exist at this point.
        DynamicObject assessActivity = assessActivityApplicationService.queryOne(col.getPrimaryKeyValues()[0]);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_activitystartup");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity_id", col.getPrimaryKeyValues()[0]);
        showParameter.setCustomParam("periodstartdate", sdf.format(assessActivity.getDate("periodstartdate")));
        showParameter.setCustomParam("periodenddate", sdf.format(assessActivity.getDate("periodenddate")));
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activity"));
        getView().showForm(showParameter);
    }

    /**
     * Intercepts hyperlink clicks and cancels the default behaviour. A name click opens process
     * management after the lock and permission checks. A count click opens the joined tab filtered
     * by an assessment status code.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "name":
                args.setCancel(true);
                // checkMutex returns true when another session holds the edit lock on the focused
                // row. In that case the page is not opened.
                if (checkMutex()) {
                    return;
                }
                if (!hasProcessManagePermission()) {
                    return;
                }
                showProcessManagePage(args);
                break;
            case JOINED:
            case HAVE_IN_HAND:
            case COMPLETED:
                args.setCancel(true);
                if (!hasProcessManagePermission()) {
                    return;
                }
                // 跳转对应tab+数据过滤 考核状态
                String assessstaus = "10";
                if (HRStringUtils.equals(fieldName, HAVE_IN_HAND)){
                    assessstaus = "20";
                } else if (HRStringUtils.equals(fieldName, COMPLETED)){
                    assessstaus = "30";
                }
                // "joinedap" and "-6" are passed unchanged as the tab key and label id for the
                // process management page.
                showJoinPage("joinedap", "-6",assessstaus);
                break;
            default:
                break;
        }
    }

    /**
     * Checks the fixed "execute process management" permission item on epa_activity for the
     * current user. If it is missing, shows an error and returns false, so callers only need to
     * stop.
     */
    private boolean hasProcessManagePermission() {
        final long currUserId = RequestContext.get().getCurrUserId();
        boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity",
                "37LTQSOQE94P");
        if (!hasPermission) {
            getView().showErrorNotification(
                    ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "AssessActivityConfList_3",
                            "opmc-epa-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Returns true, and shows who holds the lock, when the focused activity is locked under the
     * "default_netctrl" group. A lock held by the current user in the same global session is not
     * treated as a conflict. No lock, or an empty lock map, also returns false.
     */
    private boolean checkMutex() {
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfo =
                dataMutex.getLockInfo(String.valueOf(getFocusRowPkId()), "default_netctrl", "epa_activity");
        if (lockInfo != null && lockInfo.size() > 0) {
            Long userId = Long.valueOf(lockInfo.get("userid"));
            String client = lockInfo.get("client");
            final String sessionId = lockInfo.get("GLOBALSESSION");
            String userName;
            // A lock user id of -1, or a user record that cannot be loaded, is shown as "guest".
            if (userId == -1) {
                userName = "guest";
            } else {
                DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                if (userObj != null) {
                    userName = userObj.getString("name");
                } else {
                    userName = "guest";
                }
            }
            String errorTips;
            // Both branches build the same message text under different resource keys. The key
            // depends on whether the lock info carries a client value.
            if (StringUtils.isNotBlank(client)) {
                errorTips = ResManager.loadKDString("“%s”正在PC端编辑该记录，请稍后再试或联系系统管理员。", "AssessActivityConfList_4",
                        "opmc-epa-formplugin", userName);
            } else {
                errorTips = ResManager.loadKDString("“%s”正在PC端编辑该记录，请稍后再试或联系系统管理员。", "AssessActivityConfList_5",
                        "opmc-epa-formplugin", userName);
            }
            // The lock counts as our own only when both the user id and the global session id
            // match. The same user in a different session is still blocked.
            if (HRStringUtils.equals(lockInfo.get("userid"), String.valueOf(RequestContext.get().getCurrUserId()))
                    && HRStringUtils.equals(sessionId, RequestContext.get().getGlobalSessionId())) {
                LOG.info("equal session and goal session.");
                return false;
            }
            getView().showErrorNotification(errorTips);
            return true;
        }
        return false;
    }

    /**
     * Opens the batch-generate dialog and passes on this view's schemeId custom parameter. When it
     * closes, closedCallBack shows a success tip if the dialog reported genActivitySuccess as
     * "true", and always refreshes the list.
     */
    private void showBatchAddEvalActivity(boolean isSuccess) {
        if (!isSuccess) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_batchaddactivity");
        showParameter.setCustomParam("schemeId", getView().getFormShowParameter().getCustomParam("schemeId"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_batchaddactivity"));
        getView().showForm(showParameter);
    }

    /**
     * Opens the add dialog. Its return map is forwarded by showEvaluationActivity to a new
     * evaluation activity form.
     */
    private void showAddEvalActivity(boolean isSuccess) {
        if (!isSuccess) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_addevalactivity");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_addevalactivity"));
        getView().showForm(showParameter);
    }

    /**
     * Pre-checks for start-up, in order: exactly one row, activity still exists, scope permission
     * still holds, status is "to be executed". Each failed check after the first shows a message
     * and cancels the operation.
     */
    private void startUpActivity(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection col = getSelectedRows();
        // For a selection that is not exactly one row, this only shows the tip and returns.
        // showStartUpConfirmBox repeats the same check after the operation.
        if (isNotOnlyOneSelect(col)) {
            return;
        }
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject assessActivity = assessActivityApplicationService.queryOne(col.getPrimaryKeyValues()[0]);
        if (HRObjectUtils.isEmpty(assessActivity)){
            getView().showErrorNotification(ResManager.loadKDString("考核活动已删除", "AssessActivityConfList_7", "opmc-epa-formplugin"));
            args.setCancel(true);
        } else if (checkPermission(new DynamicObject[]{assessActivity})){
            getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。", "AssessActivityConfList_8", "opmc-epa-formplugin"));
            args.setCancel(true);
        } else if (!HRStringUtils.equals(assessActivity.getString("activitystatus"), ActivityStatusEnum.TO_BE_EXECUTE.getValue())) {
            getView().showErrorNotification(ResManager.loadKDString("状态为“待执行”的数据才能启动。", "AssessActivityConfList_9", "opmc-epa-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Returns true when access has been lost. This applies only when the parent page is scheme
     * management, the user has a manager record for the scheme, and isscopecheck is false. In that
     * case every activity's assessment scope id must appear in the manager's objectscope ids. For
     * example, manager scopes [A, B] against activity scopes [A, C] fail containsAll, so the
     * method returns true. In every other case it returns false.
     */
    private boolean checkPermission(DynamicObject[] dys) {
        String pageId = getView().getParentView() == null ? "" : getView().getParentView().getPageId();
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            List<Long> ids = Arrays.stream(dys).map(obj -> {
                return (Long)obj.getDynamicObject("executescheme.assessscope").getPkValue();
            }).collect(Collectors.toList());
            DynamicObject manager = getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                boolean scopeCheck = manager.getBoolean("isscopecheck");
                if (!scopeCheck) {
                    DynamicObjectCollection scopes = manager.getDynamicObjectCollection("objectscope");
                    List<Long> scopeIds = scopes.stream().map(obj -> {
                        return obj.getLong("fbasedataid_id");
                    }).collect(Collectors.toList());
                    return !scopeIds.containsAll(ids);
                }
            }
        }
        return false;
    }

    /**
     * First pass of the end flow. If the checks pass, it shows one of two confirm boxes, both with
     * callback id END_ACTIVITY. The checks are: status must be executing, and checkEndAssessStatus
     * must return false. The no-participant confirm is shown when isExistsEvalObj finds no
     * participating evaluation objects; otherwise the standard confirm with automatic archiving is
     * shown.
     */
    private void endActivityCheck() {
        ListSelectedRowCollection col = getSelectedRows();
        if (isNotOnlyOneSelect(col)) {
            return;
        }
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject assessActivity = assessActivityApplicationService.queryOne(col.getPrimaryKeyValues()[0]);
        ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
        if (HRObjectUtils.isEmpty(assessActivity)) {
            return;
        } else if (!HRStringUtils.equals(assessActivity.getString("activitystatus"), ActivityStatusEnum.EXECUTING.getValue())) {
            getView().showTipNotification(ResManager.loadKDString("状态为“执行中”的考核活动才能结束。", "AssessActivityConfList_10", "opmc-epa-formplugin"));
            refreshActivityList();
        } else if (assessActivityApplicationService.checkEndAssessStatus((Long) col.getPrimaryKeyValues()[0])) {
            getView().showTipNotification(ResManager.loadKDString("所有评估对象都“考核完成”，才能结束考核活动。", "AssessActivityConfList_11", "opmc-epa-formplugin"));
            refreshActivityList();
        } else if (!activityEvaluationObjectApplicationService.isExistsEvalObj((Long) col.getPrimaryKeyValues()[0])) {
            getView().showConfirm(ResManager.loadKDString("考核活动中没有“参与考核”的评估对象，确定结束？", "AssessActivityConfList_12", "opmc-epa-formplugin"),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(END_ACTIVITY, this));
        } else {
            getView().showConfirm(ResManager.loadKDString("考核活动将结束，未归档的评估对象将自动归档，确定结束？", "AssessActivityConfList_31", "opmc-epa-formplugin"),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(END_ACTIVITY, this));
        }
    }

    /**
     * Returns true, after showing a tip, when the selection is empty or has more than one row.
     * Returns false only for exactly one selected row.
     */
    private boolean isNotOnlyOneSelect(ListSelectedRowCollection col) {
        if (col.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AssessActivityConfList_14", "opmc-epa-formplugin"));
            return true;
        } else if (col.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("只允许执行1条数据", "AssessActivityConfList_15", "opmc-epa-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Runs before every toolbar operation. It first checks the manager item permission, then
     * applies operation-specific checks. Setting cancel on args stops the operation, and
     * afterDoOperation then sees no successful result.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = ((AbstractOperate) (args.getSource()));
        String operateKey = op.getOperateKey();
        if (!checkItemPermission()){
            getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。", "AssessActivityConfList_8", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        switch (operateKey) {
            // Delete checks the scope for every selected activity, not just the first one.
            case DELETE:
                ListSelectedRowCollection col = getSelectedRows();
                List<Long> ids = col.stream()
                        .map(obj -> (Long)obj.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                DynamicObject[] activitys = assessActivityApplicationService.queryByIds(ids);
                if (checkPermission(activitys)){
                    getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。", "AssessActivityConfList_8", "opmc-epa-formplugin"));
                    args.setCancel(true);
                }
                break;
            // Two-pass end. Without the cache flag, this pass runs endActivityCheck and always
            // cancels. The confirm's OK sets the flag and invokes END_ACTIVITY again. On that
            // second pass the operation proceeds, and afterDoOperation calls endActivity.
            case END_ACTIVITY:
                ListSelectedRowCollection rows = getSelectedRows();
                DynamicObject assessActivity = rows.size() == 0 ? null : assessActivityApplicationService.queryOne(rows.getPrimaryKeyValues()[0]);
                if (!HRObjectUtils.isEmpty(assessActivity) && checkPermission(new DynamicObject[]{assessActivity})){
                    getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。", "AssessActivityConfList_8", "opmc-epa-formplugin"));
                    args.setCancel(true);
                }
                if (HRStringUtils.isEmpty(getPageCache().get(END_ACTIVITY_EXECUTE))) {
                    endActivityCheck();
                    args.setCancel(true);
                }
                break;
            case START_UP_ACTIVITY:
                startUpActivity(args);
                break;
            case CANCEL_START_UP:
                cancelStartUpActivity(args);
                break;
            // Dispatches AtivityPermUpdateTask for the first selected activity. Its completion
            // returns through closedCallBack with action id ACTIVITY_UPDATE, which checks whether
            // the activity now has a dynamic permission.
            case ACTIVITY_UPDATE:
                Map<String, Object> params = new HashMap<>(16);
                params.put("activity_id", getSelectedRows().getPrimaryKeyValues()[0]);
                ActivityDispatchUtils.dispatch(this,params, AtivityPermUpdateTask.class.getName(),
                        ResManager.loadKDString("启动活动","AssessActivityConfList_16",
                        "opmc-epa-formplugin"), true, ACTIVITY_UPDATE);
                break;
            case SYNC_MPRULE:
                checkCanUpdate(args);
                break;
            default:
                break;
        }

    }

    /**
     * Decides whether the scheme's summary rules may be synced into this activity. Each rule that
     * fails shows an error, cancels the operation and returns, so only the first failure is
     * reported. The order of the rules is: not ended, current cycle is the summary cycle, yearly
     * cycle has period assessment, nothing already summarised, nothing archived.
     */
    private void checkCanUpdate(BeforeDoOperationEventArgs args){
        // 校验是否可以更新
        ListSelectedRowCollection rows = getSelectedRows();
        Long activityId = (Long) rows.getPrimaryKeyValues()[0];
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject assessActivity = assessActivityApplicationService.queryOne(activityId);
        DynamicObject scheme = assessActivity.getDynamicObject("scheme");
        DynamicObject cycleType = scheme.getDynamicObject("cycleType");
        // 1、考核活动为已结束
        boolean isEnd = HRStringUtils.equals(assessActivity.getString("activitystatus"), ActivityStatusEnum.COMPLETED.getValue());
        if (isEnd) {
            getView().showErrorNotification(
                    ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "AssessActivityConfList_17",
                    "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        // 是否生成汇总规则；周期是否需要汇总
        boolean isneedmpgenway = scheme.getBoolean("isneedmpgenway");
        boolean isPeriodAssess = scheme.getBoolean("isperiodassess");
        // A rule counts as present only when the scheme has an mprule and isneedmpgenway is set.
        // If either is missing, the check below falls through to the last-time-tag branch.
        boolean hasMpRule = scheme.get("mprule") != null && isneedmpgenway;
        DynamicObject excutescheme = assessActivity.getDynamicObject("executescheme");
        // 2、考核计划上当前周期不需要汇总（有规则：参与汇总机制所在的周期与考核计划参与汇总规划机制的周期不一致时；无规则：考核计划的周期不是最后周期）
        if (hasMpRule){
            // 生成汇总规则的考核计划，考核计划必须配置参与汇总机制的周期
            if (scheme.getDynamicObject("mpsoptimetag") == null){
                getView().showErrorNotification(ResManager.loadKDString("同步汇总规则失败，当前“考核活动”所在“考核计划”上没有配置当前考核周期需汇总，请检查后重新执行。",
                    "AssessActivityConfList_18","opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // 生成汇总
            boolean isMpExcuteScheme = excutescheme.getDynamicObject("timetag").getLong("id") == scheme.getDynamicObject("mpsoptimetag").getLong("ID");
            // 不汇总
            if (!isMpExcuteScheme){
                getView().showErrorNotification(
                    ResManager.loadKDString("同步汇总规则失败，当前“考核活动”所在“考核计划”上没有配置当前考核周期需汇总，请检查后重新执行。",
                        "AssessActivityConfList_18","opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
        } else {
            // 不生成汇总规则
            TimeTagEntityService timeTagEntityService = new TimeTagEntityService();
            DynamicObject[] timeTags = timeTagEntityService.queryListByCycleType(cycleType.getLong("ID"));
            // 查询当前绩效周期的最后一个考核周期时标
            DynamicObject timeTagsDyn = timeTags[timeTags.length-1];
            boolean isMpExcuteScheme = excutescheme.getDynamicObject("timetag").getLong("id") == timeTagsDyn.getLong("ID");
            if (!isMpExcuteScheme){
                getView().showErrorNotification(
                    ResManager.loadKDString("同步汇总规则失败，当前“考核活动”所在“考核计划”上没有配置当前考核周期需汇总，请检查后重新执行。",
                        "AssessActivityConfList_18","opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        // 周期类型为年的考核计划需生成汇总规则，周期需要汇总
        if (CYCLE_YEAR == cycleType.getLong("id") && !isPeriodAssess){
            getView().showErrorNotification(
                    ResManager.loadKDString("同步汇总规则失败，当前“考核活动”所在“考核计划”上没有配置当前考核周期需汇总，请检查后重新执行。",
                            "AssessActivityConfList_18","opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }

        // 3、“已完成”tab下存在数据（已汇总完成）
        boolean completed = queryPerfSummaryedObjIdByActivityIdExceptExit(activityId).size() > 0;
        if (completed){
            getView().showErrorNotification(
                    ResManager.loadKDString("考核活动的“结果汇总>已完成”列表中存在汇总完成的数据，不支持同步汇总规则。",
                            "AssessActivityConfList_19","opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        // 4、存在已归档的评估对象
        QFilter qFilter = new QFilter("ressyncstatus", "=", "20");
        qFilter.and(new QFilter("activity", "=", activityId));
        ActivityEvaluationObjectEntityService actEvalObjEntityService = new ActivityEvaluationObjectEntityService();
        boolean isResyncStatus = actEvalObjEntityService.isExists(new QFilter[]{qFilter});
        if (isResyncStatus){
            getView().showErrorNotification(
                    ResManager.loadKDString("考核活动中存在归档状态为“已归档”的评估对象，不支持同步汇总规则。",
                            "AssessActivityConfList_20","opmc-epa-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Undoing a start is refused while the activity still has evaluation objects. They must be
     * deleted first.
     */
    private void cancelStartUpActivity(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection rows = getSelectedRows();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        if (actEvalObjManageApplicationService.isExitActivityObjByActivity((Long)rows.getPrimaryKeyValues()[0])){
            getView().showErrorNotification(
                    ResManager.loadKDString("考核活动中已存在评估对象，可删除评估对象后再撤销启动", "AssessActivityConfList_21",
                            "opmc-epa-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Runs on toolbar clicks, before the operation starts. For delete, it requires a single row, a
     * scope permission that still holds, and no selected activity in executing or completed
     * status.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (!checkItemPermission()){
            getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。", "AssessActivityConfList_8", "opmc-epa-formplugin"));
            evt.setCancel(true);
            return;
        }
        if(DELETE.equals(evt.getOperationKey())){
            ListSelectedRowCollection col = getSelectedRows();
            if (isNotOnlyOneSelect(col)){
               evt.setCancel(true);
            }
            List<Long> ids = col.stream()
                    .map(obj -> (Long)obj.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            DynamicObject[] activityDynObjArr = assessActivityApplicationService.queryByIds(ids);
            
            if (checkPermission(activityDynObjArr)){
                getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。", "AssessActivityConfList_8", "opmc-epa-formplugin"));
                evt.setCancel(true);
            } else {
                // An error is shown and the click cancelled for each executing or completed
                // activity, so only activities in "to be executed" status can be deleted.
                for (DynamicObject activity : activityDynObjArr) {
                    if (HRStringUtils.equals(activity.getString("activitystatus"), ActivityStatusEnum.EXECUTING.getValue())
                        || HRStringUtils.equals(activity.getString("activitystatus"), ActivityStatusEnum.COMPLETED.getValue())) {
                        getView().showErrorNotification(
                            ResManager.loadKDString("只可删除状态为待执行的数据", "AssessActivityConfList_22",
                            "opmc-epa-formplugin"));
                        evt.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * Opens the process management form in view mode for the focused row. The page id is built
     * from this view's page id, app id and the row's primary key, so it is distinct for each
     * activity. The tab caption uses the selected row's name.
     */
    private void showProcessManagePage(HyperLinkClickArgs args) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_processmanage");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(getFocusRowPkId());
        baseShowParameter
                .setPageId(getView().getPageId() + getView().getFormShowParameter().getAppId() + getFocusRowPkId());
        String activityName = ((BillList) getControl("billlistap")).getCurrentSelectedRowInfo().getName();
        String caption = String.format(
                ResManager.loadKDString("执行过程管理-%s", "AssessActivityConfList_23", "opmc-epa-formplugin"),
                activityName);
        baseShowParameter.setCaption(caption);
        getView().showForm(baseShowParameter);
    }


    /**
     * Handles the close of every child form and task this list opened, using the action id set
     * when it was shown. Most branches end by refreshing the list so status and count columns are
     * up to date.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        switch (actionId) {
            case "epa_batchaddactivity":
                if (returnData instanceof Map) {
                    Map<String, String> returnDataMap = (Map)returnData;
                    if (Boolean.TRUE.toString().equals(returnDataMap.get("genActivitySuccess"))) {
                        getView().showSuccessNotification(ResManager.loadKDString("生成成功。","AssessActivityConfList_24",
                                "opmc-epa-formplugin"));
                    }
                }
                refreshActivityList();
                break;
            case "epa_addevalactivity":
                showEvaluationActivity(closedCallBackEvent);
                break;
            case "epa_evalactivity":
                refreshActivityList();
                break;
            // Result of the add-evaluation-objects task started on activity start-up. It returns
            // quietly unless the return map holds a non-blank serialized TaskInfo for a finished
            // task with non-empty JSON data. The list is refreshed only when the return data is a
            // map.
            case "auto_add_evaluation_objects":
                if (returnData == null){
                    return;
                }
                if (returnData instanceof Map) {
                    Map<String, Object> returnMap = getReturnMap(returnData);
                    if (!returnMap.containsKey("taskinfo")){
                        return;
                    }
                    String taskInfoStr = (String) returnMap.get("taskinfo");
                    if (StringUtils.isBlank(taskInfoStr)) {
                        return;
                    }
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

                    if (!taskInfo.isTaskEnd()) {
                        return;
                    }

                    String data = taskInfo.getData();
                    if (HRStringUtils.isEmpty(data)) {
                        return;
                    }
                    JSONObject resultDate = JSONObject.parseObject(data);
                    if (!ObjectUtils.isEmpty(resultDate)){
                        // A missing "sucess" entry becomes the string "null" through
                        // concatenation. The message body is this view's errorMessage custom
                        // parameter.
                        String success = resultDate.get("sucess") + "";
                        String title = ResManager.loadKDString("总数据条数：{0}，添加成功：{1}。", "AssessActivityConfList_25", "opmc-epa-formplugin",success,success);
                        getView().showMessage(title,
                                (String) getView().getFormShowParameter().getCustomParam("errorMessage"), MessageTypes.Default);
                    }
                }
                refreshActivityList();
                break;
            // Return from the start-up dialog. A null result means the dialog was closed without
            // confirming. Otherwise the activity becomes executing with the current time as its
            // start-up date. A "data" value of "1" then dispatches the task that adds evaluation
            // objects, and any other value just reports success.
            case "epa_activity":
                Map<String,Object> result = (Map) closedCallBackEvent.getReturnData();
                if (result == null){
                    return;
                }
                // 执行考核活动
                Long activityId = (Long) result.get("activityId");
                DynamicObject activityDynObj = assessActivityApplicationService.queryOne(activityId);
                activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
                activityDynObj.set("startupdate", new Date());
                assessActivityApplicationService.updateActivityDynObj(activityDynObj);
                if (HRStringUtils.equals((String) result.get("data"),"1")){
                    startUpAddEvaluationObjects(activityId);
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("启动成功。","AssessActivityConfList_26",
                            "opmc-epa-formplugin"));
                    refreshActivityList();
                }
                break;
            // Result of the permission update task. Success is judged by whether the activity now
            // references a dynamic permission record.
            case ACTIVITY_UPDATE:
                DynamicObject updateActivityDynObj = assessActivityApplicationService.queryOne(getSelectedRows().get(0).getPrimaryKeyValue());
                if (updateActivityDynObj.getDynamicObject("dynamicpermission") == null){
                    getView().showErrorNotification(ResManager.loadKDString("升级失败，请先联系管理员先升级旧权限数据。","AssessActivityConfList_27",
                            "opmc-epa-formplugin"));
                    return;
                }
                getView().showSuccessNotification(ResManager.loadKDString("升级成功。","AssessActivityConfList_28",
                        "opmc-epa-formplugin"));
                break;
            default:
                break;
        }
    }

    /**
     * Casts map return data unchanged. Any other type gives an empty map, so callers can use
     * containsKey without a null check.
     */
    private Map<String, Object> getReturnMap(Object returnData){
        if (returnData instanceof Map){
            Map<String, Object> result = (Map) returnData;
            return result;
        }
        return new HashMap<>(16);
    }

    /**
     * Opens a new evaluation activity form in a main tab. It forwards executescheme, year and
     * activity from the add dialog's return map. Non-map return data, for example from closing the
     * dialog without choosing, opens nothing.
     */
    private void showEvaluationActivity(ClosedCallBackEvent closedCallBackEvent) {
        Object viewReturnData = closedCallBackEvent.getReturnData();
        if (viewReturnData instanceof Map) {
            Map closeCallBackPara = (Map)viewReturnData;
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_evalactivity");
            showParameter.setCustomParam("executescheme", closeCallBackPara.get("executescheme"));
            showParameter.setCustomParam("year", closeCallBackPara.get("year"));
            showParameter.setCustomParam("activity", closeCallBackPara.get("activity"));
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, "epa_evalactivity"));
            getView().showForm(showParameter);
        }
    }

    /**
     * Refreshes the list and then calls sendFormAction for this view, the same pairing used after
     * invokeOperation in confirmCallBack.
     */
    private void refreshActivityList() {
        getView().invokeOperation("refresh");
        getView().sendFormAction(getView());
    }

    /**
     * Only an OK/Yes answer does anything. END_ACTIVITY sets the confirmation flag and re-invokes
     * the end operation for its second pass. SYNC_MPRULE checks the dedicated permission item
     * before copying rules.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        if (MessageBoxResult.Yes.equals(resultValue)) {
            switch (actionId) {
                case END_ACTIVITY:
                    getPageCache().put(END_ACTIVITY_EXECUTE, Boolean.TRUE.toString());
                    getView().invokeOperation(END_ACTIVITY);
                    getView().sendFormAction(getView());
                    break;
                case "auto_add_evaluation_objects":
                    ListSelectedRowCollection col = getSelectedRows();
                    // Sets the first selected activity to executing with the current time as its
                    // start-up date. This is the same update that the start-up dialog's close
                    // callback performs.
                    long assessActivityPkId = (Long) col.getPrimaryKeyValues()[0];
                    DynamicObject activityDynObj = assessActivityApplicationService.queryOne(assessActivityPkId);
                    activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
                    activityDynObj.set("startupdate", new Date());
                    assessActivityApplicationService.updateActivityDynObj(activityDynObj);
                    break;
                case SYNC_MPRULE:
                    final long currUserId = RequestContext.get().getCurrUserId();
                    boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity",
                        "485L670VPK5Z");
                    if (!hasPermission) {
                        getView().showErrorNotification(
                            ResManager.loadKDString("无“考核活动”的“同步汇总规则”权限，请联系管理员。", "AssessActivityConfList_29",
                                "opmc-epa-formplugin"));
                        return;
                    }
                    // The "confirm" operation runs only after the rule copy and save have
                    // completed; a missing permission returns earlier and skips both.
                    updateMPRule();
                    getView().invokeOperation("confirm");
                default:
                    break;
            }
        }
    }

    /**
     * Copies the scheme's summary settings onto the selected activity. When a rule is required, it
     * also gives the activity its own saved copy of the scheme's rule, so later edits to the
     * scheme rule do not change it. It then removes the manual summary data-source sync scheme and
     * saves the activity.
     */
    private void updateMPRule() {
        ListSelectedRowCollection rows = getSelectedRows();

        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityDynObj = assessActivityApplicationService.queryOne(rows.get(0).getPrimaryKeyValue());

        DynamicObject scheme = activityDynObj.getDynamicObject("scheme");
        // 修改生成汇总相关字段
        activityDynObj.set("isgenextmpsop",scheme.get("isgenextmpsop"));
        activityDynObj.set("mpsopcategory",scheme.get("mpsopcategory"));
        activityDynObj.set("mpgenway",scheme.get("mpgenway"));
        activityDynObj.set("isneedmpgenway",scheme.get("isneedmpgenway"));
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
        mpRuleSetVO.setEntryentities(entryentities);
        // A copy is made only when the scheme needs a summary method and the copied mpgenway is
        // "1". For example, isneedmpgenway true with mpgenway "2" leaves the activity with no
        // rule.
        if (scheme.getBoolean("isneedmpgenway") && "1".equals(activityDynObj.getString("mpgenway"))) {
            Long ruleId = activityDynObj.getDynamicObject("scheme").getDynamicObject("mprule").getLong("id");
            MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
            DynamicObject mpRuleDyn = mpRuleEntityService.queryOne(ruleId);
            // buildVoByMpRule fills mpRuleSetVO and the entry list attached to it above. saveByVo
            // then persists this VO as a new rule record.
            MpRuleUtils.buildVoByMpRule(mpRuleDyn,mpRuleSetVO,entryentities);
            // 复制保存规则表
            DynamicObject rule = mpRuleEntityService.saveByVo(mpRuleSetVO,0L);
            activityDynObj.set("mprule",rule);
        } else {
            activityDynObj.set("mprule",null);
        }
        // 删除手动汇总同步数据源方案
        PerfSumDomainService perfSumDomainService = new PerfSumDomainService();
        perfSumDomainService.clearPerfSumDataSyncScheme(activityDynObj.getLong("id"));

        // 保存考核活动
        assessActivityApplicationService.saveActivity(new DynamicObject[]{activityDynObj});
        getView().showSuccessNotification(ResManager.loadKDString("同步汇总规则成功。","AssessActivityConfList_30",
                "opmc-epa-formplugin"));
    }

    /**
     * Narrows the list query. From scheme management, the activities are limited to the manager's
     * object scopes unless isscopecheck is set. In every case they are limited to the
     * organisations the user holds the listed permission item for, unless the user has all
     * organisations.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // The parent view is looked up by the parent page id from the show parameter. Without a
        // parent, neither the scope filter nor the organisation filter is added.
        IFormView parentView = getView().getViewNoPlugin(parentPageId);
        if (parentView == null) {
            return;
        }
        String pageId = parentView.getPageId();
        // 是否是从考核方案管理页面跳转换，掉接口过滤
        if (pageId.contains("epa_schememanagement")) {
            List<QFilter> qFilters = evt.getQFilters();
            DynamicObject manager = getManagerData();
            if (!ObjectUtils.isEmpty(manager)){
                boolean scopeCheck = manager.getBoolean("isscopecheck");
                if (!scopeCheck) {
                    DynamicObjectCollection scopes = manager.getDynamicObjectCollection("objectscope");
                    List<Long> scopeIds = scopes.stream()
                            .map(obj -> obj.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    QFilter qFilter = new QFilter("executescheme.assessscope", "in", scopeIds);
                    qFilters.add(qFilter);
                }
            }
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "36", "epa", "epa_activity",
                "47150e89000000ac");
        LOG.info("=================PermissionServiceHelper.getAllPermOrgs result: {}", result);
        // Users with permission on every organisation get no organisation filter. Everyone else
        // sees only activities whose scheme organisation is in their permitted set.
        if (!result.hasAllOrgPerm()) {
            QFilter qFilter = new QFilter("scheme.org", "in", result.getHasPermOrgs());
            evt.getQFilters().add(qFilter);
        }
    }

    /**
     * Replaces the cell value of the four count columns with counts from actObjStatusMap, looked
     * up by the row's id. Other columns, and rows with no counts, keep their original value.
     */
    @Override
    public void packageData(PackageDataEvent event) {
        Object source = event.getSource();
        if (source instanceof TextColumnDesc && !ObjectUtils.isEmpty(actObjStatusMap)) {
            TextColumnDesc columnDesc = (TextColumnDesc)source;
            ActObjStatBo actObjStatBo = actObjStatusMap.get(event.getRowData().getLong("id"));
            if (!ObjectUtils.isEmpty(actObjStatBo)) {
                switch(columnDesc.getKey()) {
                    case ALL:
                        event.setFormatValue(actObjStatBo.getAll());
                        break;
                    case JOINED:
                        event.setFormatValue(actObjStatBo.getJoined());
                        break;
                    case HAVE_IN_HAND:
                        event.setFormatValue(actObjStatBo.getHaveInHand());
                        break;
                    case COMPLETED:
                        event.setFormatValue(actObjStatBo.getCompleted());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The empty-state handling applies only when the parent form is epa_scheme, which supplies the
     * schemeId custom parameter that processEmptyDataPage needs.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        if (StringUtils.equals(parentView.getFormShowParameter().getFormId(), "epa_scheme")) {
            processEmptyDataPage();
        }
    }

    /**
     * Toggles between the list and a placeholder page. When the scheme has no activities, the list
     * control is hidden and epa_activitylistemppage is shown in flexpanelap1, with its page id
     * stored in the page cache. When activities exist, that placeholder is closed if one was
     * recorded, and the list is shown again.
     */
    private void processEmptyDataPage() {
        long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject[] activityDys = assessActivityApplicationService
                .queryActivityBySchemeId(schemeId);
        if (ObjectUtils.isEmpty(activityDys)) {
            getView().setVisible(Boolean.FALSE, new String[] {"billlistap"});
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_activitylistemppage");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("flexpanelap1");
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
            // The page id is saved so that a later bind, after activities exist, can find and
            // close this exact placeholder view.
            getView().getPageCache().put(ACTIVITY_LIST_EMP_PAGE, showParameter.getPageId());
        } else {
            String empPageId = getView().getPageCache().get(ACTIVITY_LIST_EMP_PAGE);
            if (!StringUtils.isEmpty(empPageId)) {
                IFormView view = getView().getView(empPageId);
                if (view != null) {
                    view.close();
                    getView().sendFormAction(view);
                }
            }
            getView().setVisible(Boolean.TRUE, new String[] {"billlistap"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //设置列表背景为灰色
        BosListUtil.setListBgColor(getView(), "#f2f2f2");
    }

    /**
     * Returns false only when the list was opened from scheme management and the user's manager
     * record has manageitems without "2". A missing parent or a missing manager record allows the
     * action.
     */
    private boolean checkItemPermission(){
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return true;
        }
        String pageId = parentView.getPageId();
        // 是否是从考核方案管理页面跳转换，掉接口过滤
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            DynamicObject manager = getManagerData();
            if (!ObjectUtils.isEmpty(manager)){
                String manageItems = manager.getString("manageitems");
                // 找不到2，代表没有此管理事项权限
                return manageItems.contains("2");
            }
        }
        return true;
    }

    /**
     * Looks up the manager assignment for this view's schemeId custom parameter and the current
     * user. The unboxing cast requires that parameter to be present. An empty result means the
     * user is not restricted by a manager record.
     */
    private DynamicObject getManagerData() {
        long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        long sysUserId = RequestContext.get().getCurrUserId();
        AssignManagerApplicationService assignManagerApplicationService = new AssignManagerApplicationService();
        return assignManagerApplicationService
                .queryBySchmeIdAndUserId(schemeId,sysUserId);
    }

    /**
     * Opens process management for the focused activity in view mode. The tab key, label id and
     * assessment status code are passed as custom parameters so the page can open on the matching
     * tab and filter.
     */
    private void showJoinPage(String tabkey, String labid, String assessstaus) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_processmanage");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(getFocusRowPkId());
        baseShowParameter.setPageId(getFocusRowPkId().toString());
        baseShowParameter.setCustomParam("tabkey",tabkey);
        baseShowParameter.setCustomParam("labid",labid);
        baseShowParameter.setCustomParam("assessstaus",assessstaus);
        baseShowParameter
            .setPageId(getView().getPageId() + getView().getFormShowParameter().getAppId() + getFocusRowPkId());
        String activityName = ((BillList) getControl("billlistap")).getCurrentSelectedRowInfo().getName();
        String caption = String.format(
            ResManager.loadKDString("执行过程管理-%s", "AssessActivityConfList_23", "opmc-epa-formplugin"),
            activityName);
        baseShowParameter.setCaption(caption);
        getView().showForm(baseShowParameter);
    }

    /**
     * Collects the ids of the rows on the page being rendered and loads all their counts in one
     * call, before packageData runs for each cell. An empty page gives an empty id list.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection pageData = event.getPageData();
        List<Long> longList = pageData.stream().map(dyc -> (dyc.getLong("id"))).collect(Collectors.toList());
        ActEvalObjManageApplicationService actEvalObjManageApplicationService =
                new ActEvalObjManageApplicationService();
        actObjStatusMap = actEvalObjManageApplicationService.countActObjStatusByActivityIds(longList);
    }

    /**
     * Dispatches StartUpActivityAddActObjectTask for the activity. Its completion arrives in
     * closedCallBack with action id "auto_add_evaluation_objects".
     */
    private void startUpAddEvaluationObjects(Long activityId){
        Map<String, Object> params = new HashMap<>(16);
        params.put("activity_id", activityId);
        ActivityDispatchUtils.dispatch(this,params, StartUpActivityAddActObjectTask.class.getName(),
                ResManager.loadKDString("启动活动","AssessActivityConfList_16",
                        "opmc-epa-formplugin"), true, "auto_add_evaluation_objects");
    }

    /**
     * 已完成--已考核（不含退出）
     */
    public List<Long> queryPerfSummaryedObjIdByActivityIdExceptExit(Long activityId) {
        // Two steps. First, object records at the summarised node and status give the evaluation
        // object ids. Then those objects are loaded and only ids with an assessstaus of "20" are
        // kept. A non-empty result blocks rule sync in checkCanUpdate.
        String selectProperties = "actevalobj";
        // 取已汇总对象记录表
        QFilter evalObjIdFilter = new QFilter("activity", "=", activityId)
            .and("assessnode", "=", AssessNodeStatusEnum.MPED.getNodeId())
            .and("nodestatus", "=", AssessNodeStatusEnum.MPED.getStatus());
        DynamicObject[] actRecords = new ActivityObjRecordEntityService()
            .queryOriginalArray(selectProperties, new QFilter[] {evalObjIdFilter});
        List<Long> actObjIds =
            Arrays.stream(actRecords).map(item -> item.getLong("actevalobj")).collect(Collectors.toList());
        // 取评估对象表，过滤已考核的
        DynamicObject[] actObjArrays =
            new ActEvalObjManageApplicationService().queryByPkValues(actObjIds.toArray());
        // equalsIgnoreCase makes the status match ignore letter case; any object whose status is
        // not "20" is dropped.
        return Arrays.stream(actObjArrays).filter(data -> HRStringUtils.equalsIgnoreCase(data.getString("assessstaus"), "20"))
            .map(item -> item.getLong("id")).collect(Collectors.toList());
    }

}
