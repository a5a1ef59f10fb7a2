/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the view
 * of a bill or base data form; opened with a primary key (or refreshed) it loads that object from
 * the store. A new object once saved is edited from then on (status EDIT, its primary key kept).
 */
package kd.bos.mvc.base;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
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

    @Override
    protected OperationResult doOperation(String type, String operateKey, OperateOption option) {
        OperationResult result = super.doOperation(type, operateKey, option);
        if (result.isSuccess() && ("save".equals(type) || "submit".equals(type))
                && getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            getFormShowParameter().setStatus(OperationStatus.EDIT);
            if (getFormShowParameter() instanceof BaseShowParameter) {
                ((BaseShowParameter) getFormShowParameter()).setPkId(getModel().getDataEntity().getPkValue());
                ((BaseShowParameter) getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
            }
        }
        return result;
    }
}
