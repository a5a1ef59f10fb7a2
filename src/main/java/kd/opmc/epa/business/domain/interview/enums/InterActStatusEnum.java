/*
 * Declaration of the inter act status enum; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.interview.enums;

public enum InterActStatusEnum {
}
