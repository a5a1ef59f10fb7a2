/*
 * Declaration of the calib admin org radio group enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibAdminOrgRadioGroupEnum {
}
