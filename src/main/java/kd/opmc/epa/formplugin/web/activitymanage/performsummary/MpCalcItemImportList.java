/*
 * Lists the imported results of one activity and also acts as the export plugin for them.
 * setFilter keeps only rows of the activity passed in the show parameters whose data source is
 * external import, narrowed to selectIds when a non-empty array was passed, and sorts them newest
 * first. Before the template-export operation runs, beforeDoOperation stores the activity id and
 * an export-source tag in this list's page cache. beforeShowConfirmMessage later reads them back
 * from the view with the event's page id and forwards them as JSON extParams. beforeWriteData then
 * hands the template rows to the domain service to fill in. The values forwarded therefore depend
 * on beforeDoOperation having written them first.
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
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.enums.activitymanage.PerfSumDataSourceEnum;

public class MpCalcItemImportList extends HRDataBaseList implements HRExportPlugin {
    /**
     * Used both as page-cache keys and as keys of the extParams map, so the writer and the reader
     * of these values must use the same constants.
     */
    static final String ACTIVITY_ID = "activityId";
    static final String EXPORT_SOURCE = "exportSource";

    @Override
    public void setFilter(SetFilterEvent event) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long activityId = (Long)formShowParameter.getCustomParam("activity");
        QFilter listFilter = new QFilter("evaobj.activity.id", "=", activityId);
        listFilter.and("datasource", "=", PerfSumDataSourceEnum.OUTER_IMPORT.getCode());
        JSONArray selectdIds = (JSONArray)formShowParameter.getCustomParam("selectIds");
        if (selectdIds != null) {
            List<Long> selectedIdList = selectdIds.toJavaList(Long.class);
            // An empty selectIds array adds no id condition, so every imported row of the activity
            // is listed rather than none.
            if (selectedIdList.size() > 0) {
                listFilter.and("id", "in", selectedIdList);
            }
        }
        event.getQFilters().add(listFilter);
        event.setOrderBy("createtime desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        IPageCache pageCache = this.getView().getPageCache();
        // Only the template-export operation stores values; every other operation passes through
        // unchanged.
        switch (operateKey) {
            case "export_from_impttpl_hr":
                Long activity = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
                pageCache.put(ACTIVITY_ID, String.valueOf(activity));
                // For this operation the tag becomes "epa_mpimpresult_export_from_impttpl_hr", the
                // list prefix joined to the operate key.
                pageCache.put(EXPORT_SOURCE, "epa_mpimpresult_" + operateKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        // 获取弹出表单上的视图对象
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        IPageCache pageCache = view.getPageCache();
        String activityId = pageCache.get(ACTIVITY_ID);
        String exportSource = pageCache.get(EXPORT_SOURCE);
        // 封装要传递的参数
        Map<String, String> params = new HashMap<>(2);
        params.put(ACTIVITY_ID, activityId);
        params.put(EXPORT_SOURCE, exportSource);
        // 设置extParams参数
        args.setExtParams(SerializationUtils.toJsonString(params));
        HRExportPlugin.super.beforeShowConfirmMessage(args);
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // With no template rows there is nothing to assemble, so the domain service is not created
        // or called.
        if (tplDataRows.isEmpty()) {
            return;
        }
        PerfSumResultDomainService domainSvc = new PerfSumResultDomainService();

        // 组装导出数据
        domainSvc.assembleMpResultExport(args, tplDataRows);
    }
}
