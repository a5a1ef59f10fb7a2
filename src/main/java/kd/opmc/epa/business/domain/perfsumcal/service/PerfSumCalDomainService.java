/*
 * Declaration of the perf sum cal domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

public class PerfSumCalDomainService {
}
