/*
 * Checks of the current user's permissions on interview activities (process management, add,
 * delete, start, end), each telling the user when missing, and the run processes of interview
 * objects' interview flows.
 */
package kd.opmc.epa.business.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class InterViewObjUtils {

    private static final String ENTITY = "epa_intactivity";

    private static final String APP = "opmc-epa-business";

    private InterViewObjUtils() {
    }

    public static boolean checkInterViewProcessPermission(IFormView view) {
        return check(view, "37LTQSOQE94P", ResManager.loadKDString("执行过程管理", "InterViewObjUtils_1", APP));
    }

    public static boolean checkInterViewAddPermission(IFormView view) {
        return check(view, "47156aff000000ac", ResManager.loadKDString("新增", "InterViewObjUtils_2", APP));
    }

    public static boolean checkInterViewDelPermission(IFormView view) {
        return check(view, "4715e1f1000000ac", ResManager.loadKDString("删除", "InterViewObjUtils_3", APP));
    }

    public static boolean checkInterViewStartPermission(IFormView view) {
        return check(view, "1//K7E3YE3D6", ResManager.loadKDString("启动", "InterViewObjUtils_4", APP));
    }

    /** Ending an activity belongs to managing its process. */
    public static boolean checkInterViewEndPermission(IFormView view) {
        return checkInterViewProcessPermission(view);
    }

    /** By interview object: the run process made for it on that version of an interview flow. */
    public static Map<Long, Long> preCreateProcessInstance(DynamicObject[] interObjs, Long flowVid) {
        return EvalObjUtils.preCreateProcessInstance(interObjs, flowVid, "3");
    }

    private static boolean check(IFormView view, String permItem, String opName) {
        boolean permitted = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "epa", ENTITY, permItem);
        if (!permitted) {
            view.showErrorNotification(ResManager.loadKDString("无“面谈活动”的“{0}”权限，请联系管理员。", "InterViewObjUtils_0", APP, opName));
        }
        return permitted;
    }
}
