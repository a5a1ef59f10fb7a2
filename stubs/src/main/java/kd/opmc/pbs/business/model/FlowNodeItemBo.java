/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * A node of a flow definition: its id, node type, cross scoring, role definitions and the node it
 * was copied from (nodeOp "copy" for a copy).
 */
package kd.opmc.pbs.business.model;

import java.util.List;

public class FlowNodeItemBo {

    private final long id;

    private final Long nodeType;

    private final boolean crossScore;

    private final String nodeOp;

    private final List<NodeRoleBo> nodeRoleList;

    private long sourceNodeId;

    public FlowNodeItemBo(long id, Long nodeType, boolean crossScore, long sourceNodeId, List<NodeRoleBo> nodeRoleList) {
        this.id = id;
        this.nodeType = nodeType;
        this.crossScore = crossScore;
        this.sourceNodeId = sourceNodeId;
        this.nodeOp = sourceNodeId != 0 && sourceNodeId != id ? "copy" : "";
        this.nodeRoleList = nodeRoleList;
    }

    public long getId() {
        return id;
    }

    public Long getNodeType() {
        return nodeType;
    }

    public boolean isCrossScore() {
        return crossScore;
    }

    public String getNodeOp() {
        return nodeOp;
    }

    public List<NodeRoleBo> getNodeRoleList() {
        return nodeRoleList;
    }

    public long getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(long sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }
}
