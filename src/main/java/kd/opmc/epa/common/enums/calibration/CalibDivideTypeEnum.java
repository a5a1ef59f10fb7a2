/*
 * How a calibration ratio is divided (dividetype): by percentage or by head count.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibDivideTypeEnum {

    /** 百分比 */
    PERCENT("10"),
    /** 人数 */
    PERSONCOUNT("20");

    private final String value;

    CalibDivideTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
