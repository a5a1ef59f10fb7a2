/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: one
 * cell of a list row (source: its column) is being shown; plug-ins may change what it shows.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;
    private List<Object> comboList;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public List<Object> getComboList() {
        return comboList;
    }

    public void setComboList(List<Object> comboList) {
        this.comboList = comboList;
    }
}
