/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the grid
 * of a list; it shows and selects the rows of its list view.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private List<Map<String, Object>> listFieldsControlColumns = new ArrayList<>();

    private ListView listView() {
        return (ListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return listView().getCurrentSelectedRowInfo();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return listView().getAllRows();
    }

    public void selectRows(int... rows) {
        listView().selectRows(rows);
    }

    /** The rows of those primary keys (as text), in that order. */
    public ListSelectedRowCollection sortListSelectedRowsByKeys(List<String> keys) {
        ListSelectedRowCollection sorted = new ListSelectedRowCollection();
        for (String key : keys) {
            for (ListSelectedRow row : listView().getAllRows()) {
                if (key.equals(String.valueOf(row.getPrimaryKeyValue()))) {
                    sorted.add(row);
                }
            }
        }
        return sorted;
    }

    public List<Map<String, Object>> getListFieldsControlColumns() {
        return listFieldsControlColumns;
    }

    public void setListFieldsControlColumns(List<Map<String, Object>> columns) {
        this.listFieldsControlColumns = columns;
    }
}
