/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    /** The first picked row, or null when none was picked. */
    public ListSelectedRow getListSelectedRow() {
        return listSelectedRowCollection == null || listSelectedRowCollection.isEmpty() ? null : listSelectedRowCollection.get(0);
    }
}
