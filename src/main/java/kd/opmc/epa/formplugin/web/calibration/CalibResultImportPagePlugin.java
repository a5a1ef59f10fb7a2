/*
 * Embeds the calibration-object list in this import page and routes its two toolbar operations.
 * Before data binding it builds a list of "epa_actcalibobj" inside the "calibresultflex"
 * container. That list gets the caller's selected ids, activity and node parameters, plus a filter
 * and sort order restored from the parent page's cached "listFilters". The embedded list's page id
 * is stored in this page's cache, and it is also stored with the import plugin class name as
 * custom parameters. That cached id is what later lets "downloaddata" find the embedded list and
 * trigger its template export.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.EventObject;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hies.common.enu.OprType;

public class CalibResultImportPagePlugin extends HRDynamicFormBasePlugin {
    private static final Log log = LogFactory.getLog(CalibResultImportPagePlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListShowParameter parameter = new ListShowParameter();
        //界面对应页面编码
        parameter.setFormId("bos_list");
        //列表元数据标识
        parameter.setBillFormId("epa_actcalibobj");
        //在容器中显示列表
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("calibresultflex");
        parameter.setHasRight(true);

        IFormView currentView = getView();
        FormShowParameter formShowParameter = currentView.getFormShowParameter();
        // The selected ids are passed through unchanged so that CalibResultImportPlugin can read
        // them from the embedded list's show parameters when the import start page loads.
        parameter.setCustomParam("selectIds", formShowParameter.getCustomParam("selectIds"));

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The filter comes from the parent view's page cache, so this page must be opened from a
        // parent that stored "listFilters" there; an empty or missing value leaves the list
        // unfiltered.
        IPageCache parentPageCache = currentView.getParentView().getPageCache();
        String listFilters = parentPageCache.get("listFilters");
        if (HRStringUtils.isNotEmpty(listFilters)) {
            try {
                FilterParameter filterParameter = (FilterParameter) ControlTypes.fromJsonStringToObj(listFilters);
                // Only the first QFilter is applied. An empty filter list or malformed JSON throws
                // here, and the catch below only logs it, so the list then shows without a filter
                // or sort order.
                listFilterParameter.setFilter((QFilter) filterParameter.getQFilters().get(0));
                listFilterParameter.setOrderBy(filterParameter.getOrderBy());
            } catch (Exception ex) {
                log.error("beforeBindData Excp : {}", ex.getMessage());
            }
        }
        parameter.setListFilterParameter(listFilterParameter);

        parameter.setCustomParam("activity", formShowParameter.getCustomParam("activity"));
        parameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
        parameter.setCustomParam("prenode", formShowParameter.getCustomParam("prenode"));
        parameter.setCustomParam("formId", formShowParameter.getCustomParam("formId"));

        // The page id is read after showForm, then stored in two places: in the page cache for
        // afterDoOperation, and in the custom parameter "pageId" alongside the import plugin class
        // name.
        currentView.showForm(parameter);
        String calibResultImportPageId = parameter.getPageId();
        currentView.getPageCache().put("calibResultImportPageId", calibResultImportPageId);
        formShowParameter.setCustomParam("pageId", calibResultImportPageId);
        formShowParameter.setCustomParam("importPlugin","kd.opmc.epa.formplugin.web.calibration.CalibResultImportPlugin");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("downloaddata", operateKey)) {
            String calibResultImportPageId = getView().getPageCache().get("calibResultImportPageId");
            // This depends on beforeBindData having run, because the cached page id is the only
            // link to the embedded list view.
            ListView view = (ListView) getView().getView(calibResultImportPageId);
            view.invokeOperation("export_from_impttpl_hr");
            // sendFormAction pushes the actions queued on the embedded list view to the client;
            // without it the export started above would not reach the browser.
            getView().sendFormAction(view);
        } else if (HRStringUtils.equals("goimporthis", operateKey)) {
            IFormView currentView = getView();
            ListShowParameter showParameter = new ListShowParameter();
            // 导入任务信息表
            showParameter.setBillFormId("hies_taskinfo");
            showParameter.setFormId("bos_list");
            showParameter.setLookUp(false);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("oprtype", OprType.IMPORT.getValue());
            showParameter.setCustomParam("isHyperlink4Oprtype", Boolean.FALSE);
            // The current page's parameters are copied after "oprtype" and "isHyperlink4Oprtype"
            // are set, so same-named keys from the current page override those two. The two keys
            // set next are written last and always win.
            showParameter.getCustomParams().putAll(currentView.getFormShowParameter().getCustomParams());
            showParameter.setCustomParam("checkRightAppId", "15NPDX/GJFOO");
            showParameter.setCustomParam("oprFormId", "epa_actcalibobj");

            currentView.showForm(showParameter);
        }
    }
}
