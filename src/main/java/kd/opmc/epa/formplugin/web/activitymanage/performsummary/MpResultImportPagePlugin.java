/*
 * Hosts the results list inside this page and wires up the import and download actions. Before
 * binding, it opens the list for the result entity in the "mpresultflex" container and forwards
 * the activity, node and selection parameters that the list filter reads. It then stores the
 * embedded list's page id in the cache and also publishes it, with the import plugin class name,
 * as custom parameters on its own show parameter. On "downloaddata" it finds the embedded list by
 * that cached id and runs its export operation. The cached id exists only once beforeBindData has
 * run.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class MpResultImportPagePlugin extends HRDynamicFormBasePlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A generic list form showing the result entity records, embedded in this page's container
        // with permission checks turned on.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("epa_actevalobj_mp");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("mpresultflex");
        parameter.setHasRight(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Passed through unchanged, because MpResultImportList.setFilter reads exactly these three
        // keys.
        parameter.setCustomParam("selectIds", formShowParameter.getCustomParam("selectIds"));
        parameter.setCustomParam("activity", formShowParameter.getCustomParam("activity"));
        parameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
        this.getView().showForm(parameter);
        // The id is read after showForm, then used to reach the embedded list later.
        String mpResultImportPageId = parameter.getPageId();

        getView().getPageCache().put("mpResultImportPageId", mpResultImportPageId);

        // Exposes the embedded page id and the import plugin class on this page's own show
        // parameter.
        formShowParameter.setCustomParam("pageId", mpResultImportPageId);
        formShowParameter.setCustomParam("importPlugin",
                "kd.opmc.epa.formplugin.web.activitymanage.performsummary.MpResultImportPlugin");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        if (HRStringUtils.equals("downloaddata", operateKey)) {
            String mpResultImportPageId = getView().getPageCache().get("mpResultImportPageId");
            // The cast assumes the cached page is still the embedded list view.
            ListView view = (ListView)getView().getView(mpResultImportPageId);
            // Running the export on the list makes MpResultImportList.beforeDoOperation cache the
            // activity and export source.
            view.invokeOperation("export_from_impttpl_hr");
            // The child view's queued actions reach the client only through this call on the
            // parent view.
            getView().sendFormAction(view);
        }

    }
}
