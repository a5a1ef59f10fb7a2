/*
 * The upgrade scheme of the activities' dynamic permissions, which tells whether activities still
 * wait for that upgrade.
 */
package kd.opmc.epa.business.application.service.upgradeparam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.upgradeparam.entity.UpgradeParamEntityService;

public class UpgradeParamApplicationService {

    /** The upgrade scheme row of the activity permission upgrade. */
    private static final long ACTIVITY_PERMISSION_UPGRADE_ID = 1972597508609672192L;

    public DynamicObject getUpgradeParam() {
        DynamicObject param = new UpgradeParamEntityService().queryOne(ACTIVITY_PERMISSION_UPGRADE_ID);
        return param == null ? new UpgradeParamEntityService().generateEmptyDynamicObject() : param;
    }
}
