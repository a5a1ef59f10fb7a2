/*
 * Whether the real head count of a level fits its planned count.
 */
package kd.opmc.epa.business.domain.calibration.enums;

public enum FitTypeEnum {
    MATCHES("1"),
    MISMATCH("0");

    private final String value;

    FitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
