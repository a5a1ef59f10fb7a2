/*
 * Declaration of the evalfinishtype enum; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

public enum EvalfinishtypeEnum {
}
