/*
 * Declaration of the eval process operation enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum EvalProcessOperationEnum {
}
