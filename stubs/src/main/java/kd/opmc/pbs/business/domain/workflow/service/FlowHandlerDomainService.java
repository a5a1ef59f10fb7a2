/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Handler side of the run tasks: whether users may handle tasks (enabled and not forbidden
 * bos_user rows), the tasks' evaluation objects, and sending tasks that wait to be sent.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.SysUserServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class FlowHandlerDomainService {

    private final FlowRuSecondDomainService engine = new FlowRuSecondDomainService();

    public boolean queryUserIsEnable(Long userId) {
        return batchQueryUserIsEnable(Collections.singletonList(userId)).getOrDefault(userId, Boolean.FALSE);
    }

    public Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        Map<Long, Boolean> enableMap = new HashMap<>(16);
        for (Map<String, Object> user : SysUserServiceHelper.getSysUserInfo(userIds, new String[]{"id", "isforbidden", "enable"})) {
            enableMap.put(((Number) user.get("id")).longValue(),
                !Boolean.TRUE.equals(user.get("isforbidden")) && "1".equals(String.valueOf(user.get("enable"))));
        }
        return enableMap;
    }

    /** The tasks by id; each carries its process, and so its evaluation object. */
    public Map<Long, DynamicObject> queryEvalIdsByTaskIds(List<Long> taskIds) {
        Map<Long, DynamicObject> taskMap = new HashMap<>(16);
        for (DynamicObject task : engine.queryTaskByIds(taskIds)) {
            taskMap.put(task.getLong("id"), task);
        }
        return taskMap;
    }

    /** Sends the tasks that wait to be sent: they wait for their handler from now and their roles run. */
    public Map<Long, Boolean> startProcessAfterWaiting(List<Long> taskIds) {
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        for (Long taskId : taskIds) {
            DynamicObject task = engine.queryTaskByPkValue(taskId);
            boolean waiting = task != null && FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(task.getString("taskstatus"));
            if (waiting) {
                FlowRuSecondDomainService.setStatus(task, "taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                FlowRuSecondDomainService.setStatus(engine.roleService.loadSingle(task.getLong("flowrurole.id")),
                    "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            }
            resultMap.put(taskId, waiting);
        }
        return resultMap;
    }
}
