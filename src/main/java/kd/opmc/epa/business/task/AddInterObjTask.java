/*
 * Background task that adds evaluation objects to an interview activity as interview objects
 * waiting for their interview: one per object not in the activity yet, with its file, person and
 * responsible persons and the activity's first interview flow. Reports "issuccess" ("0" all
 * added, "1" not, with "title" and the reasons in "errinfo").
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;

public class AddInterObjTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // "evalobjlist" must hold a Long[] array; Arrays.asList wraps it.
        List<Long> evalObjIds = Arrays.asList((Long[]) params.get("evalobjlist"));
        List<String> errors = new ArrayList<>(4);
        int success = addInterObjs(((Number) params.get("activity")).longValue(), evalObjIds, errors);
        Map<String, Object> result = new HashMap<>(4);
        // "0" only when every id passed was added. For example, 4 ids with 3 added give "1", and
        // the title counts 4, 3 and 1.
        result.put("issuccess", success == evalObjIds.size() ? "0" : "1");
        result.put("title", ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。", "AddInterObjTask_0",
                StartFormulateTask.APP, evalObjIds.size(), success, evalObjIds.size() - success));
        // One reason per line; the text is empty when nothing was rejected.
        result.put("errinfo", String.join("\n", errors));
        feedbackCustomdata(result);
    }

    /** Adds the evaluation objects to the interview activity; the number added, a reason for each other one. */
    protected int addInterObjs(long intActivityId, List<Long> evalObjIds, List<String> errors) {
        DynamicObject intActivity = new InterviewActivityConfApplication().queryOne(intActivityId);
        InterviewObjEntityService interObjService = new InterviewObjEntityService();
        // Seeded with the objects already in the activity; add() also rejects an id repeated in
        // the input.
        Set<Long> joined = Arrays.stream(interObjService.query("evalobj", new QFilter[]{new QFilter("interact", "=", intActivityId)}))
                .map(obj -> obj.getLong("evalobj")).collect(Collectors.toSet());
        // Type "3" selects the interview rows; their not-deleted flow versions, in row order.
        List<Long> flows = intActivity == null ? new ArrayList<>(0)
                : new PerfWorkFlowDomainService().queryFlowById(intActivity.getLong("perfworkflow"), "3");
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> interObjs = new ArrayList<>(evalObjIds.size());
        // Ids the load does not find are neither added nor given a reason, so they only show as
        // the gap between the total and the added count.
        for (DynamicObject evalObj : new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(evalObjIds.toArray())) {
            // A missing activity rejects every object with the same reason as an object already
            // joined.
            if (intActivity == null || !joined.add(evalObj.getLong("id"))) {
                errors.add(StartFormulateTask.message("{0}（{1}）：已加入面谈活动。", "AddInterObjTask_1", evalObj));
                continue;
            }
            DynamicObject interObj = interObjService.generateEmptyDynamicObject();
            interObj.set("interact", intActivityId);
            interObj.set("evalobj", evalObj.getLong("id"));
            for (String field : new String[]{"perffile", "person", "employee", "affiliateadminorg"}) {
                interObj.set(field, evalObj.get(field));
            }
            // Responsible persons are copied row by row by their base data id.
            evalObj.getDynamicObjectCollection("resperson").forEach(user ->
                    interObj.getDynamicObjectCollection("resperson").addNew().set("fbasedataid", user.get("fbasedataid")));
            interObj.set("interstatus", InterStatusEnum.JOINED.getStatus());
            // The first interview flow, or null when the workflow has none.
            interObj.set("interflow", flows.isEmpty() ? null : flows.get(0));
            interObj.set("creator", userId);
            interObj.set("createtime", now);
            interObjs.add(interObj);
        }
        // All new objects are saved in one call, and their count is returned.
        interObjService.save(interObjs.toArray(new DynamicObject[0]));
        return interObjs.size();
    }
}
