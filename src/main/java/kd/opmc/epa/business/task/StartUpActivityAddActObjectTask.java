/*
 * Background task run when an assessment activity starts: every assessment object of its scheme
 * planned for its cycle and not in it yet joins it as an evaluation object. Reports the number
 * added ("sucess", as the activity list reads it) and "total".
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
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.business.utils.ActivityManageUtils;

public class StartUpActivityAddActObjectTask extends ActivityAddActObjTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        long activityId = ((Number) params.get("activity_id")).longValue();
        DynamicObject activity = new AssessActivityApplicationService().queryOne(activityId);
        List<Long> perfFileIds = new ArrayList<>(16);
        if (activity != null) {
            List<QFilter> filters = new ArrayList<>(4);
            ActivityManageUtils.generatorFilter(activity, activity.getLong("scheme"), filters);
            perfFileIds = Arrays.stream(new AssessObjectEntityService().query("perfile", filters.toArray(new QFilter[0])))
                    .map(obj -> obj.getLong("perfile")).distinct().collect(Collectors.toList());
        }
        int success = addEvalObjs(activityId, perfFileIds);
        Map<String, Object> result = result(success, perfFileIds.size());
        result.put("sucess", success);
        feedbackCustomdata(result);
    }
}
