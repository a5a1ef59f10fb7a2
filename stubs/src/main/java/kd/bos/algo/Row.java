/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/** One row of a DataSet; field names are matched ignoring case. */
public class Row {
    private final DynamicObject row;

    public Row(DynamicObject row) {
        this.row = row;
    }

    private String name(String field) {
        for (String key : row.getValues().keySet()) {
            if (key.equalsIgnoreCase(field)) {
                return key;
            }
        }
        return field;
    }

    public Object get(String field) {
        return row.get(name(field));
    }

    public String getString(String field) {
        return row.getString(name(field));
    }

    public Long getLong(String field) {
        return get(field) == null ? null : row.getLong(name(field));
    }

}
