/*
 * Declaration of the perf person filed service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

public class PerfPersonFiledService {
}
