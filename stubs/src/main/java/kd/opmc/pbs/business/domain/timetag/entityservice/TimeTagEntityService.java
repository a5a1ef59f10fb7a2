/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Time tags (hbss_timestamp) of the assessment cycle types.
 */
package kd.opmc.pbs.business.domain.timetag.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class TimeTagEntityService extends OpmcEntityService {

    public TimeTagEntityService() {
        super("hbss_timestamp");
    }

    /** The time tags of one cycle type, by number, so the last one is the cycle's last tag. */
    public DynamicObject[] queryListByCycleType(long cycleTypeId) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("cycletype", "=", cycleTypeId)}, "number");
    }
}
