/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.MemoryStore;

/**
 * Runs an operation on stored objects by its type ("ops" in the entity's metadata, else the
 * operation key): save stores, submit / unsubmit / audit / unaudit set billstatus to B / A / C / A
 * and store, enable / disable set enable to 1 / 0 and store, delete
 * removes; any other type (donothing) changes no data. No operation plug-ins or validators run.
 */
public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.load(entity, pk);
            if (obj == null) {
                result.setSuccess(false);
                result.getAllErrorInfo().add(new OperateErrorInfo(ResManager.loadKDString("数据不存在：{0}。",
                        "OperationServiceImpl_0", "bos-stub", pk), ErrorLevel.Error));
            } else {
                objs.add(obj);
            }
        }
        run(operationKey, entity, objs, result);
        return result;
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        if (objs.length > 0) {
            List<DynamicObject> list = new ArrayList<>();
            for (DynamicObject obj : objs) {
                list.add(obj);
            }
            run(operationKey, objs[0].getDynamicObjectType().getName(), list, result);
        }
        return result;
    }

    private void run(String operationKey, String entity, List<DynamicObject> objs, OperationResult result) {
        String type = MemoryStore.operationType(entity, operationKey);
        for (DynamicObject obj : objs) {
            try {
                switch (type) {
                    case "delete":
                        MemoryStore.remove(entity, obj.getPkValue());
                        break;
                    case "submit":
                    case "unsubmit":
                    case "audit":
                    case "unaudit":
                        obj.set("billstatus", "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "A");
                        MemoryStore.save(obj);
                        break;
                    case "enable":
                    case "disable":
                        obj.set("enable", "enable".equals(type) ? "1" : "0");
                        MemoryStore.save(obj);
                        break;
                    case "save":
                        MemoryStore.save(obj);
                        break;
                    default:
                        break;
                }
                result.getSuccessPkIds().add(obj.getPkValue());
            } catch (RuntimeException e) {
                result.setSuccess(false);
                result.getAllErrorInfo().add(new OperateErrorInfo(e.getMessage(), ErrorLevel.Error));
            }
        }
        if (!result.isSuccess()) {
            result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
        }
    }
}
