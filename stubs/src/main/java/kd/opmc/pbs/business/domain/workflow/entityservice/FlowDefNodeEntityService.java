/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Definition nodes of the flow definitions (pbs_flowdefnode, one row per node, 'flowdefproc' names its definition).
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefNodeEntityService extends OpmcEntityService {

    public FlowDefNodeEntityService() {
        super("pbs_flowdefnode");
    }

    public DynamicObject getFlowDefNode(long nodeId) {
        return loadSingle(nodeId);
    }

    public DynamicObject[] getFlowDefNode(List<Long> nodeIds) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", nodeIds)});
    }

    public DynamicObject[] batchGetFlowDefNode(List<Long> nodeIds) {
        return getFlowDefNode(nodeIds);
    }
}
