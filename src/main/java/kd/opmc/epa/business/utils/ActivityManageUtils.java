/*
 * The assessment objects of an activity's scheme that are planned for its cycle but have not
 * joined it: the list filter that finds them, and the check of a selection before it joins.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;

public class ActivityManageUtils {

    private static final String APP = "opmc-epa-business";

    private ActivityManageUtils() {
    }

    /** Objects of the scheme whose cycle overlaps the activity's period and whose file is not in the activity. */
    public static void generatorFilter(DynamicObject activity, long schemeId, List<QFilter> qFilters) {
        qFilters.add(new QFilter("scheme", "=", schemeId));
        if (activity.getDate("periodenddate") != null) {
            qFilters.add(new QFilter("startcycle", "<=", activity.getDate("periodenddate")).or(new QFilter("startcycle", "is null", null)));
        }
        if (activity.getDate("periodstartdate") != null) {
            qFilters.add(new QFilter("endcycle", ">=", activity.getDate("periodstartdate")).or(new QFilter("endcycle", "is null", null)));
        }
        Set<Long> joined = joinedPerfFileIds(activity.getLong("id"));
        if (!joined.isEmpty()) {
            qFilters.add(new QFilter("perfile", "not in", joined));
        }
    }

    /**
     * Splits the selected assessment objects: those gone or whose file is already in the activity,
     * and those whose file has stopped assessment, fail with a line each; the others succeed.
     */
    public static void valid(List<Long> successList, List<Long> failedList, StringBuilder errorMessage, Object[] objIds, Long activityId) {
        Map<Long, DynamicObject> objs = Arrays.stream(new AssessObjectApplicationService().loadDynamicObjectArrayByIds(objIds))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (a, b) -> a));
        Set<Long> joined = joinedPerfFileIds(activityId);
        for (Object objId : objIds) {
            long id = Long.parseLong(objId.toString());
            DynamicObject obj = objs.get(id);
            String error = null;
            if (obj == null || !joined.add(obj.getLong("perfile"))) {
                error = ResManager.loadKDString("{0}（{1}）：数据不存在或已加入考核活动。", "ActivityManageUtils_0", APP,
                        obj == null ? "" : obj.getString("person.name"), obj == null ? objId : obj.getString("person.number"));
            } else if ("2".equals(obj.getString("perfile.archivesstatus"))) {
                error = ResManager.loadKDString("{0}（{1}）：绩效档案已“停止考核”。", "ActivityManageUtils_1", APP,
                        obj.getString("person.name"), obj.getString("person.number"));
            }
            if (error == null) {
                successList.add(id);
            } else {
                failedList.add(id);
                errorMessage.append(errorMessage.length() > 0 ? "\n" : "").append(error);
            }
        }
    }

    private static Set<Long> joinedPerfFileIds(Long activityId) {
        return Arrays.stream(new ActivityEvaluationObjectApplicationService().queryEvaluationObjectByActId(activityId))
                .map(obj -> obj.getLong("perffile")).collect(Collectors.toSet());
    }
}
