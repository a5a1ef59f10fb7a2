/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: fields
 * and row values for creating entry rows in one batch.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new ArrayList<>());
            }
            List<Object> row = rows.get(i);
            while (row.size() < fields.size() - 1) {
                row.add(null);
            }
            row.add(values[i]);
        }
    }

    public void addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public Object getValue(String field, int row) {
        int col = fields.indexOf(field);
        List<Object> values = rows.get(row);
        return col < values.size() ? values.get(col) : null;
    }
}
