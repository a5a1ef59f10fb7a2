/*
 * Background task that starts the interviews of the selected interview objects: each object still
 * waiting gets a run process of its interview flow (its own, else its activity's first one),
 * whose first node starts, and is in its interview. Reports like the start of the formulation
 * ("issuccess", "data").
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;

public class StartInterviewTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Object[] ids = SerializationUtils.deSerializeFromBase64((String) params.get("inteObjs"));
        InterviewObjEntityService objService = new InterviewObjEntityService();
        List<String> errors = new ArrayList<>(4);
        List<DynamicObject> started = new ArrayList<>(ids.length);
        for (DynamicObject obj : objService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)})) {
            if (!InterStatusEnum.JOINED.getStatus().equals(obj.getString("interstatus"))) {
                errors.add(StartFormulateTask.message("{0}（{1}）：已不在“待面谈”，不支持启动。", "StartInterviewTask_0", obj));
            } else if (StartFormulateTask.startFlow(obj, "interflow", "interflowins", "3")) {
                obj.set("interstatus", InterStatusEnum.HAVE_IN_HAND.getStatus());
                obj.set("modifier", RequestContext.get().getCurrUserId());
                obj.set("modifytime", new Date());
                started.add(obj);
            } else {
                errors.add(StartFormulateTask.message("{0}（{1}）：面谈流程或流程处理人未设置，无法启动。", "StartInterviewTask_1", obj));
            }
        }
        objService.save(started.toArray(new DynamicObject[0]));
        feedbackCustomdata(StartFormulateTask.startResult(ids.length, started.size(), errors));
    }
}
