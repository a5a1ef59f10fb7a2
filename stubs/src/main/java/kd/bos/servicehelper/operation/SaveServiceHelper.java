/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {
    /** Stores the objects (ids given to new ones and to their entry rows); gives them back. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.save(obj);
        }
        return objs;
    }
}
