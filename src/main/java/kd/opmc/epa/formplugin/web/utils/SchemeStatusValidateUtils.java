/*
 * Stops operations on the pages of an assessment scheme (custom parameter schemeId) once the
 * scheme is disabled (enable "0"); refreshing the page is still allowed.
 */
package kd.opmc.epa.formplugin.web.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;

public class SchemeStatusValidateUtils {

    /**
     * Meant to run before an operation: it returns at once when the operation is already
     * cancelled, the page has no Long schemeId, or the operation key is "refresh", and otherwise
     * cancels the operation if the scheme is disabled.
     */
    public static void checkSchemeStatusValidate(BeforeDoOperationEventArgs args, IFormView view) {
        Object schemeId = view.getFormShowParameter().getCustomParam("schemeId");
        if (args.isCancel() || !(schemeId instanceof Long)
                || "refresh".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            return;
        }
        // Only the enable field is read; if no scheme is found (null), the operation goes on.
        DynamicObject scheme = new AssessSchemeApplicationService().queryOne("enable", (Long) schemeId);
        if (scheme != null && "0".equals(scheme.getString("enable"))) {
            view.showErrorNotification(ResManager.loadKDString("考核方案已禁用，不支持该操作。",
                    "SchemeStatusValidateUtils_0", "opmc-epa-formplugin", new Object[0]));
            // The notification explains the refusal; the cancel flag is what stops the operation.
            args.setCancel(true);
        }
    }
}
