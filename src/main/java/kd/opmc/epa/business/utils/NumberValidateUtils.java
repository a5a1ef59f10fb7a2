/*
 * Number checks of the quantitative indicator fields (target, challenge, base and actual values):
 * on a quantitative indicator ("evaltype" 20) their text must be a number. A customer parameter
 * lists the fields that need no check.
 */
package kd.opmc.epa.business.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;

public class NumberValidateUtils {

    private static final String QUANTITATIVE = "20";

    private static final String NUMBER = "^-?([1-9]\\d*\\.\\d+|0\\.\\d*[1-9]\\d*|0\\.0+|[1-9]\\d*|0)$";

    private NumberValidateUtils() {
    }

    /** Takes out the fields that the parameter EPA_NOTVALIDATENUMFIELD lists (comma-separated). */
    public static void removeNotValidateField(Set<String> fields) {
        String notValidate = new PerfParamConfigApplicationService().getPerfCustomerParamConfig("EPA_NOTVALIDATENUMFIELD");
        for (String field : notValidate.split(",")) {
            fields.remove(field.trim());
        }
    }

    /** False, with a message for each, when a field of a quantitative indicator holds no number. */
    public static boolean opValidate(IFormView view, Set<String> fields) {
        IDataModel model = view.getModel();
        if (!QUANTITATIVE.equals(model.getValue("evaltype"))) {
            return true;
        }
        boolean valid = true;
        for (String field : fields) {
            if (!isNumberOrEmpty(model.getValue(field))) {
                IDataEntityProperty property = model.getProperty(field);
                showError(view, property == null ? field : property.getDisplayName().getLocaleValue());
                valid = false;
            }
        }
        return valid;
    }

    /** Tells the user when the actual value entered on a quantitative indicator row is no number. */
    public static void opValidateEntryQualityRes(IFormView view, ChangeData changeData) {
        DynamicObject row = changeData.getDataEntity();
        if (row != null && QUANTITATIVE.equals(row.getString("evaltype")) && !isNumberOrEmpty(changeData.getNewValue())) {
            IDataEntityProperty property = view.getModel().getProperty("qualityres");
            showError(view, property == null ? "qualityres" : property.getDisplayName().getLocaleValue());
        }
    }

    private static boolean isNumberOrEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty() || value.toString().trim().matches(NUMBER);
    }

    private static void showError(IFormView view, String fieldName) {
        view.showErrorNotification(ResManager.loadKDString("字段“{0}”：须输入数字。", "NumberValidateUtils_0",
                "opmc-epa-business", fieldName));
    }
}
