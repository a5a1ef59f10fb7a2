/*
 * Assessment format of an activity, i.e. the score calculation way of its assessment form; it
 * decides which indicator columns (weight, target score) a target-setting list shows.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum AssFormatEnum {

    /** 权重 */
    WEIGHTING("10"),
    /** 总和 */
    ADD_NEWER("20"),
    /** 平均 */
    AVG_WEIGHT("30");

    private final String code;

    AssFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
