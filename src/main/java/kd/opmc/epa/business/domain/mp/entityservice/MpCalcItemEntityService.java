/*
 * Reads and writes the summary items (epa_mpcalcitem): the results (sop, lop of a level system
 * "perfleve") of other periods ("timetag") an evaluation object's performance summary is made of.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MpCalcItemEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_mpcalcitem";

    public MpCalcItemEntityService() {
        super(ENTITY);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[]{filter});
    }

    /** The items the object's summary uses, by period. */
    public DynamicObject[] queryMpResultByObjId(long evalObjId) {
        return BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("evaobj", "=", evalObjId),
            new QFilter("isused", "=", Boolean.TRUE)}, "timetag");
    }

    public void update(DynamicObject[] items) {
        save(items);
    }
}
