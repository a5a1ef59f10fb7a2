/*
 * Workflow types of a performance workflow row and the assessment node each one runs in.
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.PassNodeConstants;

public enum AssessNodeWorkFlowTypeEnum {

    /** 目标制定流程 */
    SET_INDICATOR("1", PassNodeConstants.SET_INDICATOR),
    /** 绩效评估流程 */
    EVALUATE_PERF("2", PassNodeConstants.EVALUATE_PERF),
    /** 绩效面谈流程 */
    INTERVIEW_PERFORMANCE("3", PassNodeConstants.INTERVIEW_PERFORMANCE);

    private final String workFlowType;
    private final Long nodeId;

    AssessNodeWorkFlowTypeEnum(String workFlowType, Long nodeId) {
        this.workFlowType = workFlowType;
        this.nodeId = nodeId;
    }

    /**
     * 流程类型对应的考核节点，未知类型为0
     */
    public static Long getNodeIdByWorkFlowType(String workFlowType) {
        for (AssessNodeWorkFlowTypeEnum value : values()) {
            if (value.workFlowType.equals(workFlowType)) {
                return value.nodeId;
            }
        }
        return 0L;
    }
}
