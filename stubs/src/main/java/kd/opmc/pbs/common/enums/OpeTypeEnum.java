/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Comparison operators of ratio rule rows.
 */
package kd.opmc.pbs.common.enums;

public enum OpeTypeEnum {
    LESSTHAN("<"),
    LESSTHANOREQUAL("<="),
    EQUAL("="),
    GREATERTHANOREQUAL(">="),
    GREATERTHAN(">");

    private final String value;

    OpeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static OpeTypeEnum valueToEnum(String value) {
        for (OpeTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
