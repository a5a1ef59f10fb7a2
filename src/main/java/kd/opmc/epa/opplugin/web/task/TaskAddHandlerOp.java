/*
 * Operation plug-in of adding handlers ("addhandler") to the formulators' tasks of a node. The list
 * runs it again once the handler dialog has answered, with the dialog's data serialized in the
 * option variable "return_str": the chosen users ("handlers") and the selected tasks
 * ("selectIds"). Each selected task keeps its handler, and each chosen user without a task in the
 * task's role gets a task like it.
 */
package kd.opmc.epa.opplugin.web.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

public class TaskAddHandlerOp extends AbstractOperationServicePlugIn {

    private List<Long> userIds;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        userIds = TaskAdjustHandlerOp.handlers(getOption().getVariableValue("return_str", ""));
        if (userIds.isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请选择处理人。", "TaskAddHandlerOp_0", "opmc-epa-opplugin"));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        ActEvalObjManageApplicationService service = new ActEvalObjManageApplicationService();
        for (DynamicObject task : e.getDataEntities()) {
            // the task's own handler first, so that it keeps the task
            List<Long> handlers = new ArrayList<>(userIds.size() + 1);
            handlers.add(task.getLong("handler.id"));
            handlers.addAll(userIds);
            service.adjustTaskHandler(Collections.singletonList(task.getLong("id")), handlers);
        }
    }
}
