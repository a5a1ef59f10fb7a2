/*
 * Reads the upgrade records of the dynamic permissions of schemes and activities
 * (epa_dynpermupdaterecord).
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * A thin layer over the base helper for "epa_dynpermupdaterecord".
 */
public class DynPermUpdateRecordEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_dynpermupdaterecord";

    public DynPermUpdateRecordEntityService() {
        super(ENTITY);
    }

    public boolean isExists(QFilter filter) {
        // A single-filter convenience over the base existence check.
        return isExists(new QFilter[]{filter});
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        // Rows are read through BusinessDataServiceHelper.load on the entity constant, so the
        // orderBy string passed in (a field name followed by "desc", for example) decides their
        // order.
        return BusinessDataServiceHelper.load(ENTITY, selectProperties, filters, orderBy);
    }
}
