/*
 * Reads and writes calibration activities (epa_calibactivity).
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Binds the generic HR base service to epa_calibactivity, so its inherited query and save methods
 * act on calibration activities.
 */
public class CalibActivityEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_calibactivity";

    public CalibActivityEntityService() {
        super(ENTITY);
    }
}
