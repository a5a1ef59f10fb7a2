/*
 * Page helpers of the indicator import: a message with its detail that answers to a callback.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

public class CommonUtil {

    private CommonUtil() {
    }

    public static void showMessage(IFormView view, String title, String message, ConfirmCallBackListener listener) {
        view.showMessage(title, message, MessageTypes.Default, listener);
    }
}
