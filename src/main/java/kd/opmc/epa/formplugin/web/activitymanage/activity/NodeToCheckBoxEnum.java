/*
 * The assessment nodes that the flow form's configuration panel (flexpanelap_config) shows as
 * check boxes: node id and the key of its check box.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import kd.opmc.epa.common.constants.PassNodeConstants;

public enum NodeToCheckBoxEnum {

    SET_INDICATOR(PassNodeConstants.SET_INDICATOR, "cb_setindicator"),
    EVALUATE_PERF(PassNodeConstants.EVALUATE_PERF, "cb_evaluateperf"),
    SUMMARY_PERFORMANCE(PassNodeConstants.SUMMARY_PERFORMANCE, "cb_summaryperf"),
    CALIBRATE_PERFORMANCE(PassNodeConstants.CARLIBRATE_PERFORMANCE, "cb_calibrateperf"),
    PERF_INTERVIEW(PassNodeConstants.INTERVIEW_PERFORMANCE, "cb_perfinterview"),
    CONFIRM_PERFRESULT(PassNodeConstants.CONFIRM_PERFRESULT, "cb_confirmperfresult");

    private final Long nodeId;

    private final String checkBoxKey;

    NodeToCheckBoxEnum(Long nodeId, String checkBoxKey) {
        this.nodeId = nodeId;
        this.checkBoxKey = checkBoxKey;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getCheckBoxKey() {
        return checkBoxKey;
    }
}
