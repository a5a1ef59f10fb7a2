/*
 * Reads and writes the summary area records of evaluation tasks (epa_evalsumareains): the score,
 * level and comment one task gives.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjSumAreaRecordEntityService extends OpmcEntityService {

    public static final String ENTITY = "epa_evalsumareains";

    public ObjSumAreaRecordEntityService() {
        super(ENTITY);
    }
}
