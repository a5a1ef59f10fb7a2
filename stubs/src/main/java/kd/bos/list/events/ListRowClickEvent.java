/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a list
 * row was clicked.
 */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
    private final int row;
    private final ListSelectedRowCollection listSelectedRowCollection;
    private boolean cancel;

    public ListRowClickEvent(Object source, int row, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.row = row;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public int getRow() {
        return row;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
