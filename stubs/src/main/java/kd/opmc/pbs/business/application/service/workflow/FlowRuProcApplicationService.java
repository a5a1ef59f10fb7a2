/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Run processes, nodes and tasks for the plug-ins; the engine work is FlowRuSecondDomainService's.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class FlowRuProcApplicationService {

    private static final List<Long> INDICATOR_NODE_TYPES = Arrays.asList(NodeTypeConstants.INDICATOR_FORMULATE,
        NodeTypeConstants.INDICATOR_AUDIT, NodeTypeConstants.INDICATOR_CONFIRM);

    private final FlowRuSecondDomainService engine = new FlowRuSecondDomainService();

    public boolean submitTask(Long taskId) {
        return engine.submitTask(taskId);
    }

    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        return engine.batchRollbackTasks(taskIds, reason);
    }

    public DynamicObject getTaskById(Long taskId) {
        return engine.queryTaskByPkValue(taskId);
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return engine.queryTaskByIds(taskIds);
    }

    public String getTaskStatus(Long taskId) {
        return engine.queryTasksStatusByIds(Collections.singletonList(taskId)).get(taskId);
    }

    public Map<Long, String> getSubmitTaskStatus(List<Long> taskIds) {
        return engine.queryTasksStatusByIds(taskIds);
    }

    /** By task: the index of its node. */
    public Map<Long, Integer> getTaskIdIndexMap(List<Long> taskIds) {
        Map<Long, Integer> indexMap = new HashMap<>(16);
        for (DynamicObject task : queryTaskByIds(taskIds)) {
            indexMap.put(task.getLong("id"), task.getInt("flowrunode.index"));
        }
        return indexMap;
    }

    /** The node type of the task's definition node. */
    public Long queryDefNodeByTaskId(long taskId) {
        return queryDefNodeByTaskIds(Collections.singletonList(taskId)).get(taskId);
    }

    public Map<Long, Long> queryDefNodeByTaskIds(List<Long> taskIds) {
        Map<Long, Long> typeMap = new HashMap<>(16);
        for (DynamicObject task : queryTaskByIds(taskIds)) {
            typeMap.put(task.getLong("id"), task.getLong("flowrunode.flownodedef.nodetype.id"));
        }
        return typeMap;
    }

    /** The role definition of the task's role. */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        DynamicObject task = getTaskById(taskId);
        return task == null ? null : new FlowDefRoleEntityService().loadSingle(task.getLong("flowrurole.flowdefrole.id"));
    }

    /** Whether no node after the task's node is an indicator (formulate, audit, confirm) node. */
    public boolean isFormulateLastTask(Long taskId) {
        DynamicObject task = getTaskById(taskId);
        for (DynamicObject node : new FlowRuNodeEntityService().loadDynamicObjectArray(new QFilter[]{
            new QFilter("flowruproc", "=", task.getLong("flowruproc.id")),
            new QFilter("index", ">", task.getInt("flowrunode.index"))})) {
            if (INDICATOR_NODE_TYPES.contains(node.getLong("flownodedef.nodetype.id"))) {
                return false;
            }
        }
        return true;
    }

    public FlowRuNodeBo getRuNodeInstance(long nodeId) {
        return new FlowRunSupDomainService().getRuNodeInstance(new FlowRuNodeEntityService().loadSingle(nodeId));
    }

    public DynamicObject[] queryProcByEvaObjIds(List<Long> evalObjIds) {
        return new FlowRuProcEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("actevalobj", "in", evalObjIds)});
    }

    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        return new FlowRuProcEntityService().queryProcByPkIds(procIds);
    }

    /** By node: its tasks. */
    public Map<Long, List<DynamicObject>> queryTaskByNodeIds(List<Long> nodeIds) {
        Map<Long, List<DynamicObject>> nodeTasks = new HashMap<>(16);
        for (DynamicObject task : new FlowRuTaskEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("flowrunode", "in", nodeIds)})) {
            nodeTasks.computeIfAbsent(task.getLong("flowrunode.id"), key -> new ArrayList<>(10)).add(task);
        }
        return nodeTasks;
    }
}
