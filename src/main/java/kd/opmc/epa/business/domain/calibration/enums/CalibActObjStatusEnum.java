/*
 * Status of a calibration object (epa_calibactobj.status): taking part, or returned.
 */
package kd.opmc.epa.business.domain.calibration.enums;

public enum CalibActObjStatusEnum {
    NORMAL("10"),
    RETURNED("90");

    private final String value;

    CalibActObjStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
