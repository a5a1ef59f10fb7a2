/*
 * Weight control of the areas of an assessment form (areaweightctrl); its first value also serves the
 * indicator weight control of a normal area configuration.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum AreaWeightCtrlEnum {

    /** 权重之和等于100% */
    AREA_WEIGHT_EQ_100PER("10"),
    /** 平均 */
    AREA_WEIGHT_AVERAGE("20");

    private final String value;

    AreaWeightCtrlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
