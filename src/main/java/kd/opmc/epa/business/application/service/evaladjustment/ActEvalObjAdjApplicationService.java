/*
 * Application service of the adjustment of summary scores: the tasks, the adjustment fields the
 * node shows and requires, the adjustment records and the adjusted results written to the
 * objects, and the objects of an activity that have passed a node.
 */
package kd.opmc.epa.business.application.service.evaladjustment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

/**
 * Almost every method delegates to the detail domain service or to the overall application
 * service. The class's own logic maps the summary field permissions onto the adjustment fields and
 * copies saved adjustment records onto the evaluation objects.
 */
public class ActEvalObjAdjApplicationService {

    /** Adjustment field to the summary field whose permission it follows. */
    private static final String[][] ADJ_FIELDS = {{"atv", "adjustscore", "ose"}, {"atcl", "adjustrank", "ole"}, {"ins", "adjustdesc", "eval"}};

    private final ActEvalObjDetailDomainService domainService = new ActEvalObjDetailDomainService();

    private final ActEvalObjOverallApplicationService overallService = new ActEvalObjOverallApplicationService();

    /**
     * Same entity constant that the detail service uses, so both read and write the same
     * adjustment records.
     */
    private final HRBaseServiceHelper adjRecordService = new HRBaseServiceHelper(ActEvalObjDetailApplicationService.ADJ_RECORD_ENTITY);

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
        return overallService.queryTaskStatusMap(taskIds);
    }

    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        // The localized label of the adjustment operation is passed to the shared task check.
        return domainService.checkTask(taskId, ResManager.loadKDString("调整", "ActEvalObjAdjApplicationService_0", "opmc-epa-business", new Object[0]));
    }

    public List<Map<String, Object>> getBatchTaskList(Long batchTaskId, QFilter filter) {
        return overallService.getBatchTaskList(batchTaskId, filter);
    }

    public void processTask(List<Long> taskIds) {
        domainService.processTasks(taskIds);
    }

    public List<Long> submitTask(List<Long> taskIds) {
        return domainService.submitTasks(taskIds);
    }

    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParams) {
        return overallService.rollbackToLastNodeOrRole(rollbackParams);
    }

    public DynamicObject queryFlowRuProcByTaskId(Long taskId) {
        return overallService.queryFlowRuProcByTaskId(taskId);
    }

    public DynamicObject queryActivityByTaskId(Long taskId) {
        return domainService.queryActivityOfTask(taskId);
    }

    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        return domainService.queryAssessFormOfTask(taskId);
    }

    public DynamicObject queryActEvalObjById(Long evalObjId) {
        return overallService.queryActEvalObjById(evalObjId);
    }

    public DynamicObject[] queryEvalObjById(List<Long> evalObjIds) {
        return overallService.queryEvalObjById(evalObjIds);
    }

    public DynamicObject[] queryPerffileById(List<Long> perfFileIds) {
        return overallService.queryPerffileById(perfFileIds);
    }

    public String calculateLevel(Long assessFormId, BigDecimal score) {
        return domainService.calculateLevel(assessFormId, score);
    }

    public Map<String, BigDecimal> getScoreRangeMap(Long evalObjId) {
        return domainService.queryScoreRange(evalObjId);
    }

    public List<ComboItem> queryPerfLevelItemByRule(long perfLevelId) {
        return domainService.queryPerfLevelItems(perfLevelId);
    }

    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        return domainService.queryPreRoleLastTask(taskId, "isevaluate", false);
    }

    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        return domainService.querySumRecordOfTask(taskId);
    }

    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        return overallService.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
    }

    /** The node definition of the task, with the limits of the score adjustment. */
    public DynamicObject queryAdjustScoreByTaskId(Long taskId) {
        DynamicObject task = domainService.queryTask(taskId);
        // The node definition is looked up through the task's run node definition id; an unknown
        // task gives null.
        return task == null ? null : new FlowDefNodeEntityService().getFlowDefNode(task.getLong("flowrunode.flownodedef.id"));
    }

    /** The permissions of the task's node on the adjustment fields ("adjustscore", "adjustrank", "adjustdesc"). */
    public Map<String, Object> queryAdjPermMap(Long taskId) {
        // The result must not be null, because containsKey is called on it directly.
        Map<String, Object> sumPerm = domainService.querySumFieldPerm(taskId);
        Map<String, Object> adjPerm = new HashMap<>(4);
        for (String[] field : ADJ_FIELDS) {
            // Summary fields that have no permission entry are left out, so the map may hold fewer
            // than three keys.
            if (sumPerm.containsKey(field[2])) {
                adjPerm.put(field[1], sumPerm.get(field[2]));
            }
        }
        return adjPerm;
    }

    /** Whether the task's node requires each adjustment field ("atv", "atcl", "ins"). */
    @SuppressWarnings("unchecked")
    public Map<String, Boolean> querySumMustInputMap(Long taskId) {
        // Built from queryAdjPermMap, so the keys here are the field codes ("atv", …), not the
        // adjustment names.
        Map<String, Object> adjPerm = queryAdjPermMap(taskId);
        Map<String, Boolean> mustInput = new HashMap<>(4);
        for (String[] field : ADJ_FIELDS) {
            Map<String, Boolean> perm = (Map<String, Boolean>) adjPerm.get(field[1]);
            // Only an explicit TRUE marks a field as required. A missing permission or a missing
            // or false flag gives false, so all three codes are always present in the map.
            mustInput.put(field[0], perm != null && Boolean.TRUE.equals(perm.get("fieldmustinputitem")));
        }
        return mustInput;
    }

    /** The adjustment fields the task's node shows: "id", "name" and "mustinput". */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> querySumAdjConf(Long taskId) {
        Map<String, Object> adjPerm = queryAdjPermMap(taskId);
        // Names are indexed in the same order as ADJ_FIELDS: score, level, explanation.
        String[] names = {ResManager.loadKDString("调整分数", "ActEvalObjAdjApplicationService_1", "opmc-epa-business", new Object[0]),
            ResManager.loadKDString("调整等级", "ActEvalObjAdjApplicationService_2", "opmc-epa-business", new Object[0]),
            ResManager.loadKDString("调整说明", "ActEvalObjAdjApplicationService_3", "opmc-epa-business", new Object[0])};
        List<Map<String, Object>> fields = new ArrayList<>(3);
        for (int i = 0; i < ADJ_FIELDS.length; i++) {
            Map<String, Boolean> perm = (Map<String, Boolean>) adjPerm.get(ADJ_FIELDS[i][1]);
            // A field without a permission entry is still shown but not required. A field with an
            // entry is shown only when its display flag is TRUE.
            if (perm == null || Boolean.TRUE.equals(perm.get("fielddisplayitem"))) {
                Map<String, Object> info = new HashMap<>(4);
                info.put("id", ADJ_FIELDS[i][0]);
                info.put("name", names[i]);
                info.put("mustinput", perm != null && Boolean.TRUE.equals(perm.get("fieldmustinputitem")));
                fields.add(info);
            }
        }
        return fields;
    }

    public List<Map<String, Object>> queryAdjPersonInfoFields(Long taskId) {
        return domainService.queryPersonInfoFields(taskId);
    }

    public DynamicObject[] queryEvalObjAdjRecordByTaskId(List<Long> taskIds) {
        // Loads every adjustment record whose task is in the list, with one "in" filter.
        return adjRecordService.loadDynamicObjectArray(new QFilter[]{new QFilter("flowrutask", "in", taskIds)});
    }

    public void saveEvalAdjObj(DynamicObject adjRecord) {
        adjRecordService.saveOne(adjRecord);
    }

    /** Writes each grid row (object, scores and levels before and after, explanation) into the adjustment record of the row's task. */
    public void saveEvalAdjRecord(DynamicObjectCollection adjRecords) {
        // Copies the object, the score and level before and after, and the explanation. The saved
        // record's id is written back into each row's "adjrecord".
        ActEvalObjOverallApplicationService.saveRowsAsTaskRecords(adjRecords, ActEvalObjDetailApplicationService.ADJ_RECORD_ENTITY,
                "adjrecord", "actevalobj", "batcs", "atv", "atcs", "ins", "batcl", "atcl");
    }

    /** The adjusted score and level of the tasks' adjustment records become the results of their objects. */
    public void updateActEvalObjInfo(List<Long> taskIds) {
        ActivityEvaluationObjectEntityService evalObjService = new ActivityEvaluationObjectEntityService();
        // Objects are loaded and updated one record at a time; a record whose object no longer
        // exists is skipped.
        for (DynamicObject record : queryEvalObjAdjRecordByTaskId(taskIds)) {
            DynamicObject evalObj = evalObjService.queryOne(record.getLong("actevalobj.id"));
            if (evalObj != null) {
                // The adjusted score (atcs) and level (atcl) are written into the object's summary
                // result fields.
                evalObj.set(AssessScoreAbbrEnum.SATCS.getCode(), record.get("atcs"));
                evalObj.set(AssessScoreAbbrEnum.SATCL.getCode(), record.get("atcl"));
                evalObjService.updateOne(evalObj);
            }
        }
    }

    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        // These four queries differ only in the node status passed, and each returns the ids of
        // the activity's objects recorded at that status.
        return new ActivityObjRecordEntityService().queryEvalObjIdByActivityIdAndNode(activityId, AssessNodeStatusEnum.TARGET_FORMULATED);
    }

    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId) {
        return new ActivityObjRecordEntityService().queryEvalObjIdByActivityIdAndNode(activityId, AssessNodeStatusEnum.EVALUATED);
    }

    public List<Long> queryPerfSummaryedObjIdByActivityId(Long activityId) {
        return new ActivityObjRecordEntityService().queryEvalObjIdByActivityIdAndNode(activityId, AssessNodeStatusEnum.MPED);
    }

    public List<Long> queryPerfCalibratedObjIdByActivityId(Long activityId) {
        return new ActivityObjRecordEntityService().queryEvalObjIdByActivityIdAndNode(activityId, AssessNodeStatusEnum.CALIBRATED);
    }
}
