/*
 * Application service of evaluation objects in calibration: the calibration activities and groups
 * they take part in, ending their calibration with their latest calibrated result, the objects a
 * calibration result import may update, the settings it checks against, and saving its results.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibStatusEnum;

public class CalibEvalObjApplicationService {

    /** Names of the calibration groups each evaluation object is in (returned objects left out). */
    public Map<Long, List<String>> getEvaObjCalibGroupInfo(List<Long> evalObjIds) {
        return Arrays.stream(new CalibGroupObjEntityService().loadDynamicObjectArray(new QFilter[]{
            new QFilter("actevalobj", "in", evalObjIds), CalibGroupObjDomainService.notReturned()}))
            .collect(Collectors.groupingBy(member -> member.getLong("actevalobj.id"),
                Collectors.mapping(member -> member.getString("calibgroup.name"), Collectors.toList())));
    }

    /** Names of the calibration activities each evaluation object takes part in. */
    public Map<Long, List<String>> getEvaObjCalibActivityInfo(List<Long> evalObjIds) {
        return Arrays.stream(new CalibActObjEntityService().loadDynamicObjectArray(new QFilter[]{
            new QFilter("actevalobj", "in", evalObjIds), new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue())}))
            .collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj.id"),
                Collectors.mapping(obj -> obj.getString("calibactivity.name"), Collectors.toList())));
    }

    /**
     * Ends calibration of the objects: each takes its latest calibrated result and is marked
     * calibrated. Objects already calibrated or in a group still calibrating fail; the count of
     * failures is returned and a line per failure appended to errResult.
     */
    public int endCalibration(List<Long> evalObjIds, StringBuilder errResult) {
        DynamicObject[] evalObjs = BusinessDataServiceHelper.load(evalObjIds.toArray(), EntityMetadataCache.getDataEntityType("epa_actevalobj"));
        Map<Long, List<String>> calibrating = Arrays.stream(new CalibGroupObjEntityService().loadDynamicObjectArray(new QFilter[]{
            new QFilter("actevalobj", "in", evalObjIds), new QFilter("calibgroup.datastatus", "=", CalibGroupDataStatusEnum.CALIBING.getValue())}))
            .collect(Collectors.groupingBy(member -> member.getLong("actevalobj.id"),
                Collectors.mapping(member -> member.getString("calibgroup.name"), Collectors.toList())));
        Map<Long, EvalObjCalibrateDataBO> results = new CalibGroupObjApplicationService().getEvalObjCalibRecordData(evalObjIds);
        List<DynamicObject> ended = new ArrayList<>(evalObjs.length);
        int failures = evalObjIds.size() - evalObjs.length;
        for (DynamicObject evalObj : evalObjs) {
            String reason = null;
            if (CalibStatusEnum.ALIBRATED.getCode().equals(evalObj.getString("calibstatus"))) {
                reason = ResManager.loadKDString("校准已结束。", "CalibEvalObjApplicationService_0", "opmc-epa-business");
            } else if (calibrating.containsKey(evalObj.getLong("id"))) {
                reason = ResManager.loadKDString("校准组“{0}”正在校准中。", "CalibEvalObjApplicationService_1", "opmc-epa-business",
                    String.join("，", calibrating.get(evalObj.getLong("id"))));
            }
            if (reason != null) {
                failures++;
                errResult.append(evalObj.getString("person.name")).append("（").append(evalObj.getString("person.number"))
                    .append("）：").append(reason).append("\r\n");
                continue;
            }
            EvalObjCalibrateDataBO result = results.get(evalObj.getLong("id"));
            if (result != null) {
                result.putCalibResultOn(evalObj);
                evalObj.set("calibactivity", result.getCalibactivityDy());
                evalObj.set("calibgroup", result.getCalibGroupDy());
            }
            evalObj.set("calibstatus", CalibStatusEnum.ALIBRATED.getCode());
            ended.add(evalObj);
        }
        SaveServiceHelper.save(ended.toArray(new DynamicObject[0]));
        return failures;
    }

    /** The level, score system, precision and rounding a calibration result of the activity is checked against. */
    public PerfSumResultSetBo getCalibDataSet(Long activityId, boolean fromAssessForm) {
        return new PerfSumResultDomainService().getPerfSumDataDealSetByActivityId(activityId, fromAssessForm);
    }

    /**
     * Objects of the activity a calibration result can be imported for: in progress, and calibrating
     * or done with the node before calibration (the node at nodeIndex).
     */
    public DynamicObject[] queryToBeCcalibObj(Long activityId, Integer nodeIndex) {
        QFilter node = new QFilter("nodeindex", "=", nodeIndex - 1).and("nodestatus", "=", AssessStausEnum.COMPLETED.getStatus())
            .or(new QFilter("assessnode", "=", AssessNodeStatusEnum.CALIBRATING.getNodeId())
                .and("nodestatus", "=", AssessNodeStatusEnum.CALIBRATING.getStatus()));
        return BusinessDataServiceHelper.load("epa_actevalobj", "id,perffile.number,perffile.name,activity.number,incalib", new QFilter[]{new QFilter("activity", "=", activityId),
            new QFilter("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus()), node});
    }

    /**
     * Saves imported calibration results (rows of epa_actcalibobj as the result import's validator
     * left them) on the in-progress object of each row's activity and performance file: the
     * calibrated score, its null flag, the level seq, the calibration type and status, the level
     * system (the row's, else the activity's) and the activity's score system. As when a result is
     * input at calibration, the calibrated result is also the object's final result. A row whose
     * object is gone fails the whole import.
     */
    public void saveImportCalibResult(DynamicObject[] rows) {
        Map<Long, PerfSumResultSetBo> dataSets = new HashMap<>(4);
        Object user = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> evalObjs = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            long activityId = row.getLong("activity.id");
            DynamicObject[] found = BusinessDataServiceHelper.load("epa_actevalobj",
                "id,csop,csopisnull,clop,csoplevel,csopscoresystem,calibtype,calibstatus,fsop,fsopisnull,flop,floplevel,fsopscoresystem,fsopsource,modifier,modifytime",
                new QFilter[]{
                new QFilter("activity", "=", activityId), new QFilter("perffile", "=", row.getLong("perffile.id")),
                new QFilter("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus())});
            if (found.length == 0) {
                throw new KDBizException(ResManager.loadKDString("评估对象“{0}”已不在绩效校准-校准中列表。", "CalibEvalObjApplicationService_2",
                    "opmc-epa-business", row.getString("perffile.name")));
            }
            PerfSumResultSetBo dataSet = dataSets.computeIfAbsent(activityId, id -> getCalibDataSet(id, false));
            long rowLevelId = row.getLong("csoplevel.id");
            Long levelId = rowLevelId != 0L ? Long.valueOf(rowLevelId) : dataSet.getPerfLevelId();
            DynamicObject evalObj = found[0];
            evalObj.set("csop", row.getBigDecimal("csop"));
            evalObj.set("csopisnull", row.getBoolean("csopisnull"));
            evalObj.set("clop", row.getString("clop"));
            evalObj.set("csoplevel", levelId);
            evalObj.set("csopscoresystem", dataSet.getScoreSystemId());
            evalObj.set("calibtype", row.getString("calibtype"));
            evalObj.set("calibstatus", row.getString("calibstatus"));
            evalObj.set("fsop", row.getBigDecimal("csop"));
            evalObj.set("fsopisnull", row.getBoolean("csopisnull"));
            evalObj.set("flop", row.getString("clop"));
            evalObj.set("floplevel", levelId);
            evalObj.set("fsopscoresystem", dataSet.getScoreSystemId());
            evalObj.set("fsopsource", "csop");
            evalObj.set("modifier", user);
            evalObj.set("modifytime", now);
            evalObjs.add(evalObj);
        }
        SaveServiceHelper.save(evalObjs.toArray(new DynamicObject[0]));
    }

    /** Level name to level seq of the level system. */
    public Map<String, String> getLevelName2SeqMapByPerfLevelId(Long perfLevelId) {
        Map<String, String> result = new LinkedHashMap<>(16);
        DynamicObject perfLevel = perfLevelId == null ? null : BusinessDataServiceHelper.loadSingle(perfLevelId, "hbss_perflevel");
        if (perfLevel != null) {
            perfLevel.getDynamicObjectCollection("entryentity").forEach(level -> result.put(level.getString("levelname"), level.getString("seq")));
        }
        return result;
    }

    /** Scores of the exported template rows with the precision and rounding of their activity. */
    public void assembleExportData(BeforeWriteDataEventArgs args, List<Map<Integer, Map<String, Object>>> tplDataRows) {
        new PerfSumResultDomainService().assembleMpResultExport(args, tplDataRows);
    }
}
