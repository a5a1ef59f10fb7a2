/*
 * Operation plug-in of returning interview tasks ("returnformulate") on the interview task list of
 * a node. The list runs it again with the reason its dialog gave (option variable "reason"), once
 * it has checked that the object is in its interview and the task is done. Each selected task is
 * reopened for its handler, the nodes started after its node returned; a task that cannot be
 * reopened fails the whole operation with its reason.
 */
package kd.opmc.epa.opplugin.web.interview;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

public class InterviewReturnOp extends AbstractOperationServicePlugIn {

    /** Rolls back to the task itself. */
    private static final String ROLLBACK_TO_TASK = "1";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String reason = getOption().getVariableValue("reason", "");
        List<RollbackParamBo> params = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject task : e.getDataEntities()) {
            RollbackParamBo param = new RollbackParamBo();
            param.setRuProcId(task.getLong("flowruproc.id"));
            param.setRuNodeId(task.getLong("flowrunode.id"));
            param.setRuTaskId(task.getLong("id"));
            param.setReason(reason);
            param.setRollbackType(ROLLBACK_TO_TASK);
            params.add(param);
        }
        FlowValidateResultBo result = new FlowRuSecondDomainService().rollbackToSpecifiedTask(params);
        if ("-1".equals(result.getCode())) {
            throw new KDBizException(result.getMessage());
        }
        if (!result.getValidateMap().isEmpty()) {
            throw new KDBizException(String.join("\n", result.getValidateMap().values()));
        }
    }
}
