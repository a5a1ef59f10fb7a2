/*
 * Update setting of a field in a dynamic permission (fieldupsettings).
 */
package kd.opmc.epa.common.enums.per;

public enum FieldUpdateEnum {

    /** 无 */
    NONE("20");

    private final String value;

    FieldUpdateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
