/*
 * Declaration of the calib activity application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.calibration;

public class CalibActivityApplicationService {
}
