/*
 * Declaration of the calib group copy bo; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.calibration.entity;

public class CalibGroupCopyBo {
}
