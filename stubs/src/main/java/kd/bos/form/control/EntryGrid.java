/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The grid of an entry (its key is the entry key): it keeps the selected and focused rows, the
 * column properties, cell styles, row colours and locks set on it, and the listeners added to
 * it. entryRowClick, entryRowDoubleClick and the fire methods run those listeners when the engine
 * reports the user action; rows and columns come from the view's model.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

    private final List<PagerClickListener> pagerClickListeners = new ArrayList<>();

    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    private int[] selectRows = new int[0];

    private int focusRow = -1;

    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();

    private final List<CellStyle> cellStyles = new ArrayList<>();

    private final Map<Integer, String> rowBackcolors = new HashMap<>();

    private final Map<Integer, Boolean> rowLocks = new HashMap<>();

    private Boolean splitPage;

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            focusRow = rows[0];
        }
    }

    public int getFocusRow() {
        return focusRow;
    }

    public void clearEntryState() {
        selectRows = new int[0];
        focusRow = -1;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addOnce(rowClickListeners, listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addOnce(hyperClickListeners, listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        addOnce(dataBindListeners, listener);
    }

    public void addPagerClickListener(PagerClickListener listener) {
        addOnce(pagerClickListeners, listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        addOnce(packageDataListeners, listener);
    }

    /** A click on a row: it becomes the focused row (and the selection, unless selected already), then the row click listeners run. */
    public void entryRowClick(int row) {
        focusRow = row;
        if (Arrays.stream(selectRows).noneMatch(selected -> selected == row)) {
            selectRows = new int[]{row};
        }
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    public void entryRowDoubleClick(int row) {
        focusRow = row;
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowDoubleClick(evt);
        }
    }

    public void fireHyperClick(HyperLinkClickEvent evt) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(evt);
        }
    }

    public void firePagerClick(PagerClickEvent evt) {
        for (PagerClickListener listener : new ArrayList<>(pagerClickListeners)) {
            listener.pagerClick(evt);
        }
    }

    public void firePackageData(PackageDataEvent evt) {
        for (Consumer<PackageDataEvent> listener : new ArrayList<>(packageDataListeners)) {
            listener.accept(evt);
        }
    }

    public void fireDataBind() {
        EntryGridBindDataEvent evt = new EntryGridBindDataEvent(this);
        for (EntryGridBindDataListener listener : new ArrayList<>(dataBindListeners)) {
            listener.entryGridBindData(evt);
        }
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getEntryKey()).toArray(new DynamicObject[0]));
    }

    /** The grid's columns: the view's control of each field of the entry rows. */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (IDataEntityProperty property : getModel().getEntryEntity(getEntryKey()).getDynamicObjectType().getProperties()) {
            items.add(getView().getControl(property.getName()));
        }
        return items;
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.computeIfAbsent(columnKey, k -> new HashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String columnKey, String property) {
        Map<String, Object> properties = columnProperties.get(columnKey);
        return properties == null ? null : properties.get(property);
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    public String getRowBackcolor(int row) {
        return rowBackcolors.get(row);
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            rowLocks.put(row, lock);
        }
    }

    public boolean isRowLock(int row) {
        return Boolean.TRUE.equals(rowLocks.get(row));
    }

    public void setSplitPage(Boolean splitPage) {
        this.splitPage = splitPage;
    }

    public Boolean getSplitPage() {
        return splitPage;
    }
}
