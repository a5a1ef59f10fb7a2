/*
 * Marker of the assessment object scope (group) pages; it holds no values of its own.
 */
package kd.opmc.epa.common.constants;

public interface ObjectScopeConstants {
}
