/*
 * Operation plug-in of returning formulation tasks to the formulators ("returnformulate") on the
 * formulators' task list of a node. The list runs it again with the reason its dialog gave (option
 * variable "reason"), once it has checked that each task is open and not on the first node. Each
 * selected task's node is returned and the node before it runs again, its tasks waiting for their
 * handlers; a task that cannot go back fails the whole operation with its reason.
 */
package kd.opmc.epa.opplugin.web.activitymanage.targetformulate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;

public class FormulateReturnOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> taskIds = Arrays.stream(e.getDataEntities()).map(task -> task.getLong("id")).collect(Collectors.toList());
        FlowValidateResultBo result = new FlowRuProcApplicationService().batchRollbackTasks(taskIds,
                getOption().getVariableValue("reason", ""));
        if ("-1".equals(result.getCode())) {
            throw new KDBizException(result.getMessage());
        }
        if (!result.getValidateMap().isEmpty()) {
            throw new KDBizException(String.join("\n", result.getValidateMap().values()));
        }
    }
}
