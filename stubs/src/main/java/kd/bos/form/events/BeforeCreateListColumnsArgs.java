/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: list plug-ins change the columns before the list is built.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public IListColumn getListColumn(String listFieldKey) {
        for (IListColumn column : listColumns) {
            if (listFieldKey.equals(column.getListFieldKey())) {
                return column;
            }
        }
        return null;
    }
}
