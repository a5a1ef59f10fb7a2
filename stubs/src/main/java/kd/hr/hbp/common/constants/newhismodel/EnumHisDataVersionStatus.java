/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name.
 */
package kd.hr.hbp.common.constants.newhismodel;

/** Data status of a history-model version row. */
public enum EnumHisDataVersionStatus {
    TEMP("-3"),
    TO_BE_EFFECT("-1");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
