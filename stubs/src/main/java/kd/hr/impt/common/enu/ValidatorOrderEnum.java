/*
 * Stand-in, written from this project's calls, for the HR base platform's enum of this name.
 */
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
}
