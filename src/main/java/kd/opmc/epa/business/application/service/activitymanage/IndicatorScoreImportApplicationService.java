/*
 * What the import of indicator scores checks against: the indicators of the chosen evaluation
 * objects (epa_objimportscoreind rows), the activity's assessment form, the area configurations
 * and the node that follows a node in the activity's time plan.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;

public class IndicatorScoreImportApplicationService {

    private final HRBaseServiceHelper activityService = new HRBaseServiceHelper("epa_activity");

    /** The indicators of the activity's objects given, with object, area, person and organisation. */
    public DynamicObject[] queryIndicator(Long activityId, List<Long> evalObjIds) {
        return new HRBaseServiceHelper("epa_objimportscoreind").loadDynamicObjectArray(new QFilter[]{
            new QFilter("actevalobj", "in", evalObjIds), new QFilter("actevalobj.activity", "=", activityId)});
    }

    /** The assessment form of the activity, or null. */
    public DynamicObject queryFormByActivity(Long activityId) {
        DynamicObject activity = activityService.queryOriginalOne("assessform.id as form", activityId);
        return activity == null ? null : new HRBaseServiceHelper("epa_assessform").queryOne(activity.getLong("form"));
    }

    public DynamicObject[] queryNormalConfById(Set<Long> confIds) {
        return new HRBaseServiceHelper(IndAreaRegEnum.NORM_INDCTR_AREA.getAreaConfEntity())
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", confIds)});
    }

    /** The node after that one in the activity's time plan, or null when it is the last or absent. */
    public Long queryLastActNode(Long activityId, Long nodeId) {
        DynamicObject activity = activityService.queryOne(activityId);
        if (activity == null) {
            return null;
        }
        DynamicObjectCollection timePlan = activity.getDynamicObjectCollection("timeplanentry");
        for (int i = 0; i < timePlan.size() - 1; i++) {
            if (timePlan.get(i).getLong("activity.id") == nodeId) {
                return timePlan.get(i + 1).getLong("activity.id");
            }
        }
        return null;
    }
}
