/*
 * Declaration of the perf work flow entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.perfworkflow.entutyservice;

public class PerfWorkFlowEntityService {
}
