/*
 * Assessment status of an evaluation object, as stored in its "assessstaus" field.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

public enum AssessStausEnum {
    JOINED("10"),
    HAVE_IN_HAND("20"),
    COMPLETED("30"),
    Exited("40");

    private final String status;

    AssessStausEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
