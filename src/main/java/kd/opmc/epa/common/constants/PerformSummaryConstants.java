/*
 * Declaration of the perform summary constants; its members come with the part that writes it.
 */
package kd.opmc.epa.common.constants;

public class PerformSummaryConstants {
}
