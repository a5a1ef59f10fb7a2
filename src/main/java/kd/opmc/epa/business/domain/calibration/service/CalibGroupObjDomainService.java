/*
 * Declaration of the calib group obj domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.calibration.service;

public class CalibGroupObjDomainService {
}
