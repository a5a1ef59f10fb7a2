/*
 * Declaration of the proc perm anonymity enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.evaloverall;

public enum ProcPermAnonymityEnum {
}
