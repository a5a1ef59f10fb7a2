/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name:
 * answers from the permissions granted in the host's permission stand-in.
 */
package kd.hr.hbp.business.openservicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class HRPermissionServiceHelper {

    /** The admin orgs the user holds the permission item on for the entity. */
    public static AuthorizedOrgResult getAuthorizedAdminOrgSet(long userId, String appId, String entityNumber,
            String permItemId, String adminOrgProp) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, permItemId);
        return new AuthorizedOrgResult(result.hasAllOrgPerm(), result.getHasPermOrgs());
    }
}
