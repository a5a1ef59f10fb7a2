/*
 * Declaration of the calib type enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.perfcalibration;

public enum CalibTypeEnum {
}
