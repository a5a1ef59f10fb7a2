/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * A run process with its nodes in index order.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class WorkflowRuProcBo {

    private final DynamicObject flowRuProc;

    private final List<FlowRuNodeBo> flowRuNodeBoList;

    public WorkflowRuProcBo(DynamicObject flowRuProc, List<FlowRuNodeBo> flowRuNodeBoList) {
        this.flowRuProc = flowRuProc;
        this.flowRuNodeBoList = flowRuNodeBoList;
    }

    public DynamicObject getFlowRuProc() {
        return flowRuProc;
    }

    public List<FlowRuNodeBo> getFlowRuNodeBoList() {
        return flowRuNodeBoList;
    }
}
