/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * One node of a running calibration process, as the calibration group shows it.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class CalibrationRuNodeBo {

    private final int index;

    private final String nodeName;

    private final String nodeTypeName;

    private final String nodeStatus;

    private final Long taskId;

    private final List<Long> userIdList;

    public CalibrationRuNodeBo(int index, String nodeName, String nodeTypeName, String nodeStatus, Long taskId, List<Long> userIdList) {
        this.index = index;
        this.nodeName = nodeName;
        this.nodeTypeName = nodeTypeName;
        this.nodeStatus = nodeStatus;
        this.taskId = taskId;
        this.userIdList = userIdList;
    }

    public int getIndex() {
        return index;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getNodeTypeName() {
        return nodeTypeName;
    }

    public String getNodeStatus() {
        return nodeStatus;
    }

    public Long getTaskId() {
        return taskId;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }
}
