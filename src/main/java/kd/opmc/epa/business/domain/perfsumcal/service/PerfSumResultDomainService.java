/*
 * Rules on the results of the performance summary node: how an activity keeps summary results
 * (decimal places, rounding, level and score system, bounds), which objects wait for summary,
 * score and level checks, level names of summary items, skipping summary, the log of changed
 * results and the rounding of exported scores.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class PerfSumResultDomainService {

    static final String EVAL_OBJ = "epa_actevalobj";

    /**
     * How the activity keeps summary results: taken from its performance workflow (mpnumaccuracy,
     * mpscaletype, sumperflevel, scoresystem) and, for what it leaves empty, from its assessment
     * form (numaccuracy, scaletype, ...); the other way round when fromAssessForm. Bounds are the
     * score system's, or the summary limits without one; level names are keyed by level seq.
     */
    public PerfSumResultSetBo getPerfSumDataDealSetByActivityId(Long activityId, boolean fromAssessForm) {
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(activityId, "epa_activity");
        DynamicObject workflow = activity == null ? null : load(activity.getLong("perfworkflow.id"), "epa_perfworkflow");
        DynamicObject form = activity == null ? null : load(activity.getLong("assessform.id"), "epa_assessform");
        DynamicObject first = fromAssessForm ? form : workflow;
        DynamicObject second = fromAssessForm ? workflow : form;
        PerfSumResultSetBo setBo = new PerfSumResultSetBo();
        setBo.setNumAccuracy(pick(first, second, fromAssessForm, "numaccuracy", "2"));
        setBo.setScaleType(pick(first, second, fromAssessForm, "scaletype", ScalaTypeEnum.ROUND_HALF_UP.getValue()));
        long perfLevelId = refId(first, second, "sumperflevel");
        long scoreSystemId = refId(first, second, "scoresystem");
        setBo.setPerfLevelId(perfLevelId == 0L ? null : perfLevelId);
        setBo.setScoreSystemId(scoreSystemId == 0L ? null : scoreSystemId);
        DynamicObject scoreSystem = load(scoreSystemId, "hbss_scoresystem");
        BigDecimal max = scoreSystem == null ? null : scoreSystem.getBigDecimal("maxscore");
        BigDecimal min = scoreSystem == null ? null : scoreSystem.getBigDecimal("minscore");
        setBo.setMaxScore((max == null ? PerformSummaryConstants.MAX_SCORE_BIG : max).toPlainString());
        setBo.setMinScore((min == null ? PerformSummaryConstants.MIN_SCORE_BIG : min).toPlainString());
        Map<String, String> levelNames = new LinkedHashMap<>(16);
        DynamicObject perfLevel = load(perfLevelId, "hbss_perflevel");
        if (perfLevel != null) {
            perfLevel.getDynamicObjectCollection("entryentity").forEach(level -> levelNames.put(level.getString("seq"), level.getString("levelname")));
        }
        setBo.setLevelNameMap(levelNames);
        return setBo;
    }

    private static String pick(DynamicObject first, DynamicObject second, boolean firstIsForm, String field, String dflt) {
        String value = first == null ? null : first.getString(firstIsForm ? field : "mp" + field);
        if (value == null || value.isEmpty()) {
            value = second == null ? null : second.getString(firstIsForm ? "mp" + field : field);
        }
        return value == null || value.isEmpty() ? dflt : value;
    }

    private static long refId(DynamicObject first, DynamicObject second, String field) {
        long id = first == null ? 0L : first.getLong(field + ".id");
        return id != 0L || second == null ? id : second.getLong(field + ".id");
    }

    static DynamicObject load(long id, String entity) {
        return id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Objects waiting for summary at the node of that index: done with the node before it (or,
     * at the first node, joined), or summarizing.
     */
    public QFilter getToBePerfSumCommonFilter(int nodeIndex) {
        QFilter pre = nodeIndex == 1 ? new QFilter("assessstaus", "=", AssessStausEnum.JOINED.getStatus())
            : new QFilter("nodeindex", "=", nodeIndex - 1).and("nodestatus", "=", AssessStausEnum.COMPLETED.getStatus());
        return pre.or(new QFilter("assessnode", "=", PassNodeConstants.SUMMARY_PERFORMANCE)
            .and("nodestatus", "=", AssessNodeStatusEnum.MPING.getStatus()));
    }

    /** Whether the object is not (any longer) waiting for summary at the node of that index. */
    public boolean checkEvaObjNotInToBeMP(int nodeIndex, DynamicObject evalObj) {
        return !QueryServiceHelper.exists(EVAL_OBJ, new QFilter[]{new QFilter("id", "=", evalObj.getLong("id")),
            new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus()), getToBePerfSumCommonFilter(nodeIndex)});
    }

    /** Objects of the activity waiting for summary, whose results may be imported. */
    public DynamicObject[] queryToBePerfSumObj4Import(Long activityId, Integer nodeIndex) {
        return new HRBaseServiceHelper(EVAL_OBJ).loadDynamicObjectArray(new QFilter[]{new QFilter("activity", "=", activityId),
            new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus()), getToBePerfSumCommonFilter(nodeIndex)});
    }

    /** Objects of the activity waiting for summary, whose summary items may be imported. */
    public DynamicObject[] queryCalcItemImportEvaObj(Long activityId, Integer nodeIndex) {
        return queryToBePerfSumObj4Import(activityId, nodeIndex);
    }

    /** The objects with their summary results. */
    public DynamicObject[] queryEvalObjWithMpResultById(List<Long> evalObjIds) {
        return BusinessDataServiceHelper.load(evalObjIds.toArray(), EntityMetadataCache.getDataEntityType(EVAL_OBJ));
    }

    /** The activity with its assessment form and performance workflow. */
    public DynamicObject queryAssessFormByActivity(Long activityId) {
        return BusinessDataServiceHelper.loadSingle(activityId, "epa_activity");
    }

    /** Whether the level system maps scores of the score system to levels. */
    public boolean isScoreMappingLeval(Long scoreSystemId, Long perfLevelId) {
        DynamicObject perfLevel = scoreSystemId == null || perfLevelId == null ? null : load(perfLevelId, "hbss_perflevel");
        return perfLevel != null && perfLevel.getDynamicObjectCollection("scoremapentryentity").stream()
            .anyMatch(map -> map.getLong("scoresystem.id") == scoreSystemId && !"20".equals(map.getString("levelscoremap")));
    }

    /** The id (as text) of the level the score maps to, or null. */
    public String calcLevelByScore(long perfLevelId, long scoreSystemId, BigDecimal score) {
        DynamicObject level = CalibGroupNordisRuleHelper.levelEntryByScore(perfLevelId, scoreSystemId, score);
        return level == null ? null : String.valueOf(level.getPkValue());
    }

    /** Whether the score lies within the summary score limits. */
    public boolean validMpSop(BigDecimal score) {
        return score != null && score.compareTo(PerformSummaryConstants.MIN_SCORE_BIG) >= 0
            && score.compareTo(PerformSummaryConstants.MAX_SCORE_BIG) <= 0;
    }

    /** The seq of the level of that name in the level system, or null. */
    public String requireLevelSeqByName(DynamicObject perfLevel, String levelName) {
        return perfLevel == null ? null : perfLevel.getDynamicObjectCollection("entryentity").stream()
            .filter(level -> levelName != null && levelName.equals(level.getString("levelname")))
            .map(level -> level.getString("seq")).findFirst().orElse(null);
    }

    public Map<Long, DynamicObject> requirePerfLevel() {
        return new PerfCalibrationDomainService().requirePerfLevel();
    }

    /** Level names ("levelsystemid_seq" to name) of the level systems of the summary items of the activity's objects. */
    public Map<String, String> getLevelSeq2NameMapByActivityId(Long activityId) {
        return levelNames(new QFilter("evaobj.activity", "=", activityId));
    }

    /** Level names ("levelsystemid_seq" to name) of the level systems of the object's summary items. */
    public Map<String, String> getLevelSeq2NameMapByEvaObjId(Long evalObjId) {
        return levelNames(new QFilter("evaobj", "=", evalObjId));
    }

    private static Map<String, String> levelNames(QFilter itemFilter) {
        Set<Long> levelIds = new HashSet<>(8);
        for (DynamicObject item : new MpCalcItemEntityService().queryOriginalArray("perfleve", new QFilter[]{itemFilter})) {
            levelIds.add(item.getLong("perfleve"));
        }
        Map<String, String> result = new LinkedHashMap<>(16);
        for (DynamicObject perfLevel : BusinessDataServiceHelper.load("hbss_perflevel", "id,entryentity.seq,entryentity.levelname", new QFilter[]{new QFilter("id", "in", levelIds)})) {
            perfLevel.getDynamicObjectCollection("entryentity").forEach(level ->
                result.put(perfLevel.getLong("id") + "_" + level.getString("seq"), level.getString("levelname")));
        }
        return result;
    }

    /**
     * The objects skip the summary: those still waiting for it (at the list's node index) end the
     * node without a summary result; for the others a message is returned.
     */
    public List<String> notSummary(IFormView view, DynamicObject[] evalObjs) {
        int nodeIndex = (Integer) view.getFormShowParameter().getCustomParam("nodeindex");
        List<String> failures = new ArrayList<>(10);
        List<DynamicObject> skipped = new ArrayList<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            if (checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                failures.add(ResManager.loadKDString("{0}（{1}）：“结果汇总>待汇总”列表找不到该数据，操作失败。", "PerfSumResultDomainService_0",
                    "opmc-epa-business", evalObj.getString("perffile.name"), evalObj.getString("perffile.billno")));
                continue;
            }
            evalObj.set("mpsop", null);
            evalObj.set("mplop", null);
            evalObj.set("mpsopgenway", null);
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evalObj.set("assessnode", PassNodeConstants.SUMMARY_PERFORMANCE);
            evalObj.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
            evalObj.set("nodeindex", nodeIndex);
            evalObj.set("modifytime", new Date());
            skipped.add(evalObj);
        }
        SaveServiceHelper.save(skipped.toArray(new DynamicObject[0]));
        return failures;
    }

    /** Logs the summary result of each object (epa_mpresultlog), how it was produced and the reason given for it. */
    public void addMpResultModifyLog(DynamicObjectCollection evalObjs, Map<Long, Object> reasons, MpSopGenWayEnum genWay) {
        List<DynamicObject> logs = new ArrayList<>(evalObjs.size());
        Object user = RequestContext.get().getCurrUserId();
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("epa_mpresultlog");
            log.set("actevalobj", evalObj);
            log.set("mpsop", evalObj.get("mpsop"));
            log.set("mplop", evalObj.get("mplop"));
            log.set("mpsopgenway", genWay.getCode());
            log.set("reason", reasons == null ? null : reasons.get(evalObj.getLong("id")));
            log.set("modifier", user);
            log.set("modifytime", new Date());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * Rounds the scores of the exported rows (decimal cells) as the summary of their activity
     * (found by the number some cell holds) keeps them, and shows them with that many decimals.
     */
    public void assembleMpResultExport(BeforeWriteDataEventArgs args, List<Map<Integer, Map<String, Object>>> tplDataRows) {
        Set<String> texts = new HashSet<>(16);
        tplDataRows.forEach(row -> row.values().forEach(cell -> {
            if (cell.get("val") instanceof String) {
                texts.add((String) cell.get("val"));
            }
        }));
        DynamicObject[] activities = BusinessDataServiceHelper.load("epa_activity", "id", new QFilter[]{new QFilter("number", "in", texts)});
        if (activities.length == 0) {
            return;
        }
        PerfSumResultSetBo setBo = getPerfSumDataDealSetByActivityId(activities[0].getLong("id"), false);
        int scale = Integer.parseInt(setBo.getNumAccuracy());
        int rounding = ScalaTypeEnum.get(setBo.getScaleType()).getType();
        CellStyle style = null;
        for (Map<Integer, Map<String, Object>> row : tplDataRows) {
            for (Map<String, Object> cell : row.values()) {
                Object value = cell.get("val");
                if (value instanceof BigDecimal || value instanceof String && ((String) value).matches("-?\\d+\\.\\d+")) {
                    if (style == null) {
                        CellStyle base = (CellStyle) cell.get("style");
                        style = args.getSheetStyle().buildNewStyle4DecimalFormat(base, base != null, scale);
                    }
                    cell.put("val", new BigDecimal(value.toString()).setScale(scale, rounding).toPlainString());
                    cell.put("style", style);
                }
            }
        }
    }
}
