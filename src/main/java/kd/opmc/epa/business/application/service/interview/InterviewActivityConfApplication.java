/*
 * Interview activities for their list and edit pages: reading them, starting and ending them,
 * the counts of their interview objects by status and the checks before ending or deleting.
 */
package kd.opmc.epa.business.application.service.interview;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewActivityConfDomainService;

public class InterviewActivityConfApplication {

    /**
     * Each instance builds its own activity domain service, and every activity read or status
     * change below goes through it.
     */
    private final InterviewActivityConfDomainService activityDomainService = new InterviewActivityConfDomainService();

    /**
     * The interview object entity service answers all the object queries below, which find an
     * activity's objects by its id in the "interact" field.
     */
    private final InterviewObjEntityService objService = new InterviewObjEntityService();

    public DynamicObject queryOne(long activityId) {
        return activityDomainService.queryOne(activityId);
    }

    public DynamicObject[] queryInterviewByPkValue(Object[] ids) {
        return activityDomainService.queryByIds(ids);
    }

    /** The activity with its performance workflow. */
    public DynamicObject queryInterviewProcessInfoById(Long activityId) {
        // This is the same call as queryOne, so it returns whatever that query loads.
        return activityDomainService.queryOne(activityId);
    }

    /** Starts the activity. */
    public void updateIntActivityStatus(Long activityId) {
        activityDomainService.updateStatus(activityId, InterActStatusEnum.EXECUTING.getCode());
    }

    public void endActivity(Long activityId) {
        // Sets the status without looking at the activity's objects; checkEndIntStatus is a
        // separate call.
        activityDomainService.updateStatus(activityId, InterActStatusEnum.COMPLETED.getCode());
    }

    /** Whether objects of the activity are still in an interview. */
    public boolean checkEndIntStatus(Long activityId) {
        // The two filters must both hold, so this is true only when at least one object of the
        // activity has the HAVE_IN_HAND status.
        return objService.isExists(new QFilter[]{new QFilter("interact", "=", activityId),
            new QFilter("interstatus", "=", InterStatusEnum.HAVE_IN_HAND.getStatus())});
    }

    public boolean isExistsIntObj(Long activityId) {
        // Any object counts here, whatever its interview status.
        return objService.isExists(new QFilter[]{new QFilter("interact", "=", activityId)});
    }

    public int countIntActObjByIntActivityIds(long activityId) {
        // Loads only the id of each matching object and counts the rows, giving 0 when the
        // activity has none.
        return objService.queryOriginalArray("id", new QFilter[]{new QFilter("interact", "=", activityId)}).length;
    }

    /** By activity: its objects in all ("all") and by status (not_started, have_in_hand, completed). */
    public Map<Long, Map<String, Integer>> queryCountByInteractId(List<Long> activityIds) {
        // Every requested id is seeded with zero counts first, so an activity without objects
        // still appears in the result; a repeated id just replaces its own zero map.
        Map<Long, Map<String, Integer>> counts = new HashMap<>(16);
        for (Long activityId : activityIds) {
            Map<String, Integer> count = new HashMap<>(4);
            count.put("all", 0);
            count.put("not_started", 0);
            count.put("have_in_hand", 0);
            count.put("completed", 0);
            counts.put(activityId, count);
        }
        // A single "in" query covers all the requested activities instead of one query per
        // activity.
        for (DynamicObject obj : objService.queryOriginalArray("interact,interstatus",
                new QFilter[]{new QFilter("interact", "in", activityIds)})) {
            // The query only returns objects of the requested ids, so the seeded map is always
            // found here.
            Map<String, Integer> count = counts.get(obj.getLong("interact"));
            count.merge("all", 1, Integer::sum);
            String status = obj.getString("interstatus");
            // JOINED counts as not_started, and a status matching none of the three is counted
            // only in "all": 2 joined, 1 in hand and 1 other give all=4, not_started=2,
            // have_in_hand=1, completed=0.
            if (InterStatusEnum.JOINED.getStatus().equals(status)) {
                count.merge("not_started", 1, Integer::sum);
            } else if (InterStatusEnum.HAVE_IN_HAND.getStatus().equals(status)) {
                count.merge("have_in_hand", 1, Integer::sum);
            } else if (InterStatusEnum.COMPLETED.getStatus().equals(status)) {
                count.merge("completed", 1, Integer::sum);
            }
        }
        return counts;
    }

    /** The assessment activities picked in the multi-select field, with scheme and plan. */
    public DynamicObject[] getActivityEntry(DynamicObjectCollection pickedActivities) {
        // Each row of a multi-select base-data field holds the picked activity under fbasedataid,
        // so its id is read through that path.
        Object[] ids = pickedActivities.stream().map(row -> row.getLong("fbasedataid.id")).toArray();
        return new HRBaseServiceHelper("epa_activity").loadDynamicObjectArray(new QFilter[]{
            new QFilter("id", "in", Arrays.asList(ids))});
    }
}
