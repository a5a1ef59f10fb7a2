/*
 * Reads and writes the employee information area configurations of assessment forms (epa_empinfoconf).
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EmpInfoConfigEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_empinfoconf";

    public EmpInfoConfigEntityService() {
        super(ENTITY);
    }
}
