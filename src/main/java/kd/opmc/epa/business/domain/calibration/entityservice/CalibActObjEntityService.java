/*
 * Reads and writes the objects of calibration activities (epa_calibactobj): one row per evaluation
 * object taking part in an activity.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CalibActObjEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_calibactobj";

    public CalibActObjEntityService() {
        super(ENTITY);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
    }
}
