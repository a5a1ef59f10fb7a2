/*
 * Helpers of the evaluation object lists: the process management permission on activities, the
 * score and level parameters, the score system and summary level of an activity's assessment form,
 * activity records, and the run processes pre-created for objects on a flow version (one process
 * per object, its nodes and roles as the flow defines them, a task per responsible person, all
 * not active until the flow is started), put back to that state when an object is reset.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public class EvalObjUtils {

    private static final String INTERVIEW_FLOW = "3";

    private EvalObjUtils() {
    }

    /** Whether the user may manage the process of assessment activities; tells the user when not. */
    public static boolean checkActivityPermission(IFormView view) {
        boolean permitted = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!permitted) {
            view.showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                    "EvalObjUtils_0", "opmc-epa-business"));
        }
        return permitted;
    }

    /** The switch of the level and score handling, customer parameter EPA_ + key; on unless set to "0" or "false". */
    public static boolean requireLevelAndScoreParam(String key) {
        String value = new PerfParamConfigApplicationService().getPerfCustomerParamConfig("EPA_" + key.toUpperCase(Locale.ROOT));
        return !"0".equals(value) && !"false".equalsIgnoreCase(value);
    }

    /** The score system ("scoreSystem") and summary level ("sumPerfLevel") of the activity's assessment form. */
    public static Map<String, Long> reqFormScoreAndLevel(DynamicObject activity) {
        Map<String, Long> result = new HashMap<>(4);
        DynamicObject assessForm = activity == null ? null
                : new AssessFormEntityService().queryAssessFormByPk(activity.getLong("assessform"));
        if (assessForm != null) {
            result.put("scoreSystem", assessForm.getLong("scoresystem"));
            result.put("sumPerfLevel", assessForm.getLong("sumperflevel"));
        }
        return result;
    }

    /** A new record of the object having finished its node, with its final score and level, not yet saved. */
    public static DynamicObject addActivityRecord(int nodeIndex, DynamicObject evalObj, Date date, long userId) {
        DynamicObject record = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        record.set("actevalobj", evalObj.getLong("id"));
        record.set("activity", evalObj.getLong("activity"));
        record.set("perforg", evalObj.getLong("perforg"));
        record.set("assessnode", evalObj.get("assessnode"));
        record.set("nodestatus", evalObj.get("nodestatus"));
        record.set("nodeindex", nodeIndex);
        record.set("assessperiod", evalObj.getString("assessperiod"));
        record.set("assessyear", evalObj.getInt("assessyear"));
        Object score = evalObj.get(AssessScoreAbbrEnum.FSOP.getCode());
        record.set("ose", score);
        record.set("oseisnull", score == null);
        record.set("ole", evalObj.get(AssessScoreAbbrEnum.FLOP.getCode()));
        record.set("endtime", date);
        record.set("creator", userId);
        record.set("createtime", date);
        record.set("modifier", userId);
        record.set("modifytime", date);
        return record;
    }

    public static void saveRecordEntityColl(DynamicObjectCollection records) {
        new ActivityObjRecordEntityService().save(records.toArray(new DynamicObject[0]));
    }

    /**
     * By object: the run process made for it on the flow version, of the flow type given ("1"
     * formulation, "2" evaluation, "3" interview); nothing when the version has no definition.
     */
    public static Map<Long, Long> preCreateProcessInstance(DynamicObject[] objs, Long flowVid, String flowType) {
        Map<Long, Long> procIds = new HashMap<>(16);
        DynamicObject flow = flowVid == null ? null : new WorkFlowEntityService().loadSingle(flowVid);
        if (flow == null || flow.getDynamicObjectCollection("entryentity").isEmpty()) {
            return procIds;
        }
        long defProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
        DynamicObject[] defNodes = new FlowDefNodeEntityService().loadDynamicObjectArray(
                new QFilter[]{new QFilter("flowdefproc", "=", defProcId)}, "entryseq");
        FlowRuProcEntityService procService = new FlowRuProcEntityService();
        for (DynamicObject obj : objs) {
            DynamicObject proc = procService.generateEmptyDynamicObject();
            proc.set("actevalobj", obj.getLong("id"));
            proc.set("activity", obj.getLong(INTERVIEW_FLOW.equals(flowType) ? "interact" : "activity"));
            proc.set("flowv", flowVid);
            proc.set("flowdefproc", defProcId);
            proc.set("proctype", flowType);
            proc.set("procstatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
            Long procId = (Long) procService.saveOne(proc);
            for (int i = 0; i < defNodes.length; i++) {
                createNode(obj, proc, defNodes[i], i + 1);
            }
            procIds.put(obj.getLong("id"), procId);
        }
        return procIds;
    }

    /**
     * Puts a run process back to where it was before it started: the process, its nodes, roles and
     * tasks are not active again (expired tasks stay expired), with the handlers it has.
     */
    public static void resetProcessInstance(long procId) {
        FlowRuProcEntityService procService = new FlowRuProcEntityService();
        DynamicObject proc = procService.loadSingle(procId);
        if (proc == null) {
            return;
        }
        QFilter[] byProc = new QFilter[]{new QFilter("flowruproc", "=", procId)};
        FlowRuNodeEntityService nodeService = new FlowRuNodeEntityService();
        DynamicObject[] nodes = nodeService.loadDynamicObjectArray(byProc);
        for (DynamicObject node : nodes) {
            node.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
            node.set("starttime", null);
        }
        nodeService.save(nodes);
        FlowRuRoleEntityService roleService = new FlowRuRoleEntityService();
        DynamicObject[] roles = roleService.loadDynamicObjectArray(new QFilter[]{new QFilter("flowrunode", "in",
                Arrays.stream(nodes).map(node -> node.getLong("id")).collect(Collectors.toList()))});
        for (DynamicObject role : roles) {
            role.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
        }
        roleService.save(roles);
        FlowRuTaskEntityService taskService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = taskService.loadDynamicObjectArray(new QFilter[]{byProc[0],
            new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())});
        for (DynamicObject task : tasks) {
            task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            task.set("isrollbacked", Boolean.FALSE);
        }
        taskService.save(tasks);
        proc.set("currentnode", null);
        proc.set("procstatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        procService.saveOne(proc);
    }

    private static void createNode(DynamicObject obj, DynamicObject proc, DynamicObject defNode, int index) {
        FlowRuNodeEntityService nodeService = new FlowRuNodeEntityService();
        FlowRuRoleEntityService roleService = new FlowRuRoleEntityService();
        FlowRuTaskEntityService taskService = new FlowRuTaskEntityService();
        DynamicObject node = nodeService.generateEmptyDynamicObject();
        node.set("flowruproc", proc.getLong("id"));
        node.set("flownodedef", defNode.getLong("id"));
        node.set("index", index);
        node.set("name", defNode.get("name"));
        node.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        nodeService.saveOne(node);
        for (DynamicObject defRole : new FlowDefRoleEntityService().getDefRoleByDefNodeId(defNode.getLong("id"))) {
            DynamicObject role = roleService.generateEmptyDynamicObject();
            role.set("flowrunode", node.getLong("id"));
            role.set("flowdefrole", defRole.getLong("id"));
            role.set("turnoversort", defRole.get("turnoversort"));
            role.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
            roleService.saveOne(role);
            for (DynamicObject user : obj.getDynamicObjectCollection("resperson")) {
                DynamicObject task = taskService.generateEmptyDynamicObject();
                task.set("activity", proc.get("activity"));
                task.set("flowruproc", proc.getLong("id"));
                task.set("flowrunode", node.getLong("id"));
                task.set("flowrurole", role.getLong("id"));
                task.set("handler", user.getLong("fbasedataid"));
                task.set("iscotask", Boolean.FALSE);
                task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
                taskService.saveOne(task);
            }
        }
    }
}
