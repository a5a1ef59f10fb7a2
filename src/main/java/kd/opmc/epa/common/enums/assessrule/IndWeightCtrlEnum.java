/*
 * Indicator weight control of an assessment form (indweightctrl).
 */
package kd.opmc.epa.common.enums.assessrule;

public enum IndWeightCtrlEnum {

    /** 指标权重之和等于区域权重 */
    AREA_IND_WEIGHT_EQ_AREA_WEIGHT("20"),
    /** 平均 */
    AREA_IND_WEIGHT_AVERAGE("30");

    private final String value;

    IndWeightCtrlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
