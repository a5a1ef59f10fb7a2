/*
 * Base of the target formulation edit pages opened from the to-be-formulated list of an activity's
 * execution view. getParentViewPageCache gives that list's page cache; once the list is gone it
 * asks the user, through the "closeView" confirm, to close and reopen the page, and returns null
 * so the caller stops.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class FormulateBaseEdit extends HRDataBaseEdit {

    protected IPageCache getParentViewPageCache() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。",
                    "FormulateBaseEdit_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return null;
        }
        return parentView.getPageCache();
    }
}
