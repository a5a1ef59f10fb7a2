/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity.list.column;

public class DecimalColumnDesc extends ColumnDesc {
    public DecimalColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
