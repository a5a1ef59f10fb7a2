/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: one
 * selected list row (primary key, row index, name).
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final int rowKey;
    private String name;

    public ListSelectedRow(Object primaryKeyValue, int rowKey, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.rowKey = rowKey;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return rowKey + ":" + primaryKeyValue + (name == null ? "" : " " + name);
    }
}
