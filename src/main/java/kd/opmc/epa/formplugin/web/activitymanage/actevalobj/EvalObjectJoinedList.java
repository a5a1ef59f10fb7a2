/*
 * Serves the list of evaluation objects already joined to one assessment activity, shown inside a
 * parent activity view that supplies the activity through its primary key, the "activity" custom
 * parameter and a shared page cache. Operations are checked in beforeDoOperation against the
 * activity status and user permissions, then afterDoOperation opens the matching picker or dialog,
 * each with its own close-callback id. closedCallBack receives the picker result, validates it,
 * writes success and failure counts into the parent's page cache and dispatches a background task.
 * When that task's callback fires, the same counts are read back to build the summary message and
 * the list is refreshed.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IPerffileF7Service;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.PerffileF7ServiceImpl;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.task.ActivityAddActObjTask;
import kd.opmc.epa.business.task.ActivityAddNotJoinTask;
import kd.opmc.epa.business.task.StartUpActivityAddActObjectTask;
import kd.opmc.epa.business.utils.ActivityManageUtils;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * 考核活动 - 已加入考核
 */
public class EvalObjectJoinedList extends EvalObjectInHandList {

    /**
     * Shared logger for this plugin class.
     */
    private static final Log LOG = LogFactory.getLog(EvalObjectJoinedList.class);
    /**
     * Operation key of the add-evaluation-object button; beforeDoOperation and afterDoOperation
     * both branch on it, and closedCallBack also treats it as an action id.
     */
    private static final String ADD_EVAL_OBJ = "addevalobj";
    /**
     * Used both as the operation key for adding "planned to join this period" objects and as the
     * close-callback id of the picker that showEvalNotJoinInForm opens.
     */
    private static final String ADD_EVAL_JOINOBJ = "addevaljoinobj";
    /**
     * Parameter key under which syncAddActObject passes the validated object ids to
     * ActivityAddNotJoinTask.
     */
    private static final String NOT_JOIN_ACTOBJ = "notJoinIds";
    /**
     * Callback id of the ActivityAddNotJoinTask dispatch; closedCallBack then shows the add
     * summary from the parent's page cache.
     */
    private static final String ADD_EVAL_JOINOBJ_CLOSE = "add_eval_joinobj_close";
    /**
     * Operation key for changing the responsible group; beforeItemClick and beforeDoOperation both
     * check it.
     */
    private static final String CHANGE_GROUP = "changegroup";
    private static final String CHANGE_GROUP_CONFIRM = "CHANGE_GROUP_CONFIRM";
    /**
     * Action id under which closedCallBack rewrites the workflow of the selected objects.
     */
    private static final String EPA_ACTIVITY_GROUP_FLOW_SINGLE = "epa_addassgroupflowsingle";
    /**
     * Parent page-cache key holding the success count as a decimal string; checkEvalObjectAndSave
     * and syncAddActObject write it, and closedCallBack parses it.
     */
    private static final String SUCCESS_LIST = "success_list";
    /**
     * Parent page-cache key holding the failure count as a decimal string, paired with
     * SUCCESS_LIST.
     */
    private static final String FAILED_LIST = "faild_list";
    /**
     * Callback id of the ActivityAddActObjTask dispatch made by checkEvalObjectAndSave.
     */
    private static final String ADD_PERFFILE_OBJ = "perffileobj";
    /**
     * Close-callback id of the epa_backnode handler dialog; closedCallBack only refreshes the list
     * for it.
     */
    private static final String EPA_BACKTONODE = "epa_backtonode";

