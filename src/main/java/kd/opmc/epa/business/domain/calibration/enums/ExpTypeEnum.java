/*
 * Expression type of a distribution rule row (exptype): one bound, a range, or no limit.
 */
package kd.opmc.epa.business.domain.calibration.enums;

public enum ExpTypeEnum {
    DEFAULT_OPT("1"),
    RANGE_OPT("2"),
    NO_LIMIT_OPT("3");

    private final String value;

    ExpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The expression type of that code; no limit when the code is empty, null when it is unknown. */
    public static ExpTypeEnum getExtTypeEnum(String value) {
        if (value == null || value.isEmpty()) {
            return NO_LIMIT_OPT;
        }
        for (ExpTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
