/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Permission checks for the current user.
 */
package kd.opmc.pbs.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OpmcPermissionUtils {

    /** Whether the current user holds the permission item on the entity of the application. */
    public static boolean checkPermission(String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId);
    }
}
