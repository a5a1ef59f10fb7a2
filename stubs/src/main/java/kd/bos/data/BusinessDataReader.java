/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type.getName());
    }
}
