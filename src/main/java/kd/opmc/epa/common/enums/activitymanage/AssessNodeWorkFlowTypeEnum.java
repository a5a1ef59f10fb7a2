/*
 * Declaration of the assess node work flow type enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum AssessNodeWorkFlowTypeEnum {
}
