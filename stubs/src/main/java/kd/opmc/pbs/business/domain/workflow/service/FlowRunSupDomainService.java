/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Reads a run process as a whole: its nodes in index order, each with its definition node and
 * its roles.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;

public class FlowRunSupDomainService {

    private final FlowRuSecondDomainService engine = new FlowRuSecondDomainService();

    public WorkflowRuProcBo getRuProcInstance(Long procId) {
        List<FlowRuNodeBo> nodes = new ArrayList<>(10);
        for (DynamicObject node : engine.nodesOf(procId)) {
            nodes.add(getRuNodeInstance(node));
        }
        return new WorkflowRuProcBo(engine.procService.loadSingle(procId), nodes);
    }

    public FlowRuNodeBo getRuNodeInstance(DynamicObject node) {
        List<FlowRuRoleBo> roles = new ArrayList<>(10);
        for (DynamicObject role : engine.roleService.loadDynamicObjectArray(
            new QFilter[]{new QFilter("flowrunode", "=", node.getLong("id"))}, "turnoversort")) {
            roles.add(new FlowRuRoleBo(role));
        }
        return new FlowRuNodeBo(node, new FlowDefNodeEntityService().loadSingle(node.getLong("flownodedef.id")), roles);
    }

    /** Whether the task's node is the first node of its process. */
    public boolean queryIsFirstNode(Long taskId) {
        DynamicObject task = engine.queryTaskByPkValue(taskId);
        DynamicObject[] nodes = engine.nodesOf(task.getLong("flowruproc.id"));
        return nodes.length > 0 && nodes[0].getLong("id") == task.getLong("flowrunode.id");
    }

    public DynamicObject[] queryRoleDefByNodeDef(List<Long> defNodeIds) {
        return new FlowDefRoleEntityService().getDefRoleByDefNodeIds(defNodeIds);
    }
}
