/*
 * Permissions of the current user to add assessment objects to a scheme: joining performance files
 * from the not-joined list (epa_assessobject_perffile) or adding on the assessment object list
 * (epa_assessobject), both the add item 47156aff000000ac.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public class AssessObjectPermissionUtils {

    private static final String ADD_ITEM = "47156aff000000ac";

    public static boolean checkJoinInPermissionNotMsg() {
        return OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_assessobject_perffile", ADD_ITEM);
    }

    public static boolean checkAddPermissionNotMsg() {
        return OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_assessobject", ADD_ITEM);
    }
}
