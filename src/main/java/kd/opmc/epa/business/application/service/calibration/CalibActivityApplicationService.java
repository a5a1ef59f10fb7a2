/*
 * Application service of calibration activities: reading one, starting and ending it and stamping
 * who last changed it.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActivityEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;

public class CalibActivityApplicationService {

    private final CalibActivityEntityService activityService = new CalibActivityEntityService();

    /** The activity, or null when there is none. */
    public DynamicObject queryCalibActivityByPkValue(Long calibActivityId) {
        return calibActivityId == null ? null : activityService.queryOne(calibActivityId);
    }

    /** The activity goes into progress. */
    public void activateCalibActivity(long calibActivityId) {
        DynamicObject activity = activityService.queryOne(calibActivityId);
        if (activity != null) {
            activity.set("datastatus", CalibActivityDataStatusEnum.PROCESSING.getValue());
            activityService.updateOne(activity);
        }
    }

    /** The activities end; the current user and time become their last modifier and modify time. */
    public void finishCalibActivity(List<Long> calibActivityIds) {
        DynamicObject[] activities = activityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", calibActivityIds)});
        for (DynamicObject activity : activities) {
            activity.set("datastatus", CalibActivityDataStatusEnum.COMPLETED.getValue());
        }
        activityService.save(activities);
        updateCalibActModifyInfo(calibActivityIds);
    }

    /** The current user and time become the activities' last modifier and modify time. */
    public void updateCalibActModifyInfo(List<Long> calibActivityIds) {
        DynamicObject[] activities = activityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", calibActivityIds)});
        DynamicObject user = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
        Date now = new Date();
        for (DynamicObject activity : activities) {
            activity.set("modifier", user);
            activity.set("modifytime", now);
        }
        activityService.save(activities);
    }
}
