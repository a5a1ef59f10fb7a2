/*
 * Background task of the unified distribution of indicators: each selected evaluation object
 * still joined takes the indicators its assessment table holds as its formulated ones, without a
 * formulation flow, and is at the formulation node as formulated, with an activity record. An
 * object without indicators passes only when the user confirmed it ("verifyEvalObjIds"). Reports
 * like the start of the formulation ("issuccess", "data").
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class UnifiedDistTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The parameter must hold a Long array itself. Any other array or collection type makes
        // this cast throw a ClassCastException.
        Long[] ids = (Long[]) params.get("evalObjectIds");
        // Every distributed object is placed at this node index from the parameters, not at the
        // nodeindex it already holds.
        int nodeIndex = ((Number) params.get("nodeindex")).intValue();
        List<Long> confirmed = ActivityAddActObjTask.toLongs((Collection<?>) params.get("verifyEvalObjIds"));
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        // The ids listed under "actEvalObjIds" are taken as the objects without indicators, and
        // they are checked against the confirmed list below.
        List<?> withoutIndicator = (List<?>) appService.batchCheckIndicatorExist(Arrays.asList(ids)).get("actEvalObjIds");
        ActivityEvaluationObjectEntityService objService = new ActivityEvaluationObjectEntityService();
        List<String> errors = new ArrayList<>(4);
        List<DynamicObject> distributed = new ArrayList<>(ids.length);
        DynamicObjectCollection records = new DynamicObjectCollection();
        Date now = new Date();
        // All objects are loaded in one call. An id that matches no object is not looped over, yet
        // it still counts in the reported total.
        for (DynamicObject obj : objService.loadDynamicObjectArray(ids)) {
            Long objId = obj.getLong("id");
            // The status check comes first, so an object that is no longer joined is rejected
            // whether or not it has indicators.
            if (!AssessStausEnum.JOINED.getStatus().equals(obj.getString("assessstaus"))) {
                errors.add(StartFormulateTask.message("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。", "StartFormulateTask_0", obj));
            } else if (withoutIndicator.contains(objId) && !confirmed.contains(objId)) {
                errors.add(StartFormulateTask.message("{0}（{1}）：没有指标，不能派发。", "UnifiedDistTask_0", obj));
            } else {
                obj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
                // Both formulation flow fields are cleared because distribution goes straight to
                // the formulated node without running any flow.
                obj.set("formulateflow", null);
                obj.set("formulateflowins", null);
                StartFormulateTask.setNode(obj, AssessNodeStatusEnum.TARGET_FORMULATED, nodeIndex);
                // Every activity record shares the one timestamp taken before the loop and the
                // current user's id.
                records.add(EvalObjUtils.addActivityRecord(nodeIndex, obj, now, RequestContext.get().getCurrUserId()));
                distributed.add(obj);
            }
        }
        // The objects are saved before their records are saved and before weights are recalculated
        // for each saved object id.
        objService.save(distributed.toArray(new DynamicObject[0]));
        EvalObjUtils.saveRecordEntityColl(records);
        // Weights and indicator scores are recalculated only for the distributed objects, and only
        // after the save.
        distributed.forEach(obj -> appService.updateWeightAndIndctrScore(obj.getLong("id")));
        // The total is the number of ids passed in, so ids that were not found lower the success
        // count without producing a message.
        feedbackCustomdata(StartFormulateTask.startResult(ids.length, distributed.size(), errors));
    }
}
