/*
 * Operation plug-in of setting and adjusting the co-organizers ("setcooperator", "adjcooperator")
 * of the formulators' tasks of a node. The list runs it again once the co-organizer dialog has
 * answered, with the dialog's data serialized in the option variable "return_str": the chosen
 * users ("handlers") and the selected tasks ("selectIds"). The chosen users become the
 * co-organizers of each selected task: a co-task for each that has none yet, and the co-tasks of
 * the users left out expire.
 */
package kd.opmc.epa.opplugin.web.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;

public class TaskSetCooperatorOp extends AbstractOperationServicePlugIn {

    private List<Long> userIds;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        userIds = TaskAdjustHandlerOp.handlers(getOption().getVariableValue("return_str", ""));
        if (userIds.isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请选择协办人。", "TaskSetCooperatorOp_0", "opmc-epa-opplugin"));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
        for (DynamicObject task : e.getDataEntities()) {
            cooperatorMap.put(task.getLong("id"), userIds);
        }
        new ActEvalObjManageApplicationService().setCooperator(cooperatorMap, FlowCooperatorEnum.ADJUST_COOPERATOR);
    }
}
