/*
 * Reads and writes the system upgrade schemes (epa_upgradeparam): whether each was upgraded
 * (isupgrade) and may be upgraded again (isreupgrade).
 */
package kd.opmc.epa.business.domain.upgradeparam.entity;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class UpgradeParamEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_upgradeparam";

    public UpgradeParamEntityService() {
        super(ENTITY);
    }
}
