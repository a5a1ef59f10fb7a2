/*
 * Background task that starts the indicator formulation of the selected evaluation objects: each
 * object still joined gets a run process of its formulation flow (its own, else the activity's
 * default one), the process's first node starts with its tasks waiting for their handlers, and the
 * object is in hand at the formulation node. Reports "issuccess" ("0" all started, "1" not) and,
 * when not all started, the counts and reasons in "data" (item1, item2).
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class StartFormulateTask extends AbstractTask {

    static final String APP = "opmc-epa-business";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Long[] ids = (Long[]) params.get("evalObjectIds");
        int nodeIndex = ((Number) params.get("nodeindex")).intValue();
        ActivityEvaluationObjectEntityService objService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] objs = objService.loadDynamicObjectArray(ids);
        List<String> errors = new ArrayList<>(4);
        List<DynamicObject> started = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            if (!AssessStausEnum.JOINED.getStatus().equals(obj.getString("assessstaus"))) {
                errors.add(message("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。", "StartFormulateTask_0", obj));
            } else if (startFlow(obj, "formulateflow", "formulateflowins", "1")) {
                obj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
                setNode(obj, AssessNodeStatusEnum.TARGET_FORMULATING, nodeIndex);
                started.add(obj);
            } else {
                errors.add(message("{0}（{1}）：制定流程或流程处理人未设置，无法启动。", "StartFormulateTask_1", obj));
            }
        }
        objService.save(started.toArray(new DynamicObject[0]));
        feedbackCustomdata(startResult(ids.length, started.size(), errors));
    }

    /**
     * Starts the object's run process of the flow (pre-creating it on the object's flow version,
     * else the activity's first one of the type); false when there is none or its first node has
     * no task.
     */
    static boolean startFlow(DynamicObject obj, String flowField, String procField, String flowType) {
        long procId = obj.getLong(procField);
        if (procId == 0L) {
            Long flowVid = obj.getLong(flowField) != 0L ? Long.valueOf(obj.getLong(flowField)) : firstFlow(obj, flowType);
            Long newProcId = EvalObjUtils.preCreateProcessInstance(new DynamicObject[]{obj}, flowVid, flowType).get(obj.getLong("id"));
            if (newProcId == null) {
                return false;
            }
            obj.set(flowField, flowVid);
            obj.set(procField, newProcId);
            procId = newProcId;
        }
        return startProcess(procId);
    }

    /** Starts a not yet active run process: its first node and roles run, its tasks wait. */
    static boolean startProcess(long procId) {
        FlowRuProcEntityService procService = new FlowRuProcEntityService();
        DynamicObject proc = procService.loadSingle(procId);
        DynamicObject[] nodes = new FlowRuNodeEntityService().loadDynamicObjectArray(
                new QFilter[]{new QFilter("flowruproc", "=", procId)}, "index");
        if (proc == null || nodes.length == 0) {
            return false;
        }
        if (!FlowRuNodeStatusEnum.NOT_ACTIVE.getCode().equals(proc.getString("procstatus"))) {
            return true;
        }
        QFilter[] byNode = new QFilter[]{new QFilter("flowrunode", "=", nodes[0].getLong("id"))};
        FlowRuTaskEntityService taskService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = taskService.loadDynamicObjectArray(byNode);
        if (tasks.length == 0) {
            return false;
        }
        Arrays.stream(tasks).forEach(task -> task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode()));
        taskService.save(tasks);
        FlowRuRoleEntityService roleService = new FlowRuRoleEntityService();
        DynamicObject[] roles = roleService.loadDynamicObjectArray(byNode);
        Arrays.stream(roles).forEach(role -> role.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode()));
        roleService.save(roles);
        nodes[0].set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
        nodes[0].set("starttime", new Date());
        new FlowRuNodeEntityService().saveOne(nodes[0]);
        proc.set("currentnode", nodes[0].getLong("id"));
        proc.set("procstatus", FlowRuNodeStatusEnum.RUNNING.getCode());
        procService.saveOne(proc);
        return true;
    }

    /** Whether the object's run process has finished. */
    static boolean isFlowFinished(DynamicObject obj, String procField) {
        DynamicObject proc = new FlowRuProcEntityService().loadSingle(obj.getLong(procField));
        return proc != null && FlowRuNodeStatusEnum.FINISHED.getCode().equals(proc.getString("procstatus"));
    }

    static void setNode(DynamicObject obj, AssessNodeStatusEnum nodeStatus, int nodeIndex) {
        obj.set("assessnode", nodeStatus.getNodeId());
        obj.set("nodestatus", nodeStatus.getStatus());
        obj.set("nodeindex", nodeIndex);
        obj.set("modifier", RequestContext.get().getCurrUserId());
        obj.set("modifytime", new Date());
    }

    /** The text for the object: {0} its name, {1} its number, then the extra arguments. */
    static String message(String text, String key, DynamicObject obj, Object... extra) {
        Object[] args = new Object[extra.length + 2];
        args[0] = obj.getString("perffile.name");
        args[1] = obj.getString("perffile.billno");
        System.arraycopy(extra, 0, args, 2, extra.length);
        return ResManager.loadKDString(text, key, APP, args);
    }

    /** "issuccess" "0" when all started; else "1" with the counts (item1) and reasons (item2) in "data". */
    static Map<String, Object> startResult(int total, int success, List<String> errors) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("issuccess", success == total ? "0" : "1");
        Map<String, Object> data = new HashMap<>(4);
        data.put("item1", ResManager.loadKDString("数据总条数：{0}，启动成功：{1}，失败：{2}。", "StartFormulateTask_2", APP,
                total, success, total - success));
        data.put("item2", String.join("\n", errors));
        result.put("data", data);
        return result;
    }

    private static Long firstFlow(DynamicObject obj, String flowType) {
        long perfWorkFlowId = obj.getLong(obj.getLong("activity") != 0L ? "activity.perfworkflow" : "interact.perfworkflow");
        List<Long> flows = perfWorkFlowId == 0L ? Collections.emptyList()
                : new PerfWorkFlowDomainService().queryFlowById(perfWorkFlowId, flowType);
        return flows.isEmpty() ? null : flows.get(0);
    }
}
