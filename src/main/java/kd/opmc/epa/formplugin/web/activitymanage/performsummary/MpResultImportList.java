/*
 * Lists the performance summary result records of one activity and node, optionally narrowed to
 * chosen ids, and also serves as the export plugin for that list. When the export operation
 * starts, beforeDoOperation stores the activity id and an export source string in the page cache.
 * beforeShowConfirmMessage later reads them back through the view of the event's page id and
 * passes them on as JSON extension parameters. beforeWriteData hands the template rows to the
 * domain service to fill. The cache must be filled before the confirm step reads it, or both
 * values come through as null.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;

/**
 * 描述：绩效结果列表
 * 
 */
public class MpResultImportList extends HRDataBaseList implements HRExportPlugin {

    /**
     * Shared key for the page cache entry and the extension parameter, so the writer and the
     * reader of the activity id agree.
     */
    final static String ACTIVITY_ID = "activityId";

    /**
     * Shared key for the export source string, used the same way as the activity key.
     */
    final static String EXPORT_SOURCE = "exportSource";

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // These custom parameters come from the opener; MpResultImportPagePlugin forwards
        // activity, nodeindex and selectIds unchanged.
        Long activityId = (Long)formShowParameter.getCustomParam("activity");
        // Precondition: nodeindex must be present, because unboxing a null into int throws
        // NullPointerException.
        int nodeIndex = (int)formShowParameter.getCustomParam("nodeindex");
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        // The domain service builds the base condition for this node index, and the activity
        // restriction is then ANDed onto it.
        QFilter commonFilter = PERF_SUM_RESULT_DOMAIN_SERVICE.getToBePerfSumCommonFilter(nodeIndex);//公共过滤条件
        commonFilter.and("activity", "=", activityId);
        //公共过滤条件 end
        JSONArray selectdIds = (JSONArray)formShowParameter.getCustomParam("selectIds");
        // A missing or empty selectIds array leaves every record of the activity listed; only a
        // non-empty list adds the id IN restriction.
        if (selectdIds != null) {
            List<Long> selectedIdList = selectdIds.toJavaList(Long.class);
            if (selectedIdList.size() > 0) {
                commonFilter.and("id", "in", selectedIdList);
            }
        }
        filterEvent.getQFilters().add(commonFilter);
        // Most recently modified first, with org name and file billno as ascending tie-breakers.
        filterEvent.setOrderBy("modifytime desc,perffile.affiliateadminorg.name asc,perffile.billno  asc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Assumes the event source is an AbstractOperate; another source type would fail the cast.
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        IPageCache pageCache = this.getView().getPageCache();
        // Only the export operation writes to the cache; every other operation leaves it
        // untouched.
        switch (operateKey) {
            case "export_from_impttpl_hr":
                Long activity = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
                // The cache holds strings, so the id is stored as text, and a null activity is
                // stored as "null".
                pageCache.put(ACTIVITY_ID, String.valueOf(activity));
                // For this operation the value is "epa_tobeperfsum_export_from_impttpl_hr".
                pageCache.put(EXPORT_SOURCE, "epa_tobeperfsum_" + operateKey);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        // The export runs against the page named in the event, so that page's view and cache are
        // looked up rather than this plugin's own view.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        IPageCache pageCache = view.getPageCache();
        String activityId = pageCache.get(ACTIVITY_ID);
        String exportSource = pageCache.get(EXPORT_SOURCE);
        Map<String, String> params = new HashMap<>(2);
        params.put(ACTIVITY_ID, activityId);
        params.put(EXPORT_SOURCE, exportSource);
        args.setExtParams(SerializationUtils.toJsonString(params));
        // A form id is supplied only when none was given, so an explicit one is kept.
        if (HRStringUtils.isEmpty(args.getFormId())) {
            args.setFormId("epa_actevalobj_mp");
        }
        // The default handling runs last, so it sees the extension parameters and form id already
        // set.
        HRExportPlugin.super.beforeShowConfirmMessage(args);
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // With no rows the domain service is never created.
        if (tplDataRows.isEmpty()) {
            return;
        }
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        // The service fills the template rows in place, using the event arguments for context.
        PERF_SUM_RESULT_DOMAIN_SERVICE.assembleMpResultExport(args, tplDataRows);
    }

}
