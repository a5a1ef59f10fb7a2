/*
 * Drives the list of evaluation objects whose performance summary is finished, scoped to the
 * activity id passed in the "activity" custom parameter. List hooks filter, sort and format the
 * rows, and the reset operation recalculates selected rows and then refreshes the list. Export
 * works in three steps. beforeDoOperation caches the activity id and export source in the page
 * cache. beforeShowConfirmMessage reads them back and packs them, with the selected ids, into JSON
 * ext params. beforeQueryPrimaryKeys parses that JSON into the export query filter.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.utils.ListUtil;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;

public class PerfSummaryCompletedList extends EvalObjBaseList implements HRExportPlugin {
    /**
     * Selected primary keys arrive as objects, so each is turned into text and parsed as a long; a
     * non-numeric key throws NumberFormatException. An empty selection yields an empty id list for
     * the query.
     */
    private DynamicObject[] getEvaluationObjects() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // 字符串转为Long
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).
                map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        // 根据主表ID批量查询具体的数据
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }

    /**
     * The activity custom parameter must hold a Long, or the cast throws ClassCastException; the
     * same holds for every other read of it in this class.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        //获取活动id
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

        /**
         * 调整最终评分，最终等级
         */
        ListUtil.setScoreAndLevel(args,activityId);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the group-name filter F7 is narrowed; other fields keep the choices set by the
        // parent class.
        if( "mpgroup.name".equals(fieldName)){
            List<QFilter> qFilters = args.getQfilters();
            Long activityId =  (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            //根据activityId获取所有汇总组 组id
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_mpgroup");
            // Loads only the ids of all epa_mpgroup rows that belong to the current activity.
            DynamicObject[] groupibjs = baseServiceHelper.queryOriginalArray("id", new QFilter[]{
                    new QFilter("activity", "=",activityId)});
            List<Long> id = Stream.of(groupibjs).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            // The F7 can then offer only this activity's groups; if the activity has none, the
            // "in" list is empty.
            qFilters.add(new QFilter("id","in",id));
        }
    }


    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        //根据当前活动获取已汇总的评估对象ID
        ActEvalObjAdjApplicationService ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE = new ActEvalObjAdjApplicationService();
        // The service returns the ids of objects already summarized for this activity; rows
        // outside this list are hidden.
        List<Long> objIds = ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE.queryPerfSummaryedObjIdByActivityId(activityId);
        QFilter filter = new QFilter("id", "in", objIds);
        filterEvent.getQFilters().add(filter);
        // Newest modification first, ties broken by the name of the affiliated admin org and then
        // the file bill number.
        filterEvent.setOrderBy("modifytime desc,perffile.affiliateadminorg.name asc,perffile.billno  asc");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The parent's beforeDoOperation has already run, so these cases add to its handling
        // rather than replace it.
        switch (operateKey) {
            case "donothing_resetsumresult":
                // 重置当前汇总结果
                resetEvalPerfSum(args);
                break;
            case "export_from_impttpl_hr":
                IPageCache pageCache = this.getView().getPageCache();
                Long activity = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                // Cached here because the export dialog hooks later reach this view only by page
                // id; the Long is stored as text and parsed back to a long in
                // beforeQueryPrimaryKeys.
                pageCache.put("activityId", String.valueOf(activity));
                //设置当前导出方案
                pageCache.put("exportSource", "epa_tobeperfsum_" + operateKey);
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "refresh":
                // prenode is stored as an Integer and widened to Long for the count refresh.
                Long prenode = ((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")).longValue();
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                //刷新汇总数量
                ActManageUtils.refreshPerformSummaryCount(this.getView(), this.getView().getParentView(), prenode, activityId);
                break;
            default:
                break;
        }
    }

    /**
     * 重置当前汇总结果
     */
    private void resetEvalPerfSum(BeforeDoOperationEventArgs args) {
        // 获取前端表单选中的数据
        DynamicObject[] evalDyArr = getEvaluationObjects();
        // Kept so the success count can be derived: with 10 selected rows and 3 failures the title
        // reads total 10, success 7, failure 3.
        int totalCount = evalDyArr.length;
        StringBuilder message = new StringBuilder();
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        PerfSumDomainService PERF_SUM_DOMAIN_SERVICE = new PerfSumDomainService();
        // The domain service appends per-row failure text to message and returns how many rows
        // failed.
        int failureCount = PERF_SUM_DOMAIN_SERVICE.dealResetEvalSum(message, evalDyArr, nodeIndex, activityId);
        // On any failure the detail message is shown instead of the success toast; both paths end
        // with a refresh.
        if (failureCount > 0){
            String title = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。", "PerfSummaryCompletedList_0",
                    "opmc-epa-formplugin", totalCount, totalCount - failureCount, failureCount);
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("重置成功", "PerfSummaryCompletedList_1",
                "opmc-epa-formplugin"));
        this.getView().invokeOperation("refresh");

    }
    // 导出部分
    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        // 打开导出框前获取activityId,selectIds保存到args参数中
        IListView view = (IListView) SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        IPageCache pageCache = view.getPageCache();
        String activityId = pageCache.get("activityId");
        String exportSource = pageCache.get("exportSource");
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object[] selectIds = view.getSelectedRows().getPrimaryKeyValues();
        // nodeindex must be stored as an Integer for this cast.
        Integer nodeIndex = (Integer) formShowParameter.getCustomParam("nodeindex");
        Map<String, Object> params = new HashMap<>(2);
        params.put("activityId", activityId);
        params.put("selectIds", selectIds);
        params.put("nodeIndex", nodeIndex);
        params.put("exportSource", exportSource);
        // Serialized to JSON; beforeQueryPrimaryKeys gets this string back as its ext params, with
        // selectIds as a JSONArray.
        args.setExtParams(SerializationUtils.toJsonString(params));
        // The export is bound to the epa_actevalobj_mp form.
        args.setFormId("epa_actevalobj_mp");
        HRExportPlugin.super.beforeShowConfirmMessage(args);
    }

    @Override
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
        String extParams = args.getExtParams();
        List<QFilter> list = new LinkedList<>();
        if (HRStringUtils.isNotEmpty(extParams)) {
            Map extParamMap = JSONObject.parseObject(extParams, Map.class);
            String activityId = (String) extParamMap.get("activityId");
            // Exports only objects of the cached activity that sit at the MPED assess node with
            // the MPED node status.
            QFilter exportFilter = new QFilter("activity", "=", Long.valueOf(activityId))
                    .and("assessnode", "=", AssessNodeStatusEnum.MPED.getNodeId())
                    .and("nodestatus", "=", AssessNodeStatusEnum.MPED.getStatus());
            // A missing or empty selection leaves the filter at activity, node and status, so all
            // matching objects are exported; otherwise only the selected ids are.
            JSONArray selectdIds = (JSONArray) extParamMap.get("selectIds");
            if (selectdIds != null) {
                List<Long> selectedIdList = selectdIds.toJavaList(Long.class);
                if (selectedIdList.size() > 0) {
                    exportFilter.and("id", "in", selectedIdList);
                }
            }
            list.add(exportFilter);
        } else {
            // 不符合条件的不导出
            list.add(new QFilter("id", "=", -1L));
        }
        // Same ordering as setFilter, so exported rows follow the on-screen list order.
        args.setOrderby("modifytime desc,perffile.affiliateadminorg.name asc,perffile.billno  asc");
        args.setqFilters(list.toArray(new QFilter[0]));
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // With no template rows there is nothing for the result service to fill in.
        if (tplDataRows.isEmpty()) {
            return;
        }
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        // The result domain service fills the export template rows for the summary results.
        PERF_SUM_RESULT_DOMAIN_SERVICE.assembleMpResultExport(args, tplDataRows);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();
        // Only the perf file name link opens the result dialog; other fields do nothing here.
        switch (fieldName) {
            case "perffile_name":
                this.ShowResultForm();
                break;
            default:
                break;
        }
        // Default hyperlink handling is cancelled for every field, not only perffile_name.
        args.setCancel(true);
    }

    private void ShowResultForm() {
        // 获取当前焦点行主键
        Object focusRowPkId = this.getFocusRowPkId();
        // 查询是否存在汇总规则
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        // The focused row key is parsed as a long to load the full evaluation object.
        DynamicObject actEvalObj = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValue(Long.parseLong(focusRowPkId.toString()));
        // The dialog opens only when the object references an mprealrule record; otherwise an
        // error toast is shown.
        boolean existRule = actEvalObj.getDynamicObject("mprealrule") != null;
        if (existRule) {
            //展示结果
            FormShowParameter formShowParameter = new FormShowParameter();
            // Opens as a modal in view status, with the object's key passed as actObjId.
            formShowParameter.setFormId("epa_mpresultdialog");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.VIEW);
            formShowParameter.setCustomParam("actObjId", focusRowPkId);
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("无结果汇总记录。", "PerfSummaryCompletedList_2",
                    "opmc-epa-formplugin"));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        //获取活动id
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        //按活动规则处理主管评估字段的小数显示格式
        ListUtil.decimalDisplayeFormatHandle(args,activityId,"mpsop");
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // Custom sums are switched off before the parent class handles the event.
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }
}
