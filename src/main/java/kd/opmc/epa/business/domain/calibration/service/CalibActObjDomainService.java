/*
 * Adds evaluation objects to a calibration activity: an object already in the activity is refused,
 * the others get a calibration object row, and those that finished the node before calibration
 * move on to the calibration node.
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class CalibActObjDomainService {

    /**
     * Saves a calibration object of the activity for each evaluation object not yet in it (the new
     * rows are added to calibActObjDyns) and returns the evaluation objects that were already in.
     */
    public List<DynamicObject> saveCalibActObjAndUpdateStatus(Long calibActId, DynamicObjectCollection calibActObjDyns,
            DynamicObject[] actEvalObjs, Long calibActivityId) {
        CalibActObjEntityService service = new CalibActObjEntityService();
        List<Long> ids = Arrays.stream(actEvalObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        Set<Long> existing = Arrays.stream(service.queryOriginalArray("actevalobj", new QFilter[]{
            new QFilter("calibactivity", "=", calibActId), new QFilter("actevalobj", "in", ids),
            new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue())}))
            .map(row -> row.getLong("actevalobj")).collect(Collectors.toSet());
        DynamicObject calibActivity = BusinessDataServiceHelper.loadSingle(calibActivityId, "epa_calibactivity");
        List<DynamicObject> failed = new ArrayList<>(10);
        List<DynamicObject> moved = new ArrayList<>(10);
        for (DynamicObject actEvalObj : actEvalObjs) {
            if (!existing.add(actEvalObj.getLong("id"))) {
                failed.add(actEvalObj);
                continue;
            }
            DynamicObject calibActObj = service.generateEmptyDynamicObject();
            calibActObj.set("calibactivity", calibActivity);
            calibActObj.set("actevalobj", actEvalObj);
            calibActObj.set("activity", actEvalObj.get("activity"));
            calibActObj.set("person", actEvalObj.get("person"));
            calibActObj.set("perffile", actEvalObj.get("perffile"));
            calibActObj.set("status", CalibActObjStatusEnum.NORMAL.getValue());
            calibActObjDyns.add(calibActObj);
            if (actEvalObj.getLong("assessnode.id") != AssessNodeStatusEnum.CALIBRATING.getNodeId()) {
                actEvalObj.set("assessnode", AssessNodeStatusEnum.CALIBRATING.getNodeId());
                actEvalObj.set("nodestatus", AssessNodeStatusEnum.CALIBRATING.getStatus());
                moved.add(actEvalObj);
            }
        }
        service.save(calibActObjDyns.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(moved.toArray(new DynamicObject[0]));
        return failed;
    }
}
