/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Performance files (pmd_perffile).
 */
package kd.opmc.pmd.business.domain.perffile.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerffileEntityService extends OpmcEntityService {

    public PerffileEntityService() {
        super("pmd_perffile");
    }

    /** The files of the person with this number and name. */
    public DynamicObject[] queryPerffileByDepempNumberAndName(String personNumber, String personName) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("person.number", "=", personNumber),
            new QFilter("person.name", "=", personName)});
    }
}
