/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Role definitions of the definition nodes (pbs_flowdefrole, 'defnode' names the node).
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;
import java.util.Collections;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefRoleEntityService extends OpmcEntityService {

    public FlowDefRoleEntityService() {
        super("pbs_flowdefrole");
    }

    public DynamicObject[] getDefRoleByDefNodeId(long defNodeId) {
        return getDefRoleByDefNodeIds(Collections.singletonList(defNodeId));
    }

    public DynamicObject[] getDefRoleByDefNodeIds(List<Long> defNodeIds) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("defnode", "in", defNodeIds)}, "id");
    }
}
