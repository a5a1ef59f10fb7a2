/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the model
 * of a list (an empty data entity of the list's entity), and whether all rows are selected.
 */
package kd.bos.mvc.list;

import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.IDataModelListener;

public class ListModel extends AbstractFormDataModel {
    private boolean selectedAllRows;

    public ListModel(MainEntityType type, Map<String, String> fieldEntry, Map<String, String> refs,
            List<IDataModelListener> listeners) {
        super(type, fieldEntry, refs, listeners);
    }

    public boolean isSelectedAllRows() {
        return selectedAllRows;
    }

    public void setSelectedAllRows(boolean selectedAllRows) {
        this.selectedAllRows = selectedAllRows;
    }
}
