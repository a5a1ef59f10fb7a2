/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a field a
 * list reads for its rows.
 */
package kd.bos.entity.datamodel;

public class ListField {
    private final String key;
    private String fieldName;

    public ListField(String key) {
        this.key = key;
        this.fieldName = key;
    }

    public String getKey() {
        return key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
