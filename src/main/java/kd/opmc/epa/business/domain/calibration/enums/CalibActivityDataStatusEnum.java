/*
 * Declaration of the calib activity data status enum; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.calibration.enums;

public enum CalibActivityDataStatusEnum {
}
