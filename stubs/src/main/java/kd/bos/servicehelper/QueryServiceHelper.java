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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** Flat rows of the selected fields; see MemoryStore.query. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entity, selectFields, filters, orderBy, -1);
    }

    /** The same rows as query, as a DataSet. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entity, selectFields, filters, orderBy));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.find(entity, filters, null, 1).isEmpty();
    }
}
