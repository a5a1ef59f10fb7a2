/*
 * Operation plug-in of "addevalperson" of the list of main evaluation tasks, run by the second pass
 * of the list plug-in with the users the add dialog returned in the option variable
 * "evalPersonList": each user becomes an evaluator of the role of each selected task that is
 * pending, running or not active yet (the roles the dialog was given), with a task of their own.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;

public class EvalTaskAddEvaluatorOp extends AbstractEvalTaskOp {

    private static final List<String> OPEN_ROLE = Arrays.asList(FlowRuRoleStatusEnum.PENDING.getCode(),
            FlowRuRoleStatusEnum.RUNNING.getCode(), FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> userIds = users(getOption().getVariableValue("evalPersonList", ""));
        if (e.getDataEntities().length == 0 || userIds.isEmpty()) {
            return;
        }
        ActEvalObjManageApplicationService service = new ActEvalObjManageApplicationService();
        List<Long> roleIds = Arrays.stream(service.queryTaskByIds(getTaskIds(e.getDataEntities())))
                .filter(task -> OPEN_ROLE.contains(task.getString("flowrurole.rolestatus")))
                .map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
        service.addRoleHandler(roleIds, userIds);
    }

    /** The user ids of the dialog's result as text: one id, or a list of them ("[21, 22]"). */
    private static List<Long> users(String evalPersonList) {
        return Arrays.stream(evalPersonList.replaceAll("[\\[\\]\\s]", "").split(",")).filter(id -> !id.isEmpty())
                .map(Long::valueOf).distinct().collect(Collectors.toList());
    }
}