    @Override
    public void setFilter(SetFilterEvent evt) {
        // The parent's filters are kept, and one more QFilter is appended so the list shows only
        // rows whose activity equals the "activity" custom parameter.
        super.setFilter(evt);
        // Cast to Long because the parent view puts the activity id into the custom parameters as
        // a Long; a value of any other type would throw ClassCastException here.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        List<QFilter> qFilters = evt.getQFilters();
        QFilter qFilter = new QFilter("activity", "=", (activityId));
        qFilters.add(qFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        // Also registers the "tbldel" toolbar, so its clicks reach beforeItemClick below.
        super.registerListener(e);
        this.addItemClickListeners("tbldel");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only delete and changegroup are checked; every other toolbar key passes through
        // unchanged.
        String operationKey = evt.getOperationKey();
        if ("delete".equals(operationKey) || CHANGE_GROUP.equals(operationKey)) {
            // Status here is read from the "activitystatus" custom parameter as the parent view
            // passed it, not reloaded from the database.
            String status = (String) this.getView().getFormShowParameter().getCustomParam("activitystatus");
            if (ActivityStatusEnum.COMPLETED.getValue().equals(status)) {
                this.getView().showErrorNotification(ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "EvalObjectJoinedList_0", "opmc-epa-formplugin", new Object[0]));
                // Cancelling the click stops the operation before beforeDoOperation runs.
                evt.setCancel(true);
            }
        }

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Only the startdate and enddate columns get a tip; the ListColumn check is needed because
        // showListColumnTips accepts ListColumn and other IListColumn types are skipped.
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn listColumn : columns) {
            // The data entity is passed so the tip helper can read its configuration from the
            // current model.
            DynamicObject dy = this.getModel().getDataEntity();
            if (StringUtils.equals("startdate", listColumn.getListFieldKey()) && listColumn instanceof ListColumn) {
                ShowConfigTipsUtils.showListColumnTips((ListColumn) listColumn, "startdate", "epa_actevalobj", dy);
            } else if (StringUtils.equals("enddate", listColumn.getListFieldKey()) && listColumn instanceof ListColumn) {
                ShowConfigTipsUtils.showListColumnTips((ListColumn) listColumn, "enddate", "epa_actevalobj", dy);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides which branch below runs; the same key reaches afterDoOperation
        // only if nothing here cancels.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // The activity is found through the parent view's primary key and reloaded, so the check
        // uses the stored status and not a possibly outdated custom parameter.
        BaseShowParameter showParameter = (BaseShowParameter) getView().getParentView().getFormShowParameter();
        Object pkId = showParameter.getPkId();
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityDynObj = assessActivityApplicationService.queryOne(pkId);
        // In the guard that follows, an operation is let through unless it is one of addevalobj,
        // addevaljoinobj, changegroup, setresperson, removeresperson, importdata, assessexit or
        // back_to_node and the activity is completed; only that combination falls to the final
        // else, which shows the ended error and cancels. For example, refresh on a completed
        // activity passes, while setresperson on one is cancelled.
        String activityStatus = activityDynObj.getString("activitystatus");
        // 若考核活动已结束，拦截【添加评估对象】【变更责任人组】
        if (!ADD_EVAL_OBJ.equals(operateKey)
                && !HRStringUtils.equals(operateKey, ADD_EVAL_JOINOBJ)
                && !HRStringUtils.equals(operateKey, CHANGE_GROUP)
                && !HRStringUtils.equals(operateKey, "setresperson")
                && !HRStringUtils.equals(operateKey, "removeresperson")
                && !HRStringUtils.equals(operateKey, "importdata")
                && !HRStringUtils.equals(operateKey, "assessexit")
                && !HRStringUtils.equals(operateKey, "back_to_node")
                || !ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
            // Both add operations are intercepted only while the activity waits to be started; in
            // every other status they continue, and afterDoOperation opens the matching picker.
            if (ADD_EVAL_OBJ.equals(operateKey) || HRStringUtils.equals(operateKey, ADD_EVAL_JOINOBJ)) {
                if (ActivityStatusEnum.TO_BE_EXECUTE.getValue().equals(activityStatus)) {
                    long currUserId = RequestContext.get().getCurrUserId();
                    // Checks the permission item that the error message below names as the
                    // activity's start permission, for the "epa" app and the epa_activity entity.
                    boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "1//K7E3YE3D6");
                    if (!hasPermission) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“启动”权限，请联系管理员。", "EvalObjectJoinedList_1", "opmc-epa-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // 考核活动状态为待启动：弹出弹框提示用户是否启动当前考核活动
                    // 是><取考核活动启动时间>修改考核周期状态为进行中,并弹出考核对象添加进度条
                    FormShowParameter show = new FormShowParameter();
                    //表单标识
                    show.setFormId("epa_activitystartup");
                    // The start-up form opens as a modal, and its close callback "epa_activity" is
                    // handled in closedCallBack, which sets the activity to executing.
                    show.getOpenStyle().setShowType(ShowType.Modal);
                    // The dialog's activity id comes from this view's custom parameter, while the
                    // status above came from the parent's primary key; both are expected to name
                    // the same activity.
                    Long id = (Long) getView().getFormShowParameter().getCustomParam("activity");
                    DynamicObject assessActivity = assessActivityApplicationService.queryOne(id);
                    show.setCustomParam("activity_id", id);
                    if (assessActivity != null) {
                        // Period dates are passed as yyyy-MM-dd strings, so a period starting 1
                        // March of a year arrives in the dialog as "YYYY-03-01".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        show.setCustomParam("periodstartdate", sdf.format(assessActivity.getDate("periodstartdate")));
                        show.setCustomParam("periodenddate", sdf.format(assessActivity.getDate("periodenddate")));
                    }
                    // Cancelling means the add operation does not reach afterDoOperation now;
                    // adding continues through the start-up dialog's callback instead.
                    show.setCustomParam("confirmupdate", Boolean.TRUE);
                    show.setCloseCallBack(new CloseCallBack(this, "epa_activity"));
                    this.getView().showForm(show);
                    args.setCancel(true);
                }
            } else if (HRStringUtils.equals(operateKey, CHANGE_GROUP)) {
                // This check repeats the guard above, because changegroup reaches this branch
                // whenever the activity is not completed.
                if (ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "EvalObjectJoinedList_0", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    // Loads the full evaluation objects for the selected list rows; with no
                    // selection the operation goes ahead unchanged.
                    DynamicObject[] evaluationObjects = getEvaluationObjects();
                    if (ObjectUtils.isEmpty(evaluationObjects)) {
                        return;
                    }
                    // 判断考核活动状态是否为已结束，是：提示考核活动状态为已结束，不允许修改
                    for (DynamicObject evaluationObj : evaluationObjects) {
                        // Each object's status is read through its activity reference; every path
                        // in the loop body returns, so the first selected object decides the
                        // outcome.
                        activityStatus = evaluationObj.getString("activity.activitystatus");
                        if (HRStringUtils.equals(activityStatus, AssessStausEnum.Exited.getStatus())) {
                            String errMsg = ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "EvalObjectJoinedList_0", "opmc-epa-formplugin", new Object[0]);
                            this.getView().showErrorNotification(errMsg);
                            args.setCancel(true);
                            return;
                        } else {
                            // Runs started by the system set the "systeminvoke" option to "true"
                            // and pass through; a user-started run opens the group picker instead
                            // and the operation itself is cancelled.
                            String systemInvoke = op.getOption().getVariableValue("systeminvoke", "false");
                            if (!HRStringUtils.equals(systemInvoke, "true")) {
                                this.changeGroup();
                                args.setCancel(true);
                                return;
                            }
                        }
                    }
                }
            }
            // back_to_node is checked after the branches above, and its checks also run when the
            // activity is completed, because the guard lets it through only in that case.
            if (HRStringUtils.equals(operateKey, "back_to_node")) {
                // 需有执行过程管理权限，且选中的评估对象不能未开始、不能非本周期、不能已加入校准活动
                long currUserId = RequestContext.get().getCurrUserId();
                // Checks the permission item that the error message names as the activity's
                // execution-process management permission.
                boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "37LTQSOQE94P");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "EvalObjectJoinedList_2", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Each selected row is sorted into the three groups below; a row may be in more
                // than one.
                DynamicObject[] evaluationObjects = getEvaluationObjects();
                // 未开始、非本周期、已加入校准
                List<DynamicObject> evaUnStartList = Arrays.stream(evaluationObjects).filter(data -> data.getLong("assessstaus") == 10).collect(Collectors.toList());
                // Rows whose iscurperiod flag is false belong to another period.
                List<DynamicObject> evaNotCurPeriodList = Arrays.stream(evaluationObjects).filter(data -> !data.getBoolean("iscurperiod")).collect(Collectors.toList());
                // Rows at assessnode 6 with nodestatus "20" are what the code comment labels
                // "joined calibration"; both conditions must hold.
                List<DynamicObject> evaCalibPeriodList = Arrays.stream(evaluationObjects).filter(data -> data.getLong("assessnode.id") == 6 && HRStringUtils.equals("20", data.getString("nodestatus"))).collect(Collectors.toList());

                if (evaUnStartList.size() > 0) {
                    // 有未开始数据
                    String errMsg = ResManager.loadKDString("考核状态为“未开始”的数据不支持退回操作，请重新选择。", "EvalObjectJoinedList_3", "opmc-epa-formplugin", new Object[0]);
                    this.getView().showTipNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                // Unlike the not-started case this does not return, so the calibration check still
                // runs and both tips can appear while the operation stays cancelled.
                if (evaNotCurPeriodList.size() > 0) {
                    // 存在非本周期的评估对象，请重新选择
                    String errMsg = ResManager.loadKDString("存在非本周期的评估对象，请重新选择。", "EvalObjectJoinedList_4", "opmc-epa-formplugin", new Object[0]);
                    this.getView().showTipNotification(errMsg);
                    args.setCancel(true);
                }
                if (evaCalibPeriodList.size() > 0) {
                    // 存在在校准考核周期中的数据，请重新选择。
                    String errMsg = ResManager.loadKDString("存在已加入校准活动的数据，请重新选择。", "EvalObjectJoinedList_15", "opmc-epa-formplugin", new Object[0]);
                    this.getView().showTipNotification(errMsg);
                    args.setCancel(true);
                }
            }
        } else {
            // Reached only for the listed operations on a completed activity.
            this.getView().showErrorNotification(ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "EvalObjectJoinedList_0", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    private DynamicObject[] getEvaluationObjects() {
        // Primary keys come back as Object; they are turned into text and parsed, so a key that
        // does not print as a whole number throws NumberFormatException.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        return evaluationObjectDomainService.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The parent's handling runs first; the branches below only add view actions after the
        // operation has finished.
        super.afterDoOperation(args);
        // setresperson has its own empty branch, so it neither opens a form nor falls to the
        // refresh in the final else.
        String operateKey = args.getOperateKey();
        if (ADD_EVAL_OBJ.equals(operateKey)) {
            // 添加评估对象
            showJoinInForm();
        } else if ("setresperson".equals(operateKey)) {
            // 设置考核负责人
        } else if ("removeresperson".equals(operateKey)) {
            // 清除考核负责人
            IListView view = (IListView) getView();
            // The success message is shown on the parent view, because this list sits inside it.
            IFormView parentView = view.getParentView();
            parentView.showSuccessNotification(ResManager.loadKDString("清除考核责任人成功", "EvalObjectJoinedList_5", "opmc-epa-formplugin", new Object[0]));
            // Refreshes this list, then sendFormAction pushes the pending actions to the client.
            view.invokeOperation("refresh");
            view.sendFormAction(this.getView());
        } else if (HRStringUtils.equals(operateKey, ADD_EVAL_JOINOBJ)) {
            //计划参与本周期
            showEvalNotJoinInForm();
        }  else if (HRStringUtils.equals("back_to_node", operateKey)) {
            // 弹出处理人选择弹窗
            FormShowParameter show = new FormShowParameter();
            // Passes the activity id and the selected primary keys so the handler dialog knows
            // which objects to send back.
            show.setCustomParam("activity", getView().getFormShowParameter().getCustomParam("activity"));
            show.setCustomParam("selectIds", Arrays.stream(getSelectedRows().getPrimaryKeyValues()).collect(Collectors.toList()));
            show.setFormId("epa_backnode");
            // Its close is handled under EPA_BACKTONODE, which refreshes this list.
            show.setCloseCallBack(new CloseCallBack(this, EPA_BACKTONODE));
            show.getOpenStyle().setShowType(ShowType.Modal);
            show.setCaption(ResManager.loadKDString("请选择处理人", "EvalObjectJoinedList_afterDoOperation_1", "opmc-epa-formplugin", new Object[0]));
            getView().showForm(show);
        } else {
            // Any other finished operation refreshes both the parent's joined tab and the parent
            // itself; sendFormAction is needed because the actions target the parent view.
            this.getView().getParentView().invokeOperation("refreshjoinedtab");
            getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Opens the parent view's objassessgroup base-data picker, limited to the groups listed on the
     * current activity.
     */
    private void changeGroup() {
        // 考核组控制过滤
        IFormView parentView = this.getView().getParentView();
        // The control belongs to the parent view; this list view has no such field.
        BasedataEdit control = (BasedataEdit) parentView.getControl("objassessgroup");
        // The activity is reloaded by the parent model's primary key, so groups added to the
        // activity after this view opened are still included.
        Object pkValue = this.getView().getParentView().getModel().getDataEntity().getPkValue();
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject curActivity = assessActivityApplicationService.queryOne(pkValue);
        DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
        // Each assgroupentry row references one group; duplicates fall away in the set, and an
        // entry whose assgroup is null would throw here.
        Set<Long> actGroupIdSet = assGroupsEntry.stream().map(group -> group.getDynamicObject("assgroup").getLong("id")).collect(Collectors.toSet());
        List<QFilter> qFilters = new ArrayList<QFilter>(10);
        qFilters.add(new QFilter("id", "in", actGroupIdSet));
        // Replaces the control's filters with this single id restriction before it is opened.
        control.setQFilters(qFilters);
        // click() opens the picker as if the user had pressed the field.
        control.click();
        // Sends the control's actions to the parent view, where the control is rendered.
        this.getView().sendFormAction(parentView);
    }

    private void showJoinInForm() {
        // The result returns under the "pmd_perffile" callback, which closedCallBack validates and
        // sends to ActivityAddActObjTask.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("pmd_perffile");
        listShowParameter.setFormId("pmd_perff7list");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "pmd_perffile"));
        // Lookup mode makes the list return the selected rows as a ListSelectedRowCollection when
        // it closes.
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);

        // Loads the activity by this view's "activity" custom parameter; the call below needs it
        // not to be null.
        DynamicObject curActivity = this.getCurActivity();
        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        // Archives that already have an evaluation object in this activity are left out of the
        // picker.
        DynamicObject[] evalObjectArr = activityEvaluationObjectEntityService.queryEvaObjByActivityId(curActivity.getLong("id"));
        Set<Long> perfFileIdSet = Arrays.stream(evalObjectArr).map(evalObject -> evalObject.getLong("perffile.id")).collect(Collectors.toSet());
        // Only archives with billstatus "C" and, further down, archivesstatus "1" are offered.
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("billstatus", "=", "C"));
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", perfFileIdSet));
        // The same distributed cache region is written by checkEvalObjectAndSave and cleared by
        // closedCallBack.
        DistributeSessionlessCache cache =
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
        // existIds holds archive ids sent to the add task that may not be saved yet, so they are
        // not offered twice.
        String existIdsStr;
        // The page cache of this view is checked first; the distributed cache under "existIds"
        // plus the activity id is the fallback for when the page cache is empty.
        if (HRStringUtils.isEmpty(getView().getPageCache().get("existIds"))) {
            existIdsStr = (String) cache.get("existIds" + this.getView().getFormShowParameter().getCustomParam("activity"));
        } else {
            existIdsStr = getView().getPageCache().get("existIds");
        }
        if (!HRStringUtils.isEmpty(existIdsStr)) {
            // The JSON holds ids written as strings; each is turned back into a Long, so
            // ["101","102"] becomes [101L, 102L].
            List<Long> existPerfileIds = (List<Long>) JSONObject.parseObject(existIdsStr,List.class).stream().map(data -> Long.valueOf(String.valueOf(data))).collect(Collectors.toList());
            if (existPerfileIds.size() > 0) {
                // An empty list adds no filter, because the shared cache is reset to "" after each
                // add summary.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", existPerfileIds));
            }
        }
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("archivesstatus", "=", "1"));
        // The data permission rule from the hrcs service is preferred; the helper rule below is
        // applied only when that service returns null.
        QFilter dataRule = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", new Object[]{RequestContext.get().getCurrUserId(), "24E05ECYZ6K0", "pmd_perffile", "47150e89000000ac", new HashMap<>()});
        QFilter date_pmd = DataValidateServiceHelper.getDataRule("pmd_perffile", "47150e89000000ac", new HashMap<>());
        if (dataRule != null) {
            listShowParameter.getListFilterParameter().setFilter(dataRule);
        } else {
            listShowParameter.getListFilterParameter().setFilter(date_pmd);
        }

