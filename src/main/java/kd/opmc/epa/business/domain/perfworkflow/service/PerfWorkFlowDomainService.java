/*
 * Declaration of the perf work flow domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.perfworkflow.service;

public class PerfWorkFlowDomainService {
}
