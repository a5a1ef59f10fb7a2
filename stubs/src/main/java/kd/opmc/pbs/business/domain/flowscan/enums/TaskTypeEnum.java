/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Types of the batch start tasks (pbs_batchstarteval.tasktype).
 */
package kd.opmc.pbs.business.domain.flowscan.enums;

public enum TaskTypeEnum {
    CALIBRATION_START("calibration_start");

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
