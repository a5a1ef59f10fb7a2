/*
 * On bind it opens the import list inside the downloadlistflex container and forwards selectIds,
 * activity and nodeindex to it. It keeps that list's page id in the page cache and also in this
 * form's pageId custom parameter, and names MpCalcItemImportPlugin as the import plugin. When the
 * downloaddata operation completes, it either clicks the template download button or, when
 * isSelectedRow is "1", runs the template-export operation on the embedded list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class MpCalcItemImportPagePlugin extends HRDynamicFormBasePlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("epa_mpcalcitemimportlist");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("downloadlistflex");
        // setHasRight(true) is set on the parameter of the embedded list.
        parameter.setHasRight(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        parameter.setCustomParam("selectIds", formShowParameter.getCustomParam("selectIds"));
        parameter.setCustomParam("activity", formShowParameter.getCustomParam("activity"));
        parameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
        this.getView().showForm(parameter);
        // The cached id is how afterDoOperation finds the embedded list view again.
        String myImportPageId = parameter.getPageId(); // 获取页面的id
        this.getView().getPageCache().put("myImportPageId", myImportPageId); // 用page缓存存起来
        formShowParameter.setCustomParam("pageId", myImportPageId); // 用于在导入插件获取此值
        // The plugin is passed by fully qualified class name.
        formShowParameter.setCustomParam("importPlugin", MpCalcItemImportPlugin.class.getName());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("downloaddata", operateKey)) {
            String mpResultImportPageId = getView().getPageCache().get("myImportPageId");
            ListView view = (ListView)getView().getView(mpResultImportPageId);
            String isSelectedRow = (String)this.getView().getFormShowParameter().getCustomParam("isSelectedRow");
            // Any value other than "1", including an absent parameter, takes the template-download
            // path.
            if (!StringUtils.equals("1", isSelectedRow)) {
                Button btndowntpl = (Button) getControl("btndowntpl");
                // The button may not exist on this form, so the click is skipped when getControl
                // returns null.
                if (btndowntpl != null) {
                    btndowntpl.click();
                }
            } else {
                view.invokeOperation("export_from_impttpl_hr");
                // sendFormAction pushes the operation invoked on the child list to the client.
                this.getView().sendFormAction(view);
            }
        }
    }
}
