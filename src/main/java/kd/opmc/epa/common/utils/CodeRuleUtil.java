/*
 * Numbers a new record of a form by the code rule of the form's entity.
 */
package kd.opmc.epa.common.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleUtil {

    public static String getNumber(IDataModel model, IFormView view) {
        return CodeRuleServiceHelper.getNumber(view.getEntityId(), model.getDataEntity(), null);
    }
}
