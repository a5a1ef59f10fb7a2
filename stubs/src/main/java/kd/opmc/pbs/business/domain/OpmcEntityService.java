/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * The entity service of one entity: reads and writes its rows in the host's store through the
 * host's data helpers; subclasses name the entity. Loaded rows are whole (entries, references).
 */
package kd.opmc.pbs.business.domain;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpmcEntityService {

    protected final String entityName;

    public OpmcEntityService(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** The whole row of this id, or null when there is none. */
    public DynamicObject loadSingle(Object pk) {
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = query(selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The first row of this id, or passing this filter (or these filters). */
    public DynamicObject queryOne(String selectProperties, Object pkOrFilter) {
        return queryOne(selectProperties, filtersOf(pkOrFilter));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("id", new QFilter[]{filter});
    }

    /** Plain rows: the selected properties only, a reference as its id. */
    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectProperties, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectProperties, Object pkOrFilter) {
        DynamicObject[] rows = queryOriginalArray(selectProperties, filtersOf(pkOrFilter));
        return rows.length == 0 ? null : rows[0];
    }

    public boolean isExists(Object pkOrFilter) {
        return QueryServiceHelper.exists(entityName, filtersOf(pkOrFilter));
    }

    public int count(QFilter[] filters) {
        return QueryServiceHelper.query(entityName, "id", filters).size();
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    /** orderBy: comma separated "property [asc|desc]" items, dotted paths allowed. */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return loadDynamicObjectArray(filters, null);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return loadDynamicObjectArray(filters, orderBy);
    }

    /** Whole rows, with entries and references, of the rows that pass the filters. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return loadDynamicObjectArray(filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, "id", filters, orderBy);
    }

    /** The whole rows of those ids that exist. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return BusinessDataServiceHelper.loadFromCache(pks, entityName).values().toArray(new DynamicObject[0]);
    }

    public Object[] save(DynamicObject[] rows) {
        SaveServiceHelper.save(rows);
        return Arrays.stream(rows).map(DynamicObject::getPkValue).toArray();
    }

    public Object[] save(DynamicObjectCollection rows) {
        return save(rows.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject row) {
        return save(new DynamicObject[]{row})[0];
    }

    public Object[] update(DynamicObject[] rows) {
        return save(rows);
    }

    public Object updateOne(DynamicObject row) {
        return saveOne(row);
    }

    public void deleteByFilter(QFilter[] filters) {
        DeleteServiceHelper.delete(entityName, filters);
    }

    /** The entry of the row, emptied, to be filled anew. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject row, String entryKey) {
        DynamicObjectCollection rows = row.getDynamicObjectCollection(entryKey);
        rows.clear();
        return rows;
    }

    private static QFilter[] filtersOf(Object pkOrFilter) {
        if (pkOrFilter instanceof QFilter[]) {
            return (QFilter[]) pkOrFilter;
        }
        return new QFilter[]{pkOrFilter instanceof QFilter ? (QFilter) pkOrFilter : new QFilter("id", "=", pkOrFilter)};
    }
}
