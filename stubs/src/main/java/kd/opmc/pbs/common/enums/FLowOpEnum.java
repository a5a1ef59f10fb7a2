/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Operations recorded on flow tasks.
 */
package kd.opmc.pbs.common.enums;

public enum FLowOpEnum {
    ROLLBACK("rollback");

    private final String value;

    FLowOpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
