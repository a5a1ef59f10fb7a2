/*
 * Declaration of the assess table conf constants; its members come with the part that writes it.
 */
package kd.opmc.epa.common.constants;

public class AssessTableConfConstants {
}
