/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.MemoryStore;

/**
 * Runs an operation on stored objects by its type ("ops" in the entity's metadata, else the
 * operation key): save stores, submit / unsubmit / audit / unaudit set billstatus to B / A / C / A
 * and store, enable / disable set enable to 1 / 0 and store, delete
 * removes; any other type (donothing) changes no data. The operation plug-ins that the entity's
 * metadata names for the operation ("opplugins") run around that work, in one transaction: an
 * exception a plug-in throws puts the store back and fails the operation with its message. No
 * validators run.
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
        run(operationKey, MemoryStore.operationType(entity, operationKey), entity, objs, option, result);
        return result;
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        if (objs.length > 0) {
            List<DynamicObject> list = new ArrayList<>();
            for (DynamicObject obj : objs) {
                list.add(obj);
            }
            String entity = objs[0].getDynamicObjectType().getName();
            run(operationKey, MemoryStore.operationType(entity, operationKey), entity, list, option, result);
        }
        return result;
    }

    /** An operation of the given type (a form's own operation) on the given objects of the entity, with its plug-ins. */
    public OperationResult invoke(String operationKey, String type, String entity, List<DynamicObject> objs,
            OperateOption option) {
        OperationResult result = new OperationResult();
        run(operationKey, type, entity, objs, option, result);
        return result;
    }

    private void run(String operationKey, String type, String entity, List<DynamicObject> objs, OperateOption option,
            OperationResult result) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : MemoryStore.operationPlugins(entity, operationKey)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className).newInstance();
                plugin.initialize(option, result);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + className, e);
            }
        }
        DynamicObject[] entities = objs.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, entities);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return;
        }
        Map<String, Map<Object, DynamicObject>> state = MemoryStore.state();
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, entities));
            }
            work(type, entity, objs, result);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, entities));
            }
        } catch (RuntimeException e) {
            MemoryStore.restore(state);
            result.setSuccess(false);
            result.getSuccessPkIds().clear();
            result.getAllErrorInfo().add(new OperateErrorInfo(e.getMessage(), ErrorLevel.Error));
        }
        if (!result.isSuccess()) {
            if (result.getMessage() == null && !result.getAllErrorOrValidateInfo().isEmpty()) {
                result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
            }
            return;
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, entities));
        }
    }

    private void work(String type, String entity, List<DynamicObject> objs, OperationResult result) {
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
    }
}
