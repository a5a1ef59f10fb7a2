/*
 * Application service of the evaluation of an object by a task: the task and its flow, the area
 * records the task writes (general, plus/minus, attached, summary and custom areas) and the
 * records of earlier roles carried over, the permissions of the task's node, and submitting.
 */
package kd.opmc.epa.business.application.service.evaluating;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.bill.OperationStatus;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * An instance holds only the three services below. Every other service and helper is created anew
 * on each call, so instances share nothing between them.
 */
public class ActEvalObjDetailApplicationService {

    /** The entity of the score adjustment records of summary scores. */
    public static final String ADJ_RECORD_ENTITY = "epa_evalmulti_adjdetail";

    /** The entity of the node scores of evaluation objects. */
    public static final String NODE_RESULT_ENTITY = "epa_objnoderesrecord";

    /**
     * These are the row fields that syncIndicatorInfo copies one to one from a record row onto the
     * matching indicator of the object. The score is not among them; it is copied separately, and
     * only for imported indicators.
     */
    private static final String[] SYNC_FIELDS = {"customfiled1", "customfiled2", "customfiled3", "customfiled4",
        "customfiled5", "qualityres", "finishdesc", "realfinishdate"};

    /**
     * Task queries, task checks, permissions and levels all go through this domain service, and
     * most methods here call it.
     */
    private final ActEvalObjDetailDomainService domainService = new ActEvalObjDetailDomainService();

    /**
     * Reads and writes summary records. Unlike recordService, which builds a new service on each
     * call, this one is kept for the whole instance.
     */
    private final ObjSumAreaRecordEntityService sumRecordService = new ObjSumAreaRecordEntityService();

    /**
     * Reads and writes custom area records, which are keyed by task and area configuration rather
     * than by area instance.
     */
    private final ObjCustomAreaInsEntityService customRecordService = new ObjCustomAreaInsEntityService();

    // ---- tasks and flow ----

    public DynamicObject queryTaskById(Long taskId) {
        // Delegates to the domain service. queryTaskInfo performs the same lookup.
        return domainService.queryTask(taskId);
    }

    /**
     * Delegates to the domain service. queryTaskInfos performs the same lookup.
     */
    public DynamicObject[] queryTaskById(List<Long> taskIds) {
        return domainService.queryTasks(taskIds);
    }

    /**
     * Same lookup as queryTaskById(Long).
     */
    public DynamicObject queryTaskInfo(Long taskId) {
        return domainService.queryTask(taskId);
    }

    /**
     * Same lookup as queryTaskById(List).
     */
    public DynamicObject[] queryTaskInfos(List<Long> taskIds) {
        return domainService.queryTasks(taskIds);
    }

    /** Per task: its process, node, role and the task itself, as the indicator rows it writes carry them. */
    public Map<Long, Map<String, Object>> queryTaskMap(List<Long> taskIds) {
        // The inner keys are the task field names of record rows, so splitByTask can copy each
        // entry onto a record as it is; it skips "handler". Tasks that cannot be loaded get no
        // entry.
        Map<Long, Map<String, Object>> taskMap = new HashMap<>(16);
        for (DynamicObject task : domainService.queryTasks(taskIds)) {
            Map<String, Object> info = new HashMap<>(8);
            info.put("flowrutask", task.getLong("id"));
            info.put("flowruproc", task.getLong("flowruproc.id"));
            info.put("flowrunode", task.getLong("flowrunode.id"));
            info.put("flowrurole", task.getLong("flowrurole.id"));
            info.put("handler", task.getLong("handler.id"));
            // Entries are keyed by task id. A task id listed twice produces the same entry and
            // simply overwrites it.
            taskMap.put(task.getLong("id"), info);
        }
        return taskMap;
    }

