/*
 * Application service of calibration objects: counting them per activity and deleting them, with
 * their group memberships, unless a group of theirs is calibrating or completed.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;

public class CalibActObjApplicationService {

    private final CalibActObjEntityService actObjService = new CalibActObjEntityService();

    /** Calibration objects (returned ones left out) per activity id; every id given has an entry. */
    public Map<Object, Long> getCountByActivityId(List<Object> calibActivityIds) {
        Map<Object, Long> result = new HashMap<>(16);
        calibActivityIds.forEach(id -> result.put(id, 0L));
        for (DynamicObject row : actObjService.queryOriginalArray("calibactivity", new QFilter[]{
                new QFilter("calibactivity", "in", calibActivityIds), new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue())})) {
            result.merge(row.getLong("calibactivity"), 1L, Long::sum);
        }
        return result;
    }

    /**
     * Deletes the calibration objects and their group members; an object in a calibrating or
     * completed group stays, and a map of its person's name ("personName") and the reason ("msg")
     * is returned for it.
     */
    public List<Map<String, String>> deleteCalibActObj(List<Long> calibActObjIds) {
        List<Map<String, String>> failures = new ArrayList<>(10);
        Map<Long, List<DynamicObject>> busy = Arrays.stream(new CalibGroupObjEntityService().loadDynamicObjectArray(new QFilter[]{
            new QFilter("calibactobj", "in", calibActObjIds), new QFilter("calibgroup.datastatus", "in", Arrays.asList(
            CalibGroupDataStatusEnum.CALIBING.getValue(), CalibGroupDataStatusEnum.COMPLETED.getValue()))}))
            .collect(Collectors.groupingBy(member -> member.getLong("calibactobj.id")));
        List<Long> deleted = new ArrayList<>(calibActObjIds.size());
        for (DynamicObject obj : actObjService.loadDynamicObjectArray(calibActObjIds.toArray())) {
            List<DynamicObject> members = busy.get(obj.getLong("id"));
            if (members == null) {
                deleted.add(obj.getLong("id"));
                continue;
            }
            Map<String, String> failure = new HashMap<>(4);
            failure.put("personName", obj.getString("person.name"));
            failure.put("msg", ResManager.loadKDString("所在校准组“{0}”正在校准或已完成，不支持删除。", "CalibActObjApplicationService_0",
                "opmc-epa-business", members.get(0).getString("calibgroup.name")));
            failures.add(failure);
        }
        if (!deleted.isEmpty()) {
            DeleteServiceHelper.delete(CalibGroupObjEntityService.ENTITY, new QFilter[]{new QFilter("calibactobj", "in", deleted)});
            DeleteServiceHelper.delete(CalibActObjEntityService.ENTITY, new QFilter[]{new QFilter("id", "in", deleted)});
        }
        return failures;
    }
}
