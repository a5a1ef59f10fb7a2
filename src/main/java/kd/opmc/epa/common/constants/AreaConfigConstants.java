/*
 * Marker of the area configuration pages (employee-info and summary areas) that their edit plug-ins
 * implement; it holds no values of its own.
 */
package kd.opmc.epa.common.constants;

public interface AreaConfigConstants {
}
