/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

/**
 * The type of a data entity: its name, its properties and the row types of its entries. Open: a
 * property not declared is added the first time a value is set under its name.
 */
public class DynamicObjectType implements IDataEntityType, Serializable {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** A property of this type or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        for (DynamicObjectType entryType : entryTypes.values()) {
            if (property == null) {
                property = entryType.findProperty(name);
            }
        }
        return property;
    }

    /** The property of that name, added as a plain field when there is none yet. */
    public synchronized DynamicProperty addProperty(String name) {
        DynamicProperty property = getProperty(name);
        if (property == null) {
            property = new FieldProp();
            property.setName(name);
            properties.add(property);
        }
        return property;
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    /** The row type of the entry of that key, made (and its property added) when there is none. */
    public synchronized DynamicObjectType getEntryType(String key) {
        DynamicObjectType type = entryTypes.get(key);
        if (type == null) {
            type = new DynamicObjectType(key);
            entryTypes.put(key, type);
            addProperty(key);
        }
        return type;
    }
}
