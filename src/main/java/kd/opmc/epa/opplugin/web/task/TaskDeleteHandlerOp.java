/*
 * Operation plug-in of deleting handlers ("delhandler") from flow tasks (the formulators' tasks of
 * a node, the interview tasks of a node), run once the user confirmed that the selected tasks
 * become no longer valid: each selected task expires, and so do its co-organizers' tasks.
 */
package kd.opmc.epa.opplugin.web.task;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

public class TaskDeleteHandlerOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> taskIds = Arrays.stream(e.getDataEntities()).map(task -> task.getLong("id")).collect(Collectors.toList());
        new ActEvalObjManageApplicationService().deleteTaskHandler(taskIds);
    }
}
