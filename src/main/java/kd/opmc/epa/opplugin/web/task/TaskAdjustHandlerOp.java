/*
 * Operation plug-in of adjusting the handler ("adjusthandler") of flow tasks (the formulators'
 * tasks of a node, the interview tasks of a node). The list runs it again once the handler dialog
 * has answered, with the dialog's data serialized in the option variable "return_str": the chosen
 * users ("handlers") and the selected tasks ("selectIds"). The first user takes each selected task
 * over; any further user gets a task like it in the same role.
 */
package kd.opmc.epa.opplugin.web.task;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

public class TaskAdjustHandlerOp extends AbstractOperationServicePlugIn {

    protected List<Long> userIds;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        userIds = handlers(getOption().getVariableValue("return_str", ""));
        if (userIds.isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请选择处理人。", "TaskAdjustHandlerOp_0", "opmc-epa-opplugin"));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> taskIds = Arrays.stream(e.getDataEntities()).map(task -> task.getLong("id")).collect(Collectors.toList());
        new ActEvalObjManageApplicationService().adjustTaskHandler(taskIds, userIds);
    }

    /** The users ("handlers") of the dialog's data the list serialized; none without it. */
    public static List<Long> handlers(String returnStr) {
        if (returnStr.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, List<?>> returnData = SerializationUtils.deSerializeFromBase64(returnStr);
        List<?> handlers = returnData.get("handlers");
        return handlers == null ? Collections.<Long>emptyList()
                : handlers.stream().map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
    }
}
