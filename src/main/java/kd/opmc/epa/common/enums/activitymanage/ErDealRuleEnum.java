/*
 * Declaration of the er deal rule enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum ErDealRuleEnum {
}
