/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * A run role (pbs_flowrurole row).
 */
package kd.opmc.pbs.business.domain.workflow.model;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuRoleBo {

    private final DynamicObject flowRuRole;

    public FlowRuRoleBo(DynamicObject flowRuRole) {
        this.flowRuRole = flowRuRole;
    }

    public DynamicObject getFlowRuRole() {
        return flowRuRole;
    }
}
