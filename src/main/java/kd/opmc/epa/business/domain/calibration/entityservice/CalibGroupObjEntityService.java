/*
 * Reads and writes the members of calibration groups (epa_calibgroupobj): one row per evaluation
 * object in a group, with its original and calibrated results.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CalibGroupObjEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_calibgroupobj";

    public CalibGroupObjEntityService() {
        super(ENTITY);
    }
}
