/*
 * Operation plug-in of adding handlers ("addhandler") to the formulators' tasks of a node. The list
 * runs it again once the handler dialog has answered, as it does for adjusting the handler: the
 * same users of "return_str", the same check. Each selected task keeps its handler, and each chosen
 * user without a task in the task's role gets a task like it.
 */
package kd.opmc.epa.opplugin.web.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

public class TaskAddHandlerOp extends TaskAdjustHandlerOp {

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
