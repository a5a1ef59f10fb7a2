/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.enu;

/** When a plug-in's validator runs: before, instead of, or after the framework's own one. */
public enum ValidatorOrderEnum {
    BEFORE,
    REPLACE,
    AFTER
}
