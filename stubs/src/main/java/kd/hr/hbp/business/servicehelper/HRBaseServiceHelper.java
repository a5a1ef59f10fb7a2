/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name:
 * reads and writes the rows of the entity it was made for through the host's data helpers.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** Whole data entities (references as objects, entries as rows) of the matching rows. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        DynamicObjectCollection ids = QueryServiceHelper.query(entityName, "id", filters);
        DynamicObject[] result = new DynamicObject[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = BusinessDataServiceHelper.loadSingle(ids.get(i).get("id"), entityName);
        }
        return result;
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] result = loadDynamicObjectArray(filters);
        return result.length == 0 ? null : result[0];
    }

    public DynamicObject[] query(QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    /** The whole data entity of that id, or null when there is none. */
    public DynamicObject queryOne(Object pk) {
        return loadDynamicObject(idFilter(pk));
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(selectProperties, idFilter(pk));
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
    }

    /** Flat rows named as the select string asks, references as their ids. */
    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectProperties, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return queryOriginalOne(selectProperties, idFilter(pk));
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter filter) {
        return queryOriginalOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        return queryOriginalOne(selectProperties, filters, null);
    }

    /** The first row in the order given ("modifytime desc, id"), or null. */
    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = queryOriginalArray(selectProperties, filters, orderBy);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectProperties, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public boolean isExists(Object pk) {
        return isExists(idFilter(pk));
    }

    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    /** Saves the rows (new ones get their ids) and gives them back. */
    public Object[] save(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    public Object saveOne(DynamicObject dataEntity) {
        return save(new DynamicObject[]{dataEntity})[0];
    }

    public void updateOne(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }

    private static QFilter[] idFilter(Object pk) {
        Object id = pk instanceof String ? Long.valueOf((String) pk) : pk;
        return new QFilter[]{new QFilter("id", "=", id)};
    }
}
