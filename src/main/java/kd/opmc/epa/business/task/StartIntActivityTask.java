/*
 * Background task run when an interview activity starts: the evaluation objects of its assessment
 * activities that have not quit join it as interview objects. Reports "success" and "total".
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;

public class StartIntActivityTask extends AddInterObjTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The id may arrive as any Number type, for example an Integer or a Long, so it is read
        // through Number instead of being cast to Long. A missing key throws a
        // NullPointerException before anything is queried.
        long intActivityId = ((Number) params.get("int_activity_id")).longValue();
        DynamicObject intActivity = new InterviewActivityConfApplication().queryOne(intActivityId);
        // This list stays empty when the interview activity is not found, so addInterObjs gets no
        // objects and the reported total is 0.
        List<Long> evalObjIds = new ArrayList<>(16);
        if (intActivity != null) {
            // Each row of "activityentry" names one assessment activity. The evaluation objects of
            // all of them are gathered in one query.
            List<Long> activityIds = intActivity.getDynamicObjectCollection("activityentry").stream()
                    .map(row -> row.getLong("activity")).collect(Collectors.toList());
            // Objects whose assessstaus equals the Exited status are left out. Every other status
            // counts as a candidate, so evalObjIds.size() is the total reported next to the added
            // count.
            evalObjIds = Arrays.stream(new ActivityEvaluationObjectEntityService().query("id", new QFilter[]{
                new QFilter("activity", "in", activityIds), new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())}))
                    .map(obj -> obj.getLong("id")).collect(Collectors.toList());
        }
        // addInterObjs is inherited from AddInterObjTask. Its return value is reported as the
        // success count.
        int success = addInterObjs(intActivityId, evalObjIds, new ArrayList<>(4));
        // Total minus success is the number of candidates that were not added. For example, 10
        // found and 8 added reports success 8 and total 10.
        feedbackCustomdata(ActivityAddActObjTask.result(success, evalObjIds.size()));
    }
}
