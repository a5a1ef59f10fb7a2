/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * The run-time part of the flow engine, a plain stand-in. A run process (pbs_flowruproc:
 * actevalobj, activity, flowv, flowdefproc, currentnode, procstatus) has nodes (pbs_flowrunode:
 * flowruproc, flownodedef, index, name, nodestatus, starttime) that run one after another by index;
 * a node has roles (pbs_flowrurole: flowrunode, flowdefrole, rolestatus) and a role has one task
 * per handler (pbs_flowrutask: flowruproc, flowrunode, flowrurole, handler, taskstatus, batchtask,
 * iscotask, hosttask, isrollbacked). Rules: submitting a waiting or processing task finishes it;
 * a role with no open task left is finished, a node with no open role left is finished and the
 * next node starts (its roles run, its tasks wait), after the last node the process is finished.
 * Rolling back from a node returns its open tasks and roles and starts the node before it again
 * (its done tasks wait again, marked isrollbacked); rolling back to a task reopens that task's
 * node with that task only. The first node cannot be rolled back. Each change of a task's status
 * sets its updatestatustime to now.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

public class FlowRuSecondDomainService {

    /** Task statuses that still wait for their handler. */
    private static final List<String> OPEN_TASK = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
            FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode());

    private static final List<String> OPEN_ROLE = Arrays.asList(FlowRuRoleStatusEnum.PENDING.getCode(),
            FlowRuRoleStatusEnum.RUNNING.getCode());

    private static final String APP = "opmc-pbs-business";

    final FlowRuProcEntityService procService = new FlowRuProcEntityService();

    final FlowRuNodeEntityService nodeService = new FlowRuNodeEntityService();

    final FlowRuRoleEntityService roleService = new FlowRuRoleEntityService();

    final FlowRuTaskEntityService taskService = new FlowRuTaskEntityService();

    public DynamicObject queryTaskByPkValue(long taskId) {
        return taskService.loadSingle(taskId);
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return taskService.queryTaskByPks(taskIds);
    }

    public void saveTask(DynamicObject task) {
        taskService.saveOne(task);
    }

    public Map<Long, String> queryTasksStatusByIds(List<Long> taskIds) {
        Map<Long, String> statusMap = new HashMap<>(16);
        for (DynamicObject task : queryTaskByIds(taskIds)) {
            statusMap.put(task.getLong("id"), task.getString("taskstatus"));
        }
        return statusMap;
    }

    /** Whether the user has a waiting or processing task on the node. */
    public boolean queryEffectiveTask(long ruNodeId, Long userId) {
        return taskService.query("id", new QFilter[]{new QFilter("flowrunode", "=", ruNodeId),
            new QFilter("handler", "=", userId), new QFilter("taskstatus", "in", OPEN_TASK)}).length > 0;
    }

    /**
     * The tasks of a batch that pass the filter, one map each: taskId, taskStatus, taskUnicode
     * (process, node and handler: the tasks one person handles together), actEvaObjId,
     * iscrossevaluate, hosttask, iscotask and indicatorColl (the task's indicator rows).
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId, QFilter filter) {
        QFilter batchFilter = new QFilter("batchtask", "=", batchTaskId);
        DynamicObject[] tasks = taskService.loadDynamicObjectArray(filter == null ? new QFilter[]{batchFilter}
            : new QFilter[]{batchFilter, filter});
        FlowRuTaskIndEntryService indService = new FlowRuTaskIndEntryService();
        List<Map<String, Object>> details = new ArrayList<>(tasks.length);
        for (DynamicObject task : tasks) {
            Map<String, Object> detail = new HashMap<>(16);
            detail.put("taskId", task.getLong("id"));
            detail.put("taskStatus", task.getString("taskstatus"));
            detail.put("taskUnicode", task.getLong("flowruproc.id") + "_" + task.getLong("flowrunode.id") + "_"
                + task.getLong("handler.id"));
            detail.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
            detail.put("iscrossevaluate", task.getBoolean("flowrunode.iscrossnode"));
            detail.put("hosttask", task.getLong("hosttask.id"));
            detail.put("iscotask", task.getBoolean("iscotask"));
            detail.put("isrollbacked", task.getBoolean("isrollbacked"));
            detail.put("activity", task.getLong("activity") != 0L ? task.getLong("activity") : task.getLong("flowruproc.activity"));
            DynamicObjectCollection indicatorColl = new DynamicObjectCollection();
            indicatorColl.addAll(Arrays.asList(indService.loadDynamicObjectArray(
                new QFilter[]{new QFilter("rutask", "=", task.getLong("id"))})));
            detail.put("indicatorColl", indicatorColl);
            details.add(detail);
        }
        return details;
    }

    /** Deletes the run processes with their nodes, roles and tasks. */
    public void deleteRunProc(List<Long> procIds) {
        QFilter[] byProc = new QFilter[]{new QFilter("flowruproc", "in", procIds)};
        taskService.deleteByFilter(byProc);
        roleService.deleteByFilter(byProc);
        nodeService.deleteByFilter(byProc);
        procService.deleteByFilter(new QFilter[]{new QFilter("id", "in", procIds)});
    }

    /** Finishes a waiting or processing task and moves the process on; false for any other task. */
    public boolean submitTask(long taskId) {
        DynamicObject task = taskService.loadSingle(taskId);
        if (task == null || !isActive(task)) {
            return false;
        }
        setStatus(task, "taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode());
        long roleId = task.getLong("flowrurole.id");
        if (countOpen(new QFilter("flowrurole", "=", roleId)) == 0) {
            setStatus(roleService.loadSingle(roleId), "rolestatus", FlowRuRoleStatusEnum.FINISHED.getCode());
        }
        DynamicObject node = nodeService.loadSingle(task.getLong("flowrunode.id"));
        if (roleService.query("id", new QFilter[]{new QFilter("flowrunode", "=", node.getLong("id")),
            new QFilter("rolestatus", "in", OPEN_ROLE)}).length == 0) {
            setStatus(node, "nodestatus", FlowRuNodeStatusEnum.FINISHED.getCode());
            DynamicObject next = nodeAt(node.getLong("flowruproc.id"), node.getInt("index") + 1);
            if (next != null) {
                start(next, false);
            } else {
                DynamicObject proc = procService.loadSingle(node.getLong("flowruproc.id"));
                setStatus(proc, "procstatus", FlowRuNodeStatusEnum.FINISHED.getCode());
            }
        }
        return true;
    }

    /** Rolls each task's node back to the node before it; failures keyed by task id. */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        FlowValidateResultBo result = newResult(taskIds);
        for (Long taskId : taskIds) {
            String error = rollbackFrom(Collections.singletonList(taskId), null, reason);
            if (error != null) {
                result.getValidateMap().put(taskId, error);
            }
        }
        return result;
    }

    /** Runs the requests (see RollbackParamBo); failures keyed by the evaluation object id. */
    public FlowValidateResultBo rollbackToSpecifiedTask(List<RollbackParamBo> params) {
        FlowValidateResultBo result = newResult(params);
        for (RollbackParamBo param : params) {
            List<Long> taskIds = param.isMergeTask() ? param.getMergeTaskIds() : Collections.singletonList(param.getRuTaskId());
            String error = "1".equals(param.getRollbackType()) ? rollbackTo(param.getRuTaskId(), param.getReason())
                : rollbackFrom(taskIds, param.getRuNodeId(), param.getReason());
            if (error != null) {
                DynamicObject task = taskService.loadSingle(taskIds.get(0));
                result.getValidateMap().put(task == null ? taskIds.get(0) : task.getLong("flowruproc.actevalobj"), error);
            }
        }
        return result;
    }

    private FlowValidateResultBo newResult(List<?> requests) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        result.setValidateMap(new LinkedHashMap<>(16));
        boolean empty = requests == null || requests.isEmpty();
        result.setCode(empty ? "-1" : "1");
        if (empty) {
            result.setMessage(ResManager.loadKDString("没有要退回的任务。", "FlowRuSecondDomainService_0", APP, new Object[0]));
        }
        return result;
    }

    /** Returns the tasks' node (or the given one) and starts the node before it again; the error, or null. */
    private String rollbackFrom(List<Long> taskIds, Long nodeId, String reason) {
        DynamicObject[] tasks = queryTaskByIds(taskIds);
        if (tasks.length == 0) {
            return ResManager.loadKDString("任务不存在。", "FlowRuSecondDomainService_1", APP, new Object[0]);
        }
        for (DynamicObject task : tasks) {
            if (!isActive(task)) {
                return statusError(task);
            }
        }
        DynamicObject node = nodeService.loadSingle(nodeId == null || nodeId == 0L ? tasks[0].getLong("flowrunode.id") : nodeId);
        DynamicObject previous = nodeAt(node.getLong("flowruproc.id"), node.getInt("index") - 1);
        if (previous == null) {
            return ResManager.loadKDString("当前节点为首个节点，不支持退回。", "FlowRuSecondDomainService_2", APP, new Object[0]);
        }
        giveBack(node, reason);
        start(previous, true);
        return null;
    }

    /** Returns every started node after the task's node and reopens the task alone. */
    private String rollbackTo(Long taskId, String reason) {
        DynamicObject task = taskService.loadSingle(taskId);
        if (task == null) {
            return ResManager.loadKDString("任务不存在。", "FlowRuSecondDomainService_1", APP, new Object[0]);
        }
        if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
            return statusError(task);
        }
        DynamicObject target = nodeService.loadSingle(task.getLong("flowrunode.id"));
        for (DynamicObject node : nodesOf(target.getLong("flowruproc.id"))) {
            if (node.getInt("index") > target.getInt("index")
                && !FlowRuNodeStatusEnum.NOT_ACTIVE.getCode().equals(node.getString("nodestatus"))) {
                giveBack(node, reason);
            }
        }
        setStatus(target, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
        setStatus(roleService.loadSingle(task.getLong("flowrurole.id")), "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
        task.set("isrollbacked", Boolean.TRUE);
        setStatus(task, "taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        setCurrentNode(target);
        return null;
    }

    /** Starts a node: it runs, its roles run and its tasks wait (but expired ones and those to be sent). */
    void start(DynamicObject node, boolean rollbacked) {
        node.set("starttime", new Date());
        setStatus(node, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
        QFilter byNode = new QFilter("flowrunode", "=", node.getLong("id"));
        for (DynamicObject role : roleService.loadDynamicObjectArray(new QFilter[]{byNode})) {
            setStatus(role, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
        }
        for (DynamicObject task : taskService.loadDynamicObjectArray(new QFilter[]{byNode, new QFilter("taskstatus", "not in",
            Arrays.asList(FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode()))})) {
            task.set("isrollbacked", rollbacked);
            setStatus(task, "taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        }
        setCurrentNode(node);
    }

    /** Returns a node: its open tasks and roles are returned, the node is no longer active. */
    private void giveBack(DynamicObject node, String reason) {
        QFilter byNode = new QFilter("flowrunode", "=", node.getLong("id"));
        for (DynamicObject task : taskService.loadDynamicObjectArray(new QFilter[]{byNode,
            new QFilter("taskstatus", "in", OPEN_TASK)})) {
            task.set("rollbackreason", reason);
            setStatus(task, "taskstatus", FlowRuTaskStatusEnum.RETURNED.getCode());
        }
        for (DynamicObject role : roleService.loadDynamicObjectArray(new QFilter[]{byNode,
            new QFilter("rolestatus", "in", OPEN_ROLE)})) {
            setStatus(role, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
        }
        setStatus(node, "nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
    }

    private void setCurrentNode(DynamicObject node) {
        DynamicObject proc = procService.loadSingle(node.getLong("flowruproc.id"));
        proc.set("currentnode", node);
        setStatus(proc, "procstatus", FlowRuNodeStatusEnum.RUNNING.getCode());
    }

    /** The nodes of a process in index order. */
    DynamicObject[] nodesOf(long procId) {
        return nodeService.loadDynamicObjectArray(new QFilter[]{new QFilter("flowruproc", "=", procId)}, "index");
    }

    private DynamicObject nodeAt(long procId, int index) {
        for (DynamicObject node : nodesOf(procId)) {
            if (node.getInt("index") == index) {
                return node;
            }
        }
        return null;
    }

    private int countOpen(QFilter filter) {
        return taskService.query("id", new QFilter[]{filter, new QFilter("taskstatus", "in", OPEN_TASK)}).length;
    }

    private static boolean isActive(DynamicObject task) {
        return FlowRuTaskStatusEnum.WAITING.getCode().equals(task.getString("taskstatus"))
            || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(task.getString("taskstatus"));
    }

    private static String statusError(DynamicObject task) {
        FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
        return ResManager.loadKDString("任务状态为“{0}”，不支持退回。", "FlowRuSecondDomainService_3", APP,
            new Object[]{status == null ? task.getString("taskstatus") : status.getText()});
    }

    static void setStatus(DynamicObject row, String field, String status) {
        row.set(field, status);
        if ("taskstatus".equals(field)) {
            row.set("updatestatustime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
