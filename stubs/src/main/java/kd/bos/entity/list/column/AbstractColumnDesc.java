/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a list
 * column as the rows are packaged (the source of packageData).
 */
package kd.bos.entity.list.column;

public class AbstractColumnDesc {
    private final String key;
    private final String fieldKey;

    public AbstractColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
