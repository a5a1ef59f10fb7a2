/*
 * Application service of assessment activities: reading activities and what they use (scheme,
 * execution scheme, workflow, area configurations, score system, levels), starting, ending and
 * filing them, and the checks made on them.
 */
package kd.opmc.epa.business.application.service.activity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

public class AssessActivityApplicationService {

    private final AssessActivityEntityService activityEntityService = new AssessActivityEntityService();

    private final ActivityEvaluationObjectEntityService evalObjEntityService = new ActivityEvaluationObjectEntityService();

    public DynamicObject queryOne(Object activityId) {
        return activityEntityService.queryOne(activityId);
    }

    public DynamicObject[] queryByIds(List<Long> activityIds) {
        return activityEntityService.loadDynamicObjectArray(activityIds.toArray());
    }

    public void updateActivityDynObj(DynamicObject activity) {
        activityEntityService.updateOne(activity);
    }

    public void saveActivity(DynamicObject[] activities) {
        activityEntityService.save(activities);
    }

    /** The activities of a scheme, or of an execution scheme. */
    public DynamicObject[] queryActivityBySchemeId(Long schemeId) {
        return activityEntityService.query(new QFilter[]{new QFilter("scheme", "=", schemeId).or("executescheme", "=", schemeId)});
    }

    /** The activities of a scheme whose execution scheme assesses that scope. */
    public DynamicObject[] queryActivityArrBySchemeId(long schemeId, long assessScopeId) {
        return activityEntityService.query(new QFilter[]{new QFilter("scheme", "=", schemeId),
            new QFilter("executescheme.assessscope", "=", assessScopeId)});
    }

    /** The execution schemes of the activities of a year ("executescheme.id"). */
    public DynamicObjectCollection queryExecuteSchemeByPeriod(String year) {
        return activityEntityService.queryOriginalCollection("executescheme.id",
                new QFilter[]{new QFilter("period", "like", year + "%")});
    }

    /** Execution schemes with their assessment schemes. */
    public DynamicObject[] queryAssessSchemeArr(List<Long> executeSchemeIds) {
        return new HRBaseServiceHelper("epa_executescheme").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", executeSchemeIds)});
    }

    public DynamicObject querySchemeById(long schemeId) {
        return new HRBaseServiceHelper("epa_scheme").queryOne(schemeId);
    }

    /** The default assessment group of a scheme. */
    public DynamicObject queryDefaultGroup(Long schemeId) {
        return new HRBaseServiceHelper("epa_assessgroup").loadDynamicObject(new QFilter[]{
            new QFilter("scheme", "=", schemeId), new QFilter("isdefault", "=", Boolean.TRUE)});
    }

    public DynamicObject queryTimmTag(long timeTagId) {
        return new HRBaseServiceHelper("hbss_timestamp").queryOne(timeTagId);
    }

    /** The performance workflow of the activity. */
    public DynamicObject queryPerfWorkFlow(Long activityId) {
        DynamicObject activity = activityEntityService.queryOne(activityId);
        return activity == null ? null : new HRBaseServiceHelper("epa_perfworkflow").queryOne(activity.getLong("perfworkflow.id"));
    }

    /** The nodes (rows of performance workflows) of those ids. */
    public DynamicObject[] queryNode(List<Long> workflowNodeIds) {
        return Arrays.stream(new HRBaseServiceHelper("epa_perfworkflow").loadDynamicObjectArray(
                new QFilter[]{new QFilter("entryentity.id", "in", workflowNodeIds)}))
                .flatMap(workflow -> workflow.getDynamicObjectCollection("entryentity").stream())
                .filter(node -> workflowNodeIds.contains(node.getLong("id"))).toArray(DynamicObject[]::new);
    }

    /** How scores are made up on the activity's assessment form (its score calculation way). */
    public String queryAssFormatByActId(Long activityId) {
        DynamicObject activity = activityEntityService.queryOne("assessform", activityId);
        DynamicObject assessForm = activity == null ? null
                : new AssessFormEntityService().queryOriginalOne("scorecalcway", activity.getLong("assessform.id"));
        return assessForm == null ? null : assessForm.getString("scorecalcway");
    }

    public DynamicObject queryNormalConfigByPk(Long confId) {
        return new HRBaseServiceHelper(IndAreaRegEnum.NORM_INDCTR_AREA.getAreaConfEntity()).queryOne(confId);
    }

