/*
 * Whether the results of a calibration group conform to its distribution rule (NONE: no rule).
 */
package kd.opmc.epa.business.domain.calibration.enums;

public enum CalibGroupConformToEnum {
    NONE("0"),
    YES("1"),
    NO("2");

    private final String value;

    CalibGroupConformToEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
