/*
 * Stand-in, written from this project's calls, for the HR base platform's enum of this name.
 */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisDataVersionStatus {
}
