/*
 * Object scopes (epa_objectscope) of assessment schemes.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ObjectScopeApplicationService {

    /**
     * One helper bound to the "epa_objectscope" entity serves both reads, and each instance of
     * this service creates its own helper.
     */
    private final HRBaseServiceHelper scopeService = new HRBaseServiceHelper("epa_objectscope");

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        // The filter matches on the "scheme" field, so all scopes of one scheme come back together
        // in a single array.
        return scopeService.loadDynamicObjectArray(new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    public DynamicObject queryOne(Long scopeId) {
        // Looks up one scope by its primary key rather than by scheme.
        return scopeService.queryOne(scopeId);
    }
}
