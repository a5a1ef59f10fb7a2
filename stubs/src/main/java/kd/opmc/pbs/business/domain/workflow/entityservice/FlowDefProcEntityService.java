/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Flow definitions (pbs_flowdefproc). Each row of a definition's "nodeentry" is also kept as a
 * definition node row (pbs_flowdefnode, same id); saving a definition writes those node rows, and a
 * node copied from another ("sourcenodeid") starts as a copy of that node, with copies of its role
 * definitions.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefProcEntityService extends OpmcEntityService {

    public FlowDefProcEntityService() {
        super("pbs_flowdefproc");
    }

    @Override
    public Object[] save(DynamicObject[] procs) {
        FlowDefNodeEntityService nodeService = new FlowDefNodeEntityService();
        FlowDefRoleEntityService roleService = new FlowDefRoleEntityService();
        for (DynamicObject proc : procs) {
            for (DynamicObject entry : proc.getDynamicObjectCollection("nodeentry")) {
                DynamicObject node = nodeService.loadSingle(entry.getLong("id"));
                // a row copied from another definition still carries that definition's node id:
                // it gets a new one when saved
                if (node != null && node.getLong("flowdefproc.id") != proc.getLong("id")) {
                    entry.set("id", 0L);
                }
            }
        }
        Object[] ids = super.save(procs);
        List<DynamicObject> nodes = new ArrayList<>(16);
        List<DynamicObject> roles = new ArrayList<>(16);
        for (DynamicObject proc : procs) {
            for (DynamicObject entry : proc.getDynamicObjectCollection("nodeentry")) {
                DynamicObject node = nodeService.loadSingle(entry.getLong("id"));
                boolean isNew = node == null;
                long sourceNodeId = entry.getLong("sourcenodeid");
                if (isNew) {
                    node = nodeService.generateEmptyDynamicObject();
                    DynamicObject sourceNode = nodeService.loadSingle(sourceNodeId);
                    if (sourceNode != null) {
                        HRDynamicObjectUtils.copy(sourceNode, node);
                    }
                }
                HRDynamicObjectUtils.copy(entry, node, Collections.singleton("seq"));
                node.set("id", entry.getLong("id"));
                node.set("flowdefproc", proc);
                nodes.add(node);
                if (isNew && sourceNodeId != 0) {
                    for (DynamicObject sourceRole : roleService.getDefRoleByDefNodeId(sourceNodeId)) {
                        DynamicObject role = roleService.generateEmptyDynamicObject();
                        HRDynamicObjectUtils.copy(sourceRole, role);
                        role.set("defnode", node);
                        roles.add(role);
                    }
                }
            }
        }
        nodeService.save(nodes.toArray(new DynamicObject[0]));
        roleService.save(roles.toArray(new DynamicObject[0]));
        return ids;
    }
}
