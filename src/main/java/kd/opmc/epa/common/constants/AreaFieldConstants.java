/*
 * Marker of the helpers that draw area fields (DrawAreaUtils, EvalResultViewUtils); it holds no
 * values of its own.
 */
package kd.opmc.epa.common.constants;

public interface AreaFieldConstants {
}
