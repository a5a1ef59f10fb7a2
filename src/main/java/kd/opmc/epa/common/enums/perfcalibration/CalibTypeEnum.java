/*
 * How an evaluation object was calibrated (calibtype); results imported into a calibration count
 * as artificial calibration.
 */
package kd.opmc.epa.common.enums.perfcalibration;

public enum CalibTypeEnum {

    /** 人工校准 */
    ARITIFCIAL_CALIBRATION("20");

    private final String code;

    CalibTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
