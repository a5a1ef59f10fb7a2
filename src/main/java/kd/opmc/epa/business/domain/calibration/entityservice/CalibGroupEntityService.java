/*
 * Reads and writes calibration groups (epa_calibgroup).
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CalibGroupEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_calibgroup";

    public CalibGroupEntityService() {
        super(ENTITY);
    }

    /** A new, empty collection of the group's entry of that key, not yet set on the group. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject calibGroup, String entryKey) {
        return new DynamicObjectCollection(calibGroup.getDynamicObjectType().getEntryType(entryKey), calibGroup);
    }
}
