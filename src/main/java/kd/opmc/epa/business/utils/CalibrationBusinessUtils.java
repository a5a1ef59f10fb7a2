/*
 * Declaration of the calibration business utils; its members come with the part that writes it.
 */
package kd.opmc.epa.business.utils;

public class CalibrationBusinessUtils {
}
