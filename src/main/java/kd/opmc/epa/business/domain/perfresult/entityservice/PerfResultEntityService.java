/*
 * Declaration of the perf result entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.perfresult.entityservice;

public class PerfResultEntityService {
}
