/*
 * Declaration of the eval start box enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.evaluat;

public enum EvalStartBoxEnum {
}
