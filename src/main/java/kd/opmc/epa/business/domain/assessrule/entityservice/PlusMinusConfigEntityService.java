/*
 * Reads and writes the plus and minus item area configurations of assessment forms (pluslimit, minuslimit) (epa_plusminusconf).
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PlusMinusConfigEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_plusminusconf";

    public PlusMinusConfigEntityService() {
        super(ENTITY);
    }
}
