/*
 * Declaration of the perf result application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.perfresult;

public class PerfResultApplicationService {
}
