/*
 * Extension point on the default dynamic permission of an execution scheme: an extension may
 * change the configuration before it is stored.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

public interface IDynPermissionExtProcessService {

    DynamicPermissionConfigVO updatePermissionSetting(DynamicPermissionConfigVO dynamicPermissionConfigVO);
}
