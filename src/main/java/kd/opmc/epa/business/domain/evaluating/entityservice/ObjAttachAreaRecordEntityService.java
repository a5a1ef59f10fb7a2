/*
 * Reads and writes the attached indicator area records of evaluation tasks (epa_attacharearecord):
 * one per task and area, with a row per indicator.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjAttachAreaRecordEntityService extends OpmcEntityService {

    public static final String ENTITY = "epa_attacharearecord";

    public ObjAttachAreaRecordEntityService() {
        super(ENTITY);
    }
}
