/*
 * Kind of a calibration group process node (calibtype): calibrating or approving.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibTypeEnum {

    /** 校准 */
    CALIBRATE("10"),
    /** 审批 */
    AUDIT("20");

    private final String value;

    CalibTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
