/*
 * Permission of the current user to change the performance workflow of assessment activities
 * (item 41QGVNN=M9PQ of epa_activity); a refusal is reported on the view.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public class AssActivityPermissionUtils {

    public static boolean checkActivityPerfWorkflowPermission(IFormView view) {
        boolean hasPermission = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "41QGVNN=M9PQ");
        if (!hasPermission) {
            view.showErrorNotification(ResManager.loadKDString("无“考核活动”的“修改绩效流程”权限，请联系管理员。",
                    "AssActivityPermissionUtils_0", "opmc-epa-formplugin", new Object[0]));
        }
        return hasPermission;
    }
}