    public DynamicObject queryPlusMinusConfigByPk(Long confId) {
        return new HRBaseServiceHelper(IndAreaRegEnum.PLUS_MINUS_AREA.getAreaConfEntity()).queryOne(confId);
    }

    public DynamicObject queryAttachConfigByPk(Long confId) {
        return new HRBaseServiceHelper(IndAreaRegEnum.ATTACH_AREA.getAreaConfEntity()).queryOne(confId);
    }

    public DynamicObject queryCustomConfigByPk(Long confId) {
        return new HRBaseServiceHelper("epa_customareaconf").queryOne(confId);
    }

    /** General area instances of indicator groups. */
    public DynamicObject[] queryGenInstance(Set<Long> instanceIds) {
        return new HRBaseServiceHelper("epa_genareainstance").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", instanceIds)});
    }

    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return new HRBaseServiceHelper("hbss_scoresystem").queryOne(scoreSystemId);
    }

    public DynamicObject queryPerfLevelById(Long perfLevelId) {
        return new PerfLevelEntityService().loadSingle(perfLevelId);
    }

    /** The tip texts set up for the field of the form, one per line. */
    public String getTips(String formId, String fieldKey, DynamicObject dataEntity) {
        return String.join("\n", IHRCSTipService.getInstance().getTips(formId, fieldKey, dataEntity));
    }

    /** Whether a scoring option fits an indicator scored by sum: all its values lie between 0 and the indicator score. */
    public boolean isInterValValidOfSUM(BigDecimal indCtrScore, Long intervalScoreId) {
        return inRange(intervalScoreId, BigDecimal.ZERO, indCtrScore);
    }

    /** Whether a scoring option fits the score system: all its values lie within the system's range. */
    public boolean isInterValValidOfWeight(Long intervalScoreId, long scoreSystemId) {
        DynamicObject scoreSystem = queryScoreSystemById(scoreSystemId);
        return scoreSystem != null && inRange(intervalScoreId, scoreSystem.getBigDecimal("minscore"), scoreSystem.getBigDecimal("maxscore"));
    }

    private static boolean inRange(Long intervalScoreId, BigDecimal min, BigDecimal max) {
        DynamicObject interval = new HRBaseServiceHelper("hbss_scoreinterval").queryOne("maxvalue,minvalue", intervalScoreId);
        if (interval == null || min == null || max == null) {
            return false;
        }
        BigDecimal maxValue = interval.getBigDecimal("maxvalue");
        BigDecimal minValue = interval.getBigDecimal("minvalue");
        return (maxValue == null || maxValue.compareTo(max) <= 0) && (minValue == null || minValue.compareTo(min) >= 0);
    }

    /** Whether the activity still has objects whose assessment is not completed (exited ones aside). */
    public boolean checkEndAssessStatus(Long activityId) {
        return evalObjEntityService.isExists(new QFilter[]{new QFilter("activity", "=", activityId),
            new QFilter("assessstaus", "not in", Arrays.asList(AssessStausEnum.COMPLETED.getStatus(), AssessStausEnum.Exited.getStatus()))});
    }

    /** Whether objects of the activity have reached the performance summary. */
    public boolean checkSumRecord(Long activityId) {
        QFilter[] atSummary = {new QFilter("activity", "=", activityId),
            new QFilter("assessnode", "=", PassNodeConstants.SUMMARY_PERFORMANCE)};
        return evalObjEntityService.isExists(atSummary) || new ActivityObjRecordEntityService().isExists(atSummary);
    }

    /** Ends the activity: completed as of now. */
    public void endActivity(Long activityId) {
        DynamicObject activity = activityEntityService.queryOne(activityId);
        activity.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
        activity.set("enddate", new Date());
        activityEntityService.updateOne(activity);
    }

    /** Files the results of the activity's completed objects. */
    public void fileActivity(Long activityId) {
        fileActivity(evalObjEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("activity", "=", activityId),
            new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus())}), activityId);
    }

    /** Files the results of those objects of the activity. */
    public void fileActivity(DynamicObject[] evalObjs, Long activityId) {
        List<DynamicObject> toFile = Arrays.stream(evalObjs).filter(obj -> obj.getLong("activity.id") == activityId)
                .collect(Collectors.toList());
        Date now = new Date();
        for (DynamicObject evalObj : toFile) {
            evalObj.set("ressyncstatus", ResSyncStatusEnum.ARCHIVED.getCode());
            evalObj.set("modifytime", now);
        }
        evalObjEntityService.save(toFile.toArray(new DynamicObject[0]));
    }
}
