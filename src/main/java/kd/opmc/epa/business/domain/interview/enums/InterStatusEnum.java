/*
 * Declaration of the inter status enum; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.interview.enums;

public enum InterStatusEnum {
}
