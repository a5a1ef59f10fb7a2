/*
 * Application service of the overall (summary) evaluation of several objects at once: the tasks,
 * the summary fields the node shows and requires, the summary records and node scores, and
 * taking on, submitting and rolling back the tasks.
 */
package kd.opmc.epa.business.application.service.evaloverall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * Most methods delegate to the detail domain or application service. Its own logic builds the
 * shown summary fields, the earlier flow nodes and the node scores. It also saves grid rows as
 * task records through a static helper, which the adjustment service reuses.
 */
public class ActEvalObjOverallApplicationService {

    private final ActEvalObjDetailDomainService domainService = new ActEvalObjDetailDomainService();

    /**
     * Supplies the batch task list, rollback, indicator lookups, summary records by task and node
     * result records.
     */
    private final ActEvalObjDetailApplicationService detailService = new ActEvalObjDetailApplicationService();

    public DynamicObject queryTaskInfo(Long taskId) {
        return domainService.queryTask(taskId);
    }

    public DynamicObject[] queryTaskById(List<Long> taskIds) {
        return domainService.queryTasks(taskIds);
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return domainService.queryTasks(taskIds);
    }

    public Map<Long, String> queryTaskStatusMap(List<Long> taskIds) {
        return new FlowRuSecondDomainService().queryTasksStatusByIds(taskIds);
    }

    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        return domainService.checkTask(taskId, ResManager.loadKDString("评估", "ActEvalObjOverallApplicationService_0", "opmc-epa-business", new Object[0]));
    }

    public List<Map<String, Object>> getBatchTaskList(Long batchTaskId, QFilter filter) {
        return detailService.getBatchTaskList(batchTaskId, filter);
    }

    public boolean isFirstNode(Long taskId) {
        return new FlowRunSupDomainService().queryIsFirstNode(taskId);
    }

    public void processTask(List<Long> taskIds) {
        domainService.processTasks(taskIds);
    }

    public List<Long> submitTask(List<Long> taskIds) {
        return domainService.submitTasks(taskIds);
    }

    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParams) {
        return detailService.rollbackToLastNodeOrRole(rollbackParams);
    }

    public DynamicObject queryFlowRuProcByTaskId(Long taskId) {
        DynamicObject task = domainService.queryTask(taskId);
        // Goes from the task to its flow process by "flowruproc.id"; an unknown task gives null.
        return task == null ? null : new FlowRuProcEntityService().queryOne(task.getLong("flowruproc.id"));
    }

    public DynamicObject queryActivityByTaskId(Long taskId) {
        return domainService.queryActivityOfTask(taskId);
    }

    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        return domainService.queryAssessFormOfTask(taskId);
    }

    public DynamicObject queryActEvalObjById(Long evalObjId) {
        return new ActivityEvaluationObjectEntityService().queryOne(evalObjId);
    }

    public DynamicObject[] queryEvalObjById(List<Long> evalObjIds) {
        // Loads the objects by their primary keys, converted to an array.
        return new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(evalObjIds.toArray());
    }

    public DynamicObject[] queryPerffileById(List<Long> perfFileIds) {
        return new HRBaseServiceHelper("pmd_perffile").loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", perfFileIds)});
    }

    public DynamicObject queryGenAreaConf(Long confId) {
        // The entity is taken from the normal indicator area's configuration entity, so only
        // configurations of that area type are found.
        return new HRBaseServiceHelper(IndAreaRegEnum.NORM_INDCTR_AREA.getAreaConfEntity()).queryOne(confId);
    }

    public DynamicObject queryAddSubAreaConf(Long confId) {
        // The entity is taken from the plus/minus area's configuration entity.
        return new HRBaseServiceHelper(IndAreaRegEnum.PLUS_MINUS_AREA.getAreaConfEntity()).queryOne(confId);
    }

    public DynamicObject queryGenIndObj(Long indicatorId) {
        return detailService.queryIndicatorById(indicatorId, AreaRegEnum.NORM_INDCTR_AREA);
    }

    public DynamicObject queryAddSubIndObj(Long indicatorId) {
        return detailService.queryIndicatorById(indicatorId, AreaRegEnum.PLUS_MINUS_AREA);
    }

    public String calculateLevel(Long assessFormId, BigDecimal score) {
        return domainService.calculateLevel(assessFormId, score);
    }

    public Map<String, BigDecimal> getScoreRangeMap(Long evalObjId) {
        return domainService.queryScoreRange(evalObjId);
    }

    public DynamicObject queryPerfLevelById(long perfLevelId) {
        return new PerfLevelEntityService().loadSingle(perfLevelId);
    }

    public List<ComboItem> queryPerfLevelItemByRule(long perfLevelId) {
        return domainService.queryPerfLevelItems(perfLevelId);
    }

    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        return domainService.queryNodeRoleConfig(taskId);
    }

    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        return domainService.queryPreRoleLastTask(taskId, "isgradenext", false);
    }

    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        return domainService.queryPreRoleLastTask(taskId, "isevaluate", false);
    }

    /** The summary record of the task. */
    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        return domainService.querySumRecordOfTask(taskId);
    }

    /** The summary record of the last task of the role before the task's role. */
    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        // Asks for the last task of the previous role with no flag field. When no such task
        // exists, it returns null without querying a record.
        Long preTaskId = domainService.queryPreRoleLastTask(taskId, null, false);
        return preTaskId == null ? null : domainService.querySumRecordOfTask(preTaskId);
    }

    public DynamicObject[] queryEvalObjSumRecordByTaskId(List<Long> taskIds) {
        return detailService.querySumAreaEvalRecordByTaskIds(taskIds);
    }

    /** For each task, the node scores of its object. */
    public Map<Long, List<BigDecimal>> queryObjNodeResRecordByTaskIdList(List<Long> taskIds) {
        Map<Long, List<BigDecimal>> scores = new HashMap<>(16);
        for (DynamicObject task : domainService.queryTasks(taskIds)) {
            // Each found task maps to the "sont" scores of its object's node result records, in
            // the order returned; an object without records gives an empty list. Tasks that are
            // not found get no key.
            scores.put(task.getLong("id"), Arrays.stream(detailService.queryNdrRecordByActEvalObjId(task.getLong("flowruproc.actevalobj")))
                    .map(record -> record.getBigDecimal("sont")).collect(Collectors.toList()));
        }
        return scores;
    }

    public void saveSumObj(DynamicObject sumRecord) {
        new ObjSumAreaRecordEntityService().saveOne(sumRecord);
    }

    /** Writes each grid row (object, ose, ole, eval) into the summary record of the row's task. */
    public void saveSumRecord(DynamicObjectCollection sumRecords) {
        // The summary record's id is written back into each row's "sumareains".
        saveRowsAsTaskRecords(sumRecords, ObjSumAreaRecordEntityService.ENTITY, "sumareains", "actevalobj", "ose", "ole", "eval");
    }

    /**
     * Writes the fields of each grid row into the record (of the entity) of the row's task, made when
     * missing, with the task's process, node, role and activity; the record id goes back to the
     * row's id field.
     */
    public static void saveRowsAsTaskRecords(DynamicObjectCollection rows, String entity, String idField, String... fields) {
        HRBaseServiceHelper service = new HRBaseServiceHelper(entity);
        for (DynamicObject row : rows) {
            // Each row must hold its task as an object, because the record is matched and filled
            // from it.
            DynamicObject task = row.getDynamicObject("flowrutask");
            // The existing record of the task is looked up first, so saving again updates that
            // record instead of adding a second one.
            DynamicObject record = service.loadDynamicObject(new QFilter[]{new QFilter("flowrutask", "=", task.getLong("id"))});
            record = record == null ? service.generateEmptyDynamicObject() : record;
            record.set("flowrutask", task);
            // The process, run node, role and activity are copied from the task, so the record's
            // context always follows the task.
            for (String field : new String[]{"flowruproc", "flowrunode", "flowrurole", "activity"}) {
                record.set(field, task.get(field));
            }
            for (String field : fields) {
                // Row and record must use the same field names, since values are copied name for
                // name.
                record.set(field, row.get(field));
            }
            record.set("modifytime", new Date());
            service.saveOne(record);
            // Writing the id back links the grid row to the saved record, for example through
            // "adjrecord" for adjustment rows.
            row.set(idField, record.getLong("id"));
        }
    }

    public Map<String, Object> querySumPermMap(Long taskId) {
        return domainService.querySumFieldPerm(taskId);
    }

    public Map<String, Boolean> querySumMustInputMap(Long taskId) {
        // The required map is derived from the same field permissions that querySumPermMap
        // returns.
        return domainService.queryMustInputMap(domainService.querySumFieldPerm(taskId));
    }

    public Map<String, DynamicObject> querySumConfigByTaskId(Long taskId) {
        return domainService.querySumConfig(taskId);
    }

    /** The custom names of the summary fields. */
    public Map<String, String> querySumCustNameMap(Long taskId) {
        Map<String, String> names = new HashMap<>(8);
        // Keyed by summary field number, with each field's configured custom name.
        domainService.querySumConfig(taskId).forEach((number, field) -> names.put(number, field.getString("fieldcustname")));
        return names;
    }

    /** The summary fields the task's node shows: "id" (field number), "name" and "mustinput". */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> querySumConf(Long taskId) {
        Map<String, Object> perm = domainService.querySumFieldPerm(taskId);
        List<Map<String, Object>> fields = new ArrayList<>(4);
        // Fields come in the iteration order of the map that querySumConfig returns.
        domainService.querySumConfig(taskId).forEach((number, field) -> {
            Map<String, Boolean> fieldPerm = (Map<String, Boolean>) perm.get(number);
            // A field without a permission entry is shown but not required; a field with an entry
            // is shown only when its display flag is TRUE.
            if (fieldPerm == null || Boolean.TRUE.equals(fieldPerm.get("fielddisplayitem"))) {
                Map<String, Object> info = new HashMap<>(4);
                info.put("id", number);
                info.put("name", field.getString("fieldcustname"));
                info.put("mustinput", fieldPerm != null && Boolean.TRUE.equals(fieldPerm.get("fieldmustinputitem")));
                fields.add(info);
            }
        });
        return fields;
    }

    public List<Map<String, Object>> queryOverallPersonInfoFields(Long taskId) {
        return domainService.queryPersonInfoFields(taskId);
    }

    /** The nodes of the flow before the tasks' node, whose scores are shown: "id" ("node" + run node) and "name". */
    public List<Map<String, Object>> queryEvalObjNodes(List<Map<String, Object>> taskList) {
        List<Map<String, Object>> nodes = new ArrayList<>(8);
        // Only the first entry's "taskId" (which must be a Long) decides the process and the node
        // position; an empty list or an unknown task gives no nodes.
        DynamicObject task = taskList.isEmpty() ? null : domainService.queryTask((Long) taskList.get(0).get("taskId"));
        if (task == null) {
            return nodes;
        }
        // Keeps the tasks of the same process at a lower node index, merges them by node id (the
        // first one kept) and sorts by index. For example, with the current node at index 3 and
        // tasks at nodes of index 1, 1 and 2, two nodes result: index 1, then index 2.
        Arrays.stream(domainService.queryTasksOfProc(task.getLong("flowruproc.id")))
                .filter(t -> t.getInt("flowrunode.index") < task.getInt("flowrunode.index"))
                .map(t -> t.getDynamicObject("flowrunode")).collect(Collectors.toMap(node -> node.getLong("id"), node -> node, (a, b) -> a))
                .values().stream().sorted((a, b) -> Integer.compare(a.getInt("index"), b.getInt("index"))).forEach(node -> {
                    Map<String, Object> info = new HashMap<>(4);
                    // The id is prefixed so it can serve as a column key; for example, run node 42
                    // gives "node42".
                    info.put("id", "node" + node.getLong("id"));
                    info.put("name", node.getString("name"));
                    nodes.add(info);
                });
        return nodes;
    }
}
