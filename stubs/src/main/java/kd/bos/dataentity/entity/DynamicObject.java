/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.MemoryStore;

/**
 * A data entity: values by property name. Entries are DynamicObjectCollections under the entry's
 * key, a reference field holds the referenced DynamicObject, and a dotted name ("activity.name")
 * walks through references.
 */
public class DynamicObject extends DataEntityBase implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState(this);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /** The values set on this object, by name (no defaults, nothing walked). */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        // "x_id": the id of the object the reference x holds (or the bare id it holds)
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (ref != null && (values.get(ref) instanceof DynamicObject || type.getProperty(ref) instanceof BasedataProp)) {
            Object held = values.get(ref);
            return held instanceof DynamicObject ? ((DynamicObject) held).getPkValue() : held;
        }
        if (type.getEntryTypes().containsKey(name)) {
            return getDynamicObjectCollection(name);
        }
        if ("id".equals(name)) {
            // not saved yet: the primary key is 0
            return 0L;
        }
        DynamicProperty property = type.getProperty(name);
        return property == null ? null : property.getDefaultValue();
    }

    /** A reference set on a query row replaces the row's values read through the old one ("name.x"). */
    public void set(String name, Object value) {
        if (value instanceof DynamicObject) {
            values.keySet().removeIf(key -> key.startsWith(name + "."));
        }
        values.put(name, value);
        state.setChanged(type.addProperty(name).getOrdinal());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value instanceof String && ((String) value).trim().isEmpty() ? null : new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        return MemoryStore.toDate(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        OrmLocaleValue locale = new OrmLocaleValue(value == null ? null : value.toString());
        values.put(name, locale);
        return locale;
    }

    /** The referenced object; a bare id under a reference field is looked up in the store. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicProperty property = type.getProperty(name);
        if (!(property instanceof BasedataProp)) {
            throw new ClassCastException(name + " holds " + value.getClass().getName() + ", not a DynamicObject");
        }
        DynamicObject ref = MemoryStore.load(((BasedataProp) property).getBaseEntityId(), value);
        if (ref != null) {
            values.put(name, ref);
        }
        return ref;
    }

    /** The rows under that name; an entry (or multi-select base data field) with no rows yet gets an empty collection. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null && name.indexOf('.') > 0) {
            value = get(name);
        }
        if (value == null) {
            value = type.getProperty(name) instanceof BasedataProp ? new MulBasedataDynamicObjectCollection(type.getEntryType(name), this)
                    : new DynamicObjectCollection(type.getEntryType(name), this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            return 0L;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
