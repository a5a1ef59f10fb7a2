/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * A run node with its definition node and its roles.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuNodeBo {

    private final DynamicObject flowRuNode;

    private final DynamicObject flowDefNode;

    private final List<FlowRuRoleBo> flowRuRoleBoList;

    public FlowRuNodeBo(DynamicObject flowRuNode, DynamicObject flowDefNode, List<FlowRuRoleBo> flowRuRoleBoList) {
        this.flowRuNode = flowRuNode;
        this.flowDefNode = flowDefNode;
        this.flowRuRoleBoList = flowRuRoleBoList;
    }

    public DynamicObject getFlowRuNode() {
        return flowRuNode;
    }

    public DynamicObject getFlowDefNode() {
        return flowDefNode;
    }

    public List<FlowRuRoleBo> getFlowRuRoleBoList() {
        return flowRuRoleBoList;
    }
}
