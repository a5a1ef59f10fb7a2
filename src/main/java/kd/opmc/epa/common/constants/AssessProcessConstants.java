/*
 * Marker of the assessment-process pages (the activity's performance workflow settings); it holds
 * no values of its own.
 */
package kd.opmc.epa.common.constants;

public interface AssessProcessConstants {
}
