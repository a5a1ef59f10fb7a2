/*
 * Calibration status of an evaluation object (calibstatus); calibrated is the completed status of
 * the calibration node.
 */
package kd.opmc.epa.common.enums.perfcalibration;

public enum CalibStatusEnum {

    /** 已校准 */
    ALIBRATED("30");

    private final String code;

    CalibStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
