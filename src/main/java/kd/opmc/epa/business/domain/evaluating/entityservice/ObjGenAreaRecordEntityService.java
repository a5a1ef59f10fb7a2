/*
 * Reads and writes the general indicator area records of evaluation tasks (epa_genarearecord):
 * one per task and area, with a row per indicator.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjGenAreaRecordEntityService extends OpmcEntityService {

    public static final String ENTITY = "epa_genarearecord";

    public ObjGenAreaRecordEntityService() {
        super(ENTITY);
    }
}
