/*
 * Background task that copies indicators of a past activity: for each selected evaluation object,
 * the object of the same performance file in the chosen activity gives the indicators of each of
 * its indicator areas to the object's area of the same kind and configuration. Reports "total",
 * "success" (all areas copied), "halfsuccess" (some), "fail" (none), the messages ("msgList") and
 * the reasons by person ("errorReason": name, number, reason).
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

public class CopyHisIndicatorTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Both parameters arrive as Base64 serialized values: an array of evaluation object ids
        // and the id of the activity to copy from.
        Object[] objIds = SerializationUtils.deSerializeFromBase64((String) params.get("evalObjectIds"));
        Long copyActId = SerializationUtils.deSerializeFromBase64((String) params.get("copyActId"));
        ActivityEvaluationObjectEntityService objService = new ActivityEvaluationObjectEntityService();
        // Keyed by performance file; when two objects of the past activity share a file, the first
        // one loaded wins.
        Map<Long, DynamicObject> hisObjs = Arrays.stream(objService.loadDynamicObjectArray(new QFilter[]{new QFilter("activity", "=", copyActId)}))
                .collect(Collectors.toMap(obj -> obj.getLong("perffile"), Function.identity(), (a, b) -> a));
        List<String> msgList = new ArrayList<>(4);
        List<Map<String, String>> errorReason = new ArrayList<>(4);
        int success = 0;
        int halfSuccess = 0;
        // Only ids that load an object are looped over, while "fail" is derived from the id count,
        // so an id with no object counts as a failure without a message.
        for (DynamicObject obj : objService.loadDynamicObjectArray(objIds)) {
            DynamicObject hisObj = hisObjs.get(obj.getLong("perffile"));
            List<DynamicObject> areas = obj.getDynamicObjectCollection("areaentry").stream()
                    .filter(area -> isIndicatorArea(area.getLong("areareg"))).collect(Collectors.toList());
            // Each indicator area is tried on its own, so some areas can copy while others don't;
            // without a past object nothing is tried and copied stays 0.
            int copied = hisObj == null ? 0 : (int) areas.stream().filter(area -> copyArea(area, hisObj)).count();
            if (copied > 0) {
                // Weights and indicator scores are worked out again once per object, and only when
                // at least one area got indicators.
                new ActivityEvaluationObjectApplicationService().updateWeightAndIndctrScore(obj.getLong("id"));
            }
            // Success needs every indicator area copied: 3 of 3 is a success, 2 of 3 a half
            // success; an object with no indicator area copies 0 and lands among the failures.
            if (copied > 0 && copied == areas.size()) {
                success++;
                continue;
            }
            halfSuccess += copied > 0 ? 1 : 0;
            // Half successes also get a message; the reason only tells a missing past object apart
            // from areas that didn't copy.
            String reason = hisObj == null ? StartFormulateTask.message("{0}（{1}）：所选考核活动中没有该人员。", "CopyHisIndicatorTask_0", obj)
                    : StartFormulateTask.message("{0}（{1}）：所选考核活动中有考核区域与当前考核表不一致，未复制。", "CopyHisIndicatorTask_1", obj);
            msgList.add(reason);
            Map<String, String> error = new HashMap<>(4);
            error.put("name", obj.getString("perffile.name"));
            error.put("number", obj.getString("perffile.billno"));
            error.put("reason", reason);
            errorReason.add(error);
        }
        Map<String, Object> result = ActivityAddActObjTask.result(success, objIds.length);
        result.put("halfsuccess", halfSuccess);
        // With 10 ids, 6 successes and 2 half successes, "fail" is 2.
        result.put("fail", objIds.length - success - halfSuccess);
        result.put("msgList", msgList);
        result.put("errorReason", errorReason);
        feedbackCustomdata(result);
    }

    /**
     * Unknown area kinds (no enum value) and custom areas are not indicator areas.
     */
    private static boolean isIndicatorArea(long areaRegId) {
        AreaRegEnum areaReg = AreaRegEnum.get(areaRegId);
        return areaReg != null && areaReg != AreaRegEnum.CUSTOM_AREA;
    }

    /** Appends the indicators of the past object's area of the same kind and configuration; false when it has none. */
    private static boolean copyArea(DynamicObject area, DynamicObject hisObj) {
        // The past area must match both the area kind and its configuration; the first such row is
        // used.
        DynamicObject hisArea = hisObj.getDynamicObjectCollection("areaentry").stream()
                .filter(row -> row.getLong("areareg") == area.getLong("areareg") && row.getLong("areaconf") == area.getLong("areaconf"))
                .findFirst().orElse(null);
        // The area kind gives the page of the area instances; it is not null here because only
        // indicator areas reach this method.
        HRBaseServiceHelper instanceService = new HRBaseServiceHelper(AreaRegEnum.get(area.getLong("areareg")).getEvalObjAreaPageIdOfAssign());
        DynamicObject instance = instanceService.queryOne(area.getLong("areains"));
        DynamicObject hisInstance = hisArea == null ? null : instanceService.queryOne(hisArea.getLong("areains"));
        // Returns false when the current instance is missing, no past area matched, or the past
        // area holds no indicator rows.
        if (instance == null || hisInstance == null || hisInstance.getDynamicObjectCollection("entryentity").isEmpty()) {
            return false;
        }
        DynamicObjectCollection indicators = instance.getDynamicObjectCollection("entryentity");
        // Past rows are appended after the rows already there, not in their place; every property
        // but "id" is copied, so each new row keeps its own id.
        for (DynamicObject hisIndicator : hisInstance.getDynamicObjectCollection("entryentity")) {
            DynamicObject indicator = indicators.addNew();
            hisIndicator.getDynamicObjectType().getProperties().stream().filter(prop -> !"id".equals(prop.getName()))
                    .forEach(prop -> indicator.set(prop.getName(), hisIndicator.get(prop.getName())));
        }
        instanceService.updateOne(instance);
        return true;
    }
}
