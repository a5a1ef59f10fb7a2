/*
 * Display setting of a field in a dynamic permission (fielddissettings).
 */
package kd.opmc.epa.common.enums.per;

public enum FieldDisplayEnum {

    /** 关闭可开启 */
    CLOSE_CAN_OPEN("30");

    private final String value;

    FieldDisplayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
