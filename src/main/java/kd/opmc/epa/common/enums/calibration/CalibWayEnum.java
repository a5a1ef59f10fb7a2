/*
 * How a calibration activity calibrates (calibway): by score or by level.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibWayEnum {

    /** 按分数 */
    BY_SCORE("10"),
    /** 按等级 */
    BY_LEVEL("20");

    private final String value;

    CalibWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
