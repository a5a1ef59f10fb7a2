/*
 * Assessment schemes (epa_scheme): reading them and making empty rows of their entries.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService;

public class AssessSchemeApplicationService {

    private final HRBaseServiceHelper schemeService = new HRBaseServiceHelper("epa_scheme");

    /** A new row of the scheme entry of that key (periodconfentity...), not added to any scheme. */
    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        return new DynamicObject(schemeService.generateEmptyDynamicObject().getDynamicObjectCollection(entryKey)
                .getDynamicObjectType());
    }

    public DynamicObject[] getSchemeArrBySchemeIdList(List<Long> schemeIds) {
        return schemeService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", schemeIds)});
    }

    /** The scheme with its base information (organisation and rule entries). */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return new SchemeBaseInfoDomainService().queryListBySchemeId(schemeId);
    }

    public DynamicObject queryOne(String selectProperties, long schemeId) {
        return schemeService.queryOne(selectProperties, schemeId);
    }

    public DynamicObject queryOneById(Long schemeId) {
        return schemeService.queryOne(schemeId);
    }
}
