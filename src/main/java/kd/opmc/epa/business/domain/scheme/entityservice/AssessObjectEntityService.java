/*
 * Reads and writes the assessment objects of schemes (epa_assessobject).
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AssessObjectEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_assessobject";

    public AssessObjectEntityService() {
        super(ENTITY);
    }

    /** The scheme's objects with the properties asked for. */
    public DynamicObject[] queryListBySchemeId(String selectProperties, long schemeId) {
        return query(selectProperties, new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }
}
