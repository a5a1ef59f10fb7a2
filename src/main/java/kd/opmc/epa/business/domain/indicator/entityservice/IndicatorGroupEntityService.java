/*
 * Reads and writes indicator groups (epa_indicatorgroup): an activity's preset indicators, one
 * area instance per indicator area of its assessment form (indareaconfentry).
 */
package kd.opmc.epa.business.domain.indicator.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IndicatorGroupEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_indicatorgroup";

    public IndicatorGroupEntityService() {
        super(ENTITY);
    }

    /** The group holding that area instance (or the group of that id itself). */
    public DynamicObject queryByAreaInstanceId(Long id) {
        DynamicObject group = queryOne(id);
        return group != null ? group
                : loadDynamicObject(new QFilter[]{new QFilter("indareaconfentry.areainstance", "=", id)});
    }

    /** The activity of the group that holds the area instance (or of the group of that id), or null. */
    public Long getActivityIdByAreainstanceId(Long id) {
        DynamicObject group = queryByAreaInstanceId(id);
        return group == null || group.getDynamicObject("activity") == null ? null
                : group.getDynamicObject("activity").getLong("id");
    }
}
