/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name:
 * the release information of an entity is a row of hbp_entityreleaseinfo in the store, by number.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class EntityReleaseInfoService {

    public static DynamicObject getEntityReleaseInfoByName(String entityNumber) {
        return new HRBaseServiceHelper("hbp_entityreleaseinfo")
                .loadDynamicObject(new QFilter[]{new QFilter("number", "=", entityNumber)});
    }
}
