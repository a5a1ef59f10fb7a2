/*
 * Reads and writes the plus/minus indicator area records of evaluation tasks (epa_addsubarearecord):
 * one per task and area, with a row per indicator.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjAddSubAreaRecordEntityService extends OpmcEntityService {

    public static final String ENTITY = "epa_addsubarearecord";

    public ObjAddSubAreaRecordEntityService() {
        super(ENTITY);
    }
}
