/*
 * Assessment groups (epa_assessgroup) of a scheme or of one of its object scopes.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AssessGroupApplicationService {

    private final HRBaseServiceHelper groupService = new HRBaseServiceHelper("epa_assessgroup");

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return groupService.loadDynamicObjectArray(new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    /** The scheme's groups with their object scope and default flag. */
    public DynamicObject[] queryObjectScopeListBySchemeId(Long schemeId) {
        return queryListBySchemeId(schemeId);
    }

    /** The groups of the scope, those made for an activity or those of the scheme itself. */
    public DynamicObject[] queryListByScopeId(boolean isActivity, Long scopeId) {
        return groupService.loadDynamicObjectArray(new QFilter[]{new QFilter("objectscope", "=", scopeId),
            new QFilter("isactivity", "=", isActivity)});
    }
}
