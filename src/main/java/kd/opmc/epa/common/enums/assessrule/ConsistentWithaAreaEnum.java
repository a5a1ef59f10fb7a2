/*
 * Declaration of the consistent witha area enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum ConsistentWithaAreaEnum {
}
