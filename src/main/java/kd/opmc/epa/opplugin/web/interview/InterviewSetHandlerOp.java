/*
 * Operation plug-in of setting the handlers ("sethandler") of the roles waiting at a node of the
 * interview flows of objects not yet in their interview (epa_interrolequery). The list runs it
 * again once the handler picker has answered, with the picker's data serialized in the option
 * variable "return_str": the chosen users ("handlers") and the selected roles ("selectIds"). The
 * chosen users become the handlers of each selected role, in place of those it had.
 */
package kd.opmc.epa.opplugin.web.interview;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.opplugin.web.task.TaskAdjustHandlerOp;

public class InterviewSetHandlerOp extends AbstractOperationServicePlugIn {

    private List<Long> userIds;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        userIds = TaskAdjustHandlerOp.handlers(getOption().getVariableValue("return_str", ""));
        if (userIds.isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请选择处理人。", "InterviewSetHandlerOp_0", "opmc-epa-opplugin"));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> roleIds = Arrays.stream(e.getDataEntities()).map(role -> role.getLong("id")).collect(Collectors.toList());
        new ActEvalObjManageApplicationService().setRoleHandler(roleIds, userIds);
    }
}
