/*
 * Declaration of the perf sum rule cal bo; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

public class PerfSumRuleCalBo {
}
