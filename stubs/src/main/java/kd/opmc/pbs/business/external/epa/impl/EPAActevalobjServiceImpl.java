/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Reads the evaluation objects (epa_actevalobj) from the store.
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;

public class EPAActevalobjServiceImpl implements IEPAActevalobjService {

    @Override
    public DynamicObject[] getActevalobjArrayById(List<Long> ids) {
        return new OpmcEntityService("epa_actevalobj").loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
