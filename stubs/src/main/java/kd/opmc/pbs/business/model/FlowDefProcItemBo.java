/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * The nodes of one flow definition.
 */
package kd.opmc.pbs.business.model;

import java.util.List;

public class FlowDefProcItemBo {

    private final List<FlowNodeItemBo> nodes;

    public FlowDefProcItemBo(List<FlowNodeItemBo> nodes) {
        this.nodes = nodes;
    }

    public List<FlowNodeItemBo> getNodes() {
        return nodes;
    }
}
