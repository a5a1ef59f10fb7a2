/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * A node of a calibration flow: its definition node id, name, order, node type and handlers.
 */
package kd.opmc.pbs.business.model;

import java.util.List;

public class CalibrationFlowNodeBo {

    private Long id;

    private String nodeName;

    private int nodeSeq;

    private Long nodeTypeId;

    private List<Long> userIdList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public int getNodeSeq() {
        return nodeSeq;
    }

    public void setNodeSeq(int nodeSeq) {
        this.nodeSeq = nodeSeq;
    }

    public Long getNodeTypeId() {
        return nodeTypeId;
    }

    public void setNodeTypeId(Long nodeTypeId) {
        this.nodeTypeId = nodeTypeId;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }
}
