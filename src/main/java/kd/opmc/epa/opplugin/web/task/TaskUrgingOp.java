/*
 * Operation plug-in of urging ("urging") on a list of flow tasks (the formulators' tasks of a
 * node, the interview tasks of a node): after the user confirms, the handlers of the selected
 * tasks that are still open get an urging message each (the message centre records one per
 * handler). When none of them could be urged, the operation fails and says why.
 */
package kd.opmc.epa.opplugin.web.task;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;

public class TaskUrgingOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> taskIds = Arrays.stream(e.getDataEntities()).map(task -> task.getLong("id")).collect(Collectors.toList());
        PushResultBo result = new ActEvalObjManageApplicationService().pushByTaskIds(taskIds);
        String summary = ResManager.loadKDString("共选择任务条数：{0}，可催办的任务条数：{1}，催办成功：{2}，失败：{3}。", "TaskUrgingOp_0",
                "opmc-epa-opplugin", result.getObjCount(), result.getTaskCount(), result.getSuccessCount(), result.getFailCount());
        String message = result.getFailMessage().isEmpty() ? summary : summary + "\n" + result.getFailMessage();
        if (result.getSuccessCount() == 0) {
            throw new KDBizException(message);
        }
        getOperationResult().setMessage(message);
    }
}
