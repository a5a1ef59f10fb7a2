/*
 * The scheme-specific part of a dynamic permission saved in batch: the execution scheme it is for
 * and the permission's name and number.
 */
package kd.opmc.epa.common.vo.dynpermission;

import kd.bos.dataentity.entity.DynamicObject;

public class BatchPermissionProperInfo {

    private final DynamicObject executeScheme;
    private final String permissionName;
    private final String permissionNumber;

    public BatchPermissionProperInfo(DynamicObject executeScheme, String permissionName, String permissionNumber) {
        this.executeScheme = executeScheme;
        this.permissionName = permissionName;
        this.permissionNumber = permissionNumber;
    }

    public DynamicObject getExecuteScheme() {
        return executeScheme;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getPermissionNumber() {
        return permissionNumber;
    }
}
