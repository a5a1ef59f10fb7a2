/*
 * Reads and writes the summary items (epa_mpcalcitem): the results (sop, lop of a level system
 * "perfleve") of other periods ("timetag") an evaluation object's performance summary is made of.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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
        DynamicObject[] items = loadDynamicObjectArray(new QFilter[]{new QFilter("evaobj", "=", evalObjId),
            new QFilter("isused", "=", Boolean.TRUE)});
        Arrays.sort(items, Comparator.comparing((DynamicObject item) -> item.getString("timetag"),
            Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return items;
    }

    public void update(DynamicObject[] items) {
        save(items);
    }
}
