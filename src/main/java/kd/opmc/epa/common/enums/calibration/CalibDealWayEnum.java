/*
 * How a calibration task treats the distribution ratios (dealway).
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibDealWayEnum {

    /** 严格控制 */
    STRICT_CONTROL("10"),
    /** 非严格控制 */
    NOT_STRICT_CONTROL("20");

    private final String value;

    CalibDealWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
