/*
 * The manager assignment (epa_assignmanager) that limits a user to organisations and assessment
 * groups of a scheme; no assignment means no limit.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AssignManagerApplicationService {

    private final HRBaseServiceHelper managerService = new HRBaseServiceHelper("epa_assignmanager");

    public DynamicObject queryBySchmeIdAndUserId(long schemeId, long userId) {
        return managerService.loadDynamicObject(new QFilter[]{new QFilter("scheme", "=", schemeId),
            new QFilter("user", "=", userId)});
    }
}
