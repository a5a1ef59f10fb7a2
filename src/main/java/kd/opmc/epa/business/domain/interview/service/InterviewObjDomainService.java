/*
 * Rules on interview objects: finding those of an activity, and ending or resetting their
 * interviews, which only objects in an interview may do.
 */
package kd.opmc.epa.business.domain.interview.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.interview.entity.EndInterResultBo;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.utils.EvalObjUtils;

public class InterviewObjDomainService {

    private final InterviewObjEntityService objService = new InterviewObjEntityService();

    /** The activity's objects, with the evaluation objects they come from. */
    public DynamicObject[] queryInterObj(Long activityId) {
        return objService.loadDynamicObjectArray(new QFilter[]{new QFilter("interact", "=", activityId)});
    }

    /** The activity's objects whose interview status is none of those given. */
    public DynamicObject[] queryByActAndNotEqualInterflowins(String selectProperties, Long activityId, String[] statuses) {
        return objService.query(selectProperties, new QFilter[]{new QFilter("interact", "=", activityId),
            new QFilter("interstatus", "not in", Arrays.asList(statuses))});
    }

    /** Ends the interviews of the activity's objects given; an object not in an interview is refused. */
    public EndInterResultBo endEvaObjInterview(List<Long> objIds, Long activityId) {
        EndInterResultBo result = new EndInterResultBo(objIds.size());
        Map<Long, DynamicObject> objs = Arrays.stream(objService.loadDynamicObjectArray(new QFilter[]{
            new QFilter("id", "in", objIds), new QFilter("interact", "=", activityId)}))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        for (Long objId : objIds) {
            DynamicObject obj = objs.get(objId);
            if (obj == null) {
                result.addFail(ResManager.loadKDString("面谈对象已删除。", "InterviewObjDomainService_0",
                        "opmc-epa-business", new Object[0]));
            } else if (!InterStatusEnum.HAVE_IN_HAND.getStatus().equals(obj.getString("interstatus"))) {
                result.addFail(ResManager.loadKDString("{0}（{1}）：不在“面谈中”，不支持结束面谈。",
                        "InterviewObjDomainService_1", "opmc-epa-business",
                        obj.getString("perffile.name"), obj.getString("perffile.billno")));
            } else {
                obj.set("interstatus", InterStatusEnum.COMPLETED.getStatus());
                objService.updateOne(obj);
                result.addSuccess();
            }
        }
        return result;
    }

    /**
     * Sends the objects in an interview back to "to be interviewed", their interview flows as before
     * they started. Returns a message for each object not in an interview, and then changes nothing.
     */
    public List<String> resetInterview(List<Long> objIds) {
        DynamicObject[] objs = objService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", objIds)});
        List<String> errors = new ArrayList<>(4);
        for (DynamicObject obj : objs) {
            if (!InterStatusEnum.HAVE_IN_HAND.getStatus().equals(obj.getString("interstatus"))) {
                errors.add(ResManager.loadKDString("{0}（{1}）：不在“面谈中”，不支持重置。", "InterviewObjDomainService_2",
                        "opmc-epa-business", obj.getString("perffile.name"), obj.getString("perffile.billno")));
            }
        }
        if (!errors.isEmpty()) {
            return errors;
        }
        for (DynamicObject obj : objs) {
            obj.set("interstatus", InterStatusEnum.JOINED.getStatus());
            if (obj.getLong("interflowins.id") != 0L) {
                EvalObjUtils.resetProcessInstance(obj.getLong("interflowins.id"));
            }
        }
        objService.save(objs);
        return errors;
    }
}
