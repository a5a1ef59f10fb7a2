/*
 * Limits of calibration groups.
 */
package kd.opmc.epa.common.constants;

public class CalibrationConstants {

    /** 校准流程节点数量上限 */
    public static final Integer MAX_CALIB_NODE_COUNT = 20;
}
