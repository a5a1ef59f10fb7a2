/*
 * Permission of the current user to manage the execution process of assessment activities (item
 * 37LTQSOQE94P of epa_activity); checkPermission reports a refusal on the view.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public class ProcessExecutePermissionUtils {

    public static boolean checkPermission(IFormView view) {
        boolean hasPermission = checkPermissionNotMsg();
        if (!hasPermission) {
            view.showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                    "ProcessExecutePermissionUtils_0", "opmc-epa-formplugin", new Object[0]));
        }
        return hasPermission;
    }

    public static boolean checkPermissionNotMsg() {
        return OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
    }
}
