/*
 * One dynamic permission configuration saved for several execution schemes at once, one
 * BatchPermissionProperInfo per scheme.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.List;

/**
 * Pairs one permission configuration with a list of per-scheme infos, both stored by reference
 * with no checks.
 */
public class DynamicPermissionBatchVo {

    private DynamicPermissionConfigVO permissionConfigVO;
    /**
     * The list is stored as given; it may be null or empty, and nothing checks it against the
     * configuration.
     */
    private List<BatchPermissionProperInfo> properInfos;

    public DynamicPermissionConfigVO getPermissionConfigVO() {
        return permissionConfigVO;
    }

    public void setPermissionConfigVO(DynamicPermissionConfigVO permissionConfigVO) {
        this.permissionConfigVO = permissionConfigVO;
    }

    public List<BatchPermissionProperInfo> getProperInfos() {
        return properInfos;
    }

    public void setProperInfos(List<BatchPermissionProperInfo> properInfos) {
        this.properInfos = properInfos;
    }
}
