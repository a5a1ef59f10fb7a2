/*
 * Reads the execution plans of schemes (epa_executescheme).
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ExecuteSchemeEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_executescheme";

    private static final String PLAIN_FIELDS = "id,name,number,scheme.id as scheme_id,timetag.id as timetag_id,"
            + "assessscope.id as assessscope_id,assessform.id as assessform_id,perfworkflow.id as perfworkflow_id";

    public ExecuteSchemeEntityService() {
        super(ENTITY);
    }

    /** The plan as a plain row, its references as ids (scheme_id, assessform_id, perfworkflow_id...). */
    @Override
    public DynamicObject queryOne(Object pk) {
        return queryOriginalOne(PLAIN_FIELDS, pk);
    }
}
