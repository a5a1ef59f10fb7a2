/*
 * Declaration of the passess node enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.per;

public enum PassessNodeEnum {
}
