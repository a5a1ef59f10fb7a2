/*
 * Status of an evaluation flow task (flowrutask.taskstatus).
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum EvaluatingProcessTaskEnum {

    /** 已办理 */
    PROCESSED("40");

    private final String code;

    EvaluatingProcessTaskEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
