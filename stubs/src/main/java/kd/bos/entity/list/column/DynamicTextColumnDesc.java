/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends ColumnDesc {
    public DynamicTextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
