/*
 * Application service of the management of evaluation objects during an activity: reading objects
 * by node and status, their flows, tasks, roles, handlers and co-organizers, the cross-evaluation
 * settings of their indicators, urging open tasks, resetting formulated objects, the objects' groups
 * and results, their leaving and joining again, their result confirmation, and changing the
 * evaluators and co-organizers of tasks.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class ActEvalObjManageApplicationService {

    /** The indicators of evaluation objects with their cross evaluators ("evaluaties") by node definition ("flownode"). */
    public static final String OBJ_INDICATOR_ENTITY = "epa_actevalobjind";

    private final ActivityEvaluationObjectEntityService evalObjService = new ActivityEvaluationObjectEntityService();

    private final ActEvalObjDetailDomainService detailDomainService = new ActEvalObjDetailDomainService();

    private final HRBaseServiceHelper objIndicatorService = new HRBaseServiceHelper(OBJ_INDICATOR_ENTITY);

    // ---- objects ----

    public DynamicObject queryByPkValue(Long evalObjId) {
        return evalObjService.queryOne(evalObjId);
    }

    public DynamicObject[] queryByPkValues(Object[] evalObjIds) {
        return evalObjService.loadDynamicObjectArray(evalObjIds);
    }

    public Map<Long, DynamicObject> queryEvalObjById(List<Long> evalObjIds) {
        return Arrays.stream(evalObjService.loadDynamicObjectArray(evalObjIds.toArray()))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (a, b) -> b));
    }

    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        return evalObjService.queryEvaObjByActivityId(activityId);
    }

    public boolean isExitActivityObjByActivity(Long activityId) {
        return evalObjService.isExists(new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /** The objects of the activity in the evaluation (at the evaluation node). */
    public DynamicObject[] queryEvaluatedObj(Long activityId) {
        return evalObjService.query("id", new QFilter[]{new QFilter("activity", "=", activityId),
            new QFilter("assessnode", "=", PassNodeConstants.EVALUATE_PERF)});
    }

    /**
     * The objects waiting to be evaluated at the node of that index: those there to be evaluated and
     * those waiting to start it (as the node's count has them).
     */
    public DynamicObject[] queryToBeEvalObjs(Long activityId, Object nodeIndex) {
        QFilter toBeEvaluated = new QFilter("nodeindex", "=", nodeIndex).and("assessnode", "=", PassNodeConstants.EVALUATE_PERF)
            .and("nodestatus", "=", AssessNodeStatusEnum.TO_BE_EVALUATED.getStatus());
        List<Long> waiting = new ActEvalObjManageDomainService().queryWaitingIds(activityId, ((Number) nodeIndex).intValue());
        return evalObjService.loadDynamicObjectArray(new QFilter[]{new QFilter("activity", "=", activityId),
            waiting.isEmpty() ? toBeEvaluated : toBeEvaluated.or(new QFilter("id", "in", waiting))});
    }

    /** The objects that joined the activity and wait for their indicators. */
    public DynamicObject[] queryToBeFormulateObjs(Long activityId) {
        return evalObjService.loadDynamicObjectArray(new QFilter[]{new QFilter("activity", "=", activityId),
            new QFilter("assessstaus", "=", AssessStausEnum.JOINED.getStatus())});
    }

    /** The objects at the node of that index and status; with complete, also those that have passed it. */
    public DynamicObject[] getActObjIds(Long activityId, Integer nodeIndex, Long nodeId, String nodeStatus, boolean complete) {
        QFilter atNode = new QFilter("nodeindex", "=", nodeIndex).and("assessnode", "=", nodeId).and("nodestatus", "=", nodeStatus);
        if (complete) {
            atNode = atNode.or(new QFilter("nodeindex", ">", nodeIndex)).or(new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus()));
        }
        return evalObjService.query("id", new QFilter[]{new QFilter("activity", "=", activityId), atNode});
    }

    /** The objects of each activity counted by assessment status. */
    public Map<Long, ActObjStatBo> countActObjStatusByActivityIds(List<Long> activityIds) {
        Map<Long, ActObjStatBo> stats = new HashMap<>(16);
        Map<Object, List<DynamicObject>> byActivity = Arrays.stream(evalObjService.queryOriginalArray("activity,assessstaus",
                new QFilter[]{new QFilter("activity", "in", activityIds)})).collect(Collectors.groupingBy(obj -> obj.getLong("activity")));
        byActivity.forEach((activityId, objs) -> stats.put((Long) activityId, new ActObjStatBo(
                count(objs, null), count(objs, AssessStausEnum.JOINED), count(objs, AssessStausEnum.HAVE_IN_HAND), count(objs, AssessStausEnum.COMPLETED))));
        return stats;
    }

    private static int count(List<DynamicObject> objs, AssessStausEnum status) {
        return (int) objs.stream().filter(obj -> status == null ? !AssessStausEnum.Exited.getStatus().equals(obj.getString("assessstaus"))
                : status.getStatus().equals(obj.getString("assessstaus"))).count();
    }

    /** Puts the objects of the activity into the assessment group. */
    public void updateAssessObjGroup(Long activityId, long groupId, Object[] evalObjIds) {
        DynamicObject[] evalObjs = Arrays.stream(evalObjService.loadDynamicObjectArray(evalObjIds))
                .filter(obj -> obj.getLong("activity.id") == activityId).toArray(DynamicObject[]::new);
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("assgroup", groupId);
        }
        evalObjService.save(evalObjs);
    }

    /** The objects leave the activity (exited); their flows are left as they are. Returns how many left. */
    public int exitEvalObjs(List<Long> evalObjIds) {
        return changeAssessStatus(evalObjIds, obj -> !AssessStausEnum.Exited.getStatus().equals(obj.getString("assessstaus")),
                obj -> AssessStausEnum.Exited.getStatus());
    }

    /** Exited objects join the activity again: in hand when they had reached a node, else joined. Returns how many. */
    public int reAddEvalObjs(List<Long> evalObjIds) {
        return changeAssessStatus(evalObjIds, obj -> AssessStausEnum.Exited.getStatus().equals(obj.getString("assessstaus")),
                obj -> obj.getLong("assessnode.id") == 0L ? AssessStausEnum.JOINED.getStatus() : AssessStausEnum.HAVE_IN_HAND.getStatus());
    }

    private int changeAssessStatus(List<Long> evalObjIds, Predicate<DynamicObject> applies, Function<DynamicObject, String> status) {
        DynamicObject[] evalObjs = Arrays.stream(evalObjService.loadDynamicObjectArray(evalObjIds.toArray())).filter(applies)
                .toArray(DynamicObject[]::new);
        Date now = new Date();
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("assessstaus", status.apply(evalObj));
            evalObj.set("modifier", RequestContext.get().getCurrUserId());
            evalObj.set("modifytime", now);
        }
        evalObjService.save(evalObjs);
        return evalObjs.length;
    }

    /** The objects of the activity that have not exited, of the performance files. */
    public List<Long> queryEvalObjIdsByPerfFiles(Long activityId, List<Long> perfFileIds) {
        return Arrays.stream(evalObjService.queryOriginalArray("id", new QFilter[]{new QFilter("activity", "=", activityId),
            new QFilter("perffile", "in", perfFileIds), new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())}))
                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The result confirmation of the objects moves to the status (confirmed, or disagreed with the
     * reason as description), with a record of the confirm node holding the confirmed score and
     * level; a confirmed object at the last node of its activity's time plan has completed.
     */
    public void changeConfirmStatus(List<Long> evalObjIds, AssessNodeStatusEnum status, String description) {
        DynamicObject[] evalObjs = evalObjService.loadDynamicObjectArray(evalObjIds.toArray());
        List<DynamicObject> records = new ArrayList<>(evalObjs.length);
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("assessnode", status.getNodeId());
            evalObj.set("nodestatus", status.getStatus());
            if (description != null) {
                evalObj.set("description", description);
            }
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", now);
            DynamicObject record = EvalObjUtils.addActivityRecord(evalObj.getInt("nodeindex"), evalObj, now, userId);
            record.set("ose", evalObj.get(AssessScoreAbbrEnum.CFSOP.getCode()));
            record.set("oseisnull", evalObj.get(AssessScoreAbbrEnum.CFSOP.getCode()) == null);
            record.set("ole", evalObj.get(AssessScoreAbbrEnum.CFLOP.getCode()));
            records.add(record);
            if (status == AssessNodeStatusEnum.CONFIRMED
                    && evalObj.getDynamicObjectCollection("activity.timeplanentry").size() == evalObj.getInt("nodeindex")) {
                evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                evalObj.set("assessnode", null);
                evalObj.set("nodestatus", null);
                evalObj.set("nodeindex", null);
                evalObj.set("completetime", now);
            }
        }
        evalObjService.save(evalObjs);
        new ActivityObjRecordEntityService().save(records.toArray(new DynamicObject[0]));
    }

    /**
     * The objects whose indicators were sent back are formulating their indicators again, so their
     * formulated records are dropped.
     */
    public void dealWithAfterBaskFormulate(List<Long> evalObjIds) {
        DynamicObject[] evalObjs = evalObjService.loadDynamicObjectArray(evalObjIds.toArray());
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("assessnode", PassNodeConstants.SET_INDICATOR);
            evalObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            evalObj.set("modifytime", new Date());
        }
        evalObjService.save(evalObjs);
        DeleteServiceHelper.delete(ActivityObjRecordEntityService.ENTITY, new QFilter[]{new QFilter("actevalobj", "in", evalObjIds),
            new QFilter("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())});
    }

    /**
     * Sends formulated objects back to "to be formulated": joined again and off the formulation node,
     * their formulated records dropped and their formulation flows as before they started; their
     * indicators stay. Returns a message for each object that is not formulated, and then changes
     * nothing.
     */
    public List<String> resetFormulated(List<Long> evalObjIds) {
        DynamicObject[] evalObjs = evalObjService.loadDynamicObjectArray(evalObjIds.toArray());
        List<String> errors = new ArrayList<>(4);
        for (DynamicObject evalObj : evalObjs) {
            if (evalObj.getLong("assessnode.id") != AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()
                    || !AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(evalObj.getString("nodestatus"))) {
                errors.add(ResManager.loadKDString("{0}（{1}）：不在“已制定”状态，不支持重置。", "ActEvalObjManageApplicationService_5",
                        "opmc-epa-business", new Object[]{evalObj.getString("perffile.name"), evalObj.getString("perffile.billno")}));
            }
        }
        if (!errors.isEmpty()) {
            return errors;
        }
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            evalObj.set("assessnode", 0L);
            evalObj.set("nodestatus", "");
            evalObj.set("nodeindex", 0);
            evalObj.set("modifytime", new Date());
            if (evalObj.getLong("formulateflowins.id") != 0L) {
                EvalObjUtils.resetProcessInstance(evalObj.getLong("formulateflowins.id"));
            }
        }
        evalObjService.save(evalObjs);
        DeleteServiceHelper.delete(ActivityObjRecordEntityService.ENTITY, new QFilter[]{new QFilter("actevalobj", "in", evalObjIds),
            new QFilter("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())});
        return errors;
    }

    /** Adds the selected assessment objects to the activity as evaluation objects that joined it. */
    public void saveAssessObjectWithInput(IFormView view, DynamicObject activity, DynamicObjectCollection assessObjects) {
        List<DynamicObject> evalObjs = new ArrayList<>(assessObjects.size());
        Date now = new Date();
        for (DynamicObject assessObject : assessObjects) {
            DynamicObject evalObj = evalObjService.generateEmptyDynamicObject();
            evalObj.set("activity", activity.getLong("id"));
            evalObj.set("perffile", assessObject.get("perffile"));
            evalObj.set("person", assessObject.get("perffile.person"));
            evalObj.set("assgroup", assessObject.get("group"));
            evalObj.set("resperson", assessObject.get("resperson"));
            evalObj.set("assessyear", activity.get("year"));
            evalObj.set("assessperiod", activity.get("period"));
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            evalObj.set("assessnode", 0L);
            evalObj.set("nodeindex", 0);
            evalObj.set("createtime", now);
            evalObj.set("modifytime", now);
            evalObjs.add(evalObj);
        }
        evalObjService.save(evalObjs.toArray(new DynamicObject[0]));
    }

    public DynamicObject queryAssessFormByActivityNumber(String activityNumber) {
        DynamicObject activity = new AssessActivityEntityService().queryOriginalOne("assessform.id",
                new QFilter("number", "=", activityNumber));
        return activity == null ? null : new AssessFormEntityService().queryAssessFormByPk(activity.getLong("assessform.id"));
    }

    /** The general area indicators of the objects. */
    public int queryIndicatorCount(List<Long> evalObjIds) {
        HRBaseServiceHelper instanceService = new HRBaseServiceHelper(AreaRegEnum.NORM_INDCTR_AREA.getEvalObjAreaPageIdOfAssign());
        return Arrays.stream(evalObjService.loadDynamicObjectArray(evalObjIds.toArray()))
                .flatMap(obj -> obj.getDynamicObjectCollection("areaentry").stream())
                .filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> instanceService.queryOne(area.getLong("areains"))).filter(ins -> ins != null)
                .mapToInt(ins -> ins.getDynamicObjectCollection("entryentity").size()).sum();
    }

    /** The precision and rounding of the activity's summary results: its workflow's, else its form's. */
    public PerfSumResultSetBo getScale(Long activityId) {
        DynamicObject activity = new AssessActivityEntityService().queryOne(activityId);
        PerfSumResultSetBo setBo = new PerfSumResultSetBo();
        DynamicObject workflow = activity == null ? null : new HRBaseServiceHelper("epa_perfworkflow").queryOne(activity.getLong("perfworkflow.id"));
        DynamicObject assessForm = activity == null ? null : new AssessFormEntityService().queryAssessFormByPk(activity.getLong("assessform.id"));
        if (workflow != null && workflow.getString("mpnumaccuracy") != null && !workflow.getString("mpnumaccuracy").isEmpty()) {
            setBo.setNumAccuracy(workflow.getString("mpnumaccuracy"));
            setBo.setScaleType(workflow.getString("mpscaletype"));
        } else if (assessForm != null) {
            setBo.setNumAccuracy(assessForm.getString("numaccuracy"));
            setBo.setScaleType(assessForm.getString("scaletype"));
        }
        return setBo;
    }

    /** The name of the level (by its seq) of a performance level. */
    public String getMappingResultByMplop(long perfLevelId, String level) {
        DynamicObject perfLevel = new PerfLevelEntityService().loadSingle(perfLevelId);
        return perfLevel == null ? level : perfLevel.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> row.getString("seq").equals(level)).map(row -> row.getString("levelname")).findFirst().orElse(level);
    }

    /** The name of a summary level, by the summary level of the workflow, else of the form. */
    public String mplopMapping(long perfWorkflowId, long assessFormId, String level) {
        DynamicObject workflow = new HRBaseServiceHelper("epa_perfworkflow").queryOne(perfWorkflowId);
        long perfLevelId = workflow == null ? 0L : workflow.getLong("sumperflevel.id");
        if (perfLevelId == 0L) {
            DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormId);
            perfLevelId = assessForm == null ? 0L : assessForm.getLong("sumperflevel.id");
        }
        return getMappingResultByMplop(perfLevelId, level);
    }

    /** The performance summary calculation items of the object. */
    public DynamicObject[] queryMpResultByObjId(long evalObjId) {
        return new HRBaseServiceHelper("epa_mpcalcitem").loadDynamicObjectArray(new QFilter[]{new QFilter("evaobj", "=", evalObjId)});
    }

    public DynamicObject queryMpRuleByPkValue(Object ruleId) {
        return new HRBaseServiceHelper("epa_mpruleset").queryOne(ruleId);
    }

    // ---- flows, nodes, roles and tasks ----

    public DynamicObject queryFlowById(long perfWorkflowId) {
        return new HRBaseServiceHelper("epa_perfworkflow").queryOne(perfWorkflowId);
    }

    public DynamicObject[] queryFlowByPkValue(Set<?> workflowIds) {
        return new HRBaseServiceHelper("pbs_workflow").loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", new ArrayList<>(workflowIds))});
    }

    public DynamicObject queryFlowProcPkValue(Long flowProcId) {
        return new HRBaseServiceHelper("pbs_flowdefproc").queryOne(flowProcId);
    }

    /** The formulation flows of the activity's objects, with how many objects use each. */
    public Map<Object, Long> queryFormulateMonitorFlowsMap(Long activityId) {
        return Arrays.stream(evalObjService.queryOriginalArray("formulateflow", new QFilter[]{new QFilter("activity", "=", activityId),
            new QFilter("formulateflow", "!=", 0L)})).collect(Collectors.groupingBy(obj -> (Object) obj.getLong("formulateflow"), Collectors.counting()));
    }

    /** The activity's objects on a formulation flow, by the node definition their open tasks are at. */
    public Map<Long, List<DynamicObject>> queryFormulateEvaObjByFlow(long workflowId, Long activityId) {
        Map<Long, DynamicObject> evalObjs = Arrays.stream(evalObjService.loadDynamicObjectArray(new QFilter[]{
            new QFilter("activity", "=", activityId), new QFilter("formulateflow", "=", workflowId)}))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (a, b) -> a));
        Map<Long, List<DynamicObject>> byNode = new HashMap<>(16);
        for (DynamicObject task : openTasksOfObjects(new ArrayList<>(evalObjs.keySet()))) {
            List<DynamicObject> objs = byNode.computeIfAbsent(task.getLong("flowrunode.flownodedef.id"), node -> new ArrayList<>(8));
            DynamicObject evalObj = evalObjs.get(task.getLong("flowruproc.actevalobj"));
            if (evalObj != null && !objs.contains(evalObj)) {
                objs.add(evalObj);
            }
        }
        return byNode;
    }

    /** The node of the activity's time plan at that sequence number. */
    public Long getNodeIdByActIdAndIndex(Long activityId, Integer index) {
        DynamicObject activity = new AssessActivityEntityService().queryOne(activityId);
        return activity == null ? 0L : activity.getDynamicObjectCollection("timeplanentry").stream()
                .filter(row -> row.getInt("seq") == index).map(row -> row.getLong("activity.id")).findFirst().orElse(0L);
    }

    /** The type of the definition of each run node. */
    public Map<Long, Long> queryNodeDefById(Set<Long> runNodeIds) {
        return Arrays.stream(new FlowRuNodeEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", new ArrayList<>(runNodeIds))}))
                .collect(Collectors.toMap(node -> node.getLong("id"), node -> node.getLong("flownodedef.nodetype.id"), (a, b) -> a));
    }

    /** The run roles of a node definition (each with its role definition). */
    public DynamicObject[] queryRoleByNodeDefId(Long nodeDefId) {
        return new FlowRuRoleEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("flowrunode.flownodedef", "=", nodeDefId)});
    }

    public Map<Object, DynamicObject> getRoleMap(List<Long> runRoleIds) {
        return Arrays.stream(new FlowRuRoleEntityService().loadDynamicObjectArray(runRoleIds.toArray()))
                .collect(Collectors.toMap(role -> role.getPkValue(), Function.identity(), (a, b) -> a));
    }

    /** The object each run role evaluates. */
    public Map<Object, Long> getEvalObjMap(List<Long> runRoleIds) {
        return Arrays.stream(new FlowRuRoleEntityService().loadDynamicObjectArray(runRoleIds.toArray()))
                .collect(Collectors.toMap(role -> role.getPkValue(), role -> role.getLong("flowrunode.flowruproc.actevalobj"), (a, b) -> a));
    }

    /** Whether the roles have the same turnover order. */
    public boolean checkCommonSort(Set<Long> runRoleIds) {
        return Arrays.stream(new FlowRuRoleEntityService().loadDynamicObjectArray(runRoleIds.toArray()))
                .map(role -> role.getInt("turnoversort")).distinct().count() <= 1;
    }

    /** Role definitions by name or number ("name:", "number:" + text) for the roles given. */
    public Map<String, Set<Long>> queryNameOrNumRoleSetMap(List<?> roles) {
        Map<String, Set<Long>> map = new HashMap<>(16);
        for (DynamicObject role : new HRBaseServiceHelper("pbs_flowdefrole").loadDynamicObjectArray(new QFilter[]{
            new QFilter("id", "in", roles.stream().map(role -> role instanceof DynamicObject ? ((DynamicObject) role).getPkValue() : role)
                    .collect(Collectors.toList()))})) {
            map.computeIfAbsent("name:" + role.getString("rolename"), key -> new HashSet<>(4)).add(role.getLong("id"));
            map.computeIfAbsent("number:" + role.getString("number"), key -> new HashSet<>(4)).add(role.getLong("id"));
        }
        return map;
    }

    /**
     * The users set on the row the id names: the cross evaluators of an indicator relation
     * (epa_actevalobjind), the cooperators (handlers of the co-tasks) of a run task, or the
     * handlers of the tasks of a run role.
     */
    public List<DynamicObject> getEvaluatoies(Long rowId) {
        DynamicObject relation = objIndicatorService.queryOne(rowId);
        if (relation != null) {
            return relation.getDynamicObjectCollection("evaluaties").stream().map(user -> user.getDynamicObject("fbasedataid"))
                    .filter(user -> user != null).collect(Collectors.toList());
        }
        DynamicObject[] tasks = new FlowRuTaskEntityService().isExists(rowId) ? coTasks(Collections.singletonList(rowId))
                : new FlowRuTaskEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("flowrurole", "=", rowId),
                    new QFilter("iscotask", "=", Boolean.FALSE)});
        return Arrays.stream(tasks).map(task -> task.getDynamicObject("handler")).filter(user -> user != null)
                .collect(Collectors.toList());
    }

    public DynamicObject[] queryTaskById(List<Object> taskIds) {
        return new FlowRuTaskEntityService().loadDynamicObjectArray(taskIds.toArray());
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return detailDomainService.queryTasks(taskIds);
    }

    /** For each run process, the handlers of its open tasks. */
    public Map<Long, String> getFlowInfo(List<Long> procIds) {
        return handlerNames(new FlowRuTaskEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("flowruproc", "in", procIds),
            new QFilter("taskstatus", "in", ActEvalObjDetailDomainService.OPEN_TASK)}), "flowruproc.id");
    }

    /** For each object, the handlers of the open tasks of its flow. */
    public Map<Long, String> getObjFlowInfo(List<Long> evalObjIds) {
        return handlerNames(openTasksOfObjects(evalObjIds).toArray(new DynamicObject[0]), "flowruproc.actevalobj");
    }

    /** For each object, the roles its open tasks are at. */
    public Map<Long, String> queryEvalObjRoleInfo(List<Long> evalObjIds) {
        Map<Long, String> roles = new HashMap<>(16);
        openTasksOfObjects(evalObjIds).stream().collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")))
                .forEach((objId, tasks) -> roles.put(objId, tasks.stream().map(task -> task.getString("flowrurole.flowdefrole.rolename"))
                        .distinct().collect(Collectors.joining("、"))));
        return roles;
    }

    /** For each task, the names of its co-organizers (handlers of its co-tasks). */
    public Map<Long, String> getTasksCooperator(List<Long> taskIds) {
        return handlerNames(coTasks(taskIds), "hosttask.id");
    }

    /** For each task, the users of its co-tasks. */
    public Map<Long, List<Long>> getTaskCooperatorIds(List<Long> taskIds) {
        return Arrays.stream(coTasks(taskIds)).collect(Collectors.groupingBy(task -> task.getLong("hosttask.id"),
                Collectors.mapping(task -> task.getLong("handler.id"), Collectors.toList())));
    }

    /**
     * Adjusts the co-organizers of each task to the users given: a co-task per user that has none
     * yet, and the co-tasks of the users left out expire. Code 1, refusing none (an empty message
     * map by task and user).
     */
    public CommonResultBo setCooperator(Map<Long, List<Long>> cooperatorMap, FlowCooperatorEnum cooperatorType) {
        FlowRuTaskEntityService taskService = new FlowRuTaskEntityService();
        Map<Long, List<Long>> existing = getTaskCooperatorIds(new ArrayList<>(cooperatorMap.keySet()));
        List<DynamicObject> coTasks = new ArrayList<>(16);
        for (DynamicObject coTask : coTasks(new ArrayList<>(cooperatorMap.keySet()))) {
            if (!cooperatorMap.get(coTask.getLong("hosttask.id")).contains(coTask.getLong("handler.id"))) {
                coTask.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                coTasks.add(coTask);
            }
        }
        for (DynamicObject task : detailDomainService.queryTasks(new ArrayList<>(cooperatorMap.keySet()))) {
            for (Long userId : cooperatorMap.get(task.getLong("id"))) {
                if (existing.getOrDefault(task.getLong("id"), Collections.emptyList()).contains(userId)) {
                    continue;
                }
                DynamicObject coTask = taskService.generateEmptyDynamicObject();
                for (String field : new String[]{"activity", "flowruproc", "flowrunode", "flowrurole", "taskstatus", "batchtask"}) {
                    coTask.set(field, task.get(field));
                }
                coTask.set("handler", userId);
                coTask.set("iscotask", Boolean.TRUE);
                coTask.set("hosttask", task.getLong("id"));
                coTask.set("cooperatortype", cooperatorType.getCode());
                coTasks.add(coTask);
            }
        }
        taskService.save(coTasks.toArray(new DynamicObject[0]));
        CommonResultBo result = new CommonResultBo();
        result.setCode(1);
        result.setErroMsgMap(new HashMap<>(0));
        return result;
    }

    /** The co-tasks of the tasks are no longer valid: their co-organizers are removed. Returns how many. */
    public int deleteCooperator(List<Long> taskIds) {
        DynamicObject[] coTasks = coTasks(taskIds);
        Date now = new Date();
        for (DynamicObject coTask : coTasks) {
            coTask.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            coTask.set("updatestatustime", now);
        }
        new FlowRuTaskEntityService().save(coTasks);
        return coTasks.length;
    }

    /** The objects of the tasks' flows that were evaluated are evaluating again (a task of theirs went back). */
    public void reopenEvaluatedObjs(List<Long> taskIds) {
        List<Long> evalObjIds = Arrays.stream(detailDomainService.queryTasks(taskIds))
                .map(task -> task.getLong("flowruproc.actevalobj")).distinct().collect(Collectors.toList());
        DynamicObject[] evalObjs = Arrays.stream(evalObjService.loadDynamicObjectArray(evalObjIds.toArray()))
                .filter(obj -> obj.getLong("assessnode.id") == AssessNodeStatusEnum.EVALUATED.getNodeId()
                        && AssessNodeStatusEnum.EVALUATED.getStatus().equals(obj.getString("nodestatus")))
                .toArray(DynamicObject[]::new);
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
            evalObj.set("modifytime", new Date());
        }
        evalObjService.save(evalObjs);
    }

    /**
     * Hands each task to the users: the first takes it over, each other user without a task in the
     * task's role gets a task like it.
     */
    public void adjustTaskHandler(List<Long> taskIds, List<Long> userIds) {
        FlowRuTaskEntityService taskService = new FlowRuTaskEntityService();
        List<DynamicObject> tasks = new ArrayList<>(16);
        Map<Long, Set<Long>> handlersByRole = new HashMap<>(16);
        for (DynamicObject task : detailDomainService.queryTasks(taskIds)) {
            Set<Long> roleHandlers = handlersByRole.computeIfAbsent(task.getLong("flowrurole.id"), roleId -> handlerTasksOfRole(roleId).stream()
                    .map(roleTask -> roleTask.getLong("handler.id")).collect(Collectors.toCollection(HashSet::new)));
            task.set("handler", userIds.get(0));
            tasks.add(task);
            for (Long userId : userIds.subList(1, userIds.size())) {
                if (roleHandlers.add(userId)) {
                    tasks.add(newTask(task.getLong("flowrurole.id"), task.get("activity.id"), task.getLong("flowruproc.id"),
                            task.getLong("flowrunode.id"), userId, task.getString("taskstatus")));
                }
            }
        }
        taskService.save(tasks.toArray(new DynamicObject[0]));
    }

    /**
     * Makes the users the handlers of each run role: a user without a task in it gets one (not
     * active until the role runs, else waiting); the tasks of other users are dropped, or expire
     * once the role has run.
     */
    public void setRoleHandler(List<Long> roleIds, List<Long> userIds) {
        FlowRuTaskEntityService taskService = new FlowRuTaskEntityService();
        List<DynamicObject> tasks = new ArrayList<>(16);
        List<Object> dropped = new ArrayList<>(16);
        for (DynamicObject role : new FlowRuRoleEntityService().loadDynamicObjectArray(roleIds.toArray())) {
            boolean active = !FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(role.getString("rolestatus"));
            Set<Long> kept = new HashSet<>(8);
            for (DynamicObject task : handlerTasksOfRole(role.getLong("id"))) {
                if (userIds.contains(task.getLong("handler.id"))) {
                    kept.add(task.getLong("handler.id"));
                } else if (active) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    tasks.add(task);
                } else {
                    dropped.add(task.getPkValue());
                }
            }
            for (Long userId : userIds) {
                if (kept.add(userId)) {
                    tasks.add(newTask(role.getLong("id"), role.get("flowrunode.flowruproc.activity"), role.getLong("flowrunode.flowruproc.id"),
                            role.getLong("flowrunode.id"), userId, active ? FlowRuTaskStatusEnum.WAITING.getCode()
                                    : FlowRuTaskStatusEnum.NOT_ACTIVE.getCode()));
                }
            }
        }
        taskService.deleteByFilter(new QFilter[]{new QFilter("id", "in", dropped)});
        taskService.save(tasks.toArray(new DynamicObject[0]));
    }

    /** Messages for the evaluation tasks that cannot be returned: not open or on the first node. */
    public List<String> validateTaskOfReturnEval(List<Object> taskIds) {
        return validateReturn(taskIds);
    }

    public List<String> validateTaskOfReturnFormulate(List<Object> taskIds) {
        return validateReturn(taskIds);
    }

    private List<String> validateReturn(List<Object> taskIds) {
        List<String> messages = new ArrayList<>(4);
        FlowRunSupDomainService supService = new FlowRunSupDomainService();
        for (DynamicObject task : queryTaskById(taskIds)) {
            String name = task.getString("flowruproc.actevalobj.perffile.name");
            if (!ActEvalObjDetailDomainService.OPEN_TASK.contains(task.getString("taskstatus"))) {
                messages.add(ResManager.loadKDString("{0}：任务已处理或已失效，不能退回。", "ActEvalObjManageApplicationService_1",
                        "opmc-epa-business", new Object[]{name}));
            } else if (supService.queryIsFirstNode(task.getLong("id"))) {
                messages.add(ResManager.loadKDString("{0}：任务在第一个节点，不能退回。", "ActEvalObjManageApplicationService_2",
                        "opmc-epa-business", new Object[]{name}));
            }
        }
        return messages;
    }

    /** Urges the handlers of the open tasks of the objects. */
    public PushResultBo pushByObjIds(List<Long> evalObjIds, Long activityId) {
        return push(evalObjIds.size(), openTasksOfObjects(evalObjIds), activityId);
    }

    /** Urges the handlers of the open interview tasks of the interview objects. */
    public PushResultBo pushByInterObjIds(List<Long> interObjIds, Long activityId) {
        List<Long> procIds = Arrays.stream(new HRBaseServiceHelper("epa_interobj").queryOriginalArray("interflowins",
                new QFilter[]{new QFilter("id", "in", interObjIds)})).map(obj -> obj.getLong("interflowins")).collect(Collectors.toList());
        return push(interObjIds.size(), Arrays.asList(new FlowRuTaskEntityService().loadDynamicObjectArray(new QFilter[]{
            new QFilter("flowruproc", "in", procIds), new QFilter("taskstatus", "in", ActEvalObjDetailDomainService.OPEN_TASK)})), activityId);
    }

    /** Urges the handlers of those of the tasks that are open. */
    public PushResultBo pushByTaskIds(List<Long> taskIds) {
        List<DynamicObject> tasks = Arrays.stream(detailDomainService.queryTasks(taskIds))
                .filter(task -> ActEvalObjDetailDomainService.OPEN_TASK.contains(task.getString("taskstatus"))).collect(Collectors.toList());
        return push(taskIds.size(), tasks, tasks.isEmpty() ? null : tasks.get(0).getLong("activity.id"));
    }

    private PushResultBo push(int objCount, List<DynamicObject> tasks, Long activityId) {
        FlowHandlerDomainService handlerService = new FlowHandlerDomainService();
        MsgSendDomainService msgService = new MsgSendDomainService();
        long success = 0;
        List<String> failures = new ArrayList<>(4);
        for (DynamicObject task : tasks) {
            long userId = task.getLong("handler.id");
            if (!handlerService.queryUserIsEnable(userId)) {
                failures.add(ResManager.loadKDString("{0}：处理人已禁用。", "ActEvalObjManageApplicationService_3", "opmc-epa-business",
                        new Object[]{task.getString("handler.name")}));
                continue;
            }
            Map<String, String> urlParams = new HashMap<>(4);
            urlParams.put("taskId", String.valueOf(task.getLong("id")));
            urlParams.put("activity", String.valueOf(activityId));
            msgService.sendMessageWithUrl(0L, Collections.singletonList(userId), task, urlParams, "urge");
            success++;
        }
        return new PushResultBo(objCount, tasks.size(), success, failures.size(), String.join("\n", failures));
    }

    /** Which of the users may handle tasks: code "1", or "-1" with the reason. */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds) {
        Map<Long, Boolean> enabled = new FlowHandlerDomainService().batchQueryUserIsEnable(userIds);
        List<FlowCommonResultBo> results = new ArrayList<>(userIds.size());
        for (Long userId : userIds) {
            FlowCommonResultBo result = new FlowCommonResultBo();
            boolean valid = Boolean.TRUE.equals(enabled.get(userId));
            result.setCode(valid ? "1" : "-1");
            result.setMessage(valid ? "" : ResManager.loadKDString("所选人员没有可用的系统用户。", "ActEvalObjManageApplicationService_4",
                    "opmc-epa-business", new Object[0]));
            results.add(result);
        }
        return results;
    }

    /** The users of the persons of the employments. */
    @SuppressWarnings("unchecked")
    public List<Long> getUserIdsByDepempIds(List<Long> depempIds) {
        List<Long> personIds = Arrays.stream(new HRBaseServiceHelper("hrpi_depemp").queryOriginalArray("person",
                new QFilter[]{new QFilter("id", "in", depempIds)})).map(row -> row.getLong("person")).collect(Collectors.toList());
        Map<String, List<Long>> params = new HashMap<>(2);
        params.put("person", personIds);
        Map<Long, Map<String, Long>> data = (Map<Long, Map<String, Long>>) new HRPIPersonService().getUserIdByPersonInfo(params).get("data");
        return data == null ? new ArrayList<>(0) : data.values().stream().map(user -> user.get("user")).collect(Collectors.toList());
    }

    // ---- cross evaluation of indicators ----

    public DynamicObject[] queryRelationById(List<Object> relationIds) {
        return objIndicatorService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", relationIds)});
    }

    public DynamicObject[] loadTaskEntryDy(Long[] relationIds) {
        return objIndicatorService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(relationIds))});
    }

    /** The tasks the indicator relations are evaluated in. */
    public DynamicObject[] loadTaskByEntryId(Long[] relationIds) {
        List<Long> taskIds = Arrays.stream(loadTaskEntryDy(relationIds)).map(row -> row.getLong("rutask.id")).distinct().collect(Collectors.toList());
        return detailDomainService.queryTasks(taskIds);
    }

    /** The indicator relations, each with its object ("actevalobj") and person. */
    public DynamicObject[] queryActObjByCrossId(Object[] relationIds) {
        return queryRelationById(Arrays.asList(relationIds));
    }

    /** The indicators of the relations that pass the filters. */
    public List<Long> queryIndicatorByObject(List<QFilter> filters) {
        return Arrays.stream(objIndicatorService.queryOriginalArray("indicator", filters.toArray(new QFilter[0])))
                .map(row -> row.getLong("indicator")).distinct().collect(Collectors.toList());
    }

    public Map<Object, String> getIndicatorIdNameMap(List<Long> indicatorIds) {
        return Arrays.stream(objIndicatorService.queryOriginalArray("indicator,indctrname", new QFilter[]{new QFilter("indicator", "in", indicatorIds)}))
                .collect(Collectors.toMap(row -> (Object) row.getLong("indicator"), row -> row.getString("indctrname"), (a, b) -> a));
    }

    /** For each indicator relation, the names of its cross evaluators at the node definition. */
    public Map<Long, String> getEvaluatorMap(Long nodeDefId, Object[] relationIds) {
        Map<Long, String> evaluators = new HashMap<>(16);
        for (DynamicObject row : queryRelationById(Arrays.asList(relationIds))) {
            if (row.getLong("flownode.id") == nodeDefId || row.getLong("flownode") == nodeDefId) {
                evaluators.put(row.getLong("id"), row.getDynamicObjectCollection("evaluaties").stream()
                        .map(user -> user.getString("fbasedataid.name")).collect(Collectors.joining("、")));
            }
        }
        return evaluators;
    }

    /** The indicators of the activity's objects (at the node before, as it stands) that have cross evaluators at the node definition. */
    public List<Long> getIdsByIsSetted(Long activityId, Object flowId, String lastNodeStatus, Long lastNodeId, int lastIndex, Long nodeDefId) {
        QFilter objFilter = new QFilter("actevalobj.activity", "=", activityId).and("actevalobj.nodestatus", "=", lastNodeStatus)
                .and("actevalobj.assessnode", "=", lastNodeId).and("actevalobj.nodeindex", "=", lastIndex);
        return Arrays.stream(objIndicatorService.loadDynamicObjectArray(new QFilter[]{objFilter, new QFilter("flownode", "=", nodeDefId)}))
                .filter(row -> !row.getDynamicObjectCollection("evaluaties").isEmpty()).map(row -> row.getLong("indicator"))
                .distinct().collect(Collectors.toList());
    }

    /** For each cross evaluator's name and number at the node definition, the relations they evaluate. */
    public Map<String, Set<Long>> getAcrossIds(QFilter filter, Long nodeDefId) {
        Map<String, Set<Long>> across = new HashMap<>(16);
        for (DynamicObject row : objIndicatorService.loadDynamicObjectArray(new QFilter[]{filter, new QFilter("flownode", "=", nodeDefId)})) {
            for (DynamicObject user : row.getDynamicObjectCollection("evaluaties")) {
                across.computeIfAbsent(user.getString("fbasedataid.name"), key -> new HashSet<>(8)).add(row.getLong("id"));
                across.computeIfAbsent(user.getString("fbasedataid.number"), key -> new HashSet<>(8)).add(row.getLong("id"));
            }
        }
        return across;
    }

    /** For each task: the area and indicator it evaluates, its role's status and turnover order. */
    public Map<Long, TaskCrossBo> queryTaskCrossInfo(List<Object> taskIds) {
        Map<Long, List<DynamicObject>> indicatorsByTask = Arrays.stream(new FlowRuTaskIndEntryService().loadDynamicObjectArray(
                new QFilter[]{new QFilter("rutask", "in", taskIds)})).collect(Collectors.groupingBy(row -> row.getLong("rutask")));
        Map<Long, TaskCrossBo> info = new HashMap<>(16);
        for (DynamicObject task : queryTaskById(taskIds)) {
            List<DynamicObject> indicators = indicatorsByTask.getOrDefault(task.getLong("id"), Collections.emptyList());
            String areaNames = Arrays.stream(new HRBaseServiceHelper("epa_areareg").queryOriginalArray("name", new QFilter[]{new QFilter("id", "in",
                    indicators.stream().map(row -> row.getLong("arearegid")).collect(Collectors.toList()))}))
                    .map(area -> area.getString("name")).distinct().collect(Collectors.joining("、"));
            String indicatorNames = indicators.isEmpty() ? "" : getIndicatorIdNameMap(indicators.stream().map(row -> row.getLong("indicatorid"))
                    .collect(Collectors.toList())).values().stream().collect(Collectors.joining("、"));
            FlowRuRoleStatusEnum roleStatus = FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(task.getString("flowrurole.rolestatus"));
            info.put(task.getLong("id"), new TaskCrossBo(areaNames, indicatorNames, roleStatus == null ? "" : roleStatus.getText(),
                    task.getInt("flowrurole.turnoversort")));
        }
        return info;
    }

    // ---- helpers ----

    private List<DynamicObject> openTasksOfObjects(List<Long> evalObjIds) {
        List<Long> procIds = Arrays.stream(new FlowRuProcEntityService().query("id", new QFilter[]{new QFilter("actevalobj", "in", evalObjIds)}))
                .map(proc -> proc.getLong("id")).collect(Collectors.toList());
        return Arrays.asList(new FlowRuTaskEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("flowruproc", "in", procIds),
            new QFilter("taskstatus", "in", ActEvalObjDetailDomainService.OPEN_TASK), new QFilter("iscotask", "=", Boolean.FALSE)}));
    }

    /** The tasks of the run role's handlers (no co-tasks), but expired ones. */
    private static List<DynamicObject> handlerTasksOfRole(long roleId) {
        return Arrays.asList(new FlowRuTaskEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("flowrurole", "=", roleId),
            new QFilter("iscotask", "=", Boolean.FALSE), new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())}));
    }

    private static DynamicObject newTask(long roleId, Object activityId, long procId, long nodeId, Long userId, String status) {
        DynamicObject task = new FlowRuTaskEntityService().generateEmptyDynamicObject();
        task.set("activity", activityId);
        task.set("flowruproc", procId);
        task.set("flowrunode", nodeId);
        task.set("flowrurole", roleId);
        task.set("handler", userId);
        task.set("iscotask", Boolean.FALSE);
        task.set("taskstatus", status);
        return task;
    }

    private DynamicObject[] coTasks(List<Long> hostTaskIds) {
        return new FlowRuTaskEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("hosttask", "in", hostTaskIds),
            new QFilter("iscotask", "=", Boolean.TRUE), new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())});
    }

    private static Map<Long, String> handlerNames(DynamicObject[] tasks, String keyField) {
        Map<Long, String> names = new HashMap<>(16);
        Arrays.stream(tasks).collect(Collectors.groupingBy(task -> task.getLong(keyField))).forEach((key, group) ->
                names.put(key, group.stream().map(task -> task.getString("handler.name")).distinct().collect(Collectors.joining("、"))));
        return names;
    }

    /** The tasks are no longer valid (their handlers are removed from them): they expire, and so do their co-tasks. */
    public void deleteTaskHandler(List<Long> taskIds) {
        DynamicObject[] tasks = detailDomainService.queryTasks(taskIds);
        Date now = new Date();
        for (DynamicObject task : tasks) {
            task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            task.set("updatestatustime", now);
        }
        new FlowRuTaskEntityService().save(tasks);
        deleteCooperator(taskIds);
    }

    /** Adds the users to the handlers of each run role: a user without a task in it gets one, as setRoleHandler gives it. */
    public void addRoleHandler(List<Long> roleIds, List<Long> userIds) {
        for (Long roleId : roleIds) {
            Set<Long> handlers = handlerTasksOfRole(roleId).stream().map(task -> task.getLong("handler.id"))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            handlers.addAll(userIds);
            setRoleHandler(Collections.singletonList(roleId), new ArrayList<>(handlers));
        }
    }

    /**
     * Removes the cross evaluator of each indicator relation: the handler of its task evaluates the
     * indicator no longer (out of "evaluaties", the relation leaves the task, the task its indicator
     * row, whose id is the relation's); a task left with no indicator is no longer valid, nor are
     * its co-tasks.
     */
    public void deleteCrossEvaluator(List<Long> relationIds) {
        DynamicObject[] relations = queryRelationById(new ArrayList<>(relationIds));
        Set<Long> taskIds = new HashSet<>(8);
        for (DynamicObject relation : relations) {
            DynamicObject task = relation.getDynamicObject("rutask");
            if (task != null) {
                taskIds.add(task.getLong("id"));
                relation.getDynamicObjectCollection("evaluaties").removeIf(user -> user.getLong("fbasedataid.id") == task.getLong("handler.id"));
                relation.set("rutask", null);
            }
        }
        objIndicatorService.save(relations);
        FlowRuTaskIndEntryService entryService = new FlowRuTaskIndEntryService();
        entryService.deleteByFilter(new QFilter[]{new QFilter("id", "in", relationIds)});
        Set<Long> evaluating = Arrays.stream(entryService.queryOriginalArray("rutask", new QFilter[]{new QFilter("rutask", "in", taskIds)}))
                .map(row -> row.getLong("rutask")).collect(Collectors.toSet());
        taskIds.removeAll(evaluating);
        deleteTaskHandler(new ArrayList<>(taskIds));
    }
}

