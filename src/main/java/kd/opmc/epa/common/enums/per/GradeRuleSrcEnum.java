/*
 * Where the level rule of a performance summary comes from (mplevelset).
 */
package kd.opmc.epa.common.enums.per;

public enum GradeRuleSrcEnum {

    /** 自行设置 */
    SETTINGSELF("10"),
    /** 与评估保持一致 */
    KEEPSAME("20");

    private final String value;

    GradeRuleSrcEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
