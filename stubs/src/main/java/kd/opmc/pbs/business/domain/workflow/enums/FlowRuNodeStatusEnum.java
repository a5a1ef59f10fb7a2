/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Status codes of run nodes (pbs_flowrunode.nodestatus).
 */
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuNodeStatusEnum {
    NOT_ACTIVE("10"),
    RUNNING("30"),
    FINISHED("40");

    private final String code;

    FlowRuNodeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
