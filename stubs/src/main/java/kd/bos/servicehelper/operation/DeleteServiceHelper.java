/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the rows that pass the filters; gives their number. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : MemoryStore.find(entity, filters, null, -1)) {
            MemoryStore.remove(entity, row.getPkValue());
            count++;
        }
        return count;
    }
}
