/*
 * Adjustment type of a normal area configuration (adjusttype).
 */
package kd.opmc.epa.common.enums.assessrule;

public enum AdjustTypeEnum {

    /** 常规调整 */
    NORMAL("10"),
    /** 自定义调整 */
    CUSTOM("20");

    private final String value;

    AdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
