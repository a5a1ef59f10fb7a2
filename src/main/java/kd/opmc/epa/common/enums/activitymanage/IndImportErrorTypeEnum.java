/*
 * Declaration of the ind import error type enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum IndImportErrorTypeEnum {
}
