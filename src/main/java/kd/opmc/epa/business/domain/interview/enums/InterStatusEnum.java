/*
 * Interview status of an interview object, as stored in its "interstatus" field.
 */
package kd.opmc.epa.business.domain.interview.enums;

public enum InterStatusEnum {

    /** 待面谈 */
    JOINED("10"),
    /** 面谈中 */
    HAVE_IN_HAND("20"),
    /** 已完成 */
    COMPLETED("30");

    private final String status;

    InterStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
