/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;

/** An operation that changes no data; on a list it knows the row in focus. */
public class Donothing extends DefaultEntityOperate {
    private ListSelectedRow listFocusRow;

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }
}
