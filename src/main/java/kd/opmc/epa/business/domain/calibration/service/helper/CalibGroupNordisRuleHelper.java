/*
 * Declaration of the calib group nordis rule helper; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.calibration.service.helper;

public class CalibGroupNordisRuleHelper {
}
