/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 *
 * The data lives in kd.bos.orm.MemoryStore (stand-in only): the launcher and tests seed it with
 * MemoryStore.clear() and MemoryStore.load(Map<String, List<Map<String, Object>>>) (entity number,
 * or table name for DB.queryDataSet's SQL, to rows). Reads: QueryServiceHelper (flat rows),
 * BusinessDataServiceHelper / BusinessDataReader (whole objects), DB.queryDataSet (SQL on tables);
 * writes: SaveServiceHelper, DeleteServiceHelper, OperationServiceHelper / OperationServiceImpl.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** Flat rows of the selected fields; see MemoryStore.query. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        return MemoryStore.query(entity, selectFields, filters, orderBy, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.find(entity, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return MemoryStore.load(entity, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entity, selectFields, filters, orderBy, -1));
    }
}
