/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Ids, and SQL queries run as written on the tables of the in-memory store (rows loaded under the
 * table's name, lower case, with lower-case column keys). The SQL read is
 * "select c1, c2 from table [where cond and cond ...] [order by ...]", each cond
 * "column op ?|'text'|number" or "column [not] in (...)".
 */
public class DB {
    private static final Pattern SELECT = Pattern.compile(
            "\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?(?:\\s+order\\s+by\\s+(.+?))?\\s*;?\\s*", 
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile(
            "\\s*(\\w+)\\s*(?:(=|!=|<>|>=|<=|>|<|like)\\s*(\\?|'[^']*'|-?[\\d.]+)|(not\\s+in|in)\\s*\\((.*)\\))\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static long genGlobalLongId() {
        return MemoryStore.genId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.genId();
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("SQL not supported by the stand-in: " + sql);
        }
        List<QFilter> filters = new ArrayList<>();
        int[] index = {0};
        if (m.group(3) != null) {
            for (String part : m.group(3).split("(?i)\\s+and\\s+")) {
                Matcher c = CONDITION.matcher(part);
                if (!c.matches()) {
                    throw new IllegalArgumentException("SQL condition not supported by the stand-in: " + part);
                }
                if (c.group(2) != null) {
                    filters.add(new QFilter(c.group(1).toLowerCase(), c.group(2), value(c.group(3), params, index)));
                } else {
                    List<Object> values = new ArrayList<>();
                    for (String item : c.group(5).split(",")) {
                        values.add(value(item.trim(), params, index));
                    }
                    filters.add(new QFilter(c.group(1).toLowerCase(), c.group(4), values));
                }
            }
        }
        return new DataSet(MemoryStore.query(m.group(2).toLowerCase(), m.group(1).toLowerCase(),
                filters.toArray(new QFilter[0]), m.group(4) == null ? null : m.group(4).toLowerCase(), -1));
    }

    private static Object value(String token, Object[] params, int[] index) {
        if ("?".equals(token)) {
            return params[index[0]++];
        }
        return token.startsWith("'") ? token.substring(1, token.length() - 1) : token;
    }
}
