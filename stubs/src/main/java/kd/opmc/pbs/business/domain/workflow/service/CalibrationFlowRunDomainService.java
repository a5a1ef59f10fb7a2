/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Run calibration processes: their nodes with handlers and tasks, and the tasks one handler has
 * in the same activity (merged into one calibration page).
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationWFRunBo;

public class CalibrationFlowRunDomainService {

    private final FlowRuSecondDomainService engine = new FlowRuSecondDomainService();

    /** By process id: its nodes, each with its handlers and its last task. */
    public Map<Long, CalibrationWFRunBo> getCalibrationRuFlows(List<Long> procIds) {
        Map<Long, CalibrationWFRunBo> flows = new HashMap<>(16);
        for (Long procId : procIds) {
            List<CalibrationRuNodeBo> nodes = new ArrayList<>(10);
            for (DynamicObject node : engine.nodesOf(procId)) {
                List<Long> userIds = new ArrayList<>(10);
                Long taskId = 0L;
                for (DynamicObject task : engine.taskService.loadDynamicObjectArray(
                    new QFilter[]{new QFilter("flowrunode", "=", node.getLong("id"))}, "id")) {
                    userIds.add(task.getLong("handler.id"));
                    taskId = task.getLong("id");
                }
                nodes.add(new CalibrationRuNodeBo(node.getInt("index"), node.getString("name"),
                    node.getString("flownodedef.nodetype.name"), node.getString("nodestatus"), taskId, userIds));
            }
            flows.put(procId, new CalibrationWFRunBo(nodes));
        }
        return flows;
    }

    /**
     * The tasks that pass the filter and have the given task's activity and handler, grouped by
     * activity and handler; each map holds taskId, taskStatus and actEvaObjId.
     */
    public Map<String, List<Map<String, Object>>> getCalibrationMergeTask(Long taskId, QFilter filter) {
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>(16);
        DynamicObject task = engine.queryTaskByPkValue(taskId);
        if (task == null) {
            return groups;
        }
        for (DynamicObject sameTask : engine.taskService.loadDynamicObjectArray(new QFilter[]{filter,
            new QFilter("activity", "=", task.getLong("activity")), new QFilter("handler", "=", task.getLong("handler.id"))}, "id")) {
            Map<String, Object> taskMap = new HashMap<>(8);
            taskMap.put("taskId", sameTask.getLong("id"));
            taskMap.put("taskStatus", sameTask.getString("taskstatus"));
            taskMap.put("actEvaObjId", sameTask.getLong("flowruproc.actevalobj"));
            groups.computeIfAbsent(sameTask.getLong("activity") + "_" + sameTask.getLong("handler.id"),
                key -> new ArrayList<>(10)).add(taskMap);
        }
        return groups;
    }
}
