/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.service.operation.OperationServiceImpl;

public class SaveServiceHelper {
    /** Stores the objects (ids given to new ones and to their entry rows); gives them back. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.save(obj);
        }
        return objs;
    }

    /** The entity's save operation on the objects. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return new OperationServiceImpl().localInvokeOperation("save", objs, option);
    }
}
