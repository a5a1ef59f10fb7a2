/*
 * Operation plug-in of "delcooperator" of the evaluation task lists, run once the user confirmed
 * that the co-organizers' tasks of the selected tasks (of an indicator row, its task) become no
 * longer valid: those co-tasks expire, and the tasks show no co-organizer.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

public class EvalCooperatorDeleteOp extends AbstractEvalTaskOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (e.getDataEntities().length > 0) {
            new ActEvalObjManageApplicationService().deleteCooperator(getTaskIds(e.getDataEntities()));
        }
    }
}
