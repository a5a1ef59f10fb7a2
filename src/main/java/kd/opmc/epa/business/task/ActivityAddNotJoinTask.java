/*
 * Background task that adds assessment objects of the activity's scheme (planned for its cycle,
 * already checked) to the activity as evaluation objects, by their performance files. Reports
 * "success" and "total".
 */
package kd.opmc.epa.business.task;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;

public class ActivityAddNotJoinTask extends ActivityAddActObjTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> objIds = toLongs((Collection<?>) params.get("notJoinIds"));
        List<Long> perfFileIds = Arrays.stream(new AssessObjectApplicationService().loadDynamicObjectArrayByIds(objIds.toArray()))
                .map(obj -> obj.getLong("perfile")).collect(Collectors.toList());
        int success = addEvalObjs(((Number) params.get("activity_id")).longValue(), perfFileIds);
        feedbackCustomdata(result(success, objIds.size()));
    }
}
