/*
 * Status of an assessment activity, as stored in its "activitystatus" field.
 */
package kd.opmc.epa.business.domain.activity.enums;

/**
 * The codes start at "20"; no constant is stored with a lower code.
 */
public enum ActivityStatusEnum {
    TO_BE_EXECUTE("20"),
    EXECUTING("30"),
    COMPLETED("40");

    private final String value;

    ActivityStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Reverse lookup from the stored code to the constant; for example, "30" gives EXECUTING.
     */
    public static ActivityStatusEnum getActivityStatusEnum(String value) {
        for (ActivityStatusEnum status : values()) {
            // Equality is tested on the constant's own value, so a null argument matches nothing
            // and does not throw.
            if (status.value.equals(value)) {
                return status;
            }
        }
        // Any other code, including null, gives null, so callers must check the result before
        // using it.
        return null;
    }
}
