/*
 * Declaration of the calib group delete res bo; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.calibration.entity;

public class CalibGroupDeleteResBO {
}
