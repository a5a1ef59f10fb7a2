/*
 * Declaration of the calib way enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibWayEnum {
}
