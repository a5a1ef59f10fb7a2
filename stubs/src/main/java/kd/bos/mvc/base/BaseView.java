/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the view
 * of a bill or base data form; opened with a primary key (or refreshed) it loads that object from
 * the store.
 */
package kd.bos.mvc.base;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseView extends FormView {
    @Override
    protected void loadData(Object pk) {
        DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
        if (data == null) {
            super.loadData(null);
            return;
        }
        ((AbstractFormDataModel) getModel()).setDataEntity(data);
        EventObject e = new EventObject(this);
        for (IFormPlugin plugin : getPlugins()) {
            plugin.afterLoadData(e);
        }
    }
}
