/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * The preset assessment nodes (their ids, numbers) and the tab of the flow form that shows each.
 * The preset nodes are numbered by their ids; the ids agree with kd.opmc.epa.common PassNodeConstants.
 */
package kd.opmc.pbs.business.domain.assessnode.enums;

public enum NodeTabMapEnum {
    TARGET_FORMU_LATE(1L, "targetformulate", "1"),
    EVAL_PROCESS(4L, "evalprocess", "4"),
    PERF_SUM(5L, "perfsum", "5"),
    PERF_CALIBRATION(6L, "perfcalibration", "6"),
    RESULT_CONFIRM(8L, "resultconfirm", "8"),
    PERF_INTERVIEW(7L, "perfinterview", "7");

    private final Long nodeId;
    private final String tabName;
    private final String nodeNumber;

    NodeTabMapEnum(Long nodeId, String tabName, String nodeNumber) {
        this.nodeId = nodeId;
        this.tabName = tabName;
        this.nodeNumber = nodeNumber;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getTabName() {
        return tabName;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }
}