    /** The indicators each task evaluates. */
    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIds) {
        // Groups the indicator entries by their task, keeping every entry in load order. A task
        // with no entries is absent from the map, not mapped to an empty list.
        return Arrays.stream(new FlowRuTaskIndEntryService().loadDynamicObjectArray(new QFilter[]{new QFilter("rutask", "in", taskIds)}))
                .collect(Collectors.groupingBy(row -> row.getLong("rutask"), Collectors.mapping(row -> row.getLong("indicatorid"), Collectors.toList())));
    }

    public FlowRuTaskStatusEnum getTaskStatus(String taskId) {
        // A taskId that is not numeric text makes Long.valueOf throw. A task that cannot be loaded
        // gives null.
        DynamicObject task = domainService.queryTask(Long.valueOf(taskId));
        return task == null ? null : FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
    }

    /** The status of the first task that can no longer be handled, else the status of the first task. */
    public FlowRuTaskStatusEnum getTaskStatusForCheck(List<Long> taskIds) {
        // For example, if task A can still be handled and task B cannot, the result is B's status.
        // If all tasks are open, it is the first task's status. If no task loads, it is null.
        DynamicObject[] tasks = domainService.queryTasks(taskIds);
        return Arrays.stream(tasks).filter(task -> !ActEvalObjDetailDomainService.OPEN_TASK.contains(task.getString("taskstatus")))
                .findFirst().map(task -> FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus")))
                .orElse(tasks.length == 0 ? null : FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(tasks[0].getString("taskstatus")));
    }

    /** Each task with whether it can still be handled. */
    public List<Pair<Long, Boolean>> checkTaskStatusList(List<Long> taskIds) {
        // Only tasks that load are listed, so the list can be shorter than taskIds. The boolean is
        // membership of the task status in the domain service's OPEN_TASK set.
        return Arrays.stream(domainService.queryTasks(taskIds))
                .map(task -> new Pair<>(task.getLong("id"), ActEvalObjDetailDomainService.OPEN_TASK.contains(task.getString("taskstatus"))))
                .collect(Collectors.toList());
    }

    public Pair<Boolean, String> checkTaskInfo(Long taskId, String operation) {
        // The key tells whether the operation is allowed. The value is the message that
        // checkEvalTaskAndProcStatus throws when the key is false.
        return domainService.checkTask(taskId, operation);
    }

    /** Stops with a message when a task can no longer be handled or its process has ended. */
    public void checkEvalTaskAndProcStatus(List<Long> taskIds) {
        // Each task is checked in load order, and the first failure throws. Nothing is changed
        // before the throw, because this method only reads.
        for (DynamicObject task : domainService.queryTasks(taskIds)) {
            // The localized submit label is passed as the operation name for the domain check.
            Pair<Boolean, String> check = domainService.checkTask(task.getLong("id"),
                    ResManager.loadKDString("提交", "ActEvalObjDetailApplicationService_0", "opmc-epa-business", new Object[0]));
            if (!check.getKey()) {
                throw new KDBizException(check.getValue());
            }
            // The task check runs first, so a task that fails both checks reports the task message
            // rather than the process one.
            if ("40".equals(task.getString("flowruproc.procstatus"))) {
                throw new KDBizException(ResManager.loadKDString("评估流程已结束。", "ActEvalObjDetailApplicationService_1", "opmc-epa-business", new Object[0]));
            }
        }
    }

    /** Edit while the current user still has the task to do, view otherwise. */
    public OperationStatus getViewStatusOfTask(Long taskId) {
        // A task that cannot be loaded, is not in OPEN_TASK, or is handled by another user makes
        // the page read-only.
        DynamicObject task = domainService.queryTask(taskId);
        boolean editable = task != null && ActEvalObjDetailDomainService.OPEN_TASK.contains(task.getString("taskstatus"))
                && task.getLong("handler.id") == RequestContext.get().getCurrUserId();
        return editable ? OperationStatus.EDIT : OperationStatus.VIEW;
    }

    public void processTask(Long taskId) {
        // Wraps the single id in a list for the batch processing call.
        domainService.processTasks(Collections.singletonList(taskId));
    }

    public DynamicObject processTaskAndGetTask(long taskId) {
        // The task is queried only after processing, so the returned object reflects its state
        // after the call.
        domainService.processTasks(Collections.singletonList(taskId));
        return domainService.queryTask(taskId);
    }

    public boolean submitEvalTask(String taskId) {
        // Returns true when submitTasks returned at least one id for the single task.
        return !domainService.submitTasks(Collections.singletonList(Long.valueOf(taskId))).isEmpty();
    }

    /** Submits the task and the tasks merged with it: "submitSuccess" when all were, and "successTaskIds". */
    public Map<String, Object> submitEvalTask(String taskId, List<Long> mergeTaskIds) {
        // The set removes duplicates, so a taskId also listed among mergeTaskIds is submitted and
        // counted only once. mergeTaskIds must not be null.
        Set<Long> taskIds = new HashSet<>(mergeTaskIds);
        taskIds.add(Long.valueOf(taskId));
        List<Long> submitted = domainService.submitTasks(new ArrayList<>(taskIds));
        Map<String, Object> result = new HashMap<>(4);
        // For example, task 1 with merge list [1, 2] gives the set {1, 2}. If both are submitted,
        // submitSuccess is true; if only [1] comes back, it is false, and successTaskIds is [1].
        result.put("submitSuccess", submitted.size() == taskIds.size());
        result.put("successTaskIds", submitted);
        return result;
    }

    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParams) {
        // A new flow domain service is created for the call. The result reports the outcome of the
        // rollback to the caller.
        return new FlowRuSecondDomainService().rollbackToSpecifiedTask(rollbackParams);
    }

    public List<Map<String, Object>> getBatchTaskList(Long batchTaskId, QFilter filter) {
        // A new flow domain service is created for the call. The filter is passed through
        // unchanged.
        return new FlowRuSecondDomainService().getBatchTaskDetails(batchTaskId, filter);
    }

    public DynamicObject[] queryEvalTaskByProcId(long procId) {
        // Delegates to the domain service with the process id.
        return domainService.queryTasksOfProc(procId);
    }

    /** The other tasks of the task's process that have been handled. */
    public List<Long> queryEvalTaskIdsByTaskId(Long taskId) {
        // Keeps tasks of the process that are PROCESSED and are not co-tasks. The given task
        // itself is kept when it matches. A task that cannot be loaded gives an empty list.
        DynamicObject task = domainService.queryTask(taskId);
        return task == null ? new ArrayList<>(0) : Arrays.stream(domainService.queryTasksOfProc(task.getLong("flowruproc.id")))
                .filter(t -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(t.getString("taskstatus")) && !t.getBoolean("iscotask"))
                .map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    /** The run node of the task. */
    public Long queryNodeId(Long taskId) {
        DynamicObject task = domainService.queryTask(taskId);
        // A task that cannot be loaded gives 0, not null.
        return task == null ? 0L : task.getLong("flowrunode.id");
    }

    public DynamicObject queryFlowDefNodeIdByruNodeId(Long runNodeId) {
        // Loads the run node record itself. Callers read the node definition from it.
        return new FlowRuNodeEntityService().queryOne(runNodeId);
    }

    /** Whether no role handled the process before the task's role. */
    public boolean isFirstNodeAndRole(Long taskId) {
        // A null from queryPreRoleLastTask means the domain service found no task of an earlier
        // role.
        return domainService.queryPreRoleLastTask(taskId, null, false) == null;
    }

    /** Whether the last task of the role before the task's role was on a cross-evaluation node. */
    public boolean isCrossNodeOfPreRole(Long taskId) {
        // Returns false when there is no earlier task or when that task cannot be loaded.
        Long preTaskId = domainService.queryPreRoleLastTask(taskId, null, false);
        DynamicObject preTask = preTaskId == null ? null : domainService.queryTask(preTaskId);
        return preTask != null && preTask.getBoolean("flowrunode.iscrossnode");
    }

    public Long queryPreRoleOfNoCrossLastTask(Long taskId) {
        // Same lookup as isFirstNodeAndRole, but with the third flag set to true.
        return domainService.queryPreRoleLastTask(taskId, null, true);
    }

    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        // Same lookup, restricted by the "isgradenext" field.
        return domainService.queryPreRoleLastTask(taskId, "isgradenext", false);
    }

    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        // Same lookup, restricted by the "isevaluate" field.
        return domainService.queryPreRoleLastTask(taskId, "isevaluate", false);
    }

    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        // Delegates to the domain service with the task id.
        return domainService.queryNodeRoleConfig(taskId);
    }

    /** Whether the task went through the flow operation (a rollback marks it). */
    public boolean judgeTaskIsExitTargetFlowOp(Long taskId, FLowOpEnum flowOp) {
        // Only ROLLBACK is recognized. Any other operation returns false whatever the task holds.
        DynamicObject task = domainService.queryTask(taskId);
        return task != null && flowOp == FLowOpEnum.ROLLBACK && task.getBoolean("isrollbacked");
    }

    /** The tasks are no longer marked as rolled back. */
    public void resetRollBackedMark(List<Long> taskIds) {
        // Tasks that cannot be loaded are skipped. Each task that loads is saved on its own
        // through the flow service.
        FlowRuSecondDomainService flowService = new FlowRuSecondDomainService();
        for (DynamicObject task : domainService.queryTasks(taskIds)) {
            task.set("isrollbacked", Boolean.FALSE);
            flowService.saveTask(task);
        }
    }

    /** The weight of the task in the total: node weight × role weight (both in %). */
    public BigDecimal queryTaskWeight(Long taskId) {
        // A task that cannot be loaded weighs 0.
        DynamicObject task = domainService.queryTask(taskId);
        if (task == null) {
            return BigDecimal.ZERO;
        }
        // A missing node weight or role weight counts as 0, which makes the whole weight 0.
        BigDecimal nodeWeight = task.getBigDecimal("flowrunode.nodeweight") == null ? BigDecimal.ZERO : task.getBigDecimal("flowrunode.nodeweight");
        BigDecimal roleWeight = task.getBigDecimal("flowrurole.roleweight") == null ? BigDecimal.ZERO : task.getBigDecimal("flowrurole.roleweight");
        // The product of two percentages is divided by 100 and kept at four decimals, rounded half
        // up. For example, node 50 and role 40 give 2000 / 100 = 20.0000.
        return nodeWeight.multiply(roleWeight).divide(new BigDecimal(100), 4, BigDecimal.ROUND_HALF_UP);
    }

    // ---- activity, form and levels ----

    public DynamicObject queryActivityById(Long activityId) {
        // Loads the activity by its id.
        return new AssessActivityEntityService().queryOne(activityId);
    }

    public DynamicObject queryAssessForm(Long assessFormId) {
        // Loads the form by its primary key.
        return new AssessFormEntityService().queryAssessFormByPk(assessFormId);
    }

    public DynamicObject queryExecuteAssessForm(Long assessFormId) {
        // Same lookup as queryAssessForm.
        return new AssessFormEntityService().queryAssessFormByPk(assessFormId);
    }

    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        // The domain service resolves the form through the task.
        return domainService.queryAssessFormOfTask(taskId);
    }

    public Long queryExecuteSchemeByActivityID(Long activityId) {
        // Loads only the executescheme field. A missing activity gives 0.
        DynamicObject activity = new AssessActivityEntityService().queryOne("executescheme", activityId);
        return activity == null ? 0L : activity.getLong("executescheme.id");
    }

    public DynamicObject queryExecuteScheme(Long executeSchemeId) {
        // Loads the execution scheme by its id.
        return new HRBaseServiceHelper("epa_executescheme").queryOne(executeSchemeId);
    }

    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        // Loads the score system by its id.
        return new HRBaseServiceHelper("hbss_scoresystem").queryOne(scoreSystemId);
    }

    public DynamicObject querySumConfInfoById(Long sumConfId) {
        // Loads the summary configuration by its id.
        return new HRBaseServiceHelper("epa_sumconf").queryOne(sumConfId);
    }

    public String calculateLevel(Long assessFormId, BigDecimal score) {
        // The level is worked out by the domain service from the form and the score.
        return domainService.calculateLevel(assessFormId, score);
    }

    public Map<String, BigDecimal> getScoreRangeMap(Long evalObjId) {
        // The range map of the object comes from the domain service.
        return domainService.queryScoreRange(evalObjId);
    }

    public List<ComboItem> queryPerfLevelItemByLevel(Long perfLevelId) {
        // Delegates to the domain service with the performance level id.
        return domainService.queryPerfLevelItems(perfLevelId);
    }

    /** The levels of the summary performance level of the assessment form. */
    public List<ComboItem> queryPerfLevelItemByRule(Long assessFormId) {
        // A form that cannot be loaded gives an empty list. Otherwise its sumperflevel id is used.
        DynamicObject assessForm = queryAssessForm(assessFormId);
        return assessForm == null ? new ArrayList<>(0) : domainService.queryPerfLevelItems(assessForm.getLong("sumperflevel.id"));
    }

    /** Per scoring option scheme: its options, each a "score" and its "name". */
    public Map<Long, List<Map<String, Object>>> getIntervalScoreData(List<Long> intervalIds) {
        // Schemes that do not load are absent from the map. A scheme with no options maps to an
        // empty list.
        Map<Long, List<Map<String, Object>>> data = new HashMap<>(16);
        for (DynamicObject interval : new HRBaseServiceHelper("hbss_scoreinterval").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", intervalIds)})) {
            List<Map<String, Object>> items = new ArrayList<>(8);
            // Options keep the order of the scheme's entry rows.
            for (DynamicObject option : interval.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> item = new HashMap<>(4);
                item.put("score", option.getBigDecimal("score"));
                item.put("name", option.getString("name"));
                items.add(item);
            }
            data.put(interval.getLong("id"), items);
        }
        return data;
    }

    /**
     * The imported indicator scores of the object's general areas: their indicator scores
     * ("inputIndicatorScore"), the imported scores ("inputIndSumScore"), the scores of their areas
     * ("maxScoreWithArea") and the adjustment allowed there ("adjustScoreMax"); empty without imports.
     */
    public Map<String, BigDecimal> getInputScoreMap(Long evalObjId) {
        // An object that cannot be loaded gives an empty map.
        Map<String, BigDecimal> result = new HashMap<>(8);
        DynamicObject evalObj = new ActivityEvaluationObjectEntityService().queryOne(evalObjId);
        if (evalObj == null) {
            return result;
        }
        // The running totals, by index: 0 is indicator score, 1 is imported score (iecs), 2 is
        // area score, 3 is upper score of the area configuration.
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
            // Only areas registered as the general area load an instance. Any other area gets null
            // and is skipped below.
            DynamicObject instance = AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(area.getLong("areareg.id"))
                    ? instanceService(AreaRegEnum.NORM_INDCTR_AREA).queryOne(area.getLong("areains")) : null;
            List<DynamicObject> imported = instance == null ? new ArrayList<>(0) : instance.getDynamicObjectCollection("entryentity")
                    .stream().filter(ind -> ind.getBoolean("isimport")).collect(Collectors.toList());
            // An area with no imported indicators adds nothing, not even its area score or upper
            // score.
            if (imported.isEmpty()) {
                continue;
            }
            // Looks up the general area configuration of this area, from which its upper score is
            // taken.
            DynamicObject conf = new HRBaseServiceHelper("epa_normalconf").queryOne(area.getLong("areaconf"));
            sums[0] = sums[0].add(sum(imported, "indctrscore"));
            sums[1] = sums[1].add(sum(imported, "iecs"));
            // Null values count as 0, here and in the two sums above.
            sums[2] = sums[2].add(zero(instance.getBigDecimal("areascore")));
            sums[3] = sums[3].add(conf == null ? BigDecimal.ZERO : zero(conf.getBigDecimal("upperscore")));
        }
        // The keys are filled only when imported scores exist. Imports whose scores are all 0
        // therefore still give an empty map. For example, area A with imported scores 10 and 20,
        // iecs 8 and 18, area score 60 and upper score 5, plus area B without imports, gives 30,
        // 26, 60 and 5.
        if (sums[0].signum() != 0 || sums[1].signum() != 0) {
            result.put("inputIndicatorScore", sums[0]);
            result.put("inputIndSumScore", sums[1]);
            result.put("maxScoreWithArea", sums[2]);
            result.put("adjustScoreMax", sums[3]);
        }
        return result;
    }

    // ---- permissions ----

    public ContentAreaEntry queryAreaPerm(Long taskId, Long areaConfId) {
        // Delegates to the domain service with the task and area configuration.
        return domainService.queryAreaPerm(taskId, areaConfId);
    }

    public Map<String, Object> queryCustomAreaPerm(Long taskId, Long areaConfId) {
        // Delegates to the domain service with the task and area configuration.
        return domainService.queryCustomAreaPerm(taskId, areaConfId);
    }

    /** The area and field permissions of the node definition in the activity's dynamic permission. */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew(Long dynamicPermissionId, long flowNodeDefId) {
        // One DTO is built per area permission, in the order the domain service returns them.
        List<ContentAreaEntryEvaDto> dtos = new ArrayList<>(8);
        for (ContentAreaEntry area : domainService.queryNodeAreaPerm(dynamicPermissionId, flowNodeDefId)) {
            ContentAreaEntryEvaDto dto = new ContentAreaEntryEvaDto();
            dto.setAreaPageInsId(area.getAreapageInsId());
            dto.setAreaDisplayItem(area.getAreaDisplay());
            dto.setAreaModifyItem(area.getAreaModify());
            List<ContentFieldEntryEvaDto> fields = new ArrayList<>(8);
            // Null field entries are treated as an empty list, so the DTO gets an empty field
            // list.
            for (ContentFieldEntry field : area.getFieldEntries() == null ? new ArrayList<ContentFieldEntry>(0) : area.getFieldEntries()) {
                ContentFieldEntryEvaDto fieldDto = new ContentFieldEntryEvaDto();
                fieldDto.setAreaFieldId(field.getAreaFieldId());
                fieldDto.setFieldDisplayItem(field.getFieldDisplay());
                fieldDto.setFieldModifyItem(field.getFieldModify());
                fieldDto.setFieldMustInputItem(field.getFieldMustInput());
                fields.add(fieldDto);
            }
            dto.setContentfieldentry(fields);
            dtos.add(dto);
        }
        return dtos;
    }

    public Map<String, Object> queryProcessPermSettingScopeNew(Long dynamicPermissionId, long flowNodeDefId) {
        // Delegates to the domain service with the permission and node definition.
        return domainService.queryNodeScope(dynamicPermissionId, flowNodeDefId);
    }

    /** What the task's node shows of scores, with the task's node index, role and role order. */
    public Map<String, Object> queryPermissionConfig(Long taskId) {
        DynamicObject task = domainService.queryTask(taskId);
        // A task that cannot be loaded gives an empty map without the three task keys. Otherwise
        // the scope map from the domain service is extended in place.
        Map<String, Object> config = task == null ? new HashMap<>(8) : domainService.queryTaskScope(task);
        if (task != null) {
            config.put("flowrunodeIndex", task.getInt("flowrunode.index"));
            config.put("turnoversort", task.getInt("flowrurole.turnoversort"));
            config.put("flowruroleId", task.getLong("flowrurole.id"));
        }
        return config;
    }

    /** For the node definition of each task, what it shows of scores (anonymity included). */
    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIds) {
        // The result is keyed by node definition id, not by task id.
        Map<Long, Object> scopes = new HashMap<>(16);
        for (DynamicObject task : domainService.queryTasks(taskIds)) {
            // Only the first task of each node definition computes the scope, and later tasks of
            // the same definition reuse it. queryTaskScope therefore runs once per definition.
            scopes.computeIfAbsent(task.getLong("flowrunode.flownodedef.id"), nodeId -> domainService.queryTaskScope(task));
        }
        return scopes;
    }

    // ---- indicators ----

    public DynamicObject[] queryGenInstance(Set<Long> instanceIds) {
        // Loads the general area instances with the given ids.
        return instanceService(AreaRegEnum.NORM_INDCTR_AREA).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", instanceIds)});
    }

    /** The indicators of an area instance of the object. */
    public DynamicObject[] queryIndicator(Long areaInstanceId, AreaRegEnum areaReg) {
        // The instance entity depends on the area kind. A missing instance gives an empty array,
        // and indicators keep their entry order.
        DynamicObject instance = instanceService(areaReg).queryOne(areaInstanceId);
        return instance == null ? new DynamicObject[0] : instance.getDynamicObjectCollection("entryentity").toArray(new DynamicObject[0]);
    }

    /** The indicators of an area instance; on a cross-evaluation only those of the task. */
    public DynamicObject[] queryIndicator(Long areaInstanceId, AreaRegEnum areaReg, boolean isCrossEval, List<Long> crossIndicatorIds) {
        // Without a cross-evaluation every indicator is kept. With one, only the ids listed are
        // kept, and a null list keeps none.
        return Arrays.stream(queryIndicator(areaInstanceId, areaReg))
                .filter(ind -> !isCrossEval || crossIndicatorIds != null && crossIndicatorIds.contains(ind.getLong("id")))
                .toArray(DynamicObject[]::new);
    }

    /** The imported indicators of a general area instance. */
    public DynamicObject[] queryIndicatorForGen(Long areaInstanceId) {
        // Keeps only the entries flagged isimport.
        return Arrays.stream(queryIndicator(areaInstanceId, AreaRegEnum.NORM_INDCTR_AREA)).filter(ind -> ind.getBoolean("isimport"))
                .toArray(DynamicObject[]::new);
    }

    public DynamicObject queryIndicatorById(Long indicatorId, AreaRegEnum areaReg) {
        // Loads each instance containing the indicator, then searches its entries for that id. The
        // result is null when none is found.
        return Arrays.stream(instanceService(areaReg).loadDynamicObjectArray(new QFilter[]{new QFilter("entryentity.id", "=", indicatorId)}))
                .flatMap(instance -> instance.getDynamicObjectCollection("entryentity").stream())
                .filter(ind -> ind.getLong("id") == indicatorId).findFirst().orElse(null);
    }

    /** Whether the area instance has indicators (on a cross-evaluation, indicators of the task). */
    public boolean queryObjIndicatorAreaEntry(Long areaRegId, Long areaInstanceId, Boolean isCrossEval, Map<Long, List<Long>> areaIndicatorMap) {
        // Unknown areas and custom areas return true without loading anything.
        AreaRegEnum areaReg = AreaRegEnum.get(areaRegId);
        if (areaReg == null || areaReg == AreaRegEnum.CUSTOM_AREA) {
            return true;
        }
        // The list is looked up with valueOf, so a map whose keys arrived as text still matches
        // the instance id.
        List<Long> crossIndicators = Boolean.TRUE.equals(isCrossEval) ? valueOf(areaIndicatorMap, areaInstanceId) : null;
        return queryIndicator(areaInstanceId, areaReg, Boolean.TRUE.equals(isCrossEval), crossIndicators).length > 0;
    }

    /** Writes the indicator contents of the record rows back to the object's indicators; imported ones get the score. */
    public void syncIndicatorInfo(DynamicObjectCollection recordEntries, AreaRegEnum areaReg, List<Long> importIndicators) {
        // When several rows carry the same indicator, the last row wins.
        Map<Long, DynamicObject> entryByIndicator = recordEntries.stream()
                .collect(Collectors.toMap(entry -> entry.getLong("indicator.id"), Function.identity(), (a, b) -> b));
        HRBaseServiceHelper service = instanceService(areaReg);
        // Loads only instances holding at least one of the recorded indicators. Indicators without
        // a row are left unchanged.
        for (DynamicObject instance : service.loadDynamicObjectArray(new QFilter[]{
            new QFilter("entryentity.id", "in", new ArrayList<>(entryByIndicator.keySet()))})) {
            for (DynamicObject indicator : instance.getDynamicObjectCollection("entryentity")) {
                DynamicObject entry = entryByIndicator.get(indicator.getLong("id"));
                if (entry != null) {
                    Arrays.stream(SYNC_FIELDS).forEach(field -> indicator.set(field, entry.get(field)));
                    // A null importIndicators list copies no scores. The row's soe goes into the
                    // indicator's iecs.
                    if (importIndicators != null && importIndicators.contains(indicator.getLong("id"))) {
                        indicator.set("iecs", entry.get("soe"));
                    }
                }
            }
            // The whole instance is updated, once per instance, after all its indicators are set.
            service.updateOne(instance);
        }
    }

    // ---- area records ----

    /** For each area record of the task: task id + area instance id to the record id. */
    public Map<String, Object> queryAreaEvalRecord(Long taskId) {
        // Only the general, plus/minus and attached areas are read. Custom and summary records are
        // not in this map.
        Map<String, Object> records = new HashMap<>(16);
        for (AreaRegEnum areaReg : new AreaRegEnum[]{AreaRegEnum.NORM_INDCTR_AREA, AreaRegEnum.PLUS_MINUS_AREA, AreaRegEnum.ATTACH_AREA}) {
            for (DynamicObject record : recordsOfTasks(areaReg, Collections.singletonList(taskId))) {
                // The key joins the two ids with no separator: task 12 and area 345 give "12345".
                // Records load oldest first, so for a repeated key the last modified record wins.
                records.put(taskId + "" + record.getLong("area"), record.getPkValue());
            }
        }
        return records;
    }

    /** The record ids of the task by area: "GEN_AREA_", "ADD_SUBAREA_", "ATTACH_AREA_" + area instance, "CUSTOM_AREA_" + configuration, "SUM_AREA_" + task. */
    public Map<String, Object> queryAreaEvalRecordId(Long taskId) {
        // The prefixes and areas arrays are paired by index, so their orders must stay aligned.
        Map<String, Object> records = new HashMap<>(16);
        String[] prefixes = {"GEN_AREA_", "ADD_SUBAREA_", "ATTACH_AREA_"};
        AreaRegEnum[] areas = {AreaRegEnum.NORM_INDCTR_AREA, AreaRegEnum.PLUS_MINUS_AREA, AreaRegEnum.ATTACH_AREA};
        for (int i = 0; i < areas.length; i++) {
            for (DynamicObject record : recordsOfTasks(areas[i], Collections.singletonList(taskId))) {
                records.put(prefixes[i] + record.getLong("area"), record.getPkValue());
            }
        }
        // Custom records are keyed by their area configuration, not by area instance, and load
        // without a sort.
        for (DynamicObject record : customRecordService.loadDynamicObjectArray(taskFilter(Collections.singletonList(taskId)))) {
            records.put("CUSTOM_AREA_" + record.getLong("areaconf"), record.getPkValue());
        }
        // A task without a summary record adds no "SUM_AREA_" key.
        DynamicObject sumRecord = domainService.querySumRecordOfTask(taskId);
        if (sumRecord != null) {
            records.put("SUM_AREA_" + taskId, sumRecord.getPkValue());
        }
        return records;
    }

    /**
     * A message naming the scored areas of the object the tasks have not evaluated (and, when asked,
     * a missing summary), or null when all are.
     */
    public String checkAreaRecord(long evalObjId, List<Long> taskIds, boolean checkSum) {
        // An object that cannot be loaded skips the area loop, and only the summary check remains.
        DynamicObject evalObj = new ActivityEvaluationObjectEntityService().queryOne(evalObjId);
        List<String> missing = new ArrayList<>(4);
        for (DynamicObject area : evalObj == null ? new ArrayList<DynamicObject>(0) : evalObj.getDynamicObjectCollection("areaentry")) {
            AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id"));
            // Only general and plus/minus areas are required. Attached and custom areas are never
            // reported.
            if (areaReg != AreaRegEnum.NORM_INDCTR_AREA && areaReg != AreaRegEnum.PLUS_MINUS_AREA) {
                continue;
            }
            // Collects the tasks that have a record for this area instance.
            Set<Long> recordTasks = Arrays.stream(recordsOfTasks(areaReg, taskIds)).filter(rec -> rec.getLong("area") == area.getLong("areains"))
                    .map(rec -> rec.getLong("flowrutask")).collect(Collectors.toSet());
            // An area counts as missing when some task has no record for it and the instance has
            // indicators. An area without indicators never blocks.
            if (!recordTasks.containsAll(taskIds) && queryIndicator(area.getLong("areains"), areaReg).length > 0) {
                DynamicObject conf = new HRBaseServiceHelper(areaReg == AreaRegEnum.NORM_INDCTR_AREA ? "epa_normalconf" : "epa_plusminusconf")
                        .queryOne(area.getLong("areaconf"));
                // The configuration's custom area name is used when it loads, otherwise the
                // instance id.
                missing.add(conf == null ? String.valueOf(area.getLong("areains")) : conf.getString("areacustname"));
            }
        }
        // With an empty taskIds list, containsAll is true and anyMatch is false, so the result is
        // null.
        if (checkSum && taskIds.stream().anyMatch(taskId -> domainService.querySumRecordOfTask(taskId) == null)) {
            missing.add(ResManager.loadKDString("汇总区", "ActEvalObjDetailApplicationService_2", "opmc-epa-business", new Object[0]));
        }
        // Missing names are joined with the enumeration comma into one localized message.
        return missing.isEmpty() ? null : ResManager.loadKDString("请先完成“{0}”的评估。", "ActEvalObjDetailApplicationService_3",
                "opmc-epa-business", new Object[]{String.join("、", missing)});
    }

    /** For each task, the indicators of the area that have a record row of the task. */
    public Map<Long, List<Long>> queryEvalRecord(AreaRegEnum areaReg, Long areaInstanceId, Map<Long, List<Long>> taskIndicatorMap) {
        Map<Long, List<Long>> recorded = new HashMap<>(16);
        // The keys are turned into Long through their text, because they may have come back from
        // JSON as text.
        List<Long> taskIds = taskIndicatorMap.keySet().stream().map(key -> Long.valueOf(String.valueOf(key))).collect(Collectors.toList());
        for (DynamicObject record : recordsOfTasks(areaReg, taskIds)) {
            // Records of other area instances are skipped.
            if (record.getLong("area") != areaInstanceId) {
                continue;
            }
            // A null indicator list keeps every row. A second record of the same task for the area
            // replaces the first.
            List<Long> indicators = valueOf(taskIndicatorMap, record.getLong("flowrutask"));
            recorded.put(record.getLong("flowrutask"), record.getDynamicObjectCollection("entryentity").stream()
                    .map(entry -> entry.getLong("indicator.id")).filter(id -> indicators == null || indicators.contains(id))
                    .collect(Collectors.toList()));
        }
        return recorded;
    }

    /** The record rows of the indicator, oldest first. */
    public DynamicObject[] queryEvalRecordByIndicator(Long indicatorId, AreaRegEnum areaReg) {
        // Passing null for tasks limits the rows to PROCESSED tasks. An indicator without rows
        // gives an empty array.
        List<DynamicObject> rows = indicatorRows(areaReg, Collections.singletonList(indicatorId), null).get(indicatorId);
        return rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]);
    }

    /** The latest record row of each indicator among the tasks' records. */
    public Map<Long, DynamicObject> queryEvalRecordByTaskIdsAndIndIds(AreaRegEnum areaReg, List<Long> taskIds, List<Long> indicatorIds) {
        Map<Long, DynamicObject> latest = new HashMap<>(16);
        // Each grouped list has at least one row, and rows follow the modify time of their
        // records, so the last row is the latest. No PROCESSED filter applies here, because tasks
        // are given.
        indicatorRows(areaReg, indicatorIds, taskIds).forEach((indicatorId, rows) -> latest.put(indicatorId, rows.get(rows.size() - 1)));
        return latest;
    }

    /** The record rows (each with its record's task, node and role) of each indicator from handled tasks, oldest first. */
    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHis(List<Long> indicatorIds, AreaRegEnum areaReg) {
        // Passes null tasks, so only rows from PROCESSED tasks are returned.
        return indicatorRows(areaReg, indicatorIds, null);
    }

    /** The record rows of each indicator, newest first. */
    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHisDesc(List<Long> indicatorIds, AreaRegEnum areaReg) {
        Map<Long, List<DynamicObject>> rows = indicatorRows(areaReg, indicatorIds, null);
        // Reverses each grouped list in place, turning oldest first into newest first.
        rows.values().forEach(Collections::reverse);
        return rows;
    }

    /** The record rows of each indicator in the task's process, co-tasks included, oldest first. */
    public Map<Long, List<DynamicObject>> queryIndEvalRecordWithCoTask(List<Long> indicatorIds, AreaRegEnum areaReg, long taskId) {
        // A task that cannot be loaded limits the rows to its own id.
        DynamicObject task = domainService.queryTask(taskId);
        List<Long> procTasks = task == null ? Collections.singletonList(taskId) : Arrays.stream(domainService.queryTasksOfProc(task.getLong("flowruproc.id")))
                .map(t -> t.getLong("id")).collect(Collectors.toList());
        // Because tasks are given, rows of open tasks are included as well.
        return indicatorRows(areaReg, indicatorIds, procTasks);
    }

    /** The record rows, by indicator, of the last task of the role before the task's role. */
    public Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaReg) {
        // rowsOfTask gives an empty map when no earlier task is found.
        return rowsOfTask(areaReg, domainService.queryPreRoleLastTask(taskId, null, false));
    }

    /** The record rows, by indicator, of the last task of the earlier role that evaluates. */
    public Map<Long, DynamicObject> queryIndicatorEvalScoreRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaReg) {
        // Same as above, with the earlier role restricted by "isevaluate".
        return rowsOfTask(areaReg, domainService.queryPreRoleLastTask(taskId, "isevaluate", false));
    }

    /** For the (first) task of the map, the earlier records of its indicators: texts and scores. */
    public IndicatorEvalRecordBo queryPreTaskCrossEvalRecord(Map<Long, List<Long>> taskIndicatorMap, AreaRegEnum areaReg) {
        // An empty map gives null rather than an empty record.
        if (taskIndicatorMap.isEmpty()) {
            return null;
        }
        // Only the first entry is used, and for a HashMap that is iteration order, not insertion
        // order.
        Map.Entry<Long, List<Long>> entry = taskIndicatorMap.entrySet().iterator().next();
        Long taskId = Long.valueOf(String.valueOf(entry.getKey()));
        Map<Long, DynamicObject> finish = queryIndicatorEvalRecordOfPreRoleLastTask(taskId, areaReg);
        Map<Long, DynamicObject> score = queryIndicatorEvalScoreRecordOfPreRoleLastTask(taskId, areaReg);
        List<Long> indicators = entry.getValue();
        if (indicators != null) {
            // Shrinks both maps to the task's indicators through their key sets. A null list
            // leaves them whole.
            finish.keySet().retainAll(indicators);
            score.keySet().retainAll(indicators);
        }
        return new IndicatorEvalRecordBo(finish, score);
    }

    /** Checks for each cross-evaluation task that its (merged) tasks scored all its indicators: "taskId" and "errorMsg". */
    public List<Map<String, Object>> batchCheckIndicatorOfCross(Map<Long, Long> taskObjMap, Map<Long, String> mergeTaskMap,
            Map<Long, List<Long>> taskIndicatorMap) {
        List<Map<String, Object>> errors = new ArrayList<>(4);
        for (Map.Entry<Long, Long> task : taskObjMap.entrySet()) {
            String merged = mergeTaskMap.get(task.getKey());
            // The merged tasks are a JSON array of ids. Without one, only the task itself is
            // checked.
            List<Long> taskIds = merged == null || merged.isEmpty() ? Collections.singletonList(task.getKey())
                    : JSON.parseArray(merged, Long.class);
            Set<Long> scored = Stream.of(AreaRegEnum.NORM_INDCTR_AREA, AreaRegEnum.PLUS_MINUS_AREA)
                    .flatMap(areaReg -> Arrays.stream(recordsOfTasks(areaReg, taskIds)))
                    .flatMap(record -> record.getDynamicObjectCollection("entryentity").stream())
                    .filter(row -> row.get("soe") != null || row.get("adjustval") != null).map(row -> row.getLong("indicator.id"))
                    .collect(Collectors.toSet());
            List<Long> indicators = valueOf(taskIndicatorMap, task.getKey());
            // A task absent from taskIndicatorMap is not checked.
            if (indicators != null && !scored.containsAll(indicators)) {
                DynamicObject evalObj = new ActivityEvaluationObjectEntityService().queryOne(task.getValue());
                Map<String, Object> error = new HashMap<>(4);
                error.put("taskId", task.getKey());
                // The object's perffile name prefixes the message. It is empty when the object
                // does not load.
                error.put("errorMsg", ResManager.loadKDString("{0}：存在未评分的指标。", "ActEvalObjDetailApplicationService_4",
                        "opmc-epa-business", new Object[]{evalObj == null ? "" : evalObj.getString("perffile.name")}));
                errors.add(error);
            }
        }
        return errors;
    }

    public boolean isExistsAreaRecordByTaskAndAreaId(Long taskId, Long areaInstanceId, Long areaRegId) {
        // Only the id field is queried, just to test for existence.
        return recordService(AreaRegEnum.get(areaRegId)).query("id", taskAreaFilter(taskId, areaInstanceId)).length > 0;
    }

    public void deleteAreaRecordByTaskAndAreaId(Long taskId, Long areaInstanceId, Long areaRegId) {
        // AreaRegEnum.get resolves the kind, and recordService uses the general area for anything
        // that is not plus/minus or attached.
        recordService(AreaRegEnum.get(areaRegId)).deleteByFilter(taskAreaFilter(taskId, areaInstanceId));
    }

    public void saveAreaRecord(DynamicObject record, Long areaRegId) {
        // Saves through the record service of the resolved area kind.
        recordService(AreaRegEnum.get(areaRegId)).saveOne(record);
    }

    /** Saves a general area record written for merged tasks as one record per task, with the area score by the score calculation way. */
    public void saveMergeGenAreaRecord(DynamicObject record, String scoreCalcWay) {
        for (DynamicObject taskRecord : splitByTask(AreaRegEnum.NORM_INDCTR_AREA, record)) {
            BigDecimal score = BigDecimal.ZERO;
            for (DynamicObject row : taskRecord.getDynamicObjectCollection("entryentity")) {
                BigDecimal soe = zero(row.getBigDecimal("soe")).add(zero(row.getBigDecimal("adjustval")));
                // Each row scores soe plus adjustval, nulls as 0. With way "20" that sum is added
                // as it is. Otherwise it is weighted: soe 80, adjust 5 and weight 30 add 85 × 30 /
                // 100 = 25.5000.
                score = score.add("20".equals(scoreCalcWay) ? soe : soe.multiply(zero(row.getBigDecimal("weight"))).divide(new BigDecimal(100), 4, BigDecimal.ROUND_HALF_UP));
            }
            // The summed area score goes into ssr before the record is saved.
            taskRecord.set("ssr", score);
            recordService(AreaRegEnum.NORM_INDCTR_AREA).saveOne(taskRecord);
        }
    }

    /** Saves a plus/minus area record written for merged tasks as one record per task. */
    public void saveMergeAddSubAreaRecord(DynamicObject record) {
        // The method reference evaluates recordService once, so all split records are saved
        // through one service.
        splitByTask(AreaRegEnum.PLUS_MINUS_AREA, record).forEach(recordService(AreaRegEnum.PLUS_MINUS_AREA)::saveOne);
    }

    public void saveUpdateCustomArea(DynamicObject customRecord) {
        // Saves through the shared custom record service.
        customRecordService.saveOne(customRecord);
    }

    public DynamicObject queryCustomAreaEvalRecordByConfId(Long taskId, Long areaConfId) {
        DynamicObject[] records = customRecordService.loadDynamicObjectArray(new QFilter[]{
            new QFilter("flowrutask", "=", taskId), new QFilter("areaconf", "=", areaConfId)});
        // Returns the first record found, with no sort, or null when there is none.
        return records.length == 0 ? null : records[0];
    }

    /** The custom area instance of the object (as assigned with its indicators). */
    public DynamicObject queryCustomAreaFromAssginInd(Long areaInstanceId) {
        // Loads the custom area instance by its id.
        return instanceService(AreaRegEnum.CUSTOM_AREA).queryOne(areaInstanceId);
    }

    /** The latest custom area record of the object for each custom area configuration. */
    public Map<Long, DynamicObject> queryLastestCustomAreaRecordByEvalObjId(Long evalObjId) {
        // Records load oldest first and the merge keeps the newer one, so the last modified record
        // of each configuration wins.
        return Arrays.stream(customRecordService.loadDynamicObjectArray(new QFilter[]{new QFilter("actevalobj", "=", evalObjId)}, "modifytime"))
                .collect(Collectors.toMap(record -> record.getLong("areaconf"), Function.identity(), (older, newer) -> newer));
    }

    public DynamicObject queryLastCustomAreaRecordByObj(Long evalObjId, Long areaConfId) {
        // Rebuilds the whole map on each call, then picks one configuration.
        return queryLastestCustomAreaRecordByEvalObjId(evalObjId).get(areaConfId);
    }

    /** The attachments the custom area records of the object carry. */
    public int queryAttachmentCount(Long evalObjId) {
        int count = 0;
        for (DynamicObject record : customRecordService.loadDynamicObjectArray(new QFilter[]{new QFilter("actevalobj", "=", evalObjId)})) {
            for (String field : new String[]{"customfield4", "customfield9", "customfield10"}) {
                // The property is checked first, so a record type without the field counts 0
                // instead of failing. A value that is not a collection also counts 0.
                Object attachments = record.getDataEntityType().getProperties().containsKey(field) ? record.get(field) : null;
                count += attachments instanceof DynamicObjectCollection ? ((DynamicObjectCollection) attachments).size() : 0;
            }
        }
        return count;
    }

    public void updateGenIndRecordCanEditByTask(List<Long> taskIds, boolean canEdit) {
        // Applies the flag to general area records and rows.
        updateCanEdit(recordService(AreaRegEnum.NORM_INDCTR_AREA), taskIds, canEdit);
    }

    public void updateAddSubIndRecordCanEditByTask(List<Long> taskIds, boolean canEdit) {
        // Applies the flag to plus/minus area records and rows.
        updateCanEdit(recordService(AreaRegEnum.PLUS_MINUS_AREA), taskIds, canEdit);
    }

    public void updateAttachIndRecordCanEditByTask(List<Long> taskIds, boolean canEdit) {
        // Applies the flag to attached area records and rows.
        updateCanEdit(recordService(AreaRegEnum.ATTACH_AREA), taskIds, canEdit);
    }

    public void updateCustomRecordCanEditByTask(List<Long> taskIds, boolean canEdit) {
        // Applies the flag to custom area records.
        updateCanEdit(customRecordService, taskIds, canEdit);
    }

    /** The records of the host tasks, locked when their co-task submitted, can be edited again. */
    public void rollBackHostTaskRecord(List<Long> hostTaskIds) {
        for (OpmcEntityService service : new OpmcEntityService[]{recordService(AreaRegEnum.NORM_INDCTR_AREA),
            recordService(AreaRegEnum.PLUS_MINUS_AREA), recordService(AreaRegEnum.ATTACH_AREA), customRecordService}) {
            // All four record kinds of the host tasks are set editable.
            updateCanEdit(service, hostTaskIds, true);
        }
    }

    /** Empty summary scores of the tasks' summary records become 0. */
    public void updateObjEvalSumAreaIns2Zero(List<Long> taskIds) {
        for (DynamicObject record : sumRecordService.loadDynamicObjectArray(taskFilter(taskIds))) {
            // Only records whose summary score is null are changed and saved.
            if (record.get("ose") == null) {
                record.set("ose", BigDecimal.ZERO);
                sumRecordService.saveOne(record);
            }
        }
    }

    /** Empty scores of the tasks' plus/minus indicator rows become 0. */
    public void updateObjEvalAddSubAreaIns2Zero(List<Long> taskIds) {
        OpmcEntityService service = recordService(AreaRegEnum.PLUS_MINUS_AREA);
        for (DynamicObject record : service.loadDynamicObjectArray(taskFilter(taskIds))) {
            // Only rows with a null soe are set to 0, but every record is saved.
            record.getDynamicObjectCollection("entryentity").stream().filter(row -> row.get("soe") == null)
                    .forEach(row -> row.set("soe", BigDecimal.ZERO));
            service.saveOne(record);
        }
    }

    // ---- summary area records ----

    public boolean isExistsSumAreaRecordByTaskId(Long taskId) {
        // True when the domain service finds a summary record for the task.
        return domainService.querySumRecordOfTask(taskId) != null;
    }

    public void deleteSumAreaRecordByTaskId(Long taskId) {
        // Deletes every summary record of the task.
        sumRecordService.deleteByFilter(taskFilter(Collections.singletonList(taskId)));
    }

    public void saveSumAreaRecord(DynamicObject record) {
        // Saves through the shared summary record service.
        sumRecordService.saveOne(record);
    }

    /** The summary records of the object, oldest first. */
    public DynamicObject[] querySumAreaEvalRecord(Long evalObjId) {
        // Sorted by modify time, ascending.
        return sumRecordService.loadDynamicObjectArray(new QFilter[]{new QFilter("actevalobj", "=", evalObjId)}, "modifytime");
    }

    /** The summary record of the object by the task. */
    public DynamicObject querySumAreaEvalRecord(Long evalObjId, Long taskId) {
        // Returns the first match, with no sort, or null when there is none.
        return Arrays.stream(sumRecordService.loadDynamicObjectArray(new QFilter[]{new QFilter("actevalobj", "=", evalObjId),
            new QFilter("flowrutask", "=", taskId)})).findFirst().orElse(null);
    }

    public DynamicObject[] querySumAreaEvalRecordByTaskIds(List<Long> taskIds) {
        // Loads the summary records of all the given tasks.
        return sumRecordService.loadDynamicObjectArray(taskFilter(taskIds));
    }

    public DynamicObject[] querySumAreaEvalRecordDesc(Long evalObjId) {
        // Sorted by modify time, newest first.
        return sumRecordService.loadDynamicObjectArray(new QFilter[]{new QFilter("actevalobj", "=", evalObjId)}, "modifytime desc");
    }

    /** The summary records of the object by handled tasks and by the task. */
    public DynamicObject[] querySumRecordByActEvalObjId(Long evalObjId, Long taskId) {
        // Filtering the ascending list keeps its order.
        return Arrays.stream(querySumAreaEvalRecord(evalObjId)).filter(record -> record.getLong("flowrutask.id") == taskId
                || FlowRuTaskStatusEnum.PROCESSED.getCode().equals(record.getString("flowrutask.taskstatus"))).toArray(DynamicObject[]::new);
    }

    /** The score adjustments of the object, oldest first. */
    public DynamicObject[] queryBatchAdjScoreRecord(Long evalObjId) {
        // Loaded without an explicit sort.
        return new HRBaseServiceHelper(ADJ_RECORD_ENTITY).loadDynamicObjectArray(new QFilter[]{new QFilter("actevalobj", "=", evalObjId)});
    }

    /** The score adjustments of the object by handled tasks and by the task. */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long evalObjId, Long taskId) {
        // Keeps the adjustments of the task itself or of PROCESSED tasks.
        return Arrays.stream(queryBatchAdjScoreRecord(evalObjId)).filter(record -> record.getLong("flowrutask.id") == taskId
                || FlowRuTaskStatusEnum.PROCESSED.getCode().equals(record.getString("flowrutask.taskstatus"))).toArray(DynamicObject[]::new);
    }

    /** The node scores of the object ("flowrunode", "sont"). */
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long evalObjId) {
        // queryOriginalArray loads only the three listed fields.
        return new HRBaseServiceHelper(NODE_RESULT_ENTITY).queryOriginalArray("id,flowrunode,sont",
                new QFilter[]{new QFilter("actevalobj", "=", evalObjId)});
    }

    // ---- helpers ----

    private static OpmcEntityService recordService(AreaRegEnum areaReg) {
        // Anything other than plus/minus or attached, including null and the custom area, falls
        // back to the general area records.
        if (areaReg == AreaRegEnum.PLUS_MINUS_AREA) {
            return new ObjAddSubAreaRecordEntityService();
        } else if (areaReg == AreaRegEnum.ATTACH_AREA) {
            return new ObjAttachAreaRecordEntityService();
        }
        return new ObjGenAreaRecordEntityService();
    }

    private static HRBaseServiceHelper instanceService(AreaRegEnum areaReg) {
        // The instance entity comes from the area kind's page id of assignment. A null kind fails
        // here.
        return new HRBaseServiceHelper(areaReg.getEvalObjAreaPageIdOfAssign());
    }

    private static QFilter[] taskFilter(List<Long> taskIds) {
        // An empty task list matches no records.
        return new QFilter[]{new QFilter("flowrutask", "in", taskIds)};
    }

    private static QFilter[] taskAreaFilter(Long taskId, Long areaInstanceId) {
        // Matches the records of one task on one area instance.
        return new QFilter[]{new QFilter("flowrutask", "=", taskId), new QFilter("area", "=", areaInstanceId)};
    }

    private static DynamicObject[] recordsOfTasks(AreaRegEnum areaReg, List<Long> taskIds) {
        // Ascending modify time is the order that the "latest" and "oldest first" helpers rely on.
        return recordService(areaReg).loadDynamicObjectArray(taskFilter(taskIds), "modifytime");
    }

    /**
     * The record rows of the indicators (from the tasks given, else from handled tasks), by indicator, oldest first.
     * Each row carries its record's task, node and role, and its evaluator as "modifier": the record's modifier, else
     * the handler of its task.
     */
    private Map<Long, List<DynamicObject>> indicatorRows(AreaRegEnum areaReg, List<Long> indicatorIds, List<Long> taskIds) {
        // With tasks given, only the task filter applies, and indicators are filtered later at row
        // level.
        QFilter[] filters = taskIds == null ? new QFilter[]{new QFilter("entryentity.indicator", "in", indicatorIds)} : taskFilter(taskIds);
        return Arrays.stream(recordService(areaReg).loadDynamicObjectArray(filters, "modifytime"))
                .filter(record -> taskIds != null || FlowRuTaskStatusEnum.PROCESSED.getCode().equals(record.getString("flowrutask.taskstatus")))
                .flatMap(record -> record.getDynamicObjectCollection("entryentity").stream().peek(row -> {
                    // Rows lacking a task, node or role take their record's values. These changes
                    // stay on the loaded objects and are not saved here.
                    for (String field : new String[]{"flowrutask", "flowrunode", "flowrurole"}) {
                        if (row.get(field) == null) {
                            row.set(field, record.get(field));
                        }
                    }
                    if (row.get("modifier") == null) {
                        // The evaluator falls back from the record's modifier to the handler of
                        // the record's task.
                        row.set("modifier", record.get("modifier") != null ? record.get("modifier") : record.get("flowrutask.handler"));
                    }
                }))
                .filter(row -> indicatorIds.contains(row.getLong("indicator.id")))
                .collect(Collectors.groupingBy(row -> row.getLong("indicator.id")));
    }

    private Map<Long, DynamicObject> rowsOfTask(AreaRegEnum areaReg, Long taskId) {
        // A null task id gives an empty map.
        Map<Long, DynamicObject> rows = new HashMap<>(16);
        if (taskId != null) {
            Arrays.stream(recordsOfTasks(areaReg, Collections.singletonList(taskId)))
                    .flatMap(record -> record.getDynamicObjectCollection("entryentity").stream())
                    .forEach(row -> rows.put(row.getLong("indicator.id"), row));
        }
        return rows;
    }

    /** One record per task of the rows (by their "indflowrutask"), replacing the task's record of the area. */
    private List<DynamicObject> splitByTask(AreaRegEnum areaReg, DynamicObject record) {
        Map<Long, List<DynamicObject>> rowsByTask = record.getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.groupingBy(row -> row.getLong("indflowrutask") == 0L ? record.getLong("flowrutask.id") : row.getLong("indflowrutask")));
        // A single group returns the record itself, untouched and without any query.
        if (rowsByTask.size() <= 1) {
            return Collections.singletonList(record);
        }
        OpmcEntityService service = recordService(areaReg);
        List<DynamicObject> records = new ArrayList<>(rowsByTask.size());
        // Provides the process, node, role and task values copied onto records of the other tasks.
        Map<Long, Map<String, Object>> tasks = queryTaskMap(new ArrayList<>(rowsByTask.keySet()));
        for (Map.Entry<Long, List<DynamicObject>> taskRows : rowsByTask.entrySet()) {
            // The record's own task reuses it. Another task reuses its existing record for the
            // area, else gets a new empty one, so no duplicate record is made.
            DynamicObject taskRecord = taskRows.getKey() == record.getLong("flowrutask.id") ? record
                    : Arrays.stream(service.loadDynamicObjectArray(taskAreaFilter(taskRows.getKey(), record.getLong("area"))))
                    .findFirst().orElseGet(service::generateEmptyDynamicObject);
            if (taskRecord != record) {
                // Copies the header fields and task fields, except the handler, then stamps the
                // modify time with the current time.
                Stream.of("actevalobj", "activity", "area", "assessyear", "assessperiod", "perforg").forEach(field -> taskRecord.set(field, record.get(field)));
                tasks.getOrDefault(taskRows.getKey(), new HashMap<>(0)).forEach((field, value) -> {
                    if (!"handler".equals(field)) {
                        taskRecord.set(field, value);
                    }
                });
                taskRecord.set("modifytime", new Date());
            }
            DynamicObjectCollection rows = taskRecord.getDynamicObjectCollection("entryentity");
            // The rows are cleared before the group's rows are added. The record loses any earlier
            // rows, and the original record keeps only its own task's rows.
            rows.clear();
            rows.addAll(taskRows.getValue());
            records.add(taskRecord);
        }
        return records;
    }

    private static void updateCanEdit(OpmcEntityService service, List<Long> taskIds, boolean canEdit) {
        for (DynamicObject record : service.loadDynamicObjectArray(taskFilter(taskIds))) {
            record.set("iscanedit", canEdit);
            // Only records whose entity has entry rows get the flag on each row.
            if (record.getDataEntityType().getProperties().containsKey("entryentity")) {
                record.getDynamicObjectCollection("entryentity").forEach(row -> row.set("iscanedit", canEdit));
            }
            // Every record of the tasks is saved, whether or not the flag changed.
            service.saveOne(record);
        }
    }

    /** The value of a map whose keys may have come back from JSON as text. */
    private static <V> V valueOf(Map<Long, V> map, Object key) {
        // Keys are compared as text, because maps from JSON may hold text keys despite the Long
        // type. For example, key "101" matches 101L. The first non-null match wins, found by a
        // linear scan.
        return map == null ? null : map.entrySet().stream().filter(entry -> String.valueOf(entry.getKey()).equals(String.valueOf(key)))
                .map(Map.Entry::getValue).filter(Objects::nonNull).findFirst().orElse(null);
    }

    private static BigDecimal zero(BigDecimal value) {
        // Treats a null value as 0.
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal sum(List<DynamicObject> rows, String field) {
        // Null fields count as 0, and an empty list sums to 0.
        return rows.stream().map(row -> zero(row.getBigDecimal(field))).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
