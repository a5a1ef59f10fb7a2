/*
 * Result boxes shown after evaluation starts: all started, a short summary when one kind of
 * problem occurred, or the full result box.
 */
package kd.opmc.epa.common.enums.evaluat;

public enum EvalStartBoxEnum {

    ALL_SUCCESS_BOX,
    SMALL_BOX,
    MIDDLE_BOX
}
