/*
 * Declaration of the calib group application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.calibration;

public class CalibGroupApplicationService {
}
