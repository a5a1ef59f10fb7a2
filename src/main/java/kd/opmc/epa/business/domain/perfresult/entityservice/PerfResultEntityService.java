/*
 * Reads and writes performance results (epa_performanceresult): the result of a performance file
 * ("perffilef7") in an assessment activity.
 */
package kd.opmc.epa.business.domain.perfresult.entityservice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PerfResultEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_performanceresult";

    public PerfResultEntityService() {
        super(ENTITY);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
    }

    /** The result of the file in the activity, or null. */
    public DynamicObject queryByPerfIdAndActivityId(long perfFileId, long activityId) {
        return loadDynamicObject(new QFilter[]{new QFilter("perffilef7", "=", perfFileId), new QFilter("activity", "=", activityId)});
    }
}
