/*
 * Declaration of the forced type enum; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

public enum ForcedTypeEnum {
}
