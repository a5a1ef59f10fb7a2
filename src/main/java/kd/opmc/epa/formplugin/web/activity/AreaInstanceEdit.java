/*
 * Base form plugin for an edit page whose grid "entryentity" lists the indicators of one area
 * instance; subclasses supply the indicator detail page id and the workflow task id. User-started
 * add and reference operations are cancelled and replaced by modal forms: a detail form, or a
 * tree-list F7 that picks an indicator and then reopens the detail form in reference mode. Each
 * opened form is built from this view's own custom params plus "currentNodeId" from the parent
 * view's page cache, and a close callback routes its outcome back through closedCallBack. Every
 * opening first passes getParentViewPageCache, which returns null when the view chain is stale,
 * and then a permission check whose extension point may skip the rest of the check. A non-null
 * task id makes every operation first check that the task is still live, and it grants hasRight on
 * the forms opened.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.common.enums.assessrule.ConsistentWithaAreaEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService;
import kd.opmc.epa.formplugin.web.activity.extpoint.impl.AreaIndicatorPermissionServiceImpl;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * Registers itself as the grid's hyperlink listener in initialize, so a click on an indicator name
 * opens that indicator's detail form.
 */
public abstract class AreaInstanceEdit extends HRDataBaseEdit implements HyperLinkClickListener, BeforeF7SelectListener {
    /**
     * These keys serve both as form operation keys and, for add, edit and ref, as close callback
     * action ids, so the switch statements and closedCallBack must stay in step with them.
     */
    protected static final String DELETE_INDICATOR = "deleteindicator";
    protected static final String ADD_INDICATOR = "addindicator";
    protected static final String EDIT_INDICATOR = "editindicator";
    protected static final String REF_INDICATOR = "refindicator";

