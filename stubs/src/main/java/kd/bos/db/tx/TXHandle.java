/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/** A transaction on the in-memory store: marked for rollback, closing it puts the rows back as they were. */
public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> start = MemoryStore.state();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryStore.restore(start);
        }
    }
}
