/*
 * Weighting mode of a performance summary (mpmode).
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum MpModeEnum {

    /** 平均加权 */
    AVG_WEIGHT("1"),
    /** 自定义比例 */
    CUSTOM_PROPORTION("2");

    private final String code;

    MpModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
