/*
 * Marker of the indicator score import validators; it holds no values of its own.
 */
package kd.opmc.epa.common.constants;

public interface IndScoreImportConstants {
}
