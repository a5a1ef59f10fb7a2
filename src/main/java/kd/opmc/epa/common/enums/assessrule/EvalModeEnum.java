/*
 * Evaluation mode of an area configuration (evalmode): scores entered freely or picked from an
 * evaluation option.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum EvalModeEnum {

    /** 完全录入 */
    FULL_IN("10"),
    /** 选项评分 */
    OPTION("20");

    private final String value;

    EvalModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
