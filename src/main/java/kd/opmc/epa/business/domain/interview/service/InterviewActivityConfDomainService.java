/*
 * Interview activities (epa_intactivity): reading them and moving them through their statuses.
 */
package kd.opmc.epa.business.domain.interview.service;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class InterviewActivityConfDomainService {

    public static final String ENTITY = "epa_intactivity";

    /**
     * One helper bound to epa_intactivity serves every read and write of this service, so the
     * methods below all act on the same entity.
     */
    private final HRBaseServiceHelper activityService = new HRBaseServiceHelper(ENTITY);

    public DynamicObject queryOne(Long activityId) {
        return activityService.queryOne(activityId);
    }

    public DynamicObject[] queryByIds(Object[] ids) {
        // Arrays.asList wraps the ids so the "in" filter gets a list; ids that match no activity
        // are left out of the result, without an error.
        return activityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
    }

    /** Sets the activity's status, when it still exists. */
    public void updateStatus(Long activityId, String status) {
        // The activity is reloaded rather than taken from the caller, so the new status goes onto
        // its stored state; an id with no activity changes nothing and raises no error.
        DynamicObject activity = queryOne(activityId);
        if (activity != null) {
            activity.set("activitystatus", status);
            activityService.updateOne(activity);
        }
    }
}
