/*
 * Required setting of a field in a dynamic permission (requiredsettings).
 */
package kd.opmc.epa.common.enums.per;

public enum FieldRequiredEnum {

    /** 无 */
    NONE("20");

    private final String value;

    FieldRequiredEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
