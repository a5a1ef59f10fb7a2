/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entity (bill or base data), as EntityMetadataCache builds it. */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** A type read back from a serialized object is the one of this process. */
    private Object readResolve() {
        return EntityMetadataCache.getDataEntityType(getName());
    }

    /** The fields of the head and of every entry, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicObjectType entryType : getEntryTypes().values()) {
            entryType.getProperties().forEach(p -> fields.put(p.getName(), p));
        }
        getProperties().forEach(p -> fields.put(p.getName(), p));
        return fields;
    }
}
