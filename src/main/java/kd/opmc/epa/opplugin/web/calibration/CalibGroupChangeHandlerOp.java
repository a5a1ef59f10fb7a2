/*
 * Operation plug-in of save on the page that changes the handlers of a calibrating group
 * (epa_changehandler): each process row the user changed (ischange) hands its node's task (taskid)
 * to the row's new handler (dealuser). A changed row needs a handler, and a task already handled
 * or expired keeps its handler.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class CalibGroupChangeHandlerOp extends AbstractOperationServicePlugIn {

    /** Task id to new handler id, from the changed rows. */
    private final Map<Long, Long> taskHandlers = new HashMap<>(16);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        Map<Long, String> nodeNames = new HashMap<>(16);
        for (DynamicObject page : e.getDataEntities()) {
            for (DynamicObject row : page.getDynamicObjectCollection("procentry")) {
                if (!row.getBoolean("ischange") || row.getLong("taskid") == 0L) {
                    continue;
                }
                if (row.getLong("dealuser.id") == 0L) {
                    cancel(e, ResManager.loadKDString("请选择节点“{0}”的处理人。", "CalibGroupChangeHandlerOp_0",
                            "opmc-epa-opplugin", new Object[]{row.getString("nodename")}));
                    return;
                }
                taskHandlers.put(row.getLong("taskid"), row.getLong("dealuser.id"));
                nodeNames.put(row.getLong("taskid"), row.getString("nodename"));
            }
        }
        if (taskHandlers.isEmpty()) {
            return;
        }
        for (DynamicObject task : new FlowRuTaskEntityService().queryTaskByPks(new ArrayList<>(taskHandlers.keySet()))) {
            String status = task.getString("taskstatus");
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(status) || FlowRuTaskStatusEnum.EXPIRED.getCode().equals(status)) {
                cancel(e, ResManager.loadKDString("节点“{0}”的任务{1}，不支持变更处理人。", "CalibGroupChangeHandlerOp_1",
                        "opmc-epa-opplugin", new Object[]{nodeNames.get(task.getLong("id")),
                        FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(status).getText()}));
                return;
            }
        }
    }

    private static void cancel(BeforeOperationArgs e, String message) {
        e.setCancel(true);
        e.setCancelMessage(message);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!taskHandlers.isEmpty()) {
            new CalibGroupApplicationService().changeCalibTaskHandler(taskHandlers);
        }
    }
}
