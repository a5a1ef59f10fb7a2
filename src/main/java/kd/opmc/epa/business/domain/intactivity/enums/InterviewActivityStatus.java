/*
 * Status of an interview activity (activitystatus) in which its participants may still be removed
 * freely: joined, before the activity has started.
 */
package kd.opmc.epa.business.domain.intactivity.enums;

public enum InterviewActivityStatus {

    /** 已加入（待执行） */
    JOINED("10");

    private final String status;

    InterviewActivityStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
