/*
 * Declaration of the calib act obj domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.calibration.service;

public class CalibActObjDomainService {
}
