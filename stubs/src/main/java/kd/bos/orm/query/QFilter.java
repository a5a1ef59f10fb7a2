/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.MemoryStore;

/**
 * A condition "property cp value" with the conditions and()/or() joined to it, evaluated left to
 * right on rows of the in-memory store. A property path may walk references ("activity.name");
 * where it reaches several values (entries, multi-select fields) one matching value is enough.
 */
public class QFilter implements Serializable {
    private static final Pattern CONDITION = Pattern.compile(
            "\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|not\\s+like|like|not\\s+in|in|is\\s+not\\s+null|is\\s+null)\\s*(\\?)?\\s*(and|or|$)",
            Pattern.CASE_INSENSITIVE);

    private String property;
    private final String cp;
    private Object value;
    private Object originValue;
    private QFilterHint hint;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        __setValue(value);
    }

    /** A filter from text such as "flowruproc = ? and index > ?", the values taken in order. */
    public static QFilter of(String expression, Object... params) {
        Matcher m = CONDITION.matcher(expression);
        QFilter result = null;
        String join = null;
        int index = 0;
        int end = 0;
        while (end < expression.length() && m.find(end) && m.start() == end) {
            QFilter filter = new QFilter(m.group(1), m.group(2), m.group(3) == null ? null : params[index++]);
            result = result == null ? filter : "or".equalsIgnoreCase(join) ? result.or(filter) : result.and(filter);
            join = m.group(4);
            end = m.end();
        }
        if (result == null || end < expression.length()) {
            throw new IllegalArgumentException("Cannot read filter: " + expression);
        }
        return result;
    }

    public QFilter and(QFilter filter) {
        return join("and", filter);
    }

    /** A null filter (no condition, e.g. no data rule) adds nothing. */
    private QFilter join(String op, QFilter filter) {
        if (filter == null) {
            return this;
        }
        QFilterNest nest = new QFilterNest(op, filter);
        nest.owner = nests;
        nests.add(nest);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return join("or", filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The value as given, without the wildcards a like filter added. */
    public Object getOriginValue() {
        return originValue;
    }

    public QFilterHint getQFilterHint() {
        return hint;
    }

    /** The conditions joined to this one; with true, also those joined to them. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (deep) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
        this.originValue = value;
        this.hint = null;
        if (value instanceof String && cp.endsWith("like")) {
            String text = (String) value;
            boolean left = text.startsWith("%");
            boolean right = text.length() > 1 && text.endsWith("%");
            hint = new LikeHint(left, right);
            originValue = text.substring(left ? 1 : 0, text.length() - (right ? 1 : 0));
        }
    }

    /** Whether a row passes; values gives the values a property path reaches on that row. */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = matches(property.matches("-?\\d+") ? toList(Long.valueOf(property)) : values.apply(property));
        for (QFilterNest nest : nests) {
            result = "and".equals(nest.getOp()) ? result && nest.getFilter().test(values)
                    : result || nest.getFilter().test(values);
        }
        return result;
    }

    private boolean matches(List<Object> found) {
        List<Object> expected = toList(value);
        for (Object v : found) {
            if (matches(v, expected)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v, List<Object> expected) {
        boolean empty = v == null || v.toString().trim().isEmpty();
        switch (cp) {
            case "=":
                return value == null || value instanceof QEmptyValue ? empty : MemoryStore.compare(v, value) == 0;
            case "!=":
            case "<>":
                return value == null || value instanceof QEmptyValue ? !empty : MemoryStore.compare(v, value) != 0;
            case ">":
                return v != null && MemoryStore.compare(v, value) > 0;
            case ">=":
                return v != null && MemoryStore.compare(v, value) >= 0;
            case "<":
                return v != null && MemoryStore.compare(v, value) < 0;
            case "<=":
                return v != null && MemoryStore.compare(v, value) <= 0;
            case "in":
                return contains(expected, v);
            case "not in":
                return !contains(expected, v);
            case "like":
            case "ftlike":
                return v != null && like(v);
            case "not like":
                return v == null || !like(v);
            case "is null":
                return empty;
            case "is not null":
                return !empty;
            default:
                throw new IllegalArgumentException("Unknown compare type: " + cp);
        }
    }

    private static boolean contains(List<Object> expected, Object v) {
        for (Object e : expected) {
            if (MemoryStore.compare(v, e) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object v) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(MemoryStore.normalize(v).toString()).matches();
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /** A condition joined to a filter, with its join ("and" or "or"). */
    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;
        private List<QFilterNest> owner;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        /** Takes this condition out of the filter it is joined to. */
        public void remove() {
            if (owner != null) {
                owner.remove(this);
            }
        }
    }
}
