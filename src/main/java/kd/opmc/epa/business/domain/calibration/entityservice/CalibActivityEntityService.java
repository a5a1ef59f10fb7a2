/*
 * Declaration of the calib activity entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

public class CalibActivityEntityService {
}
