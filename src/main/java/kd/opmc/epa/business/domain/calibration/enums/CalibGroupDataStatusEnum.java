/*
 * Status of a calibration group (epa_calibgroup.datastatus).
 */
package kd.opmc.epa.business.domain.calibration.enums;

public enum CalibGroupDataStatusEnum {
    TO_BE_CAILB("10"),
    CALIBING("20"),
    COMPLETED("30");

    private final String value;

    CalibGroupDataStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The status of that code, or null. */
    public static CalibGroupDataStatusEnum getCalibGroupDataStatus(String value) {
        for (CalibGroupDataStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
