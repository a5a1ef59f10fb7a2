/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * A calibration flow and its nodes.
 */
package kd.opmc.pbs.business.model;

import java.util.List;

public class CalibrationFlowBo {

    private List<CalibrationFlowNodeBo> nodeList;

    public List<CalibrationFlowNodeBo> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<CalibrationFlowNodeBo> nodeList) {
        this.nodeList = nodeList;
    }
}
