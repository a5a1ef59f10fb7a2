/*
 * Rules of the evaluation of an object: the summary limit of its form, whether it has only custom
 * areas, the area and field permissions the dynamic permission of its activity gives the node of an
 * evaluation task (with the must-input check of the custom areas built on them), and the task side
 * of an evaluation: reading, taking on and submitting tasks, and finding the tasks of earlier roles.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

public class ActEvalObjDetailDomainService {

    /** The summary score limit set on the assessment form. */
    public EvaSumLimit requireEvaSumLimit(Long assessFormId) {
        DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormId);
        for (EvaSumLimit limit : EvaSumLimit.values()) {
            if (assessForm != null && limit.getValue().equals(assessForm.getString("evasumlimit"))) {
                return limit;
            }
        }
        return null;
    }

    /** Whether every area of the object's assessment table is a custom (self-defined) area. */
    public boolean isOnlySelfDefineArea(Long evalObjId) {
        DynamicObject evalObj = new ActivityEvaluationObjectEntityService().queryOne(evalObjId);
        return evalObj != null && evalObj.getDynamicObjectCollection("areaentry").stream()
                .allMatch(area -> AssessRuleConstants.CUSTOM_AREA_PK.equals(area.getLong("areareg.id")));
    }

    /** The content areas the dynamic permission of the activity gives to the node definition. */
    public List<ContentAreaEntry> queryNodeAreaPerm(Long dynamicPermissionId, long flowNodeDefId) {
        if (dynamicPermissionId == null || dynamicPermissionId == 0L) {
            return Collections.emptyList();
        }
        DynamicPermissionConfigVO config = new DynPermissionConfigService()
                .getDynamicPermissions(dynamicPermissionId, Collections.singletonList(flowNodeDefId));
        List<ContentAreaEntry> areas = config == null || config.getContentAreaEntriesMap() == null ? null
                : config.getContentAreaEntriesMap().get(flowNodeDefId);
        return areas == null ? Collections.emptyList() : areas;
    }

    /** The permission of the task's node on the area of that configuration, or null. */
    public ContentAreaEntry queryAreaPerm(Long taskId, Long areaConfId) {
        DynamicObject task = new FlowRuTaskEntityService().queryOne(taskId);
        if (task == null) {
            return null;
        }
        DynamicObject activity = new AssessActivityEntityService().queryOne("dynamicpermission", activityIdOf(task));
        long dynamicPermissionId = activity == null ? 0L : activity.getLong("dynamicpermission.id");
        return queryNodeAreaPerm(dynamicPermissionId, task.getLong("flowrunode.flownodedef.id")).stream()
                .filter(area -> areaConfId.equals(area.getAreapageInsId())).findFirst().orElse(null);
    }

    /**
     * The field permissions of the task's node on a custom area: field number to its
     * "fielddisplayitem", "fieldmodifyitem" and "fieldmustinputitem".
     */
    public Map<String, Object> queryCustomAreaPerm(Long taskId, Long areaConfId) {
        return fieldPermMap(queryAreaPerm(taskId, areaConfId));
    }

    /** The field permissions of an area by field number. */
    public Map<String, Object> fieldPermMap(ContentAreaEntry area) {
        Map<String, Object> permMap = new HashMap<>(16);
        if (area == null || area.getFieldEntries() == null) {
            return permMap;
        }
        Map<Long, String> fieldNumbers = numbers("epa_areafieldreg");
        for (ContentFieldEntry field : area.getFieldEntries()) {
            Map<String, Boolean> perm = new HashMap<>(4);
            perm.put("fielddisplayitem", Boolean.TRUE.equals(field.getFieldDisplay()));
            perm.put("fieldmodifyitem", Boolean.TRUE.equals(field.getFieldModify()));
            perm.put("fieldmustinputitem", Boolean.TRUE.equals(field.getFieldMustInput()));
            permMap.put(fieldNumbers.get(field.getAreaFieldId()), perm);
        }
        return permMap;
    }

    /**
     * For each custom area of the object with must-input fields the task's node leaves empty: a
     * failed check ("success", "areaname", "errorInfo") placed at the area's position ("seq").
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> checkCustomMustInput(Long taskId, DynamicObject evalObj) {
        List<Map<String, Object>> results = new ArrayList<>(4);
        HRBaseServiceHelper confService = new HRBaseServiceHelper("epa_customareaconf");
        HRBaseServiceHelper instanceService = new HRBaseServiceHelper("epa_objcustomarea");
        List<DynamicObject> areas = evalObj.getDynamicObjectCollection("areaentry");
        for (int seq = 0; seq < areas.size(); seq++) {
            DynamicObject area = areas.get(seq);
            if (!AssessRuleConstants.CUSTOM_AREA_PK.equals(area.getLong("areareg.id"))) {
                continue;
            }
            DynamicObject conf = confService.queryOne(area.getLong("areaconf"));
            DynamicObject instance = instanceService.queryOne(area.getLong("areains"));
            Map<String, Object> permMap = queryCustomAreaPerm(taskId, area.getLong("areaconf"));
            List<OperateErrorInfo> errors = new ArrayList<>(4);
            for (DynamicObject field : conf == null ? new ArrayList<DynamicObject>() : conf.getDynamicObjectCollection("entryentity")) {
                String number = field.getString("areafield.number");
                Map<String, Boolean> perm = (Map<String, Boolean>) permMap.get(number);
                Object value = instance == null ? null : instance.get(number);
                if (perm != null && perm.get("fieldmustinputitem") && (value == null || "".equals(value.toString().trim()))) {
                    OperateErrorInfo error = new OperateErrorInfo();
                    error.setLevel(ErrorLevel.Warning);
                    error.setMessage(ResManager.loadKDString("{0}. “{1}”存在评价项未填写。", "ActEvalObjDetailDomainService_0",
                            "opmc-epa-business", new Object[]{errors.size() + 1, field.getString("areafield.name")}));
                    errors.add(error);
                }
            }
            if (!errors.isEmpty()) {
                Map<String, Object> result = new HashMap<>(8);
                result.put("success", Boolean.FALSE);
                result.put("areaname", conf.getString("areacustname"));
                result.put("errorInfo", errors);
                result.put("seq", seq);
                results.add(result);
            }
        }
        return results;
    }

    /** Task statuses in which the handler still has the task to do. */
    public static final List<String> OPEN_TASK = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
            FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode());

    public DynamicObject queryTask(Long taskId) {
        return new FlowRuTaskEntityService().queryOne(taskId);
    }

    public DynamicObject[] queryTasks(List<Long> taskIds) {
        return new FlowRuTaskEntityService().queryTaskByPks(taskIds);
    }

    /** The tasks of a run process. */
    public DynamicObject[] queryTasksOfProc(long procId) {
        return new FlowRuTaskEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("flowruproc", "=", procId)});
    }

    /** The handler takes the waiting tasks on: they become "processing". */
    public void processTasks(List<Long> taskIds) {
        FlowRuSecondDomainService flowService = new FlowRuSecondDomainService();
        for (DynamicObject task : queryTasks(taskIds)) {
            String status = task.getString("taskstatus");
            if (FlowRuTaskStatusEnum.WAITING.getCode().equals(status) || FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(status)) {
                task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode());
                task.set("updatestatustime", new Date());
                flowService.saveTask(task);
            }
        }
    }

    /** Submits the tasks; the ids of those submitted. */
    public List<Long> submitTasks(List<Long> taskIds) {
        FlowRuProcApplicationService flowService = new FlowRuProcApplicationService();
        return taskIds.stream().filter(flowService::submitTask).collect(Collectors.toList());
    }

    /** Whether the task can still be handled, and why not. */
    public Pair<Boolean, String> checkTask(Long taskId, String operation) {
        DynamicObject task = queryTask(taskId);
        if (task != null && OPEN_TASK.contains(task.getString("taskstatus"))) {
            return new Pair<>(Boolean.TRUE, "");
        }
        FlowRuTaskStatusEnum status = task == null ? FlowRuTaskStatusEnum.EXPIRED
                : FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
        return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务状态为“{0}”，不能{1}。", "ActEvalObjDetailDomainService_1",
                "opmc-epa-business", new Object[]{status == null ? "" : status.getText(), operation}));
    }

    /** The activity of the task. */
    public DynamicObject queryActivityOfTask(Long taskId) {
        DynamicObject task = queryTask(taskId);
        return task == null ? null : new AssessActivityEntityService().queryOne(activityIdOf(task));
    }

    /** The assessment form of the task's activity. */
    public DynamicObject queryAssessFormOfTask(Long taskId) {
        DynamicObject activity = queryActivityOfTask(taskId);
        return activity == null ? null : new AssessFormEntityService().queryAssessFormByPk(activity.getLong("assessform.id"));
    }

    /** The score range ("maxscore", "minscore") of the score system of the object's assessment form. */
    public Map<String, BigDecimal> queryScoreRange(Long evalObjId) {
        DynamicObject evalObj = new ActivityEvaluationObjectEntityService().queryOne(evalObjId);
        DynamicObject assessForm = evalObj == null ? null
                : new AssessFormEntityService().queryAssessFormByPk(evalObj.getLong("activity.assessform.id"));
        Map<String, BigDecimal> range = new HashMap<>(4);
        DynamicObject scoreSystem = assessForm == null ? null
                : new HRBaseServiceHelper("hbss_scoresystem").queryOne(assessForm.getLong("scoresystem.id"));
        range.put("maxscore", scoreSystem == null || scoreSystem.getBigDecimal("maxscore") == null ? BigDecimal.ZERO : scoreSystem.getBigDecimal("maxscore"));
        range.put("minscore", scoreSystem == null || scoreSystem.getBigDecimal("minscore") == null ? BigDecimal.ZERO : scoreSystem.getBigDecimal("minscore"));
        return range;
    }

    /** The level of the score on the form, or null. */
    public String calculateLevel(Long assessFormId, BigDecimal score) {
        return new AssessFormDomainService().calculateLevel(assessFormId, score);
    }

    /** The levels of a performance level as combo items: seq as value, name as caption. */
    public List<ComboItem> queryPerfLevelItems(Long perfLevelId) {
        DynamicObject perfLevel = new PerfLevelEntityService().loadSingle(perfLevelId);
        List<ComboItem> items = new ArrayList<>(8);
        if (perfLevel != null) {
            perfLevel.getDynamicObjectCollection("entryentity").stream().sorted(Comparator.comparingInt(level -> level.getInt("seq")))
                    .forEach(level -> items.add(new ComboItem(new LocaleString(level.getString("levelname")), level.getString("seq"))));
        }
        return items;
    }

    /** The evaluation settings of the task's role ("isevaluate", "isgradecompute", "isgradenext"). */
    public NodeRoleConfigBo queryNodeRoleConfig(Long taskId) {
        DynamicObject task = queryTask(taskId);
        if (task == null) {
            return null;
        }
        NodeRoleConfigBo config = new NodeRoleConfigBo();
        config.setIsevaluate(task.getBoolean("flowrurole.flowdefrole.isevaluate"));
        config.setIsgradecompute(task.getBoolean("flowrurole.flowdefrole.isgradecompute"));
        config.setIsgradenext(task.getBoolean("flowrurole.flowdefrole.isgradenext"));
        return config;
    }

    /**
     * The last task handled, before the task's role, in the task's process: on an earlier node, or on
     * the same node by an earlier role. Only roles with the setting given (when given), and only
     * tasks off cross-evaluation nodes when asked; null when there is none.
     */
    public Long queryPreRoleLastTask(Long taskId, String roleSetting, boolean skipCrossNode) {
        DynamicObject task = queryTask(taskId);
        if (task == null) {
            return null;
        }
        int index = task.getInt("flowrunode.index");
        int sort = task.getInt("flowrurole.turnoversort");
        Comparator<DynamicObject> order = Comparator.comparingInt((DynamicObject t) -> t.getInt("flowrunode.index"))
                .thenComparingInt(t -> t.getInt("flowrurole.turnoversort"));
        return Arrays.stream(queryTasksOfProc(task.getLong("flowruproc.id")))
                .filter(t -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(t.getString("taskstatus")) && !t.getBoolean("iscotask"))
                .filter(t -> t.getInt("flowrunode.index") < index
                        || t.getInt("flowrunode.index") == index && t.getInt("flowrurole.turnoversort") < sort)
                .filter(t -> roleSetting == null || t.getBoolean("flowrurole.flowdefrole." + roleSetting))
                .filter(t -> !skipCrossNode || !t.getBoolean("flowrunode.iscrossnode"))
                .max(order).map(t -> t.getLong("id")).orElse(null);
    }

    /** The summary area record of a task, or null. */
    public DynamicObject querySumRecordOfTask(Long taskId) {
        DynamicObject[] records = new ObjSumAreaRecordEntityService().loadDynamicObjectArray(
                new QFilter[]{new QFilter("flowrutask", "=", taskId)});
        return records.length == 0 ? null : records[0];
    }

    /**
     * The summary field permissions of the task's node: field number ("ose", "ole", "eval") to
     * "fielddisplayitem", "fieldmodifyitem", "fieldmustinputitem".
     */
    public Map<String, Object> querySumFieldPerm(Long taskId) {
        DynamicObject task = queryTask(taskId);
        return task == null ? new HashMap<>(4)
                : new ActEvalObjOverallDomainService().querySumMapByRunnode(task.getLong("flowrunode.id"), activityIdOf(task));
    }

    /** Field number to whether the task's node must fill it in, from querySumFieldPerm. */
    @SuppressWarnings("unchecked")
    public Map<String, Boolean> queryMustInputMap(Map<String, Object> fieldPerm) {
        Map<String, Boolean> mustInput = new HashMap<>(8);
        fieldPerm.forEach((field, perm) -> mustInput.put(field, Boolean.TRUE.equals(((Map<String, Boolean>) perm).get("fieldmustinputitem"))));
        return mustInput;
    }

    /** What the node shows of scores: score content number to show area number ("sum" to "show_pre"...). */
    public Map<String, Object> queryNodeScope(Long dynamicPermissionId, long flowNodeDefId) {
        Map<String, Object> scope = new HashMap<>(16);
        if (dynamicPermissionId == null || dynamicPermissionId == 0L) {
            return scope;
        }
        DynamicPermissionConfigVO config = new DynPermissionConfigService()
                .getDynamicPermissions(dynamicPermissionId, Collections.singletonList(flowNodeDefId));
        List<ScopeAreaEntry> entries = config == null || config.getScopeAreaEntriesMap() == null ? null
                : config.getScopeAreaEntriesMap().get(flowNodeDefId);
        if (entries != null) {
            Map<Long, String> contents = numbers("epa_scorecontent");
            Map<Long, String> showAreas = numbers("epa_scoreshowarea");
            for (ScopeAreaEntry entry : entries) {
                if (contents.get(entry.getScoreContentId()) != null) {
                    scope.put(contents.get(entry.getScoreContentId()), showAreas.get(entry.getScoreShowAreaId()));
                }
            }
        }
        return scope;
    }

    /** queryNodeScope for the node of the task, in the dynamic permission of its activity. */
    public Map<String, Object> queryTaskScope(DynamicObject task) {
        DynamicObject activity = new AssessActivityEntityService().queryOne("dynamicpermission", activityIdOf(task));
        return activity == null ? new HashMap<>(4)
                : queryNodeScope(activity.getLong("dynamicpermission.id"), task.getLong("flowrunode.flownodedef.id"));
    }

    private static Map<Long, String> numbers(String entity) {
        Map<Long, String> numbers = new HashMap<>(16);
        for (DynamicObject row : new HRBaseServiceHelper(entity).queryOriginalArray("id,number", new QFilter[0])) {
            numbers.put(row.getLong("id"), row.getString("number"));
        }
        return numbers;
    }

    /** The person information fields of the form of the task's activity: "id" (field number) and "name". */
    public List<Map<String, Object>> queryPersonInfoFields(Long taskId) {
        DynamicObject assessForm = queryAssessFormOfTask(taskId);
        DynamicObject empInfoConf = assessForm == null ? null : new HRBaseServiceHelper("epa_empinfoconf").queryOne(assessForm.getLong("empinfoconf"));
        List<Map<String, Object>> fields = new ArrayList<>(8);
        for (DynamicObject field : empInfoConf == null ? new ArrayList<DynamicObject>(0) : empInfoConf.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", field.getString("areafield.number"));
            info.put("name", field.getString("areafield.name"));
            fields.add(info);
        }
        return fields;
    }

    /** The summary fields of the form of the task's activity by number ("ose", "ole", "eval"). */
    public Map<String, DynamicObject> querySumConfig(Long taskId) {
        DynamicObject assessForm = queryAssessFormOfTask(taskId);
        DynamicObject sumConf = assessForm == null ? null : new HRBaseServiceHelper("epa_sumconf").queryOne(assessForm.getLong("sumconf"));
        Map<String, DynamicObject> fields = new HashMap<>(8);
        for (DynamicObject field : sumConf == null ? new ArrayList<DynamicObject>(0) : sumConf.getDynamicObjectCollection("entryentity")) {
            fields.put(field.getString("areafield.number"), field);
        }
        return fields;
    }

    /** The activity of a task: its own, else its process's. */
    public static long activityIdOf(DynamicObject task) {
        long activityId = task.getLong("activity");
        return activityId != 0L ? activityId : task.getLong("flowruproc.activity");
    }
}
