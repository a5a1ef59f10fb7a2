/*
 * Declaration of the in d status enum; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.indicator.enums;

public enum InDStatusEnum {
}
