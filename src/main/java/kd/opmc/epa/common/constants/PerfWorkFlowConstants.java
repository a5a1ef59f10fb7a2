/*
 * Marker of the performance workflow pages; it holds no values of its own.
 */
package kd.opmc.epa.common.constants;

public interface PerfWorkFlowConstants {
}
