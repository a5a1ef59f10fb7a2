/*
 * Rules on assessment activities: loading one, the performance activity records of its objects,
 * and the activity's own copy of the assessment form it uses.
 */
package kd.opmc.epa.business.domain.activity.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;

public class AssessActivityDomainService {

    private final AssessActivityEntityService activityEntityService = new AssessActivityEntityService();

    public DynamicObject loadSingle(Long activityId) {
        return activityEntityService.queryOne(activityId);
    }

    /** The performance activity records of the objects, by object. */
    public Map<Long, List<DynamicObject>> queryActRecordByActId(List<Long> evalObjIds) {
        DynamicObject[] records = new ActivityObjRecordEntityService().loadDynamicObjectArray(
                new QFilter[]{new QFilter("actevalobj", "in", evalObjIds)});
        return Arrays.stream(records).collect(Collectors.groupingBy(record -> record.getLong("actevalobj")));
    }

    /**
     * Saves a copy of the assessment form, with its areas, for the activity, and makes the copy the
     * activity's form.
     */
    public DynamicObject copyAssessForm(Long assessFormId, Long activityId) {
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject source = assessFormEntityService.queryAssessFormByPk(assessFormId);
        DynamicObject copy = assessFormEntityService.generateEmptyDynamicObject();
        source.getDynamicObjectType().getProperties().stream().filter(prop -> !"id".equals(prop.getName()))
                .forEach(prop -> copy.set(prop.getName(), source.get(prop.getName())));
        copy.set("activity", activityId);
        copy.set("sourceform", assessFormId);
        assessFormEntityService.saveOne(copy);
        DynamicObject activity = activityEntityService.queryOne(activityId);
        if (activity != null) {
            activity.set("assessform", copy);
            activityEntityService.updateOne(activity);
        }
        return copy;
    }
}
