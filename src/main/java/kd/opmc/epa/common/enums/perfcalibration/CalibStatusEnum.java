/*
 * Declaration of the calib status enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.perfcalibration;

public enum CalibStatusEnum {
}
