/*
 * Operation plug-in of "modifyevalperson" and "modifyevalcross" of the evaluation task lists, run
 * by the second pass of the list plug-ins with the user the change-evaluator dialog returned in the
 * option variable "evaluaties": the selected tasks (of an indicator row, its task) are handled by
 * that user.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import java.util.Collections;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

public class EvalTaskModifyEvaluatorOp extends AbstractEvalTaskOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String evaluator = getOption().getVariableValue("evaluaties", "");
        if (e.getDataEntities().length == 0 || evaluator.isEmpty()) {
            return;
        }
        new ActEvalObjManageApplicationService().adjustTaskHandler(getTaskIds(e.getDataEntities()),
                Collections.singletonList(Long.valueOf(evaluator)));
    }
}
