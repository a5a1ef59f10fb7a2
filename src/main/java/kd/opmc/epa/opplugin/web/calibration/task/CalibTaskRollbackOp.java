/*
 * Operation plug-in of task_rollback on a calibration group (epa_calibgroup), which the
 * calibration task page runs with the reason its return dialog handed back (option variable
 * reason, as JSON): the task (option variable taskId) and its node are returned, and the node
 * before it starts again with its tasks waiting. The first node can't be returned.
 */
package kd.opmc.epa.opplugin.web.calibration.task;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;

public class CalibTaskRollbackOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String reasonJson = getOption().getVariableValue("reason");
        Object reason = HRStringUtils.isEmpty(reasonJson) ? null : JSON.parse(reasonJson);
        new CalibGroupApplicationService().rollbackCalibTask(Long.parseLong(getOption().getVariableValue("taskId")),
                reason == null ? "" : String.valueOf(reason));
    }
}
