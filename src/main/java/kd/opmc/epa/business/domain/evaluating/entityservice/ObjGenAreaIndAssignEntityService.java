/*
 * Reads the general area indicators assigned to evaluation objects (epa_genareaind_assign).
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjGenAreaIndAssignEntityService extends OpmcEntityService {

    public static final String ENTITY = "epa_genareaind_assign";

    public ObjGenAreaIndAssignEntityService() {
        super(ENTITY);
    }
}
