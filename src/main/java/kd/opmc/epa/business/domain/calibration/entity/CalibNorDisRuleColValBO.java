/*
 * Declaration of the calib nor dis rule col val bo; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.calibration.entity;

public class CalibNorDisRuleColValBO {
}
