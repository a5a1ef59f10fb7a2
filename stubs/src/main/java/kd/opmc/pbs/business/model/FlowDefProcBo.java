/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * A flow definition (pbs_flowdefproc row).
 */
package kd.opmc.pbs.business.model;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowDefProcBo {

    private final DynamicObject flowDefProc;

    public FlowDefProcBo(DynamicObject flowDefProc) {
        this.flowDefProc = flowDefProc;
    }

    public DynamicObject getFlowDefProc() {
        return flowDefProc;
    }
}
