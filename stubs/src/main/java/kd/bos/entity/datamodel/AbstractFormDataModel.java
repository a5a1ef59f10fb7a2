/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the data
 * model of a form over its data entity. A field is read and written on the header or, where the
 * metadata puts it in an entry, on the entry's current (or given) row; a reference field given an
 * id holds the referenced object (given an array or list of ids, a multi-select field's rows of them;
 * cleared, a multi-select field keeps an empty collection), a drop-down (combo) field its value as
 * text, a decimal field or check box (by its default) a
 * BigDecimal or Boolean, a multilingual text field given text that text in the current language.
 * setValue fires propertyChanged when the value changes, except between beginInit and endInit; a
 * multilingual field's old and new value then come as its language rows (the multilanguagetext entry).
 * A field key is read regardless of case.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Map<String, String> fieldEntry;
    private final Map<String, String> refs;
    private final List<IDataModelListener> listeners;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private DynamicObject dataEntity;
    private int initLevel;

    /** fieldEntry: field (or sub-entry) key to the entry holding it; refs: field key to the entity it references. */
    public AbstractFormDataModel(MainEntityType type, Map<String, String> fieldEntry, Map<String, String> refs,
            List<IDataModelListener> listeners) {
        this.type = type;
        this.fieldEntry = fieldEntry;
        this.refs = refs;
        this.listeners = listeners;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        changed.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub, which always returns the same data entity
     * with whatever entry rows it holds; in the host platform, the argument decides whether entry
     * rows are loaded into the returned object.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.getProperties().get(key);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = owner(key, row, -1);
        return target == null ? null : target.get(fieldKey(target, key));
    }

    /** A field key is matched regardless of case, as the host matches it (e.g. "Q1" reads the field q1). */
    private static String fieldKey(DynamicObject target, String key) {
        return target.containsProperty(key) ? key : target.getDataEntityType().getProperties().stream()
                .map(IDataEntityProperty::getName).filter(key::equalsIgnoreCase).findFirst().orElse(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    /** row of a sub-entry field is a row under parentRow of the entry holding that sub-entry. */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject target = owner(key, row, parentRow);
        if (target == null) {
            throw new IllegalStateException("no current row in entry " + fieldEntry.get(key) + " for " + key);
        }
        Object old = target.get(key);
        Object newValue = toValue(target, key, value);
        target.set(key, newValue);
        changed.add(key);
        boolean sameRef = old instanceof DynamicObject && newValue instanceof DynamicObject
                && Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) newValue).getPkValue());
        if (initLevel == 0 && !Objects.equals(old, newValue) && !sameRef) {
            int index = fieldEntry.containsKey(key) ? (row < 0 ? getEntryCurrentRowIndex(fieldEntry.get(key)) : row) : 0;
            IDataEntityProperty property = target.getDataEntityType().getProperties().get(key);
            PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(target, index,
                    localeRows(property, old), localeRows(property, newValue))});
            for (IDataModelListener listener : new ArrayList<>(listeners)) {
                listener.propertyChanged(args);
            }
        }
    }

    @Override
    public void initValue(String key, Object value) {
        initValue(key, value, -1);
    }

    @Override
    public void initValue(String key, Object value, int row) {
        beginInit();
        try {
            setValue(key, value, row);
        } finally {
            endInit();
        }
    }

    /** A multilingual field's value as the change gives it: its language rows (localeid, text under the field's key). */
    private static Object localeRows(IDataEntityProperty property, Object value) {
        if (!(property instanceof MuliLangTextProp)) {
            return value;
        }
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(new DynamicObjectType("multilanguagetext"), null);
        LocaleString texts = value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
        texts.forEach((locale, text) -> {
            DynamicObject row = rows.addNew();
            row.set("localeid", locale);
            row.set(property.getName(), text);
        });
        return rows;
    }

    private Object toValue(DynamicObject owner, String key, Object value) {
        String ref = refs.get(key);
        IDataEntityProperty property = owner.getDataEntityType().getProperties().get(key);
        if (value instanceof Number && property instanceof ComboProp) {
            return value.toString();
        }
        // a decimal field or a check box (its default a decimal or a boolean) keeps that kind
        Object kind = property instanceof DynamicProperty ? ((DynamicProperty) property).getDefaultValue() : null;
        if (value instanceof Number && kind instanceof BigDecimal) {
            return new BigDecimal(value.toString());
        }
        if (value != null && kind instanceof Boolean && !(value instanceof Boolean)) {
            return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        if (value instanceof String && property instanceof MuliLangTextProp) {
            return new OrmLocaleValue((String) value);
        }
        if (value == null && owner.get(key) instanceof MulBasedataDynamicObjectCollection) {
            // a cleared multi-select field holds no rows
            return new MulBasedataDynamicObjectCollection(owner.getDataEntityType().getEntryType(key), owner);
        }
        if (ref == null || value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof Object[] || value instanceof List && !(value instanceof MulBasedataDynamicObjectCollection)) {
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                    owner.getDataEntityType().getEntryType(key), owner);
            for (Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (List<?>) value) {
                // rows of another multi-select field give their fbasedataid, base data objects themselves
                Object base = !(item instanceof DynamicObject) ? BusinessDataServiceHelper.loadSingle(item, ref)
                        : ((DynamicObject) item).containsProperty("fbasedataid") ? ((DynamicObject) item).get("fbasedataid") : item;
                rows.addNew().set("fbasedataid", base);
            }
            return rows;
        }
        if ("".equals(value) || "0".equals(value.toString())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(value, ref);
    }

    private DynamicObject owner(String key, int row, int parentRow) {
        String entry = fieldEntry.get(key);
        if (entry == null) {
            return dataEntity;
        }
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        DynamicObjectCollection rows = entryRows(entry, parentRow);
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    private DynamicObjectCollection entryRows(String entryKey, int parentRow) {
        String parent = fieldEntry.get(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject holder = owner(entryKey, parentRow, -1);
        return holder == null ? new DynamicObjectCollection() : holder.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public boolean getDataChanged() {
        return !changed.isEmpty();
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        if (dataChanged) {
            changed.add("");
        } else {
            changed.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        StringBuilder desc = new StringBuilder();
        for (String key : changed) {
            if (!key.isEmpty()) {
                desc.append(desc.length() == 0 ? "" : ", ").append(key);
            }
        }
        return desc.toString();
    }

    /** Rows are read from the data entity itself, so there is no separate cache to update. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public void removeContextVariable(String key) {
        contextVariables.remove(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entryRows(entryKey, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int count = getEntryRowCount(entryKey);
        return row != null && row < count ? row : (count > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject newRow = rows.addNew();
        int index = Math.max(0, Math.min(row, rows.size() - 1));
        rows.remove(rows.size() - 1);
        rows.add(index, newRow);
        currentRows.put(entryKey, index);
        changed.add(entryKey);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = getEntryRowEntity(entryKey, rows[i]);
            for (String field : setter.getFields()) {
                row.set(field, toValue(row, field, setter.getValue(field, i)));
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        changed.add(entryKey);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(entryKey, rows);
        for (IDataModelListener listener : new ArrayList<>(listeners)) {
            listener.beforeDeleteRow(args);
        }
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        changed.add(entryKey);
    }

    @Override
    public void moveEntryRowUp(String entryKey, int row) {
        moveEntryRowsUp(entryKey, new int[]{row});
    }

    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        if (row >= 0 && row < entry.size() - 1) {
            entry.add(row + 1, entry.remove(row));
            changed.add(entryKey);
        }
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int row : sorted) {
            if (row > 0 && row < entry.size()) {
                entry.add(row - 1, entry.remove(row));
                changed.add(entryKey);
            }
        }
    }
}
