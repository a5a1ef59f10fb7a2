/*
 * Part of the host stand-in with no host class of this name: the in-memory store that stands in
 * for the database. Rows are kept by entity number and id; every read and write of the data
 * helpers (QueryServiceHelper, BusinessDataServiceHelper, SaveServiceHelper, DeleteServiceHelper,
 * OperationServiceHelper, ORM, DB) ends here. The launcher and tests seed it with clear() and
 * load(...).
 */
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

public class MemoryStore {
    /** How many references deep a loaded object carries whole referenced objects. */
    private static final int DEPTH = 4;
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, String> TABLE_OF = new HashMap<>();
    private static final Map<String, JSONObject> ENTRY_OF = new HashMap<>();
    /** Ids are given above an int's range, as the host's are. */
    private static final long FIRST_ID = 4000000000L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);

    /** Empties the store and starts its ids again. */
    public static synchronized void clear() {
        TABLES.clear();
        IDS.set(FIRST_ID);
    }

    /**
     * Adds rows: entity number (or table name, for DB's SQL) to its rows, each a map of field key
     * to value. A list of maps is an entry's rows, a map is a referenced object, text under a field of
     * multilingual text (metadata "locales") is that text in the current language, and the id under a
     * field the entity's metadata names in "refs" (a list of ids for a multi-select field) refers
     * to that entity's stored row. Text "yyyy-MM-dd[ HH:mm[:ss]]" is read as a date. Rows without
     * an id get one.
     */
    public static synchronized void load(Map<String, List<Map<String, Object>>> data) {
        data.forEach((entity, rows) -> {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (Map<String, Object> row : rows) {
                DynamicObject obj = fromMap(type, row);
                giveIds(obj);
                put(obj);
            }
        });
    }

    private static DynamicObject fromMap(DynamicObjectType type, Map<String, Object> map) {
        DynamicObject obj = new DynamicObject(type);
        map.forEach((key, value) -> {
            DynamicProperty property = type.getProperty(key);
            String ref = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
            Object converted;
            if (value instanceof Collection && ref != null) {
                MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(type.getEntryType(key), obj);
                for (Object id : (Collection<?>) value) {
                    rows.addNew().getValues().put("fbasedataid", reference(ref, id));
                }
                converted = rows;
            } else if (value instanceof Collection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(key), obj);
                for (Object row : (Collection<?>) value) {
                    rows.add(fromMap(rows.getDynamicObjectType(), castMap(row)));
                }
                converted = rows;
            } else if (value instanceof Map) {
                converted = fromMap(EntityMetadataCache.getDataEntityType(ref != null ? ref : key), castMap(value));
            } else {
                converted = ref != null && value != null ? reference(ref, value)
                        : property instanceof MuliLangTextProp && value instanceof String ? new OrmLocaleValue((String) value) : plain(value);
            }
            type.addProperty(key);
            obj.getValues().put(key, converted);
        });
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    private static DynamicObject reference(String entity, Object id) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.getValues().put("id", plain(id));
        return ref;
    }

    private static Object plain(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?")) {
            return toDate(value);
        }
        return value;
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    /**
     * Stores a copy of the object (and of its entry rows), giving ids to those without; the fields
     * and entries its metadata lists under "dbignore" (as the host's DbIgnore) are not stored.
     */
    public static synchronized Object save(DynamicObject obj) {
        giveIds(obj);
        DynamicObject copy = snapshot(obj);
        Object ignored = metadata(obj.getDynamicObjectType().getName()).get("dbignore");
        if (ignored instanceof Collection) {
            copy.getValues().keySet().removeAll((Collection<?>) ignored);
        }
        return put(copy);
    }

    private static void giveIds(DynamicObject obj) {
        if (isEmptyId(obj.getPkValue())) {
            obj.set("id", genId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection && !(value instanceof MulBasedataDynamicObjectCollection)) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L;
    }

    private static Object put(DynamicObject obj) {
        Object pk = key(obj.getPkValue());
        if (pk instanceof Long) {
            IDS.accumulateAndGet((Long) pk, Math::max);
        }
        JSONObject of = entryOf(obj.getDynamicObjectType().getName());
        DynamicObject head = of.isEmpty() ? null : find(of.getString("entity"), obj.get(of.getString("link")));
        if (head != null) {
            head = snapshot(head);
            DynamicObjectCollection rows = head.getDynamicObjectCollection(of.getString("entry"));
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.getValues().putAll(obj.getValues());
            row.getValues().remove(of.getString("link"));
            int at = indexOf(rows, pk);
            if (at < 0) {
                remove(obj.getDynamicObjectType().getName(), pk);
                rows.add(row);
            } else {
                rows.set(at, row);
            }
            put(head);
            return obj.getPkValue();
        }
        TABLES.computeIfAbsent(obj.getDynamicObjectType().getName(), k -> new LinkedHashMap<>()).put(pk, obj);
        return obj.getPkValue();
    }

    /** Numbers and digit strings as Long, so that 5, 5L and "5" find the same row. */
    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk instanceof String && ((String) pk).matches("-?\\d{1,18}") ? Long.valueOf((String) pk) : pk;
    }

    private static DynamicObject snapshot(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        src.getValues().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = newCollection((DynamicObjectCollection) value, dst, key);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(snapshot(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = new DynamicObject(((DynamicObject) value).getDynamicObjectType());
                ref.getValues().putAll(((DynamicObject) value).getValues());
                value = ref;
            }
            dst.getValues().put(key, copyValue(value));
        });
        return dst;
    }

    private static DynamicObjectCollection newCollection(DynamicObjectCollection src, DynamicObject parent, String key) {
        DynamicObjectType type = src instanceof MulBasedataDynamicObjectCollection ? src.getDynamicObjectType()
                : parent.getDynamicObjectType().getEntryType(key);
        if (src instanceof MulBasedataDynamicObjectCollection) {
            return new MulBasedataDynamicObjectCollection(type, parent);
        }
        return src instanceof LocaleDynamicObjectCollection ? new LocaleDynamicObjectCollection(type, parent)
                : new DynamicObjectCollection(type, parent);
    }

    private static Object copyValue(Object value) {
        if (value instanceof LocaleString) {
            LocaleString copy = value instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
            copy.putAll((LocaleString) value);
            return copy;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /** A copy of the stored object with its references loaded whole, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        return stored == null ? null : copy(stored, 0);
    }

    private static DynamicObject find(String entity, Object pk) {
        if (!entryOf(entity).isEmpty()) {
            List<DynamicObject> rows = rows(entity);
            int at = indexOf(rows, key(pk));
            return at < 0 ? null : rows.get(at);
        }
        Map<Object, DynamicObject> table = TABLES.get(table(entity));
        return table == null ? null : table.get(key(pk));
    }

    private static int indexOf(List<DynamicObject> rows, Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (key(rows.get(i).getPkValue()).equals(pk)) {
                return i;
            }
        }
        return -1;
    }

    private static DynamicObject copy(DynamicObject src, int depth) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        src.getValues().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = newCollection((DynamicObjectCollection) value, dst, key);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, depth));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject stored = find(ref.getDynamicObjectType().getName(), ref.getPkValue());
                value = depth >= DEPTH ? reference(ref.getDynamicObjectType().getName(), ref.getPkValue())
                        : copy(stored != null ? stored : ref, depth + 1);
            } else if (value != null && src.getDynamicObjectType().getProperty(key) instanceof BasedataProp) {
                // a reference saved as its bare id loads as the referenced object (none for an empty id)
                String entity = ((BasedataProp) src.getDynamicObjectType().getProperty(key)).getBaseEntityId();
                DynamicObject stored = isEmptyId(value) ? null : find(entity, value);
                value = isEmptyId(value) ? null : depth >= DEPTH || stored == null ? reference(entity, value) : copy(stored, depth + 1);
            }
            dst.getValues().put(key, copyValue(value));
        });
        return dst;
    }

    public static synchronized void remove(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(table(entity));
        if (table != null) {
            table.remove(key(pk));
        }
        JSONObject of = entryOf(entity);
        for (DynamicObject head : of.isEmpty() ? new ArrayList<DynamicObject>() : rows(of.getString("entity"))) {
            if (indexOf(head.getDynamicObjectCollection(of.getString("entry")), key(pk)) >= 0) {
                DynamicObject copy = snapshot(head);
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(of.getString("entry"));
                rows.remove(indexOf(rows, key(pk)));
                put(copy);
            }
        }
    }

    /** The stored objects of the entity that pass the filters, ordered, at most top (top < 1: all). */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        Function<String, String> join = joins(entity);
        for (DynamicObject row : rows(table(entity))) {
            if (passes(filters, path -> values(row, null, null, join.apply(path)))) {
                result.add(row);
            }
        }
        sort(result, orderBy, (row, path) -> values(row, null, null, join.apply(path)));
        return result.subList(0, top > 0 ? Math.min(top, result.size()) : result.size());
    }

    /** Copies of the objects find(...) gives. */
    public static synchronized List<DynamicObject> loadAll(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : find(entity, filters, orderBy, top)) {
            result.add(copy(row, 0));
        }
        return result;
    }

    /**
     * Flat rows: one per stored object (per entry row where a field of an entry is selected or
     * filtered on), with the selected fields ("id,name,activity.name as actname") under the names
     * asked, a reference as its id and a multi-language text as its text.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(table(entity));
        Function<String, String> join = joins(entity);
        List<String[]> fields = new ArrayList<>();
        StringBuilder paths = new StringBuilder();
        for (String field : selectFields.split(",")) {
            String[] pathAlias = field.trim().split("(?i)\\s+as\\s+|\\s+");
            if (!pathAlias[0].isEmpty()) {
                fields.add(new String[] {pathAlias[0], pathAlias[pathAlias.length - 1]});
                paths.append(pathAlias[0]).append(',');
            }
        }
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.append(filter.getProperty()).append(',');
                filter.getNests(true).forEach(nest -> paths.append(nest.getFilter().getProperty()).append(','));
            }
        }
        String entryKey = entryKey(type, paths + (orderBy == null ? "" : orderBy));
        List<DynamicObject[]> matches = new ArrayList<>();
        for (DynamicObject head : rows(table(entity))) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entryKey != null) {
                entryRows.addAll(head.getDynamicObjectCollection(entryKey));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (passes(filters, path -> values(head, entryKey, entryRow, join.apply(path)))) {
                    matches.add(new DynamicObject[] {head, entryRow});
                }
            }
        }
        sort(matches, orderBy, (match, path) -> values(match[0], entryKey, match[1], join.apply(path)));
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject[] match : matches.subList(0, top > 0 ? Math.min(top, matches.size()) : matches.size())) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] field : fields) {
                rowType.addProperty(field[1]);
                row.getValues().put(field[1], values(match[0], entryKey, match[1], join.apply(field[0])).get(0));
            }
            result.add(row);
        }
        return result;
    }

    /** The entry whose fields the paths name, by its key or by a field only it has. */
    private static String entryKey(DynamicObjectType type, String paths) {
        for (String path : paths.split("[,\\s]+")) {
            String first = path.split("\\.")[0];
            if (type.getEntryTypes().containsKey(first) && type.getEntryTypes().get(first).getProperty("fbasedataid") == null) {
                return first;
            }
            for (Map.Entry<String, DynamicObjectType> entry : type.getEntryTypes().entrySet()) {
                if (type.getProperty(first) == null && entry.getValue().getProperty(first) != null) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /** The entity whose rows a query entity reads (metadata "table"); the entity itself otherwise. */
    private static String table(String entity) {
        return TABLE_OF.computeIfAbsent(entity, number -> {
            String table = metadata(number).getString("table");
            return table == null ? number : table;
        });
    }

    /**
     * A query entity's paths on the rows of its table: metadata "joins" maps an alias to the path it
     * stands for ("" for the row itself), e.g. "epa_actevalobj.person" to "flowruproc.actevalobj.person";
     * a step "field>entity" goes to the stored row of that entity whose id the field holds.
     */
    private static Function<String, String> joins(String entity) {
        JSONObject joins = metadata(entity).getJSONObject("joins");
        return path -> {
            int dot = path.indexOf('.');
            String alias = dot < 0 ? path : path.substring(0, dot);
            if (joins == null || !joins.containsKey(alias)) {
                return path;
            }
            String rest = dot < 0 ? "id" : path.substring(dot + 1);
            return joins.getString(alias).isEmpty() ? rest : joins.getString(alias) + "." + rest;
        };
    }

    /** The stored rows of the entity: for an entity kept in another's entry ("entryof"), that entry's rows first. */
    private static List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        JSONObject of = entryOf(entity);
        for (DynamicObject head : of.isEmpty() ? new ArrayList<DynamicObject>() : rows(of.getString("entity"))) {
            for (DynamicObject row : head.getDynamicObjectCollection(of.getString("entry"))) {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                obj.getValues().putAll(row.getValues());
                obj.getValues().put(of.getString("link"), head.getPkValue());
                rows.add(obj);
            }
        }
        Map<Object, DynamicObject> table = TABLES.get(entity);
        rows.addAll(table == null ? new ArrayList<>() : table.values());
        return rows;
    }

    /**
     * Metadata "entryof" ({"entity", "entry", "link"}): the entity's rows are the rows of that entry of
     * that header entity, the link field holding the header's id (as the host keeps such an entity in
     * its header's entry table). A row whose header is not stored stays in the entity's own table.
     */
    private static JSONObject entryOf(String entity) {
        return ENTRY_OF.computeIfAbsent(entity, number -> {
            JSONObject of = metadata(number).getJSONObject("entryof");
            return of == null ? new JSONObject() : of;
        });
    }

    private static boolean passes(QFilter[] filters, Function<String, List<Object>> values) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(values)) {
                return false;
            }
        }
        return true;
    }

    private static <T> void sort(List<T> list, String orderBy, java.util.function.BiFunction<T, String, List<Object>> values) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> order = null;
        for (String part : orderBy.trim().split("\\s*,\\s*")) {
            String[] pathDir = part.split("\\s+");
            Comparator<T> next = (a, b) -> compare(values.apply(a, pathDir[0]).get(0), values.apply(b, pathDir[0]).get(0));
            next = pathDir.length > 1 && "desc".equalsIgnoreCase(pathDir[1]) ? next.reversed() : next;
            order = order == null ? next : order.thenComparing(next);
        }
        list.sort(order);
    }

    /**
     * The values a path reaches from a stored object: through references (looked up in the store)
     * and into entry rows (the given entry row where the path names its entry or one of its fields;
     * every row otherwise). Never empty: a path that reaches nothing gives null.
     */
    public static List<Object> values(DynamicObject head, String entryKey, DynamicObject entryRow, String path) {
        String[] parts = path.trim().split("\\.");
        Object start = head;
        int index = 0;
        boolean headField = head.getValues().containsKey(parts[0]) || head.getDynamicObjectType().getProperty(parts[0]) != null;
        if (entryRow != null && parts[0].equals(entryKey)) {
            start = entryRow;
            index = 1;
        } else if (entryRow != null && !headField && entryRow.getDynamicObjectType().getProperty(parts[0]) != null) {
            start = entryRow;
        } else if (!headField) {
            for (Map.Entry<String, DynamicObjectType> entry : head.getDynamicObjectType().getEntryTypes().entrySet()) {
                if (entry.getValue().getProperty(parts[0]) != null) {
                    start = head.getValues().get(entry.getKey());
                }
            }
        }
        List<Object> out = new ArrayList<>();
        walk(start, parts, index, out);
        return out;
    }

    private static void walk(Object cur, String[] parts, int i, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) cur).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                walk(row, parts, i, out);
            }
        } else if (i == parts.length || cur == null) {
            out.add(normalize(cur));
        } else if (cur instanceof DynamicObject && parts[i].indexOf('>') > 0) {
            String[] fieldEntity = parts[i].split(">");
            Object id = normalize(((DynamicObject) cur).get(fieldEntity[0]));
            walk(id == null ? null : find(fieldEntity[1], id), parts, i + 1, out);
        } else if (cur instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) cur;
            DynamicProperty property = obj.getDynamicObjectType().getProperty(parts[i]);
            // a field never set reads as its default, as a stored row gives it
            Object value = obj.getValues().containsKey(parts[i]) || property == null ? obj.getValues().get(parts[i]) : property.getDefaultValue();
            if (value instanceof DynamicObject && i + 1 < parts.length) {
                DynamicObject stored = find(((DynamicObject) value).getDynamicObjectType().getName(), ((DynamicObject) value).getPkValue());
                value = stored != null ? stored : value;
            } else if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject) && i + 1 < parts.length) {
                DynamicObject stored = find(((BasedataProp) property).getBaseEntityId(), value);
                value = stored != null ? stored : value;
            }
            walk(value, parts, i + 1, out);
        } else {
            out.add(i + 1 == parts.length && "id".equals(parts[i]) ? normalize(cur) : null);
        }
    }

    /** A reference as its id, a multi-language text as its text, a char as a string. */
    public static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof ILocaleString || value instanceof Character ? value.toString() : value;
    }

    /** Compares as numbers, booleans or dates where the values allow, else as text; null first. */
    public static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value
                : value instanceof Number ? ((Number) value).intValue() != 0 : "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(((String) value).trim()) : null;
    }

    /** A date from a Date, a time in milliseconds or text "yyyy-MM-dd[ HH:mm[:ss]]". */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                if (text.length() == pattern.length()) {
                    return new SimpleDateFormat(pattern).parse(text);
                }
            } catch (ParseException e) {
                break;
            }
        }
        try {
            // the text a date gives (Date.toString), read back
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text);
        }
    }

    /** The metadata file metadata/<number>.json on the class path, an empty object when there is none. */
    public static JSONObject metadata(String number) {
        try (InputStream in = MemoryStore.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            return in == null ? new JSONObject() : JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + number, e);
        }
    }

    /** The type of an operation: its entry under "ops" in the entity's metadata, else its key. */
    public static String operationType(String entity, String operationKey) {
        JSONObject ops = metadata(entity).getJSONObject("ops");
        return ops != null && ops.containsKey(operationKey) ? ops.getString(operationKey) : operationKey;
    }

    /** The class names of the operation plug-ins named under "opplugins" in the entity's metadata for the operation. */
    public static List<String> operationPlugins(String entity, String operationKey) {
        JSONObject plugins = metadata(entity).getJSONObject("opplugins");
        return plugins != null && plugins.containsKey(operationKey)
                ? plugins.getJSONArray(operationKey).toJavaList(String.class) : Collections.emptyList();
    }

    /** The rows as they are now, for a transaction to go back to. */
    public static synchronized Map<String, Map<Object, DynamicObject>> state() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> state) {
        TABLES.clear();
        TABLES.putAll(state);
    }
}
