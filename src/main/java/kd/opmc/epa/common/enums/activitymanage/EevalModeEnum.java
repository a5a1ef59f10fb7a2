/*
 * Evaluation mode of a normal area configuration (evalmode) when its scores go by intervals of an
 * evaluation option; the same code as the option mode of the rule's EvalModeEnum.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum EevalModeEnum {

    /** 间隔打分 */
    INTERVAL("20");

    private final String code;

    EevalModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
