/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Expression types of a ratio rule row: a single value or a range.
 */
package kd.opmc.pbs.common.enums;

public enum ExpTypeEnum {
    DEFAULT("1"),
    BETWEEN("2");

    private final String value;

    ExpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
