/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Tasks of the run roles (pbs_flowrutask): one per handler.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuTaskEntityService extends OpmcEntityService {

    public FlowRuTaskEntityService() {
        super("pbs_flowrutask");
    }

    public DynamicObject[] queryTaskByPks(List<Long> taskIds) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", taskIds)});
    }
}
