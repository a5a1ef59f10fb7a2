/*
 * Reads and writes assessment activities (epa_activity).
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AssessActivityEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_activity";

    public AssessActivityEntityService() {
        super(ENTITY);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
    }

    /** Whole activities in the order given ("modifytime desc"). */
    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return Arrays.stream(BusinessDataServiceHelper.load(ENTITY, "id", filters, orderBy))
                .map(row -> queryOne(row.getPkValue())).toArray(DynamicObject[]::new);
    }

    /** The activity with its time plan, the nodes it passes. */
    public DynamicObject queryActivityPAssessNode(Long activityId) {
        return queryOne(activityId);
    }

    /** Its assessment form and execution scheme ids ("assessform.id"/"assessform_id", "executescheme_id"). */
    public DynamicObject queryAssessFormByActivity(Long activityId) {
        return queryOriginalOne("id,assessform.id,assessform.id as assessform_id,executescheme.id,"
                + "executescheme.id as executescheme_id", activityId);
    }

    public DynamicObject queryScoreAndLevelConfigByActivity(Long activityId) {
        return queryOne(activityId);
    }

    /** Whether the activity's time plan passes that assessment node. */
    public boolean judgeIsExistSpecifiedActivity(long activityId, long nodeId) {
        return !judgeIsExistSpecifiedActivitys(activityId, Collections.singletonList(nodeId)).isEmpty();
    }

    /** The nodes of the list that the activity's time plan passes. */
    public List<Long> judgeIsExistSpecifiedActivitys(Long activityId, List<Long> nodeIds) {
        List<Long> result = new ArrayList<>(nodeIds.size());
        DynamicObject activity = queryOne(activityId);
        if (activity == null) {
            return result;
        }
        DynamicObjectCollection timePlan = activity.getDynamicObjectCollection("timeplanentry");
        for (Long nodeId : nodeIds) {
            if (timePlan.stream().anyMatch(row -> row.getLong("activity.id") == nodeId)) {
                result.add(nodeId);
            }
        }
        return result;
    }
}
