/*
 * Operation plug-in of "delevalcross" of the cross evaluation task list, on the selected rows (the
 * indicators of the objects, each in the task of its cross evaluator): the evaluator of each row no
 * longer evaluates its indicator, and a task left with no indicator is no longer valid; the list
 * then reads its rows again, without those.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

public class EvalCrossEvaluatorDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (e.getDataEntities().length > 0) {
            new ActEvalObjManageApplicationService().deleteCrossEvaluator(Arrays.stream(e.getDataEntities())
                    .map(row -> row.getLong("id")).collect(Collectors.toList()));
        }
    }
}
