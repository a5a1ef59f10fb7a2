/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * The entity service of one entity: reads and writes its rows in the host's store through the
 * host's data helpers; subclasses name the entity. Loaded rows are whole (entries, references).
 */
package kd.opmc.pbs.business.domain;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    /** orderBy: comma separated "property [asc|desc]" items, dotted paths allowed. */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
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

    public Object saveOne(DynamicObject row) {
        return save(new DynamicObject[]{row})[0];
    }

    public void deleteByFilter(QFilter[] filters) {
        DeleteServiceHelper.delete(entityName, filters);
    }
}