    @Override
    public void initialize() {
        super.initialize();
        // The grid must exist on every subclass form under the key "entryentity", because
        // hyperLinkClick, buildIndicatorForm and showIndicatorF7 all read rows from it.
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Checked before the operation key is examined, so an expired or inactive task blocks
        // every operation, save and refresh included, not just the indicator ones.
        Long taskId = getTaskId();
        if (taskId != null) {
            // 判断任务是否失效
            FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = new FlowRuProcApplicationService();
            String taskStatus = FLOW_RU_PROC_APPLICATION_SERVICE.getTaskStatus(taskId);
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())
                || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())) {
                args.setCancel(true);
                getView().showErrorNotification(
                    ResManager.loadKDString("任务已失效。", "AreaInstanceEdit_11", "opmc-epa-formplugin", new Object[0]));
                // Returning here skips the switch, so no indicator form is opened once the
                // operation is cancelled.
                return;
            }
        }
        FormOperate formOperate = (FormOperate)args.getSource();
        // The option is read as a string with the default "false", so only an explicit "true" set
        // by a caller that invokes the operation counts as a programmatic call.
        String systemInvoke = formOperate.getOption().getVariableValue("systeminvoke", "false");
        switch (formOperate.getOperateKey()) {
            case ADD_INDICATOR:
                // 若是系统调用新增则放过
                if (HRStringUtils.equals(systemInvoke, "true")) {
                    // A programmatic add leaves args uncancelled and runs as a normal operation;
                    // only a user-started add is turned into the detail form below.
                    break;
                }
                showIndicatorView(OperationStatus.ADDNEW, null);
                // Cancelling stops the platform's own add; the row is created in the modal form,
                // and its close triggers a refresh through the ADD_INDICATOR callback.
                args.setCancel(true);

                break;
            case REF_INDICATOR:
                // The F7 picker replaces the operation outright; the selection comes back in
                // closedCallBack under REF_INDICATOR.
                showIndicatorF7();
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // The flag is set by invokeSaveOp, so the save started after a delete runs without a
        // second success message. It is cleared on first use, which keeps later user-started saves
        // showing their messages.
        String isInvokeOperation = getView().getPageCache().get("isInvokeOperation");
        if (HRStringUtils.equals("true", isInvokeOperation) && operationResult != null) {
            operationResult.setShowMessage(false);
            getView().getPageCache().remove("isInvokeOperation");
        }
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // After a delete the model is saved through invokeSaveOp and then reloaded, so the
            // grid matches the stored data without the user pressing save.
            case DELETE_INDICATOR:
                invokeSaveOp();
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * The flag must go into the page cache before the save is invoked, because afterDoOperation
     * for that save reads it to suppress the message.
     */
    protected void invokeSaveOp() {
        getView().getPageCache().put("isInvokeOperation", "true");
        getView().invokeOperation("save");

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only the F7 callback opens a new form; every other action id, such as add, edit or the
        // page id used by showTobeFormulateIndicatorView, leads to the refresh branch.
        if (HRStringUtils.equals(actionId, REF_INDICATOR)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
            // A null or empty selection, as when the picker is closed without choosing, does
            // nothing. The picker is single-select, so only row 0 is used.
            if (null != selectedRows && selectedRows.size() > 0) {
                // 引用模式界面
                Long indicatorId = (Long)selectedRows.get(0).getPrimaryKeyValue();
                // The chosen indicator is passed as refIndicatorId, and the detail form opens in
                // ADDNEW status to create a new row from it.
                showIndicatorViewForRef(indicatorId);
            }
        } else {
            // Any other closed form may have changed indicator rows, so this view reloads whatever
            // the form's result was.
            getView().invokeOperation("refresh");
            String scoreCalcWay = (String)getView().getFormShowParameter().getCustomParam("scorecalcway");
            // Under average-weight calculation, a change in one area affects the other norm areas,
            // so their views are refreshed too.
            if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                // The parent view's page cache holds a JSON array of page ids under
                // "normareapageids"; when it is absent there is nothing to refresh.
                String resultStr = getView().getParentView().getPageCache().get("normareapageids");
                if (HRStringUtils.isEmpty(resultStr)) {
                    return;
                }
                List<String> normAreaPageIds = (List<String>)JSON.parseObject(resultStr, List.class);
                for (String normAreaPageId : normAreaPageIds) {
                    IFormView normAreaView = getView().getView(normAreaPageId);
                    normAreaView.invokeOperation("refresh");
                    // Each sibling view is a different page, so its refresh must be pushed to the
                    // client through sendFormAction from this view.
                    getView().sendFormAction(normAreaView);
                }
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Only the two name columns act as links; clicks in other hyperlink columns are ignored.
        if (!HRStringUtils.equals(fieldName, "indctrname") && !HRStringUtils.equals(fieldName, "keyactname")) {
            return;
        }
        int rowIndex = event.getRowIndex();
        DynamicObject dynamicObject = (DynamicObject)getModel().getEntryEntity("entryentity").get(rowIndex);
        // The row's primary key is taken as the indicator id, and the detail form opens in this
        // page's own status. Only ADDNEW and EDIT get a close callback in buildIndicatorForm, so
        // closing a view-mode detail causes no refresh.
        Long IndicatorId = (Long)dynamicObject.getPkValue();
        showIndicatorView(getView().getFormShowParameter().getStatus(), IndicatorId);
    }

    /**
     * 检查：考核活动、执行过程管理
     */
    protected boolean checkActivityPermission() {
        // 关联行业权限专案
        AreaIndicatorPermissionService areaIndicatorPermissionService = new AreaIndicatorPermissionServiceImpl();
        // The proxy wraps the default implementation with any registered extension of
        // skipAreaIndicatorPermission.
        HRPluginProxy<AreaIndicatorPermissionService> proxy = HRPlugInProxyFactory.create(areaIndicatorPermissionService,
            AreaIndicatorPermissionService.class,
            "kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService#skipAreaIndicatorPermission",
            (PluginFilter)null);
        List<Boolean> results =
            proxy.callReplaceIfPresent(validate -> validate.skipAreaIndicatorPermission(getView()));
        // 若有一个true，表示跳过行业权限专案后续判断
        if (null != results && !results.isEmpty() && null != results.get(0) && results.get(0)) {
            return true;
        }

        // 强制校验权限场景：传入了 from 参数
        if (!HRObjectUtils.isEmpty(getView().getFormShowParameter().getCustomParam("from"))) {
            // The permission ids are passed as they stand; a failure shows an error notification
            // and returns false so the caller stops opening the form.
            boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
            if (!isPass) {
                getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                    "AreaInstanceEdit_0", "opmc-epa-formplugin", new Object[0]));
            }
            return isPass;
        }

        return true;
    }

    /**
     * 检查：考核活动、执行过程管理（不区分来源）
     */
    protected boolean checkGroupActivityPermission() {
        // 关联行业权限专案
        AreaIndicatorPermissionService areaIndicatorPermissionService = new AreaIndicatorPermissionServiceImpl();
        HRPluginProxy<AreaIndicatorPermissionService> proxy = HRPlugInProxyFactory.create(areaIndicatorPermissionService,
            AreaIndicatorPermissionService.class,
            "kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService#skipAreaIndicatorPermission",
            (PluginFilter)null);
        List<Boolean> results =
            proxy.callReplaceIfPresent(validate -> validate.skipAreaIndicatorPermission(getView()));
        // 若有一个true，表示跳过行业权限专案后续判断
        if (null != results && !results.isEmpty() && null != results.get(0) && results.get(0)) {
            return true;
        }

        // Unlike checkActivityPermission, the permission is checked whatever the "from" param
        // holds, once no extension has asked to skip it.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                "AreaInstanceEdit_0", "opmc-epa-formplugin", new Object[0]));
        }
        return isPass;
    }

    /**
     * 考核活动、执行过程管理
     */
    protected boolean checkHyActivityPermission(String indicatorPageId) {
        // 关联行业权限专案
        AreaIndicatorPermissionService areaIndicatorPermissionService = new AreaIndicatorPermissionServiceImpl();
        HRPluginProxy<AreaIndicatorPermissionService> proxy = HRPlugInProxyFactory.create(areaIndicatorPermissionService,
            AreaIndicatorPermissionService.class,
            "kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService#skipAreaIndicatorPermission",
            (PluginFilter)null);
        List<Boolean> results =
            proxy.callReplaceIfPresent(validate -> validate.skipAreaIndicatorPermission(getView()));
        // 若有一个true，表示跳过行业权限专案后续判断
        if (null != results && !results.isEmpty() && null != results.get(0) && results.get(0)) {
            return true;
        }


        // 强制校验权限场景： 传入了 from 参数 或 三个特定的指标录入页面
        if (!HRStringUtils.equals(indicatorPageId, "epa_genareaindicator")
            && !HRStringUtils.equals(indicatorPageId, "epa_addsubareaind")
            && !HRStringUtils.equals(indicatorPageId, "epa_attachareaind")
            && HRObjectUtils.isEmpty(getView().getFormShowParameter().getCustomParam("from"))) {
            return true;
        }
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                "AreaInstanceEdit_0", "opmc-epa-formplugin", new Object[0]));
        }
        return isPass;
    }

    /**
     * 指标详情界面跳转逻辑
     *
     * @param status 界面状态
     * @param pkValue 指标id
     */
    protected void showIndicatorView(OperationStatus status, Long pkValue) {
        // A null cache means getParentViewPageCache found the view chain broken and has already
        // asked the user to close, so nothing opens.
        if (ObjectUtils.isEmpty(getParentViewPageCache())) {
            return;
        }

        String indicatorPageId = getIndicatorPageId();
        // The show parameter is built before the permission check and is discarded if the check
        // fails; building it reads the parent view's page cache, so the parent view must exist.
        BaseShowParameter showParameter = buildIndicatorForm(status, pkValue, indicatorPageId, null);
        // 校验权限
        if (!checkHyActivityPermission(indicatorPageId)) {
            return;
        }
        getView().showForm(showParameter);
    }

    /**
     * 跳转引用模式指标详情界面
     *
     * @param refIndicatorId 被引用的指标id
     */
    protected void showIndicatorViewForRef(Long refIndicatorId) {
        if (ObjectUtils.isEmpty(getParentViewPageCache())) {
            return;
        }

        String indicatorPageId = getIndicatorPageId();
        // Reference mode always opens in ADDNEW with no pk; the source indicator reaches the
        // detail form only through the "refIndicatorId" custom param.
        BaseShowParameter showParameter =
            buildIndicatorForm(OperationStatus.ADDNEW, null, indicatorPageId, refIndicatorId);
        // 校验权限
        if (!checkHyActivityPermission(indicatorPageId)) {
            return;
        }
        getView().showForm(showParameter);
    }

    /**
     * 构建指标界面
     *
     * @param status 界面状态
     * @param pkValue 界面id
     * @param indicatorPageId 指标界面pageId
     */
    protected BaseShowParameter buildIndicatorForm(OperationStatus status, Long pkValue, String indicatorPageId,
        Long refIndicatorId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(indicatorPageId);
        showParameter.setStatus(status);
        // A new indicator has no primary key yet, so pkValue is applied only for other statuses
        // and is ignored on add.
        if (OperationStatus.ADDNEW != status) {
            showParameter.setPkId(pkValue);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // ADDNEW closes back under ADD_INDICATOR and EDIT under EDIT_INDICATOR; any other status,
        // such as VIEW, gets no callback, so closing it triggers no refresh here.
        if (OperationStatus.ADDNEW == status) {
            showParameter.setCloseCallBack(new CloseCallBack(this, ADD_INDICATOR));
        }
        if (OperationStatus.EDIT == status) {
            showParameter.setCloseCallBack(new CloseCallBack(this, EDIT_INDICATOR));
        }
        // The current area instance's pk and the caller's scheme and scoring params are forwarded
        // unchanged, so the detail form sees the same settings this view was opened with.
        showParameter.setCustomParam("instanceid", getModel().getDataEntity().getPkValue());
        Long confId = (Long)this.getView().getFormShowParameter().getCustomParam("confid");
        showParameter.setCustomParam("confid", confId);
        showParameter.setCustomParam("obj_id",
            this.getView().getFormShowParameter().getCustomParam("obj_id"));

        showParameter.setCustomParam("taskId",
            this.getView().getFormShowParameter().getCustomParam("taskId"));
        // Unlike the other params, the workflow node id comes from the parent view's page cache,
        // not from this view's show parameter.
        showParameter.setCustomParam("currentNodeId", this.getView().getParentView().getPageCache().get("currentNodeId"));
        // 是否区域指标权重是否可控
        showParameter.setCustomParam("isIndWeightCtrl",
            this.getView().getFormShowParameter().getCustomParam("isIndWeightCtrl"));

        showParameter.setCustomParam("numaccuracy",
            this.getView().getFormShowParameter().getCustomParam("numaccuracy"));
        showParameter.setCustomParam("evasumlimit",
            this.getView().getFormShowParameter().getCustomParam("evasumlimit"));
        showParameter.setCustomParam("limitmaxratio",
            this.getView().getFormShowParameter().getCustomParam("limitmaxratio"));
        showParameter.setCustomParam("indicatorgroup",
            this.getView().getFormShowParameter().getCustomParam("indicatorgroup"));

        showParameter.setCustomParam("scoresystem",
            this.getView().getFormShowParameter().getCustomParam("scoresystem"));

        showParameter.setCustomParam("scorecalcway",
            this.getView().getFormShowParameter().getCustomParam("scorecalcway"));
        showParameter.setCustomParam("consistentwitharea",
            this.getView().getFormShowParameter().getCustomParam("consistentwitharea"));

        showParameter.setCustomParam("refIndicatorId", refIndicatorId);

        // Field permission settings are derived from this view's show parameter and passed as a
        // list of ContentFieldEntryEvaDto.
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtoList =
            ObjEvaluationUtils.getPermFieldSetting(this.getView().getFormShowParameter());
        showParameter.setCustomParam("fieldEntryEvaDtoList", fieldEntryEvaDtoList);
        // The current grid row count is passed as "indReqSize"; it counts loaded rows, including
        // ones not yet saved.
        showParameter.setCustomParam("indReqSize", this.getModel().getEntryEntity("entryentity").size());

        if (this.getTaskId() != null) {
            // A form opened from a workflow task gets hasRight, so it is not blocked by the normal
            // function permission check.
            showParameter.setHasRight(true);
        }
        return showParameter;
    }

    /**
     * 引用指标F7
     */
    protected void showIndicatorF7() {
        if (ObjectUtils.isEmpty(getParentViewPageCache())) {
            return;
        }
        // The permission check uses the F7 entity id, so it enforces permission only when "from"
        // is set.
        String indicatorPageId = "pbs_indicator_f7";
        // 校验权限
        if (!checkHyActivityPermission(indicatorPageId)) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        // A tree-list F7 shows indicator libraries in the tree and the indicators of
        // pbs_indicator_f7 in the list, each filtered separately below.
        showParameter.setFormId("bos_treelistF7");
        showParameter.setBillFormId(indicatorPageId);

        // Lookup mode returns the selected rows to closedCallBack as a ListSelectedRowCollection.
        showParameter.setLookUp(Boolean.TRUE);

        CloseCallBack closeCallBack = new CloseCallBack(this, REF_INDICATOR);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("860");
        styleCss.setHeight("600");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setCustomParam("instanceid", getModel().getDataEntity().getPkValue());
        Long confId = (Long)this.getView().getFormShowParameter().getCustomParam("confid");
        showParameter.setCustomParam("confid", confId);
        showParameter.setCustomParam("obj_id",
            this.getView().getFormShowParameter().getCustomParam("obj_id"));

        showParameter.setCustomParam("taskId",
            this.getView().getFormShowParameter().getCustomParam("taskId"));
        showParameter.setCustomParam("currentNodeId", this.getView().getParentView().getPageCache().get("currentNodeId"));
        showParameter.setCustomParam("numaccuracy",
            this.getView().getFormShowParameter().getCustomParam("numaccuracy"));
        showParameter.setCustomParam("evasumlimit",
            this.getView().getFormShowParameter().getCustomParam("evasumlimit"));
        showParameter.setCustomParam("limitmaxratio",
            this.getView().getFormShowParameter().getCustomParam("limitmaxratio"));
        showParameter.setCustomParam("indicatorgroup",
            this.getView().getFormShowParameter().getCustomParam("indicatorgroup"));

        showParameter.setCustomParam("scoresystem",
            this.getView().getFormShowParameter().getCustomParam("scoresystem"));

        List<ContentFieldEntryEvaDto> fieldEntryEvaDtoList =
            ObjEvaluationUtils.getPermFieldSetting(this.getView().getFormShowParameter());
        showParameter.setCustomParam("fieldEntryEvaDtoList", fieldEntryEvaDtoList);
        showParameter.setCustomParam("indReqSize", this.getModel().getEntryEntity("entryentity").size());

        IndicatorGroupEntityService indicatorGroupEntityService = new IndicatorGroupEntityService();
        // The parent form's id decides where the activity and evaluated-object data come from; for
        // any other parent, activityId stays 0 and only the activity-level filters are built.
        String formId = this.getView().getParentView().getFormShowParameter().getFormId();

        Long activityId = 0L;
        Long actEvaObjId = 0L;
        Long affiliateadminorgId = 0L;
        Long perffilepositionId = 0L;
        Long perffilejobId = 0L;
        boolean isIndicatorFill = false;
        List<String> evaObjOrgStructnumberS = new ArrayList<>(10);
        String evaObjOrgNumber = "";
        if (formId.equals("epa_indicator_single")) {// 区域指标录入界面
            // On the area indicator entry page, the parent's data entity is the activity
            // evaluation object, queried once for its activity, admin org, position, job and org
            // struct numbers.
            actEvaObjId = (Long)this.getView().getParentView().getModel().getDataEntity().getPkValue();
            QFilter actEvaObjFilter = new QFilter("id", "=", actEvaObjId);
            ActivityEvaluationObjectEntityService actEvaluObjectEntityService =
                new ActivityEvaluationObjectEntityService();
            DynamicObject actEvaObjDyn = actEvaluObjectEntityService.queryOriginalOne(
                "activity.id,affiliateadminorg.id,perffile.position.id,perffile.job.id,affiliateadminorg.structlongnumber,affiliateadminorg.structnumber",
                actEvaObjFilter);
            activityId = actEvaObjDyn.getLong("activity.id");
            affiliateadminorgId = actEvaObjDyn.getLong("affiliateadminorg.id");
            // The struct long number is split on "!" into its segments, which are used below as
            // the ancestor chain of the evaluated object's org.
            evaObjOrgStructnumberS =
                Arrays.asList(actEvaObjDyn.getString("affiliateadminorg.structlongnumber").split("!"));
            evaObjOrgNumber = actEvaObjDyn.getString("affiliateadminorg.structnumber");
            perffilepositionId = actEvaObjDyn.getLong("perffile.position.id");
            perffilejobId = actEvaObjDyn.getLong("perffile.job.id");
            // Set only here, so the extra org, position and job matching below applies only when
            // the parent is the area indicator entry page.
            isIndicatorFill = Boolean.TRUE;
        } else if (formId.equals("epa_indicatorgroup")) {
            Long groupId = (Long)this.getView().getParentView().getModel().getDataEntity().getPkValue();
            // For an indicator group parent, the parent's pk is the area instance id, and the
            // activity is looked up from it.
            activityId = indicatorGroupEntityService.getActivityIdByAreainstanceId(groupId);
        }

        // Element 0 is the activity admin org's long number and element 1 its own struct number.
        String[] activityDetails =
            activityAdminOrgNumbers(activityId, "epa_activity", "adminorg.structlongnumber", "adminorg.structnumber");
        List<String> longNumbers = Arrays.asList(activityDetails[0].split("!"));
        String number = activityDetails[1];
        // 设置树形F7指标库过滤条件
        QFilter indicatorLibFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);
        // 设置列表F7的指标过滤条件
        QFilter indicatorFilter = new QFilter("indicatorlib.orgentryentity.orgbasedata.structnumber", "=", number);
        // Each other segment of the chain is ORed in only with the contain-lower flag "1". For
        // example, with a long number of "A!B!C" and number "C", the match is org C, or A with
        // contain-lower, or B with contain-lower.
        longNumbers.forEach(data -> {
            if (!HRStringUtils.equalsIgnoreCase(data, number)) {
                QFilter qFilter1 = new QFilter("orgentryentity.orgbasedata.structnumber", "=", data);
                qFilter1.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                indicatorLibFilter.or(qFilter1);
                QFilter qFilter2 = new QFilter("indicatorlib.orgentryentity.orgbasedata.structnumber", "=", data);
                qFilter2.and(new QFilter("indicatorlib.orgentryentity.iscontainlower", "=", "1"));
                indicatorFilter.or(qFilter2);
            }
        });
        if (isIndicatorFill) { // 区域指标录入：领用指标中的适应组织和手工填写指标中的考核对象行政组织一致 岗位或岗位族和任职的岗位或岗位族相匹配
            // Indicators whose org1 field includes the evaluated object's org match, and so do
            // those with no org1 value.
            QFilter orgFilter = new QFilter("org1.fbasedataid.id", "in", affiliateadminorgId);
            orgFilter.or("org1.fbasedataid.id", "=", null);
            // Built the same way as the activity chain, but from the evaluated object's own org,
            // so libraries must also cover that org directly or through a contain-lower ancestor.
            QFilter evaObjAdminOrgFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", evaObjOrgNumber);
            String finalEvaObjOrgNumber = evaObjOrgNumber;
            evaObjOrgStructnumberS.forEach(evaobjOrgStructnumber -> {
                if (!HRStringUtils.equalsIgnoreCase(evaobjOrgStructnumber, finalEvaObjOrgNumber)) {
                    QFilter evaObjFilter =
                        new QFilter("orgentryentity.orgbasedata.structnumber", "=", evaobjOrgStructnumber);
                    evaObjFilter.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                    evaObjAdminOrgFilter.or(evaObjFilter);
                }
            });
            // The position and job filters also let an empty value match, so indicators with no
            // object scope or assess group stay selectable.
            QFilter positionFilter = new QFilter("objectscope.fbasedataid.id", "in", perffilepositionId);
            positionFilter.or("objectscope.fbasedataid.id", "=", null);
            QFilter jobFilter = new QFilter("assessgroup.fbasedataid.id", "in", perffilejobId);
            jobFilter.or("assessgroup.fbasedataid.id", "=", null);
            indicatorLibFilter.and(evaObjAdminOrgFilter);
            indicatorFilter.and(orgFilter).and(positionFilter).and(jobFilter);
        }
        // Libraries must have status "C" and be enabled, while indicators need only be enabled;
        // both conditions are ANDed onto the whole OR chain built above.
        indicatorLibFilter.and(new QFilter("status", "=", "C"));
        indicatorLibFilter.and(new QFilter("enable", "=", "1"));
        indicatorFilter.and(new QFilter("enable", "=", "1"));
        // The indicator filter goes to the list and the library filter to the tree, matching the
        // field prefixes used when each was built.
        showParameter.getListFilterParameter().getQFilters().add(indicatorFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(indicatorLibFilter);
        showParameter.setMultiSelect(false);
        String title = ResManager.loadKDString("请选择指标", "AreaInstanceEdit_10", "opmc-epa-formplugin", new Object[0]);
        showParameter.setCaption(title);
        if (this.getTaskId() != null) {
            showParameter.setHasRight(true);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Loads one record of the given entity by id and returns its long number and number fields in
     * that order.
     */
    private String[] activityAdminOrgNumbers(Long id, String entityType, String longNumberField, String numberField) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType);
        DynamicObject dyn = hrBaseServiceHelper.queryOne(id);
        if (dyn == null) {
            return new String[] {"", ""};
        }
        return new String[] {dyn.getString(longNumberField), dyn.getString(numberField)};
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (HRStringUtils.equalsIgnoreCase("indctrtype", fieldKey)) {
        }
    }

    /**
     * 维护待制定指标
     *
     * @param status 界面状态
     * @param pkValue 指标id
     * @param showFrom 打开来源
     */
    protected void showTobeFormulateIndicatorView(OperationStatus status, Long pkValue, String showFrom) {
        // 校验权限
        if (!checkActivityPermission()) {
            return;
        }
        // Called by subclasses; it uses checkActivityPermission, so the permission is enforced
        // only when this view itself was opened with a "from" param.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(getIndicatorPageId());
        showParameter.setStatus(status);
        if (OperationStatus.ADDNEW != status) {
            showParameter.setPkId(pkValue);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is the detail page id, not one of the indicator keys, so closedCallBack
        // sends it to the refresh branch.
        showParameter.setCloseCallBack(new CloseCallBack(this, getIndicatorPageId()));
        showParameter.setCustomParam("instanceid", getModel().getDataEntity().getPkValue());
        // 方案ID
        Long confId = (Long)this.getView().getFormShowParameter().getCustomParam("confid");
        showParameter.setCustomParam("confid", confId);
        // 单据id
        showParameter.setCustomParam("obj_id",
            this.getView().getFormShowParameter().getCustomParam("obj_id"));
        // 是否区域指标权重是否可控
        showParameter.setCustomParam("isIndWeightCtrl",
            this.getView().getFormShowParameter().getCustomParam("isIndWeightCtrl"));
        // 任务id
        showParameter.setCustomParam("taskId",
            this.getView().getFormShowParameter().getCustomParam("taskId"));
        // 节点
        showParameter.setCustomParam("currentNodeId",
            this.getView().getParentView().getPageCache().get("currentNodeId"));

        showParameter.setCustomParam("numaccuracy",
            this.getView().getFormShowParameter().getCustomParam("numaccuracy"));
        showParameter.setCustomParam("evasumlimit",
            this.getView().getFormShowParameter().getCustomParam("evasumlimit"));
        showParameter.setCustomParam("limitmaxratio",
            this.getView().getFormShowParameter().getCustomParam("limitmaxratio"));
        showParameter.setCustomParam("scoresystem",
            this.getView().getFormShowParameter().getCustomParam("scoresystem"));
        // 指标录入数量
        showParameter.setCustomParam("indReqSize", getModel().getEntryEntity("entryentity").size());
        // The caller's source is passed on as "from", so permission checks run from the opened
        // form also see a "from" param.
        showParameter.setCustomParam("from", showFrom);
        // Set whatever the task id is, unlike buildIndicatorForm and showIndicatorF7, which set it
        // only when a task id exists.
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    /**
     * Form id of the modal detail page that subclasses open for add, edit, view and reference.
     */
    protected abstract String getIndicatorPageId();

    /**
     * Workflow task id, or null when the page is not opened from a task; null skips the expiry
     * check and the hasRight grants.
     */
    protected abstract Long getTaskId();

    /**
     * Returns a cache for callers to check, not for its content: null means stop. It assumes this
     * view has a parent view and walks up from it.
     */
    protected IPageCache getParentViewPageCache() {
        String isunittest = (String)getView().getFormShowParameter().getCustomParam("isunittest");
        // A non-empty "isunittest" param short-circuits the view-chain lookup and uses this view's
        // own cache.
        if (!HRStringUtils.isEmpty(isunittest)) {
            return getView().getPageCache();
        }
        IFormView tobeFormulateView = this.getView().getParentView().getParentView();
        String formId = tobeFormulateView == null ? null : tobeFormulateView.getFormShowParameter().getFormId();
        // When the grandparent is the indicator message page, no deeper chain is required and this
        // view's own cache is used.
        if (HRStringUtils.equals(formId, "epa_indicatormsg")) {
            return getView().getPageCache();
        }
        IFormView parentView = tobeFormulateView == null ? null : tobeFormulateView.getParentView();
        // A missing great-grandparent means the process-management page that opened the chain is
        // gone, unless the page was opened from a platform task with "isFromPlatformTask" set to
        // "1".
        if (parentView == null) {
            String isFromPlatformTask =
                (String)getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            if ("1".equals(isFromPlatformTask)) {
                return getView().getPageCache();
            }
            // The confirm dialog's answer arrives in confirmCallBack under "closeView"; returning
            // null makes every caller abort.
            this.getView().showConfirm(
                ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "AreaInstanceEdit_1",
                    "opmc-epa-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return null;
        }

        return parentView.getPageCache();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only Yes acts; it closes the view two levels up, which holds the stale chain, and
            // pushes the close to the client through sendFormAction. A missing view on the way is
            // skipped without error.
            if (MessageBoxResult.Yes == result) {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    IFormView parentView1 = parentView.getParentView();
                    if (parentView1 != null) {
                        parentView1.close();
                        getView().sendFormAction(parentView1);
                    }
                }
            }
            return;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 未启用指标库引用或查看状态时，隐藏引用按钮及分隔线
        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        // The customer parameter must equal "1" to show reference controls; in VIEW status they
        // are hidden whatever its value is.
        String isOpenIndicatorlib = perfParamConfAppService.getPerfCustomerParamConfig("EPA_ISOPENREFINDICATORLIB");
        if (!isOpenIndicatorlib.equals("1") || getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
            // The reference label, button area and spacer controls are hidden together so no empty
            // gap is left in the layout.
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"refindicatorlabel", "refbuttonap", "blanktwolabel1", "buttonap2"});
        }
    }

    /**
     * 根据强制控制设置分数区域是否可编辑
     *
     * @param conf 配置
     */
    protected void setAreaScore(DynamicObject conf) {
        // When the config forces control, the score area is locked; otherwise it is explicitly
        // re-enabled, so calling this again after a config change updates the state both ways.
        boolean isForcedControl = conf.getBoolean("isforcedcontrol");
        if (isForcedControl) {// 控制
            this.getView().setEnable(Boolean.FALSE, new String[] {"scoreflex"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"scoreflex"});
        }
    }

    /**
     * 根据强制控制设置权重区域是否可编辑，并控制评分体系显示
     *
     * @param conf 配置
     */
    protected void setAreaWeight(DynamicObject conf) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String consistentWithArea = (String)formShowParameter.getCustomParam("consistentwitharea");

        // Weight locking follows the same forced-control flag as the score area.
        boolean isForcedControl = conf.getBoolean("isforcedcontrol");
        if (isForcedControl) {// 控制
            this.getView().setEnable(Boolean.FALSE, new String[] {"weightflex"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"weightflex"});
        }
        // Only when the scoring system is not consistent with the area is the scoring system
        // shown, and then read-only; in every other case, null included, it is hidden.
        if (ConsistentWithaAreaEnum.NO.getValue().equals(consistentWithArea)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"scoresystemflex"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"scoresystem"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"scoresystemflex"});
        }
    }

    /**
     * 平均权重计算时控制评分体系显示
     *
     * @param conf 配置
     */
    protected void setAreaAvgWeight(DynamicObject conf) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String consistentWithArea = (String)formShowParameter.getCustomParam("consistentwitharea");
        // Same scoring system visibility rule as setAreaWeight, without touching weight
        // editability.
        if (ConsistentWithaAreaEnum.NO.getValue().equals(consistentWithArea)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"scoresystemflex"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"scoresystem"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"scoresystemflex"});
        }
    }

}
