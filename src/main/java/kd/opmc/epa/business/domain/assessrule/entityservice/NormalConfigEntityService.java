/*
 * Reads and writes the normal indicator area configurations of assessment forms (epa_normalconf).
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class NormalConfigEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_normalconf";

    public NormalConfigEntityService() {
        super(ENTITY);
    }
}
