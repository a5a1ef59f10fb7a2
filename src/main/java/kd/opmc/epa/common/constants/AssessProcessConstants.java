/*
 * Declaration of the assess process constants; its members come with the part that writes it.
 */
package kd.opmc.epa.common.constants;

public interface AssessProcessConstants {
}
