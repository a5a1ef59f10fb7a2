/*
 * Status of a calibration activity (epa_calibactivity.datastatus).
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * Each constant carries the code stored in datastatus; compare stored values with getValue(), not
 * with the constant name.
 */
public enum CalibActivityDataStatusEnum {
    PROCESSING("20"),
    COMPLETED("30");

    private final String value;

    CalibActivityDataStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
