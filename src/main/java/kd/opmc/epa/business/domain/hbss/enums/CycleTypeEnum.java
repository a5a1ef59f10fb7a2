/*
 * Declaration of the cycle type enum; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.hbss.enums;

public enum CycleTypeEnum {
}
