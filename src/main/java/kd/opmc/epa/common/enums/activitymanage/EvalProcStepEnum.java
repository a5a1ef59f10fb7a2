/*
 * Steps of the evaluation process whose workflow information a page shows (OP_SOURCE).
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum EvalProcStepEnum {

    /** 指标制定 */
    IND_ASSIGN("formulate"),
    /** 绩效校准 */
    CALIBRATION("calibration");

    private final String code;

    EvalProcStepEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
