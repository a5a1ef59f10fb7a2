/*
 * Interview objects for the interview lists: reading and deleting them, their evaluation result,
 * and the run state of their interview flows (current node and handlers, roles of a node).
 */
package kd.opmc.epa.business.application.service.interview;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

public class InterviewObjApplication {

    private final InterviewObjEntityService objService = new InterviewObjEntityService();

    public void deleteInterObj(DynamicObject[] objs) {
        // Deletes all the given objects by their primary keys in one call rather than one at a
        // time.
        DeleteServiceHelper.delete(InterviewObjEntityService.ENTITY, new QFilter[]{new QFilter("id", "in",
            Arrays.stream(objs).map(DynamicObject::getPkValue).collect(Collectors.toList()))});
    }

    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        // Ids with no stored object are simply absent from the map; the keys are primary keys, so
        // toMap meets no duplicates.
        return Arrays.stream(objService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", objIds)}))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
    }

    /** The level text of the file's audited performance result in the activity, or "" without one. */
    public String getAuditedEvaResultByPerffileAndActivity(long activityId, long perffileId) {
        // Only a result row with billstatus "C" for this activity and file is read, and just its
        // level text is loaded.
        DynamicObject result = new HRBaseServiceHelper("epa_performanceresult").queryOriginalOne("assessleveltext",
                new QFilter[]{new QFilter("activity", "=", activityId), new QFilter("perffilef7", "=", perffileId),
                    new QFilter("billstatus", "=", "C")});
        return result == null ? "" : result.getString("assessleveltext");
    }

    /** By object: the current node of its interview flow and that node's handlers, "Node：A，B". */
    public Map<Long, String> getFlowInfoByObjIds(List<Long> objIds) {
        Map<Long, String> info = new HashMap<>(16);
        Map<Long, Long> objProcs = new HashMap<>(16);
        // Each object is mapped to its flow instance id so that the instances can be loaded in one
        // batch.
        for (DynamicObject obj : objService.queryOriginalArray("id,interflowins", new QFilter[]{new QFilter("id", "in", objIds)})) {
            objProcs.put(obj.getLong("id"), obj.getLong("interflowins"));
        }
        FlowRuProcApplicationService procService = new FlowRuProcApplicationService();
        Map<Long, DynamicObject> nodes = new HashMap<>(16);
        // Objects sharing a flow instance ask for it only once because of distinct().
        for (DynamicObject proc : procService.queryProcByProcIds(objProcs.values().stream().distinct().collect(Collectors.toList()))) {
            // Instances without a current node are skipped, so their objects get no entry in the
            // result.
            if (proc.getDynamicObject("currentnode") != null) {
                nodes.put(proc.getLong("id"), proc.getDynamicObject("currentnode"));
            }
        }
        // Tasks come back grouped by node id, so each object's handlers are found from its node.
        Map<Long, List<DynamicObject>> nodeTasks = procService.queryTaskByNodeIds(nodes.values().stream()
                .map(node -> node.getLong("id")).collect(Collectors.toList()));
        objProcs.forEach((objId, procId) -> {
            DynamicObject node = nodes.get(procId);
            if (node != null) {
                // Repeated handler names are kept once and joined with a full-width comma: node
                // "Review" with tasks of A, A and B gives "Review：A，B", and a node without tasks
                // gives just its name.
                String handlers = nodeTasks.getOrDefault(node.getLong("id"), Collections.emptyList()).stream()
                        .map(task -> task.getString("handler.name")).distinct().collect(Collectors.joining("，"));
                info.put(objId, handlers.isEmpty() ? node.getString("name") : node.getString("name") + "：" + handlers);
            }
        });
        return info;
    }

    public DynamicObject[] queryFLowRuRoleById(Long[] roleIds) {
        return new FlowRuRoleEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(roleIds))});
    }

    /** By role: the names of its handlers, "A，B". */
    public Map<Long, String> queryHandler(List<Long> roleIds) {
        // Tasks are grouped by role; the LinkedHashSet drops repeated handler names while keeping
        // the order first seen, and roles without tasks are absent from the map.
        return Arrays.stream(new FlowRuTaskEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("flowrurole", "in", roleIds)}))
                .collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id"),
                    Collectors.mapping(task -> task.getString("handler.name"), Collectors.collectingAndThen(
                        Collectors.toCollection(LinkedHashSet::new), names -> String.join("，", names)))));
    }

    /**
     * The roles of the node at that place (seq) in the flows of the activity's objects waiting for
     * their interview in that flow.
     */
    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, long flowId) {
        // Only objects of this activity and flow with status JOINED, which is still waiting for
        // the interview, supply their flow instances.
        List<Long> procIds = Arrays.stream(objService.queryOriginalArray("interflowins", new QFilter[]{
            new QFilter("interact", "=", activityId), new QFilter("interflow", "=", flowId),
            new QFilter("interstatus", "=", InterStatusEnum.JOINED.getStatus())}))
                .map(obj -> obj.getLong("interflowins")).collect(Collectors.toList());
        // Keeps the nodes of those instances whose index equals seq, at most one place in each
        // flow.
        List<Object> nodeIds = Arrays.stream(new HRBaseServiceHelper("pbs_flowrunode").queryOriginalArray("id",
            new QFilter[]{new QFilter("flowruproc", "in", procIds), new QFilter("index", "=", seq)}))
                .map(node -> node.get("id")).collect(Collectors.toList());
        // An empty result at any earlier step gives an empty list of role ids.
        return Arrays.stream(new FlowRuRoleEntityService().queryOriginalArray("id",
            new QFilter[]{new QFilter("flowrunode", "in", nodeIds)})).map(role -> role.getLong("id")).collect(Collectors.toList());
    }
}
