/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs,
            OperateOption option) {
        // The entity argument is not passed on here, unlike the platform, which runs that entity's
        // operation.
        return new OperationServiceImpl().localInvokeOperation(operationKey, objs, option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return new OperationServiceImpl().localInvokeOperation(operationKey, entity, pks, option);
    }
}
