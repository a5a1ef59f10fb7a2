/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Kinds of cooperator change on flow tasks.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowCooperatorEnum {
    ADJUST_COOPERATOR("adjust");

    private final String code;

    FlowCooperatorEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
