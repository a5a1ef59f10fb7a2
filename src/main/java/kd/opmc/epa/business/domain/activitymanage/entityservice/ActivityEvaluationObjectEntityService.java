/*
 * Reads and writes the evaluation objects of assessment activities (epa_actevalobj).
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * A thin layer over the base helper for "epa_actevalobj" that adds single-filter and id-list
 * variants of its reads.
 */
public class ActivityEvaluationObjectEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_actevalobj";

    public ActivityEvaluationObjectEntityService() {
        super(ENTITY);
    }

    public int count(QFilter[] filters) {
        // Only the id column of the matching rows is selected, and the size of that collection is
        // the count, so every matching row is read to count it.
        return queryOriginalCollection("id", filters).size();
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        // The id array is wrapped in a list for an "in" filter, so an id that matches no row adds
        // nothing to the result.
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        // Wraps the single filter in an array for the base query, which reads only the listed
        // properties.
        return queryOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject[] queryActivityEvaluationObjectById(String selectProperties, List<Long> ids) {
        // Unlike the id-array load above, this reads only the requested properties.
        return query(selectProperties, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        // The columns are fixed to id, perffile and activity, which is enough to map each object
        // of the activity to its performance file.
        return query("id,perffile,activity", new QFilter[]{new QFilter("activity", "=", activityId)});
    }
}
