/*
 * Status of an interview activity, as stored in its "activitystatus" field.
 */
package kd.opmc.epa.business.domain.interview.enums;

public enum InterActStatusEnum {

    /** 待执行 */
    TO_BE("10"),
    /** 执行中 */
    EXECUTING("20"),
    /** 已完成 */
    COMPLETED("30");

    private final String code;

    InterActStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
