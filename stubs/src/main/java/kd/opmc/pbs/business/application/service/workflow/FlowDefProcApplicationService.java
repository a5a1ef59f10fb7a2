/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Flow definitions with their nodes and role definitions, as models.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.NodeRoleBo;

public class FlowDefProcApplicationService {

    /** Adds to the two lists, for each definition id, the definition and its nodes in order. */
    public void initFlowNode(List<FlowDefProcBo> flowDefProcs, List<FlowDefProcItemBo> flowDefProcItems, List<Long> procIds) {
        FlowDefNodeEntityService nodeService = new FlowDefNodeEntityService();
        FlowDefRoleEntityService roleService = new FlowDefRoleEntityService();
        for (DynamicObject proc : new FlowDefProcDomainService().getFlowDefProc(procIds)) {
            flowDefProcs.add(new FlowDefProcBo(proc));
            List<FlowNodeItemBo> nodes = new ArrayList<>(10);
            for (DynamicObject node : nodeService.loadDynamicObjectArray(
                new QFilter[]{new QFilter("flowdefproc", "=", proc.getLong("id"))}, "entryseq")) {
                List<NodeRoleBo> roles = new ArrayList<>(4);
                for (DynamicObject role : roleService.getDefRoleByDefNodeId(node.getLong("id"))) {
                    roles.add(new NodeRoleBo(role.getBoolean("reviewercanedit")));
                }
                nodes.add(new FlowNodeItemBo(node.getLong("id"), node.getLong("nodetype.id"), node.getBoolean("crossscore"),
                    node.getLong("sourcenodeid"), roles));
            }
            flowDefProcItems.add(new FlowDefProcItemBo(nodes));
        }
    }
}
