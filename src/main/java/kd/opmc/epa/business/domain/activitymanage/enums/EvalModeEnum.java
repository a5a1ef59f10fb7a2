/*
 * Declaration of the eval mode enum; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

public enum EvalModeEnum {
}
