/*
 * Reads and writes the custom area records of evaluation tasks (epa_objcustomareains): one per task
 * and custom area configuration.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjCustomAreaInsEntityService extends OpmcEntityService {

    public static final String ENTITY = "epa_objcustomareains";

    public ObjCustomAreaInsEntityService() {
        super(ENTITY);
    }

    public Object[] save(DynamicObjectCollection records) {
        return save(records.toArray(new DynamicObject[0]));
    }
}
