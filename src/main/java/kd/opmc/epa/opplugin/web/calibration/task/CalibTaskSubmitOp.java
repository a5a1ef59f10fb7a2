/*
 * Operation plug-in of task_submit on a calibration group (epa_calibgroup), which the calibration
 * task page runs for the group (option variable pkId) after its records are saved and checked: the
 * task (option variable taskId) is handled, the group's flow moves on to its next node, and after
 * the last node the group is completed. A task that is no longer open fails with its status.
 */
package kd.opmc.epa.opplugin.web.calibration.task;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;

public class CalibTaskSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        new CalibGroupApplicationService().submitCalibTask(Long.parseLong(getOption().getVariableValue("pkId")),
                Long.parseLong(getOption().getVariableValue("taskId")));
    }
}
