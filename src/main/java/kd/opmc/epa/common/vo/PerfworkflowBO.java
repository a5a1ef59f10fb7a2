/*
 * Declaration of the perfworkflow bo; its members come with the part that writes it.
 */
package kd.opmc.epa.common.vo;

public class PerfworkflowBO {
}
