/*
 * Declaration of the fit type enum; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.calibration.enums;

public enum FitTypeEnum {
}
