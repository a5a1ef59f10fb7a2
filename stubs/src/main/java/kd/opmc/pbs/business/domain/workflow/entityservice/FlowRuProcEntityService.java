/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Run processes (pbs_flowruproc): one per evaluation object and flow.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuProcEntityService extends OpmcEntityService {

    public FlowRuProcEntityService() {
        super("pbs_flowruproc");
    }

    public DynamicObject[] queryProcByPkIds(List<Long> procIds) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", procIds)});
    }
}
