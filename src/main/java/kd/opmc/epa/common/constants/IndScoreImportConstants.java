/*
 * Declaration of the ind score import constants; its members come with the part that writes it.
 */
package kd.opmc.epa.common.constants;

public interface IndScoreImportConstants {
}
