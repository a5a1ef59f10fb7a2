/*
 * Default implementation of the dynamic permission extension point: the configuration is stored
 * as the scheme built it.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.opmc.epa.business.domain.activitymanage.extpoint.IDynPermissionExtProcessService;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

public class DynPermissionExtProcessService implements IDynPermissionExtProcessService {

    @Override
    public DynamicPermissionConfigVO updatePermissionSetting(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        return dynamicPermissionConfigVO;
    }
}
