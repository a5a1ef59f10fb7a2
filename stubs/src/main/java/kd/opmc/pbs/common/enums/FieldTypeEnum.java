/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Property types of area fields (proptype), named by their property kinds.
 */
package kd.opmc.pbs.common.enums;

public enum FieldTypeEnum {
    Text("TextProp"),
    MuliLangText("MuliLangTextProp"),
    MuliLangGlTextProp("MuliLangGlTextProp"),
    TextAreaProp("TextAreaProp"),
    LargeTextProp("LargeTextProp"),
    Decimal("DecimalProp"),
    Date("DateProp"),
    Boolean("BooleanProp"),
    Combo("ComboProp"),
    Basedata("BasedataProp"),
    Attachment("AttachmentProp");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static FieldTypeEnum getFieldPropEnum(String value) {
        for (FieldTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
