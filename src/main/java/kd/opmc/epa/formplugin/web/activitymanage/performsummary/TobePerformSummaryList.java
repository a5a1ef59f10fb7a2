/*
 * Drives a list of activity evaluation objects that are waiting for result summarization. It
 * filters the rows for one activity and node, and routes each toolbar operation either to a domain
 * service or to a dialog whose close callback finishes the work. The activity id, node index and
 * previous node arrive as custom parameters of the form show parameter, and nearly every method
 * reads them afresh. Group assignment and group removal each run twice: the first pass opens a
 * picker or a confirmation and cancels, and the callback re-invokes the same operation with a flag
 * option so the second pass goes through. Export runs through the export plugin hooks, which carry
 * the activity and the selection from the page cache to the primary-key query as JSON parameters.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.utils.ListUtil;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;

public class TobePerformSummaryList extends EvalObjBaseList implements HRExportPlugin {

    /**
     * Loads the full evaluation-object records for the rows ticked in the list. dealSumCal and
     * endEvalSum hand this array to the summary domain service and use its length as the total in
     * their result title.
     */
    private DynamicObject[] getEvaluationObjects() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Keys are converted through toString and parseLong, so a primary key held as a Long or as
        // a numeric String maps to the same Long id. A non-numeric key would throw
        // NumberFormatException.
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evaluationObjects = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
        return evaluationObjects;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the group name field of the filter panel is narrowed here; every other F7 keeps
        // whatever the base class set.
        if ("mpgroup.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_mpgroup");
            // Restricts the group F7 to the epa_mpgroup rows of the current activity. When the
            // activity has no groups, the in filter below is built from an empty id list.
            DynamicObject[] groupibjs = baseServiceHelper.queryOriginalArray("id", new QFilter[]{
                    new QFilter("activity", QCP.equals, activityId)
            });
            List<Long> id = Stream.of(groupibjs).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("id", QCP.in, id));
        }


    }


    /**
     * The rows shown are the union of two sets for the activity: objects that completed the
     * previous node, and objects at assessnode 5 whose node status is in progress. For example, a
     * list opened with nodeindex 3 and prenode 2 shows objects at node 2 with COMPLETED status
     * plus objects at node 5 that are in progress.
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter preFilter = null;
        if (nodeIndex != 1) {
            // prenode is only needed when this is not the first node. It is stored as an Integer
            // and widened to Long before it is compared with assessnode.
            Long prenode = ((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")).longValue();
            preFilter = new QFilter("activity", QCP.equals, activityId).and("assessnode", QCP.equals, prenode).and("nodestatus", QCP.equals, AssessStausEnum.COMPLETED.getStatus());
        } else {
            // The first node has no previous node, so its candidates are chosen by assessstaus
            // "10" instead. The addothercycle callback gives the same value to objects added at
            // node 1.
            preFilter = new QFilter("activity", QCP.equals, activityId).and("assessstaus", QCP.equals, "10");
        }
        QFilter currFilter = new QFilter("activity", QCP.equals, activityId)
                .and("assessnode", QCP.equals, 5L)
                .and("nodestatus", QCP.equals, AssessStausEnum.HAVE_IN_HAND.getStatus());
        // or() joins the previous-node filter and the current-node filter, so one query returns
        // both sets of rows.
        QFilter unionFilter = preFilter.or(currFilter);
        filterEvent.getQFilters().add(unionFilter);
        // Sorts newest modifications first, then by the file's administrative org name and bill
        // number. beforeQueryPrimaryKeys uses the same order string, so exported rows follow the
        // list order.
        filterEvent.setOrderBy("modifytime desc,perffile.affiliateadminorg.name asc,perffile.billno  asc");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // ListUtil receives the data-provider arguments together with this activity's id before
        // the provider is created.
        ListUtil.setScoreAndLevel(args, activityId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every branch that must stop the platform operation calls args.setCancel(true). Branches
        // that only open a dialog leave the operation uncancelled.
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        IPageCache pageCache = this.getView().getPageCache();

        // These two domain services are created on every call, but only the notsummary branch uses
        // them.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        //结果汇总领域服务
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        //评估对象表单的领域服务
        ActEvalObjManageDomainService ACT_EVALOBJ_MANAGE_DOMAIN_SERVICE = new ActEvalObjManageDomainService();

        switch (operateKey) {
            //分组设置
            case "groupsettingps":
                // First pass of a two-pass flow. The first click carries no isgroupid option, so
                // the default "0" opens the group picker and cancels. closedCallBack then
                // re-invokes groupsettingps with isgroupid "1" and the chosen group; that pass
                // falls through to the real operation, and afterDoOperation refreshes the list.
                if (!"1".equals(((DefaultEntityOperate) args.getSource()).getOption().getVariableValue("isgroupid", "0"))) {
                    this.showGroupSettingPage();
                    args.setCancel(true);
                }
                break;
            //指定分组
            case "groupconf":
                // Opens the epa_groupconf dialog modally at 950 by 584 for this activity, with its
                // close tagged "indicatorgroupset".
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCustomParam("activity", activityId);
                parameter.setFormId("epa_groupconf");
                parameter.setShowTitle(true);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("584");
                inlineStyleCss.setWidth("950");
                parameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                parameter.setCloseCallBack(new CloseCallBack(this, "indicatorgroupset"));
                this.getView().showForm(parameter);
                break;
            //分组删除
            case "groupremove":
                // Same two-pass flow as group setting. Without isconfirm "1", a confirmation
                // quoting the selected row count is shown and the operation cancels. When the user
                // answers Yes, confirmCallBack re-invokes groupremove with isconfirm "1" plus
                // nodeindex and prenode.
                if (!"1".equals(((DefaultEntityOperate) args.getSource()).getOption().getVariableValue("isconfirm", "0"))) {
                    this.getView().showConfirm(ResManager.loadKDString("已选择人数：{0}，删除分组后，已使用分组汇总规则的评估对象将按考核活动的汇总规则重新计算结果，确定删除？", "TobePerformSummaryList_0", "opmc-epa-formplugin", new Object[]{this.getSelectedRows().size()}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isconfirm", this));
                    args.setCancel(true);
                    return;
                }
                break;
            //添加非本周期
            case "addothercycle":
                HRBaseServiceHelper activityService = new HRBaseServiceHelper("epa_activity");
                DynamicObject dynamicObject = activityService.queryOriginalOne("activitystatus", activityId);
                // Only the activitystatus field of the activity is read. Any value other than "30"
                // shows the error and cancels before the picker is built, so openNormalF7 and its
                // queries run only for such activities.
                if (!"30".equals(dynamicObject.getString("activitystatus"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“执行中”的考核活动才能操作此功能。", "TobePerformSummaryList_1", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The picker's close comes back through closedCallBack under "addothercycle",
                // where the chosen files become new evaluation objects.
                ListShowParameter evalobjlist = this.openNormalF7();
                this.getView().showForm(evalobjlist);
                break;
            //添加其他周期员工
            case "perfsum_addperffiile":
                // Uses the perffile-based picker instead. Its status check is in
                // addOhterCycleByPerffile, and its result is handled by checkEvalObjectAndSave.
                this.addOhterCycleByPerffile(args);
                break;
            //修改汇总规则
            case "modifyrule":
                this.modifyMpRule();
                break;
            //结束汇总计算
            case "donothing_evalendsum":
                this.endEvalSum(args);
                break;
            //汇总计算
            case "donothing_sumcal":
                this.dealSumCal(args);
                break;
            //不进行汇总
            case "notsummary":
                // Looks up the activity's assessment form to find its perfworkflow. When
                // isDependentSummary is true for that workflow, the operation is cancelled before
                // any selected object is touched.
                DynamicObject activityDy = PERF_SUM_RESULT_DOMAIN_SERVICE.queryAssessFormByActivity(activityId);
                DynamicObject perfworkflowObj = activityDy.getDynamicObject("perfworkflow");
                long perfworkFlowId = perfworkflowObj.getLong("id");   //获取绩效流程ID
                boolean isDependentSummary = ACT_EVALOBJ_MANAGE_DOMAIN_SERVICE.isDependentSummary(perfworkFlowId);
                if (isDependentSummary) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“结果汇总”为当前考核活动的“绩效流程”中的首个绩效业务活动，不支持此操作。", "TobePerformSummaryList_2", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                this.notSummary();
                break;
            //修改结果
            case "modifympresult":
                this.openModifyMpResultPage();
                break;

            // Export spans two views. Here, before export starts, the selection is validated and
            // the activity id plus an export source key are put in this page's cache, because
            // beforeShowConfirmMessage later reads them from the cache of the view it fetches by
            // page id.
            case "export_from_impttpl_hr":
                this.validateEvaObj4Export(args);
                Long activity = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                pageCache.put("activityId", String.valueOf(activity));
                // For example, this yields "epa_tobeperfsum_export_from_impttpl_hr" as the source
                // key.
                pageCache.put("exportSource", "epa_tobeperfsum" + "_" + operateKey);
                break;
            case "viewcalcitem":
                this.openViewCalcViewPage();
                break;
            // resetrule only has node context attached here; afterDoOperation then refreshes the
            // list.
            case "resetrule":
                this.beforeReset(source);
                break;
            default:
                break;
        }
    }

    //添加其他周期员工
    private void addOhterCycleByPerffile(BeforeDoOperationEventArgs args) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        DynamicObject activityDynObj = new AssessActivityApplicationService().queryOne(activityId);
        // Unlike the addothercycle branch, the status is checked against
        // ActivityStatusEnum.EXECUTING through the application service, and a mismatch cancels the
        // operation.
        String activityStatus = activityDynObj.getString("activitystatus");
        //考核活动状态只有是执行中才能操作该菜单
        if (!ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("状态为“执行中”的考核活动才能操作此功能。", "TobePerformSummaryList_20", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Builds the performance-file list parameter from the calibration service, passing "0" as
        // its second argument. The callback id ties the picker's close to the perfsum_addperffiile
        // case in closedCallBack.
        ListShowParameter fileParameter = new PerfCalibrationDomainService().requireFileParameter(activityId, "0");
        // These two custom params are set on this list's own show parameter, not on the picker.
        // cacheFormShowParameter is called after both, so the cached copy includes them.
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "affiliateadminorg");
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "pmd_perffile");
        fileParameter.setCloseCallBack(new CloseCallBack(this, "perfsum_addperffiile"));
        this.getView().cacheFormShowParameter();
        this.getView().showForm(fileParameter);
    }

    /**
     * 重置汇总规则前，将节点序号和前置节点传给操作参数
     */
    private void beforeReset(AbstractOperate source) {

        // nodeindex must be present because it is cast to int. prenode goes through
        // String.valueOf, so a missing prenode reaches the operation as the text "null".
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Object prenode = this.getView().getFormShowParameter().getCustomParam("prenode");
        source.getOption().setVariableValue("nodeindex", String.valueOf(nodeIndex));
        source.getOption().setVariableValue("prenode", String.valueOf(prenode));

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs after the platform operation has finished. The refresh case is the one that updates
        // the counters; resetrule and the three group operations reach it by invoking refresh.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // Opens the import dialog for epa_actevalobj_mp, with permission checked against
            // epa_tobeperfsum. The selected ids and node index are passed so the import works on
            // this list's selection, and closing the dialog returns to closedCallBack under
            // importmpresult.
            case "importmpresult":
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Long activity = (Long) formShowParameter.getCustomParam("activity");
                Object[] selectIds = this.getSelectedRows().getPrimaryKeyValues();

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_mpresultimport");
                showParameter.setCustomParam("formId", "epa_actevalobj_mp");
                showParameter.setCustomParam("RealPermissionEntityId", "epa_tobeperfsum");
                showParameter.setCustomParam("activity", activity);
                showParameter.setCustomParam("ServiceAppId", "epa");
                showParameter.setCustomParam("selectIds", selectIds);
                showParameter.setCustomParam("ListName", this.getView().getFormShowParameter().getCaption());
                showParameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
                showParameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setHasRight(true);
                showParameter.setCloseCallBack(new CloseCallBack(this, "importmpresult"));
                this.getView().showForm(showParameter);
                break;
            case "resetrule":
                this.getView().invokeOperation("refresh");
                break;
            case "refresh":
                // Pushes new summary counts to the parent view using the previous node and the
                // activity. prenode must be set here, because the Integer cast is unboxed through
                // longValue.
                Long prenode = ((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")).longValue();
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                ActManageUtils.refreshPerformSummaryCount(this.getView(), this.getView().getParentView(), prenode, activityId);
                break;
            case "groupsettingps":
            case "groupconf":
            case "groupremove":
                this.getView().invokeOperation("refresh");
                break;
        }
    }


    /**
     * 汇总计算处理
     *
     * @param args args
     */
    private void dealSumCal(BeforeDoOperationEventArgs args) {

        //获取选中的评估对象
        DynamicObject[] evalDyArr = this.getEvaluationObjects();
        // totalCount is taken before the service call. The service appends per-object failure text
        // to message and returns how many objects failed. For example, 8 selected with 2 failures
        // gives the title counts 8, 6, 2, with the collected text as the body.
        int totalCount = evalDyArr.length;
        StringBuilder message = new StringBuilder();
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        PerfSumDomainService PERF_SUM_DOMAIN_SERVICE = new PerfSumDomainService();
        int failureCount = PERF_SUM_DOMAIN_SERVICE.dealSumCal(message, evalDyArr, nodeIndex, activityId);
        if (failureCount > 0) {
            String title = ResManager.loadKDString("总数：{0}，成功：{1}，失败：{2}。", "TobePerformSummaryList_3", "opmc-epa-formplugin", new Object[]{totalCount, totalCount - failureCount, failureCount});
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            // The list is refreshed on both the failure and success paths, because objects that
            // succeeded have changed even when others failed.
            this.getView().invokeOperation("refresh");
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("汇总计算成功", "TobePerformSummaryList_4", "opmc-epa-formplugin", new Object[0]));
        this.getView().invokeOperation("refresh");
    }


    /**
     * “结束汇总”处理
     *
     * @param args args
     */
    private void endEvalSum(BeforeDoOperationEventArgs args) {

        //获取选中的评估对象
        DynamicObject[] evalDyArr = this.getEvaluationObjects();
        int totalCount = evalDyArr.length;
        StringBuilder message = new StringBuilder();
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        PerfSumDomainService PERF_SUM_DOMAIN_SERVICE = new PerfSumDomainService();
        // Same contract as dealSumCal: dealEndEvalSum fills message with failure lines and returns
        // the failure count, which gives the total, success and failure figures in the title.
        int failureCount = PERF_SUM_DOMAIN_SERVICE.dealEndEvalSum(message, evalDyArr, nodeIndex, activityId);
        if (failureCount > 0) {
            String title = ResManager.loadKDString("总数：{0}，成功：{1}，失败：{2}。", "TobePerformSummaryList_3", "opmc-epa-formplugin", new Object[]{totalCount, totalCount - failureCount, failureCount});
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("结束汇总成功", "TobePerformSummaryList_5", "opmc-epa-formplugin", new Object[0]));
        this.getView().invokeOperation("refresh");
    }

    /**
     * 修改汇总规则
     */
    private void modifyMpRule() {
        // The rule dialog edits one evaluation object, so selecting no row or more than one is
        // rejected with a tip and nothing opens.
        if (this.getSelectedRows().size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量修改评估对象的“汇总规则”，请选择一行数据。", "TobePerformSummaryList_6", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        // The primary key is cast straight to Long here, unlike the toString and parseLong
        // conversion used elsewhere in this class.
        Long actObjId = (Long) this.getSelectedRows().getPrimaryKeyValues()[0];
        MpCalcItemEntityService MP_CALC_ITEM_ENTITY_SERVICE = new MpCalcItemEntityService();
        // The rule can only be edited when the object has MpCalcItem records for its evaobj. With
        // none, an error is shown and the dialog is not opened.
        DynamicObject[] calcitems = MP_CALC_ITEM_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{new QFilter("evaobj", QCP.equals, actObjId)});
        if (calcitems == null || calcitems.length <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("汇总计算失败，未找到汇总计算所需要的数据。", "TobePerformSummaryList_7", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_mpmodifyrule");
        baseShowParameter.setCustomParam("actObjId", actObjId);
        baseShowParameter.setCustomParam("activity", activityId);
        baseShowParameter.setCustomParam("nodeindex", this.getView().getFormShowParameter().getCustomParam("nodeindex"));
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // No close callback is set, so the list is not refreshed automatically when this dialog
        // closes.
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Opens a single-select lookup of epa_mpgroup limited to this activity, with a caption built
     * from the indicator group meta name. Closing it returns to closedCallBack under
     * groupsettingps, which either switches to groupconf or re-runs groupsettingps with the chosen
     * group.
     */
    private void showGroupSettingPage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId("epa_mpgroup");
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        String caption = ResManager.loadKDString("指定{0}", "TobePerformSummaryList_8", "opmc-epa-formplugin", new Object[]{groupName});
        showParameter.setCaption(caption);
        showParameter.setFormId("epa_listff7grouptis");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.setMultiSelect(false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "groupsettingps"));
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        showParameter.setCustomParam("activity", activityId);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("activity", QCP.equals, activityId));
        showParameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the lookup of performance files that took part in other activities of the same scope
     * and year but not in this one. getPerfileFilters runs here first, and it also caches
     * assessgroupid, which the addothercycle callback reads.
     */
    private ListShowParameter openNormalF7() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("epa_listf7tips");
        listShowParameter.setBillFormId("pmd_perffileps");
        listShowParameter.setCaption(ResManager.loadKDString("非本周期评估对象", "TobePerformSummaryList_9", "opmc-epa-formplugin", new Object[0]));
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        ArrayList<QFilter> qFilters = this.getPerfileFilters();
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, "admissiondate desc, gradutiondate desc"));
        // On top of the candidate ids, the list adds an archivesstatus "1" filter and the data
        // rule that DataValidateServiceHelper returns for pmd_perffile.
        QFilter archiveFilter = new QFilter("archivesstatus", QCP.equals, "1");
        QFilter date_pmd = DataValidateServiceHelper.getDataRule("pmd_perffile", "47150e89000000ac", new HashMap<>());
        listShowParameter.getListFilterParameter().setFilter(date_pmd == null ? archiveFilter : archiveFilter.and(date_pmd));
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addothercycle"));
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        listShowParameter.setLookUp(true);
        return listShowParameter;
    }


    /**
     * Collects candidate file ids in steps: the activity's assess scope and year, then every
     * execute scheme of that scope, then all activities of those schemes in the same calendar
     * year, then their evaluation objects whose assessstaus is not "40", and finally removes the
     * files already in the current activity.
     */
    private ArrayList<QFilter> getPerfileFilters() {
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");

        HRBaseServiceHelper activity = new HRBaseServiceHelper("epa_activity");
        DynamicObject[] query = activity.query("executescheme,year", new QFilter[]{
                new QFilter("id", QCP.equals, activityId)
        });
        // executescheme and year come from the first row of the id query, so the activity must
        // exist.
        Long assessscopeId = query[0].getDynamicObject("executescheme").getLong("assessscope.id");
        Date year = (Date) query[0].get("year");

        HRBaseServiceHelper assessgroup = new HRBaseServiceHelper("epa_assessgroup");
        // Prefers the scope's group flagged isdefault "1"; if the scope has none, any group of the
        // scope is used. The first row's key is cached as assessgroupid for the objects built
        // later by genDynamicObject.
        QFilter defaultGroup = new QFilter("isdefault", QCP.equals, "1");
        DynamicObject[] assessgroupList = assessgroup.query("id", new QFilter[]{
                new QFilter("objectscope", QCP.equals, assessscopeId),
                defaultGroup
        });

        if (assessgroupList == null || assessgroupList.length == 0) {
            assessgroupList = assessgroup.query("id", new QFilter[]{
                    new QFilter("objectscope", QCP.equals, assessscopeId)
            });
        }


        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("assessgroupid", assessgroupList[0].getPkValue().toString());

        HRBaseServiceHelper executescheme = new HRBaseServiceHelper("epa_executescheme");
        DynamicObject[] executeschemeList = executescheme.query("id", new QFilter[]{
                new QFilter("assessscope", QCP.equals, assessscopeId)
        });
        Long[] ids = Arrays.stream(executeschemeList).map(executesche -> executesche.getLong("id")).toArray(Long[]::new);
        try {
            // Formatting to "yyyy" and parsing back drops the month and day, giving the first
            // instant of the year. With the next year computed the same way, the filter becomes a
            // half-open range: an activity year anywhere in year Y matches start of Y inclusive to
            // start of Y+1 exclusive.
            SimpleDateFormat format = new SimpleDateFormat("yyyy");
            String curyear = format.format(year);
            String nextYear = format.format(HRDateTimeUtils.addYear(year, 1));
            Date curyearDate = format.parse(curyear);
            Date nextyearDate = format.parse(nextYear);
            QFilter yearLargeFilter = new QFilter("year", QCP.large_equals, curyearDate);
            QFilter yearLessFilter = new QFilter("year", QCP.less_than, nextyearDate);
            DynamicObject[] activityList = activity.query("id", new QFilter[]{
                    new QFilter("executescheme", QCP.in, ids),
                    yearLargeFilter,
                    yearLessFilter
            });

            HRBaseServiceHelper actevalobj = new HRBaseServiceHelper("epa_actevalobj");
            Long[] actids = Arrays.stream(activityList).map(act -> act.getLong("id")).toArray(Long[]::new);
            QFilter[] evalobjfilter = {
                    new QFilter("activity", QCP.in, actids),
                    new QFilter("assessstaus", QCP.not_equals, "40")
            };
            DynamicObject[] actevalobjList = actevalobj.query("perffile", evalobjfilter);
            // Collected into a Set, so a file that appears in several activities yields a single
            // id.
            Set<Long> perfileIdList = Arrays.stream(actevalobjList).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());

            DynamicObject[] currActevalobjList = actevalobj.query("perffile", new QFilter[]{
                    new QFilter("activity", QCP.equals, activityId)
            });
            Set<Long> currPerfileIdList = Arrays.stream(currActevalobjList).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());

            // Removing the current activity's files leaves only files not yet in this activity;
            // those are the ids the picker may show.
            perfileIdList.removeAll(currPerfileIdList);
            ArrayList<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", QCP.in, perfileIdList));
            return qFilters;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Reads a Map return value as an operation key. The first key of a non-empty map is returned,
     * and a non-Map value or an empty map yields the empty string. With more than one key, the key
     * returned depends on the map's iteration order.
     */
    private String getAddSumReturnStr(Object returnData) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        if (returnData instanceof Map) {
            result = (Map<String, Object>) returnData;
            if (null != result && !result.isEmpty()) {
                String opKey = (String) result.keySet().toArray()[0];
                return opKey;
            }
        }
        return "";
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // importmpresult is handled before the null check because the import dialog's return value
        // is not used. The list and the evaluate counts are refreshed whenever that dialog closes.
        if (HRStringUtils.equals(actionId, "importmpresult")) {
            this.getView().invokeOperation("refresh");
            ActManageUtils.refreshEvaluateCount(this.getView());
            return;
        }

        Object returnData = closedCallBackEvent.getReturnData();
        // Every other callback does nothing when the dialog closes without return data, for
        // example when a picker is cancelled.
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            case "groupsettingps":
                String opKey = getAddSumReturnStr(returnData);
                // A returned "transfersumgroup" key switches to the group configuration dialog
                // instead of assigning a group.
                if (opKey.equals("transfersumgroup")) {
                    this.getView().invokeOperation("groupconf");
                    return;
                }
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // Otherwise the return value is the single-select pick, and its first row's key
                // becomes the group id placed in the mpgroup option.
                Long groupid = (Long) ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
                Object[] selectedRowIds = this.getSelectedRows().getPrimaryKeyValues();
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("mpgroup", groupid.toString());
                // isgroupid "1" makes beforeDoOperation let this second groupsettingps pass run
                // through instead of reopening the picker.
                operateOption.setVariableValue("isgroupid", "1");
                int nodeIndex1 = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
                operateOption.setVariableValue("nodeindex", String.valueOf(nodeIndex1));
                Long prenode = ((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")).longValue();
                operateOption.setVariableValue("prenode", String.valueOf(prenode));
                this.getView().invokeOperation("groupsettingps", operateOption);
                getView().updateView();
                break;
            case "modifyMpResultPage":
                // The modify-result dialog returns a number, and only a positive value refreshes
                // the list and the counts.
                if ((int) returnData > 0) {
                    this.getView().invokeOperation("refresh");
                    ActManageUtils.refreshEvaluateCount(this.getView());
                }
                break;
            case "addothercycle":
                ListSelectedRowCollection selectedList = (ListSelectedRowCollection) returnData;
                // An empty selection returns before any query, so no message is shown and no
                // refresh happens.
                if (((ListSelectedRowCollection) returnData).size() <= 0) {
                    return;
                }
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
                // assessgroupid comes from the page cache entry that getPerfileFilters filled when
                // the picker was built.
                Long assessgroupid = Long.valueOf(this.getView().getPageCache().get("assessgroupid"));
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
                // Objects added at node 1 get assessstaus "10", the value setFilter uses for
                // first-node candidates; objects added at later nodes get "20".
                String assessstaus = nodeIndex == 1 ? "10" : "20";
                int size = selectedList.size();

                ArrayList<DynamicObject> dynamicObjectslist = new ArrayList<>();
                //获取选中的档案集合
                Map<Long, DynamicObject> selectedPerfiles = this.getSelectedPerfiles(selectedList);


                HRBaseServiceHelper evalobj = new HRBaseServiceHelper("epa_actevalobj");

                QFilter qFilter = new QFilter("activity", QCP.equals, activityId);
                DynamicObject[] perfilds = evalobj.queryOriginalArray("perffile.id", new QFilter[]{qFilter});
                // Files that already have an evaluation object in this activity are gathered so
                // that picking one again counts as a failure rather than creating a second object.
                List<Long> existPerfile = Arrays.stream(perfilds).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toList());

                //失败计数与失败信息
                int failcount = 0;
                ArrayList<String> errorMsg = new ArrayList<>();
                // Each selected file either fails with a message or is queued for saving, so size
                // minus failcount equals the queued count. For example, 5 picks with one stopped
                // archive and one already in the activity queue 3 objects and report 5, 3, 2.
                for (int i = 0; i < size; i++) {
                    Long perfileid = (Long) selectedList.get(i).getPrimaryKeyValue();
                    DynamicObject currPerfile = selectedPerfiles.get(perfileid);
                    // archivesstatus "2" counts as a failure with the stopped-assessment message.
                    // It is checked before the duplicate test, so such a file produces only one
                    // message.
                    String status = currPerfile.getString("archivesstatus");
                    //档案已无效直接过滤
                    if ("2".equals(status)) {
                        addErrorinfo(currPerfile, errorMsg);
                        failcount++;
                        continue;
                    }

                    if (existPerfile.contains(perfileid)) {
                        addErrorInfoActivity(currPerfile, errorMsg);
                        failcount++;
                    } else {
                        DynamicObject dynamicObject = genDynamicObject(serviceHelper, assessgroupid, activityId, nodeIndex, assessstaus, perfileid, currPerfile);
                        dynamicObjectslist.add(dynamicObject);
                    }
                }

                // Saving and summary calculation only run when something was queued. The values
                // returned by the save are handed to sumCalByAdd, and an operation log entry is
                // written.
                if (dynamicObjectslist.size() > 0) {
                    DynamicObject[] saveresult = dynamicObjectslist.toArray(new DynamicObject[0]);
                    Object[] objArrys = serviceHelper.save(saveresult);

                    //做汇总计算
                    PerfSumCalDomainService PERF_SUM_CAL_DOMAIN_SERVICE = new PerfSumCalDomainService();
                    PERF_SUM_CAL_DOMAIN_SERVICE.sumCalByAdd(objArrys);
                    OperateLogService.commonWriteLog("24E05ECYZ6K0", "epa_actevalobj", "addothercycle", new MultiLangEnumBridge("确定", "TobePerformSummaryList_10", "opmc-epa-formplugin"), new MultiLangEnumBridge("添加非本周期保存成功", "TobePerformSummaryList_11", "opmc-epa-formplugin"), new String[0]);
                }
                // The count message and the refresh happen even when every pick failed.
                this.getView().showMessage(ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。", "TobePerformSummaryList_12", "opmc-epa-formplugin", new Object[]{size, size - failcount, failcount}),
                        String.join("\n", errorMsg), MessageTypes.Default);
                this.getView().invokeOperation("refresh");
                break;
            case "perfsum_addperffiile":
                this.checkEvalObjectAndSave(returnData);
                break;
        }
    }

    /**
     * 校验人员
     *
     * @param returnData 选中的绩效档案
     */
    private void checkEvalObjectAndSave(Object returnData) {
        // Both validation and insertion are done by checkEvalObjectAndSaveByPerfSum, which fills
        // message and returns the failure count; this method only reports the figures and
        // refreshes.
        ListSelectedRowCollection selectedList = (ListSelectedRowCollection) returnData;
        if (CollectionUtils.isEmpty(selectedList)) {
            return;
        }
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        int totalCount = selectedList.size();
        Object[] perfFilePkArr = selectedList.getPrimaryKeyValues();
        // Each key is cast to Long directly, so the picker must return Long primary keys.
        List<Long> perfFiles = Arrays.asList(perfFilePkArr).stream().map(data -> ((Long) data)).collect(Collectors.toList());
        StringBuilder message = new StringBuilder();
        //校验人员，并且增加人员
        int failureCount = new PerfCalibrationDomainService().checkEvalObjectAndSaveByPerfSum(perfFiles, activityId, message, nodeIndex);
        if (failureCount > 0) {
            String title = ResManager.loadKDString("总数：{0}，成功：{1}，失败：{2}。", "TobePerformSummaryList_3", "opmc-epa-formplugin", new Object[]{totalCount, totalCount - failureCount, failureCount});
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("添加成功", "TobePerformSummaryList_22", "opmc-epa-formplugin", new Object[0]));
        this.getView().invokeOperation("refresh");
    }


    /**
     * Builds an unsaved epa_actevalobj row for a file picked from outside the current period. It
     * sets iscurperiod to false, assessnode to 5 as in setFilter's current-node filter, and the
     * node status to MPING. Person, org, position and employee are copied from the file, and
     * perforg takes the file's pmdorg.
     */
    private DynamicObject genDynamicObject(HRBaseServiceHelper serviceHelper, Long assessgroupid, Long activityId, int nodeIndex, String assessstaus, Object perfileid, DynamicObject perfile) {
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        dynamicObject.set("person", perfile.get("person"));
        dynamicObject.set("perffile", perfileid);
        dynamicObject.set("activity", activityId);
        dynamicObject.set("assessstaus", assessstaus);

        dynamicObject.set("assessnode", Long.valueOf(5));
        dynamicObject.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
        dynamicObject.set("iscurperiod", false);
        dynamicObject.set("nodeindex", nodeIndex);
        dynamicObject.set("assgroup", assessgroupid);
        dynamicObject.set("affiliateadminorg", perfile.get("affiliateadminorg"));
        dynamicObject.set("empposrel", perfile.get("empposrel"));
        dynamicObject.set("ressyncstatus", "10");
        // createtime and modifytime come from separate new Date() calls, and creator and modifier
        // are both set to the current request user.
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());

        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());

        dynamicObject.set("employee", perfile.get("employee"));
        dynamicObject.set("perforg", perfile.get("pmdorg"));

        return dynamicObject;
    }


    /**
     * Both error helpers format the file's name and billno, fields that getSelectedPerfiles loads
     * for this purpose.
     */
    private void addErrorInfoActivity(DynamicObject perfile, ArrayList<String> errorMsg) {
        errorMsg.add(ResManager.loadKDString("{0}（{1}）：已加入考核活动。", "TobePerformSummaryList_13", "opmc-epa-formplugin", new Object[]{perfile.get("name"), perfile.get("billno")}));
    }

    private void addErrorinfo(DynamicObject perfile, ArrayList<String> errorMsg) {
        errorMsg.add(ResManager.loadKDString("{0}（{1}）：绩效档案已停止考核。", "TobePerformSummaryList_14", "opmc-epa-formplugin", new Object[]{perfile.get("name"), perfile.get("billno")}));
    }

    /**
     * Loads the picked files in one query, with just the fields that genDynamicObject and the
     * error messages read, keyed by id for lookup inside the callback loop.
     */
    private Map<Long, DynamicObject> getSelectedPerfiles(ListSelectedRowCollection selectedList) {
        HRBaseServiceHelper perffileServiceHelper = new HRBaseServiceHelper("pmd_perffile");
        Long[] longs = (Long[]) selectedList.stream().map(selected -> (Long) selected.getPrimaryKeyValue()).toArray(Long[]::new);
        QFilter qFilter = new QFilter("id", QCP.in, longs);
        DynamicObject[] perfiles = perffileServiceHelper.queryOriginalArray("archivesstatus,id,name,billno,person,employee,empposrel,pmdorg,affiliateadminorg", new QFilter[]{qFilter});
        return Stream.of(perfiles).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer proceeds. The re-invoked groupremove carries isconfirm "1", so
        // beforeDoOperation skips the prompt, and it also carries nodeindex and prenode as strings
        // for the operation.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isconfirm", "1");
            int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
            Long prenode = ((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")).longValue();
            operateOption.setVariableValue("prenode", String.valueOf(prenode));
            operateOption.setVariableValue("nodeindex", String.valueOf(nodeIndex));
            this.getView().invokeOperation("groupremove", operateOption);
            getView().updateView();
        }
    }

    /**
     * 不进行汇总
     */
    private void notSummary() {

        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        DynamicObject[] dynamicObjects = PERF_SUM_RESULT_DOMAIN_SERVICE.queryEvalObjWithMpResultById(Arrays.asList(evalObjectIdList));
        List<String> failMessage = PERF_SUM_RESULT_DOMAIN_SERVICE.notSummary(this.getView(), dynamicObjects);
        // The service returns one message per failed object, so the size of that list is the
        // failure count.
        int failCount = failMessage.size();
        int totalCount = dynamicObjects.length;
        if (failCount < 1) {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TobePerformSummaryList_15", "opmc-epa-formplugin", new Object[0]));
        } else {
            // With a single object, its failure message is shown directly as an error. With
            // several, a summary of totals is shown with all the messages; for example, 4 objects
            // and 1 failure gives 4, 3, 1.
            if (totalCount == 1) {
                this.getView().showErrorNotification(failMessage.get(0));
            } else {
                String title = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。", "TobePerformSummaryList_16", "opmc-epa-formplugin", new Object[]{totalCount, totalCount - failCount, failCount});
                this.getView().showMessage(title, String.join("\n", failMessage), MessageTypes.Default);
            }
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * Passes all selected ids as a Long list. The dialog's close returns to closedCallBack under
     * modifyMpResultPage, which refreshes only on a positive return.
     */
    private void openModifyMpResultPage() {
        Long activityIdTmp = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
        showParameter.setFormId("epa_modifympeval");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityIdTmp);
        showParameter.setCustomParam("evalObjectIds", evalObjectIdList);
        showParameter.setCustomParam("nodeindex", this.getView().getFormShowParameter().getCustomParam("nodeindex"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "modifyMpResultPage"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        // The view is fetched from the session by the page id in args, without plugins. Its page
        // cache supplies the values stored when export_from_impttpl_hr began, and its selection
        // supplies the ids.
        IListView view = (IListView) SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        IPageCache pageCache = view.getPageCache();
        String activityId = pageCache.get("activityId");
        String exportSource = pageCache.get("exportSource");
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object[] selectIds = view.getSelectedRows().getPrimaryKeyValues();
        Integer nodeIndex = (Integer) formShowParameter.getCustomParam("nodeindex");
        Map<String, Object> params = new HashMap<>(2);

        params.put("activityId", activityId);
        params.put("selectIds", selectIds);
        params.put("nodeIndex", nodeIndex);
        params.put("exportSource", exportSource);
        // These four values are serialized to JSON as ext params. beforeQueryPrimaryKeys parses
        // them back, where activityId arrives as a String and selectIds as a JSONArray.
        args.setExtParams(SerializationUtils.toJsonString(params));
        args.setFormId("epa_actevalobj_mp");
        HRExportPlugin.super.beforeShowConfirmMessage(args);
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // Nothing is assembled when the template has no data rows; otherwise the service fills
        // those rows with summary results.
        if (tplDataRows.isEmpty()) {
            return;
        }
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        PERF_SUM_RESULT_DOMAIN_SERVICE.assembleMpResultExport(args, tplDataRows);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Every hyperlink click is cancelled after handling, so the default opening of the row
        // never runs; only perffile_name opens the result dialog.
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();
        switch (fieldName) {
            case "perffile_name":
                ShowResultForm();
                break;
            default:
                break;
        }
        args.setCancel(true);
    }

    /**
     * 查看结果表单
     */
    private void ShowResultForm() {
        // The result dialog is shown only when the focused object has an mprealrule; otherwise an
        // error says there is no summary record.
        Object focusRowPkId = this.getFocusRowPkId();
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        DynamicObject actEvalObj = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValue(Long.parseLong(focusRowPkId.toString()));
        boolean existRule = actEvalObj.getDynamicObject("mprealrule") != null;
        if (existRule) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("epa_mpresultdialog");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.VIEW);
            formShowParameter.setCustomParam("actObjId", focusRowPkId);
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("暂无无结果汇总记录。", "TobePerformSummaryList_17", "opmc-epa-formplugin", new Object[0]));
        }
    }

    private void validateEvaObj4Export(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // With nothing selected, no check runs and export continues; beforeQueryPrimaryKeys then
        // exports all rows that match the common filter for the activity.
        if (!selectedRows.isEmpty()) {
            PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
            List<Long> evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
            DynamicObject[] evalObjDyArr = PERF_SUM_RESULT_DOMAIN_SERVICE.queryEvalObjWithMpResultById(evalObjectIdList);
            int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");

            List<String> failMessageList = new ArrayList<>(10);

            for (DynamicObject evalObj : evalObjDyArr) {
                // Each selected object that checkEvaObjNotInToBeMP reports as absent from the
                // to-be-summarized list adds a message with its file name and bill number, and any
                // such message cancels the export.
                if (PERF_SUM_RESULT_DOMAIN_SERVICE.checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                    failMessageList.add(
                            ResManager.loadKDString("{0}（{1}）： “结果汇总>待汇总”列表找不到该数据，操作失败。", "TobePerformSummaryList_18", "opmc-epa-formplugin", new Object[]{evalObj.getString("perffile.name"), evalObj.getString("perffile.billno")}));
                }
            }
            if (failMessageList.size() > 0) {
                String title = ResManager.loadKDString("引出失败，检查引出失败结果：", "TobePerformSummaryList_19", "opmc-epa-formplugin", new Object[0]);
                this.getView().showMessage(title, String.join("\n", failMessageList), MessageTypes.Default);
                args.setCancel(true);
            }

        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // Adjusts the decimal display of the list columns for this activity using the "mpsop" key.
        ListUtil.decimalDisplayeFormatHandle(args, activityId, "mpsop");

    }

    private void openViewCalcViewPage() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long activityId = (Long) formShowParameter.getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();
        String pPageId = this.getView().getPageId();
        // The page id joins this page's id, a fixed tag and the activity id, so the same list and
        // activity always request the same page id. For example, page P1 and activity 42 give
        // "P1_joinedmpresultmanage_42".
        showParameter.setPageId(pPageId + "_" + "joinedmpresultmanage" + "_" + activityId);
        showParameter.setFormId("epa_joinedmpresultmanage");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // Custom summing is switched off before the base class handles the event.
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }

    /**
     * 引出数据
     *
     * @param args args
     */
    @Override
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
        // Builds the export row filter from the ext params set in beforeShowConfirmMessage.
        // Without them, the filter is id equals -1 instead of an unfiltered query.
        String extParams = args.getExtParams();
        List<QFilter> list = new LinkedList<>();
        if (HRStringUtils.isNotEmpty(extParams)) {
            Map extParamMap = JSONObject.parseObject(extParams, Map.class);
            Integer nodeIndex = (Integer) extParamMap.get("nodeIndex");
            String activityId = (String) extParamMap.get("activityId");
            PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
            // The common to-be-summarized filter for the node is narrowed to the activity and,
            // when rows were selected, to their ids. An empty selection leaves the filter covering
            // the whole activity.
            QFilter exportFilter = PERF_SUM_RESULT_DOMAIN_SERVICE.getToBePerfSumCommonFilter(nodeIndex);
            exportFilter.and("activity", QCP.equals, Long.valueOf(activityId));
            JSONArray selectdIds = (JSONArray) extParamMap.get("selectIds");
            if (selectdIds != null) {
                List<Long> selectedIdList = selectdIds.toJavaList(Long.class);
                if (selectedIdList.size() > 0) {
                    exportFilter.and("id", QCP.in, selectedIdList);
                }
            }
            list.add(exportFilter);
        } else {
            list.add(new QFilter("id", QCP.equals, -1L));
        }

        args.setOrderby("modifytime desc,perffile.affiliateadminorg.name asc,perffile.billno  asc");
        args.setqFilters(list.toArray(new QFilter[0]));
    }

}
