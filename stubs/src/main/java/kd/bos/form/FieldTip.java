/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a tip
 * shown at a field (the view records it).
 */
package kd.bos.form;

public class FieldTip {
    public enum FieldTipType { Error }

    private FieldTipType type = FieldTipType.Error;
    private String fieldKey;
    private String tip;
    private boolean success;

    public FieldTip() {
    }

    public FieldTip(FieldTipType type, String fieldKey, String tip) {
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return fieldKey + (success ? " ok" : " " + type) + (tip == null ? "" : ": " + tip);
    }
}
