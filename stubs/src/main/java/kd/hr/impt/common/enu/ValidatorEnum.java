/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.enu;

/** The kinds of validation of an import; a plug-in puts its own validator in one of them. */
public enum ValidatorEnum {
    CUSTOM_VALIDATOR,
    DATA_RULE_PERM_VALIDATOR
}
