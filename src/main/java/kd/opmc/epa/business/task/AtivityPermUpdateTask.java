/*
 * Background task of the activity upgrade of permissions: the activity given ("activity_id"), or
 * every activity without a dynamic permission, takes the latest dynamic permission of its
 * execution plan, assessment form and workflow, with an update record per activity (status "1"
 * done, "0" none found). Reports "success" and "total".
 */
package kd.opmc.epa.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.DynPermUpdateRecordEntityService;

/**
 * Shares its status codes with DynPermMigrateTask, whose scheme records set "activity" to 0 where
 * these records set "scheme" to 0.
 */
public class AtivityPermUpdateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Object activityId = params.get("activity_id");
        AssessActivityEntityService activityService = new AssessActivityEntityService();
        // Without "activity_id", only activities whose "dynamicpermission" is 0 are loaded, so
        // activities that already have a permission are not touched again; with it, that one
        // activity is loaded whatever its permission.
        DynamicObject[] activities = activityService.loadDynamicObjectArray(new QFilter[]{activityId == null
                ? new QFilter("dynamicpermission", "=", 0L) : new QFilter("id", "=", activityId)});
        HRBaseServiceHelper permService = new HRBaseServiceHelper("epa_dynamicpermission");
        DynPermUpdateRecordEntityService recordService = new DynPermUpdateRecordEntityService();
        int success = 0;
        for (DynamicObject activity : activities) {
            // Permissions bound to a plan ("bindtype" "1") that match all three of the activity's
            // keys, sorted by "createtime" newest first, so index 0 is the latest one.
            DynamicObject[] permissions = permService.queryOriginalArray("id", new QFilter[]{
                new QFilter("excutescheme", "=", activity.getLong("executescheme")), new QFilter("assessform", "=", activity.getLong("assessform")),
                new QFilter("perfworkflow", "=", activity.getLong("perfworkflow")), new QFilter("bindtype", "=", "1")}, "createtime desc");
            // The record is saved for every loaded activity, also when no permission matches, and
            // before the activity itself is changed.
            DynamicObject record = recordService.generateEmptyDynamicObject();
            record.set("activity", activity.getLong("id"));
            record.set("scheme", 0L);
            record.set("status", permissions.length > 0 ? DynPermMigrateTask.DONE : DynPermMigrateTask.FAILED);
            record.set("modifytime", new Date());
            recordService.saveOne(record);
            if (permissions.length > 0) {
                activity.set("dynamicpermission", permissions[0].getLong("id"));
                activityService.updateOne(activity);
                success++;
            }
        }
        // "total" counts every loaded activity: 5 loaded with 3 matched gives success 3 and total
        // 5.
        feedbackCustomdata(ActivityAddActObjTask.result(success, activities.length));
    }
}
