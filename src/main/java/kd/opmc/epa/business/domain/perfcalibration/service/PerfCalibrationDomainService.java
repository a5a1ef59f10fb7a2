/*
 * Declaration of the perf calibration domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.perfcalibration.service;

public class PerfCalibrationDomainService {
}
