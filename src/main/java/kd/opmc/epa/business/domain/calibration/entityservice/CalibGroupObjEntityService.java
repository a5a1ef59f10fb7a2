/*
 * Declaration of the calib group obj entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

public class CalibGroupObjEntityService {
}
