/*
 * Reads the plus/minus area indicators assigned to evaluation objects (epa_addsubareaind_assign).
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjAddSubAreaIndAssignEntityService extends OpmcEntityService {

    public static final String ENTITY = "epa_addsubareaind_assign";

    public ObjAddSubAreaIndAssignEntityService() {
        super(ENTITY);
    }
}
