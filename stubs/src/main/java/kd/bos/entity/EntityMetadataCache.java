/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.MemoryStore;

/**
 * Entity types read from metadata/<number>.json on the class path: "entries" (entry key to its
 * field keys; an entry key among them is a sub-entry), "refs" (field key to the entity it
 * references), "combos" (field key to its items, value to caption), "defaults" (field key to the
 * value of a new entity, e.g. false for a check box, whole numbers as Long), "locales" (the fields
 * of multilingual text), "decimals" (the fields of decimal numbers) and "enabledcontrols" (operation
 * key to the fields it leaves editable). An entity without a file, and any property not
 * named there, is open: added on first set.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, EntityMetadataCache::build);
    }

    public static Map<String, List<String>> getEnabledControlsMap(String number) {
        Map<String, List<String>> result = new HashMap<>();
        JSONObject controls = MemoryStore.metadata(number).getJSONObject("enabledcontrols");
        if (controls != null) {
            controls.forEach((op, fields) -> result.put(op, new ArrayList<>(JSON.parseArray(fields.toString(), String.class))));
        }
        return result;
    }

    private static MainEntityType build(String number) {
        MainEntityType type = new MainEntityType(number);
        JSONObject meta = MemoryStore.metadata(number);
        JSONObject refs = meta.getJSONObject("refs") == null ? new JSONObject() : meta.getJSONObject("refs");
        JSONObject combos = meta.getJSONObject("combos") == null ? new JSONObject() : meta.getJSONObject("combos");
        JSONObject entries = meta.getJSONObject("entries") == null ? new JSONObject() : meta.getJSONObject("entries");
        JSONObject defaults = meta.getJSONObject("defaults") == null ? new JSONObject() : meta.getJSONObject("defaults");
        List<String> locales = meta.getJSONArray("locales") == null ? new ArrayList<>() : meta.getJSONArray("locales").toJavaList(String.class);
        List<String> decimals = meta.getJSONArray("decimals") == null ? new ArrayList<>() : meta.getJSONArray("decimals").toJavaList(String.class);
        List<String> entryFields = new ArrayList<>();
        List<String> subEntries = new ArrayList<>();
        entries.values().forEach(fields -> ((List<?>) fields).stream().filter(entries::containsKey).forEach(key -> subEntries.add((String) key)));
        for (String key : entries.keySet()) {
            if (subEntries.contains(key)) {
                continue;
            }
            DynamicObjectType entryType = type.getEntryType(key);
            for (String field : entries.getJSONArray(key).toJavaList(String.class)) {
                // an entry named among the fields of another entry is its sub-entry: rows under each row
                DynamicObjectType subType = entries.containsKey(field) ? entryType.getEntryType(field) : null;
                for (String subField : subType == null ? new ArrayList<String>() : entries.getJSONArray(field).toJavaList(String.class)) {
                    addField(subType, subField, refs, combos, defaults, locales, decimals);
                    entryFields.add(subField);
                }
                if (subType == null) {
                    addField(entryType, field, refs, combos, defaults, locales, decimals);
                }
                entryFields.add(field);
            }
        }
        List<String> headFields = new ArrayList<>(refs.keySet());
        headFields.addAll(combos.keySet());
        headFields.addAll(defaults.keySet());
        headFields.addAll(locales);
        headFields.addAll(decimals);
        for (String field : headFields) {
            if (!entryFields.contains(field) && type.getProperty(field) == null) {
                addField(type, field, refs, combos, defaults, locales, decimals);
            }
        }
        return type;
    }

    private static void addField(DynamicObjectType type, String field, JSONObject refs, JSONObject combos, JSONObject defaults,
            List<String> locales, List<String> decimals) {
        DynamicProperty property;
        if (refs.containsKey(field)) {
            property = new BasedataProp();
            ((BasedataProp) property).setBaseEntityId(refs.getString(field));
        } else if (combos.containsKey(field)) {
            property = new ComboProp();
            JSONObject items = combos.getJSONObject(field);
            for (String value : items.keySet()) {
                ((ComboProp) property).getComboItems().add(new ValueMapItem(value, new LocaleString(items.getString(value))));
            }
        } else {
            property = locales.contains(field) ? new MuliLangTextProp() : decimals.contains(field) ? new DecimalProp() : new FieldProp();
        }
        property.setName(field);
        Object value = defaults.get(field);
        property.setDefaultValue(value instanceof Integer ? Long.valueOf((Integer) value) : value);
        type.getProperties().add(property);
    }
}
