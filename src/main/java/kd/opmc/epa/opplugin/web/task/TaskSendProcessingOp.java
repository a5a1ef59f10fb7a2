/*
 * Operation plug-in of sending tasks ("sendprocessingtask") on the formulators' task list of a
 * node, run once the user confirmed: those of the selected tasks that wait to be sent ("waiting")
 * are sent to their handlers, who then have them to do. When none of them could be sent, the
 * operation fails and says so.
 */
package kd.opmc.epa.opplugin.web.task;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;

public class TaskSendProcessingOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> taskIds = Arrays.stream(e.getDataEntities()).map(task -> task.getLong("id")).collect(Collectors.toList());
        long sent = new FlowHandlerBatchDomainService().startProcessAfterWaiting(taskIds).values().stream()
                .filter(Boolean.TRUE::equals).count();
        String message = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。", "TaskSendProcessingOp_0", "opmc-epa-opplugin",
                taskIds.size(), sent, taskIds.size() - sent);
        if (sent == 0) {
            throw new KDBizException(message);
        }
        getOperationResult().setMessage(message);
    }
}
