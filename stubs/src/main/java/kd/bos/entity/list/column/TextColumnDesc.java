/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity.list.column;

public class TextColumnDesc extends ColumnDesc {
    public TextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
