/*
 * Operation plug-in of "returneval" of the evaluation task lists, run by the second pass of the
 * list plug-ins with the reason of the return dialog in the option variable "reason". A main task
 * (still open) goes back with its node: the node before it is evaluated again. The task of an
 * indicator row (already evaluated) is reopened for its evaluator. An object whose evaluation had
 * ended is evaluating again. A task that cannot go back fails the operation with the flow's reasons.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

public class EvalTaskReturnOp extends AbstractEvalTaskOp {

    /** Roll back type that reopens the task itself. */
    private static final String ROLLBACK_TO_TASK = "1";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] rows = e.getDataEntities();
        if (rows.length == 0) {
            return;
        }
        List<Long> taskIds = getTaskIds(rows);
        String reason = getOption().getVariableValue("reason", "");
        FlowRuSecondDomainService flowService = new FlowRuSecondDomainService();
        FlowValidateResultBo result;
        if (ActEvalObjManageApplicationService.OBJ_INDICATOR_ENTITY.equals(rows[0].getDynamicObjectType().getName())) {
            List<RollbackParamBo> params = new ArrayList<>(taskIds.size());
            for (Long taskId : taskIds) {
                RollbackParamBo param = new RollbackParamBo();
                param.setRuTaskId(taskId);
                param.setReason(reason);
                param.setRollbackType(ROLLBACK_TO_TASK);
                params.add(param);
            }
            result = flowService.rollbackToSpecifiedTask(params);
        } else {
            result = flowService.batchRollbackTasks(taskIds, reason);
        }
        if (!result.getValidateMap().isEmpty()) {
            throw new KDBizException(String.join("\n", result.getValidateMap().values()));
        }
        new ActEvalObjManageApplicationService().reopenEvaluatedObjs(taskIds);
    }
}