        // Builds an extension point so installed extensions can change the list parameter after
        // the standard settings; PerffileF7ServiceImpl is the default implementation.
        HRPluginProxy<IPerffileF7Service> pluginProxy = HRPlugInProxyFactory.create(new PerffileF7ServiceImpl(), IPerffileF7Service.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.impl.PerffileF7ServiceImpl#afterConsumePerfileF7FormId", (PluginFilter) null);
        // callAfter runs the hook on the proxy's implementations; the lambda returns null because
        // no result is needed.
        pluginProxy.callAfter(service -> {
            service.afterConsumePerfileF7FormId(listShowParameter);
            return null;
        });

        // These custom parameters are set on this view's own show parameter, not on the picker.
        getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "affiliateadminorg");
        getView().getFormShowParameter().setCustomParam("customHREntityNumber", "pmd_perffile");
        // cacheFormShowParameter keeps the two parameters just set for later requests to this
        // view.
        getView().cacheFormShowParameter();
        getView().showForm(listShowParameter);
    }

    /**
     * 展示加入计划参与本周期的待评估对象
     **/
    private void showEvalNotJoinInForm() {
        // Lists epa_actevalobjnotjoin records in the standard bos_listf7 list picker.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("epa_actevalobjnotjoin");
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setCaption(ResManager.loadKDString("计划参与本周期", "EvalObjectJoinedList_6", "opmc-epa-formplugin", new Object[0]));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // Its close is handled under ADD_EVAL_JOINOBJ, which passes the picked ids to
        // syncAddActObject.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, ADD_EVAL_JOINOBJ));
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);

        // The activity id comes from the parent model's primary key, not this view's custom
        // parameter.
        listShowParameter.setCustomParam("activity", this.getView().getParentView().getModel().getDataEntity().getPkValue());
        getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Kept for the Map handling after the action-specific branches.
        Object returnData = closedCallBackEvent.getReturnData();
        //考核周期 id
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        PerffileApplicationService perfFileApplicationService = new PerffileApplicationService();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        //添加评估对象
        if ("pmd_perffile".equals(closedCallBackEvent.getActionId())) {
            // A picker closed without a selection returns something other than a row collection
            // and is ignored.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) returnData;
                //获取选择的考核对象id
                Object[] perfFilePkArr = rowCollection.getPrimaryKeyValues();
                // Each primary key is cast straight to Long, so the picker must return Long keys.
                List<Long> perfFiles = Arrays.asList(perfFilePkArr).stream().map(data -> (Long) data).collect(Collectors.toList());
                // Only the fields needed for the checks and messages are loaded: the person's name
                // and number, the dates and archivesstatus.
                DynamicObject[] perfFileDynObjArr = perfFileApplicationService.getPerffileListByIds("person.name,person.number,startdate,enddate,archivesstatus", perfFiles);
                this.checkEvalObjectAndSave(perfFileDynObjArr);
            }
        } else if ("epa_activity".equals(closedCallBackEvent.getActionId())) {
            // Initial capacity 16 only; the map carries the task parameters.
            Map<String, Object> params = new HashMap<>(16);
            // A dialog closed without a result gives null, and then the activity is left
            // unchanged.
            Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (result == null) {
                return;
            }
            // 启动考核周期
            BaseShowParameter showParameter = (BaseShowParameter) this.getView().getParentView().getFormShowParameter();
            // The activity is reloaded through the parent's primary key before its status is
            // changed.
            Object pkId = showParameter.getPkId();
            DynamicObject activityDynObj = assessActivityApplicationService.queryOne(pkId);
            // Marks the activity as executing and stamps the start-up time with the server's
            // current time before saving.
            activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
            activityDynObj.set("startupdate", new Date());
            // Saved before any task is dispatched, so the task sees the activity as already
            // executing.
            assessActivityApplicationService.updateActivityDynObj(activityDynObj);
            // 添加评估对象
            if (HRStringUtils.equals((String) result.get("data"), "1") ) {
                // Only a "data" value of "1" in the dialog result triggers the add task; any other
                // value only reports success.
                params.put("activity_id", activityId);
                ActivityDispatchUtils.dispatch(this,params, StartUpActivityAddActObjectTask.class.getName(), ResManager.loadKDString("添加评估对象", "EvalObjectJoinedList_7", "opmc-epa-formplugin", new Object[0]),
                        true, "auto_add_evaluation_objects");
            } else {
                // No task is dispatched in this path, so the list is refreshed here.
                this.getView().showSuccessNotification(ResManager.loadKDString("启动成功。", "EvalObjectJoinedList_8", "opmc-epa-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        } else if ("auto_add_evaluation_objects".equals(closedCallBackEvent.getActionId() )) {
            // The count service takes a list of activity ids; here it holds only the current one.
            List<Long> longList = new ArrayList<>();
            longList.add(activityId);
            Map<Long, ActObjStatBo> map = actEvalObjManageApplicationService.countActObjStatusByActivityIds(longList);
            DistributeSessionlessCache cache =
                    CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
            // 判断有无添加进度条缓存
            if (!StringUtils.isEmpty(cache.get(activityId + ""))) {
                // Returns while the cache still holds an entry under the bare activity id, so no
                // summary is shown until that entry is gone.
                return;
            }
            // A missing stat entry counts as zero, so the message then reads total 0, added 0.
            ActObjStatBo actObjStatBo = map.get(activityId);
            int all = actObjStatBo == null ? 0 : actObjStatBo.getAll();
            // The same total fills both placeholders: all is shown as both total and added.
            String title = ResManager.loadKDString("数据总条数：{0}，成功添加：{1}。", "EvalObjectJoinedList_9", "opmc-epa-formplugin", new Object[]{all, all});
            this.getView().showMessage(title, (String) this.getView().getFormShowParameter().getCustomParam("errorMessage"), MessageTypes.Default);
            getView().invokeOperation("refresh");
        }
        // 计划参与本周期
        else if (ADD_EVAL_JOINOBJ.equals(closedCallBackEvent.getActionId())) {
            // A picker closed without a selection returns null and nothing is added.
            if (closedCallBackEvent.getReturnData() != null) {
                //获取选中的数据ID
                Object[] objIds = ((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                // Validates the ids and dispatches ActivityAddNotJoinTask; its completion returns
                // under ADD_EVAL_JOINOBJ_CLOSE.
                syncAddActObject(activityId, objIds);
            }
        }else if (EPA_BACKTONODE.equals(closedCallBackEvent.getActionId())){
            getView().invokeOperation("refresh");
        }
        // Every callback whose return data is a Map continues here, whatever its action id; all
        // other callbacks stop at this point.
        Map<String, Object> returnMap = getReturnMap(returnData);
        if (returnMap == null) {
            return;
        }
        // Runs the confirm_add operation on this view before the action-specific handling below.
        this.getView().invokeOperation("confirm_add");
        if (StringUtils.equals(closedCallBackEvent.getActionId(), EPA_ACTIVITY_GROUP_FLOW_SINGLE)) {
            // Reloads the objects selected in this list at callback time; with none selected
            // nothing changes.
            DynamicObject[] evaluationObjects = getEvaluationObjects();
            if (ObjectUtils.isEmpty(evaluationObjects)) {
                return;
            }
            // 执行过程权限校验
            boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
            // When the check fails nothing is saved; ProcessExecutePermissionUtils is given the
            // view.
            if (!permission){
                return;
            }
            // 更新评估对象的工作流信息
            updateEvalObjFlowInfo(returnMap, evaluationObjects);
            // Saves all selected objects, also those that updateEvalObjFlowInfo left unchanged.
            activityEvaluationObjectEntityService.save(evaluationObjects);
            this.getView().showSuccessNotification(ResManager.loadKDString("变更成功", "EvalObjectJoinedList_10", "opmc-epa-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        } else if (ADD_EVAL_OBJ.equals(closedCallBackEvent.getActionId())) {
            //刷新父页面
            this.getView().getParentView().invokeOperation("refresh");
            //刷新已加入考核数据
            this.getView().invokeOperation("refresh");
        } else if (ADD_PERFFILE_OBJ.equals(closedCallBackEvent.getActionId())) {
            // The counts were written to the parent's page cache by checkEvalObjectAndSave before
            // the task ran.
            IFormView parentView = this.getView().getParentView();
            // parseLong throws NumberFormatException if the key is missing, so this relies on that
            // earlier write.
            Long failedCount = Long.parseLong(parentView.getPageCache().get(FAILED_LIST));
            Long successCount = Long.parseLong(parentView.getPageCache().get(SUCCESS_LIST));
            // Three message shapes: mixed results show total, added and failed; all failed shows
            // total and failed; no failures show total and added. For example, all 5, success 2,
            // failed 3 gives the first form.
            String title = null;
            if (failedCount > 0) {
                if (successCount > 0) {
                    title = ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。", "EvalObjectJoinedList_11", "opmc-epa-formplugin",
                            new Object[]{parentView.getPageCache().get("all"), parentView.getPageCache().get(SUCCESS_LIST), parentView.getPageCache().get(FAILED_LIST)});
                } else {
                    title = ResManager.loadKDString("共选择数据条数：{0}，失败：{1}。", "EvalObjectJoinedList_16", "opmc-epa-formplugin",
                            new Object[]{parentView.getPageCache().get("all"), parentView.getPageCache().get(FAILED_LIST)});
                }
            } else {
                title = ResManager.loadKDString("数据总条数：{0}，成功添加：{1}。", "EvalObjectJoinedList_9", "opmc-epa-formplugin",
                        new Object[]{parentView.getPageCache().get("all"), parentView.getPageCache().get(SUCCESS_LIST)});
            }
            // The ConfirmCallBackListener refreshes the list only when the user closes the
            // message, through confirmCallBack.
            this.getView().showMessage(title, parentView.getPageCache().get("errorMessage"), MessageTypes.Default, new ConfirmCallBackListener("ADD_OBJFINISH_CALLBACK", this));
            // Clears the cached in-progress archive ids in both places once the add task has
            // finished, so the next picker offers them again if they were not saved.
            this.getView().getPageCache().put("existIds", "");
            DistributeSessionlessCache cache =
                    CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
            cache.put("existIds" + this.getView().getFormShowParameter().getCustomParam("activity"), "");
        } else if (ADD_EVAL_JOINOBJ_CLOSE.equals(closedCallBackEvent.getActionId())) {
            // Same counts and message choice as the ADD_PERFFILE_OBJ branch, here written by
            // syncAddActObject.
            IFormView parentView = this.getView().getParentView();
            Long failedCount = Long.parseLong(parentView.getPageCache().get(FAILED_LIST));
            Long successCount = Long.parseLong(parentView.getPageCache().get(SUCCESS_LIST));
            String title = null;
            if (failedCount > 0) {
                if (successCount > 0) {
                    title = ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。", "EvalObjectJoinedList_11", "opmc-epa-formplugin",
                            new Object[]{parentView.getPageCache().get("all"), parentView.getPageCache().get(SUCCESS_LIST), parentView.getPageCache().get(FAILED_LIST)});
                } else {
                    title = ResManager.loadKDString("共选择数据条数：{0}，失败：{1}。", "EvalObjectJoinedList_16", "opmc-epa-formplugin",
                            new Object[]{parentView.getPageCache().get("all"), parentView.getPageCache().get(FAILED_LIST)});
                }
            } else {
                title = ResManager.loadKDString("数据总条数：{0}，成功添加：{1}。", "EvalObjectJoinedList_9", "opmc-epa-formplugin",
                        new Object[]{parentView.getPageCache().get("all"), parentView.getPageCache().get(SUCCESS_LIST)});
            }
            // Unlike the branch above, no confirm listener is set, so the list refreshes at once.
            this.getView().showMessage(title, parentView.getPageCache().get("errorMessage"), MessageTypes.Default);
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 对话框回调监听事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The parent's handling runs first; this view only reacts to its own message id.
        super.confirmCallBack(messageBoxClosedEvent);
        if ("ADD_OBJFINISH_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * The four result strings are written to the parent's page cache before the task is
     * dispatched, because the task's callback reads them there.
     */
    private void syncAddActObject(Long activityId, Object[] objIds) {
        List<Long> sucessList = new ArrayList<>();
        List<Long> failedList = new ArrayList<>();
        StringBuilder errorMessage = new StringBuilder();
        // ActivityManageUtils.valid receives the empty lists and builder; afterwards the code
        // reads them as the split into accepted and rejected ids with their reasons.
        ActivityManageUtils.valid(sucessList, failedList, errorMessage, objIds, activityId);

        Map<String, Object> params = new HashMap<>(16);
        Map<String, String> result = new HashMap<>(16);
        params.put("activity_id", activityId);
        // Only the accepted ids go to the task, while "all" counts every picked id, so 4 picked
        // with 1 rejected gives all 4, success 3, failed 1.
        params.put(NOT_JOIN_ACTOBJ, sucessList);
        result.put(SUCCESS_LIST, String.valueOf(sucessList.size() ));
        result.put(FAILED_LIST, String.valueOf(failedList.size() ));
        result.put("all", String.valueOf(objIds.length));
        result.put("errorMessage", errorMessage.toString());
        this.getView().getParentView().getPageCache().put(result);
        // The trailing callback id routes the task's completion back to closedCallBack.
        ActivityDispatchUtils.dispatch(this,params, ActivityAddNotJoinTask.class.getName(), ResManager.loadKDString("添加评估对象", "EvalObjectJoinedList_7", "opmc-epa-formplugin", new Object[0]),
                true, ADD_EVAL_JOINOBJ_CLOSE);
    }

    private DynamicObject getCurActivity() {
        // The cast needs the "activity" custom parameter to be a Long; the service then reloads
        // the full activity.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        return assessActivityApplicationService.queryOne(activityId);
    }

    private Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        ActivityEvaluationObjectApplicationService evaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
        // Maps each evaluation object to its archive id; an activity with no objects gives an
        // empty set.
        DynamicObject[] evaluationObject = evaluationObjectApplicationService.queryEvaluationObjectByActId(activity.getLong("id"));
        return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
    }

    /**
     * Splits the picked archives into accepted and rejected, stores the counts and message for
     * later use, and either dispatches the add task and returns true, or shows the failure summary
     * at once and returns false when all were rejected.
     */
    private boolean checkEvalObjectAndSave(DynamicObject[] perfFileDynObjArr) {
        //验证每个人是否已加入考核活动，如果已加入提提示用户人员XX已加入考核活动
        DynamicObject curActivityDynObj = getCurActivity();
        // 添加考核异常信息收集工具
        StringBuilder errorMessage = new StringBuilder();
        // Filled by checkPerfFile with the accepted archive objects; the returned int counts the
        // rejected ones.
        DynamicObjectCollection successList = new DynamicObjectCollection();
        int fail = this.checkPerfFile(perfFileDynObjArr, curActivityDynObj, errorMessage, successList);
        // 缓存本次待加入的档案id
        List<String> existPerfileIds =new ArrayList<>();
        // Ids are read as strings, so the JSON written below is a list of strings, which
        // showJoinInForm parses back into Longs.
        successList.stream().forEach(data -> existPerfileIds.add(data.getString("id")));
        if (existPerfileIds.size()>0) {
            // Cached in this view's page cache and in the shared cache for the activity with a
            // timeout of 60 * 10, so a picker reopened during the task leaves these archives out.
            String json = JSON.toJSONString(existPerfileIds);
            getView().getPageCache().put("existIds", json);
            DistributeSessionlessCache cache =
                    CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
            cache.put("existIds" + this.getView().getFormShowParameter().getCustomParam("activity"), json,60 * 10);
        }

        // Counts go to both the parent's page cache and its custom parameters: the task callback
        // reads the cache, the immediate message below reads the parameters.
        IFormView parentView = this.getView().getParentView();
        Map<String, String> result = new HashMap<>();
        result.put(SUCCESS_LIST  , String.valueOf(successList.size()));
        result.put(FAILED_LIST  , String.valueOf(fail));
        result.put("all", String.valueOf(perfFileDynObjArr.length));
        result.put("errorMessage", errorMessage.toString());
        // The cache entries for the same keys are replaced; for example, 5 picked with 2 accepted
        // stores success "2", failed "3", all "5".
        this.getView().getParentView().getPageCache().put(result);
        parentView.getFormShowParameter().getCustomParams().putAll(result);
        if (successList.size() != 0) {
            // A non-empty accepted list always dispatches, and then no message appears here; the
            // summary comes from the ADD_PERFFILE_OBJ callback.
            Map<String, Object> params = new HashMap<>(16);
            params.put("activity_id", curActivityDynObj.getLong("id"));
            // 异步执行添加评估对象定时任务
            params.put("success_list", successList.stream().map(data -> data.getLong("id")).collect(Collectors.toList()));
            // ActivityAddActObjTask gets the activity id and the accepted archive ids; its
            // completion returns under ADD_PERFFILE_OBJ.
            ActivityDispatchUtils.dispatch(this,params, ActivityAddActObjTask.class.getName(), ResManager.loadKDString("添加评估对象", "EvalObjectJoinedList_7", "opmc-epa-formplugin", new Object[0]),
                    true, ADD_PERFFILE_OBJ);
        } else if (fail > 0){
            // Reached only when nothing was accepted and at least one pick failed, so the
            // two-count form below is the one used.
            String title = "";
            if (successList.size() > 0) {
                title = ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。", "EvalObjectJoinedList_11", "opmc-epa-formplugin",
                        new Object[]{parentView.getFormShowParameter().getCustomParam("all"), parentView.getFormShowParameter().getCustomParam(SUCCESS_LIST), parentView.getFormShowParameter().getCustomParam(FAILED_LIST)});
            } else {
                title = ResManager.loadKDString("共选择数据条数：{0}，失败：{1}。", "EvalObjectJoinedList_16", "opmc-epa-formplugin",
                    new Object[]{parentView.getFormShowParameter().getCustomParam("all"), parentView.getFormShowParameter().getCustomParam(FAILED_LIST)});
            }
            // The message is shown on the parent view with the collected reasons as details.
            parentView.showMessage(title, (String) parentView.getFormShowParameter().getCustomParam("errorMessage"), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
            return false;
        }
        // Also returned when the selection was empty, with no task and no message.
        return true;
    }

    private int checkPerfFile(DynamicObject[] perfFileDynObjArr, DynamicObject curActivityDynObj,
            StringBuilder errorMessage, DynamicObjectCollection successList) {
        // Archives already in the activity are rejected first, before the status check.
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivityDynObj);
        curActivityDynObj.getDate("periodstartdate");
        curActivityDynObj.getDate("periodenddate");
        int fail = 0;
        // Each archive is rejected for at most one reason, so fail plus accepted always equals the
        // number of inputs; for example, 5 inputs, 2 already joined and 1 with archivesstatus "2"
        // give fail 3 and 2 accepted.
        for ( DynamicObject object : perfFileDynObjArr) {
            long perfFileId = object.getLong("id");
            boolean joinedObj = joinedObjIds.contains(perfFileId);
            if (joinedObj) {
                recordNotExistValidateMessage(object, errorMessage);
                fail++;
            } else if (HRStringUtils.equals(object.getString("archivesstatus"), "2")) {
                // 绩效档案已停止考核时不能加入考核
                recordPerfileStopMessage(object, errorMessage);
                fail++;
            } else {
                // Accepted objects keep the fields loaded in closedCallBack, including their id.
                successList.add(object);
            }
        }
        return fail;
    }

    /**
     * Appends one line per rejected archive with its person's name and number; a newline is added
     * only once the builder holds text, so the first entry has no leading break.
     */
    private void recordNotExistValidateMessage(DynamicObject object, StringBuilder message) {
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        message.append(ResManager.loadKDString("{0}（{1}）：数据不存在或已加入考核活动。", "EvalObjectJoinedList_12", "opmc-epa-formplugin",
                new Object[]{object.getDynamicObject("person").getString("name"), object.getDynamicObject("person").getString("number")}));
    }

    /**
     * Gives the return data as a map when it is one and null otherwise, so the caller's single
     * null check covers both a missing result and a result of another type.
     */
    private Map<String, Object> getReturnMap(Object returnData) {
        if (returnData == null) {
            return null;
        }
        if (returnData instanceof Map<?, ?>) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            return result;
        }
        return null;
    }

    /**
     * Rewrites the workflow of each object whose activity is waiting or executing and whose
     * assessment status is JOINED; other objects keep their data.
     */
    private void updateEvalObjFlowInfo(Map<String, Object> returnMap, DynamicObject[] evaluationObjects) {
        for (DynamicObject evaluationObj : evaluationObjects) {
            String activityStatus = evaluationObj.getString("activity.activitystatus");
            String assessStatus = evaluationObj.getString("assessstaus");
            if (this.isExecute(activityStatus) && HRStringUtils.equals(AssessStausEnum.JOINED.getStatus(), assessStatus)) {
                // 更新评估工作流分录
                evaluationObj.set("evalflow", returnMap.values().toArray()[0]);
                // The entry is cleared first, so old workflow rows are dropped rather than mixed
                // with the new ones.
                DynamicObjectCollection evalFlowEntry = evaluationObj.getDynamicObjectCollection("evalflowentry");
                evalFlowEntry.clear();
                WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
                // The workflow is loaded again for every qualifying object; each of its
                // entryentity rows adds one evalflowentry row with the same flowdefproc.
                DynamicObject workflow = workFlowEntityService.loadSingle(returnMap.values().toArray()[0]);
                DynamicObjectCollection workflowDynamicObjectCollection = workflow.getDynamicObjectCollection("entryentity");
                for (DynamicObject workflowDy : workflowDynamicObjectCollection) {
                    DynamicObject evalFlow = evalFlowEntry.addNew();
                    evalFlow.set("evalflowdef", workflowDy.getLong("flowdefproc"));
                }
            }
        }
    }

    /**
     * True for the waiting-to-start and executing activity states; a null status matches neither.
     */
    private boolean isExecute(String activityStatus) {
        return HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus) || HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), activityStatus);
    }

    // 记录绩效档案已停止考核的提示信息
    private void recordPerfileStopMessage(DynamicObject object, StringBuilder message) {
        // Same line-joining rule as recordNotExistValidateMessage, so the reasons of both kinds
        // share one newline-separated message.
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        message.append(ResManager.loadKDString("{0}（{1}）：绩效档案已“停止考核”。", "EvalObjectJoinedList_14", "opmc-epa-formplugin",
                new Object[]{object.getDynamicObject("person").getString("name"), object.getDynamicObject("person").getString("number")}));
    }


}
