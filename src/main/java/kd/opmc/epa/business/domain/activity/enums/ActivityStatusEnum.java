/*
 * Declaration of the activity status enum; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activity.enums;

public enum ActivityStatusEnum {
}
