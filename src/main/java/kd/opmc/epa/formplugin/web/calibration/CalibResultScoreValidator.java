/*
 * Validates imported calibration result rows after the built-in checks and rewrites each row's
 * JSON for saving. validate runs commonValidate over all rows, then marks every error-free row as
 * correct, but only when the sheet already has some error. For each row, commonValidate matches
 * the row to an object awaiting calibration by performance-file number and checks activity, name,
 * score and level. It translates level names into sequence values, using either the activity's own
 * level rule or a per-row rule cached by id. Every row that passes the matching checks has its
 * calibration type and status set.
 */
package kd.opmc.epa.formplugin.web.calibration;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.opmc.epa.business.application.service.calibration.CalibEvalObjApplicationService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class CalibResultScoreValidator extends AbstractValidateHandler {

    private static final Log log = LogFactory.getLog(CalibResultScoreValidator.class);
    /**
     * Cache of level rule id to a map from level name to sequence, filled in commonValidate when
     * rows name their own level rule. It lives as long as this validator, so each rule is queried
     * once across all batches.
     */
    private Map<Long, Map<String, String>> levelName2seqMapBig = new HashMap<>();

    private Map<String, DynamicObject> evaObjMap;

    private PerfSumResultSetBo perfSumResultSetBo;

    /**
     * Comma-joined level names of the activity's rule, used only in the "no such level" message;
     * it stays empty when the rule has no name map.
     */
    private String levelStr = "";

    private Long activityId = 0L;
    private Integer nodeIndex = 0;

    public CalibResultScoreValidator(Integer nodeIndex, Long activityId, Map<String, DynamicObject> evaObjMap, PerfSumResultSetBo perfSumResultSetBo) {
        super();
        this.nodeIndex = nodeIndex;
        this.activityId = activityId;
        this.evaObjMap = evaObjMap;
        this.perfSumResultSetBo = perfSumResultSetBo;
        Map<String, String> levelNameMap = this.perfSumResultSetBo.getLevelNameMap();
        if (levelNameMap != null) {
            levelStr = String.join(",", levelNameMap.values());
        }

    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // AFTER places this validator after the framework's own validators, per the framework's
        // ordering enum.
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        long startTimes = System.currentTimeMillis();
        log.error("~~~~~~CalibResultScoreValidator validate~~~~~~");
        // An empty or null batch writes nothing.
        if (ObjectUtils.isEmpty(list)) {
            return;
        }
        commonValidate(list, importLog);
        // Error rows are looked up under the first row's sheet name, which assumes all rows in the
        // batch share one sheet. When that sheet has no errors, no row gets the "correct" message.
        if (list.size() > 0 && importLog.getRowErrors().size() > 0) {
            Map<Integer, ImportRowErrorLog> errorLogMap = importLog.getRowErrors().get(list.get(0).getSheetName());
            if (errorLogMap != null && errorLogMap.size() > 0) {
                Set<Integer> errorLine = errorLogMap.keySet();
                for (ImportBillData data : list) {
                    // Rows are matched by start index, the same index used when commonValidate
                    // writes its errors.
                    if(!errorLine.contains(data.getStartIndex())) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), ResManager.loadKDString("数据校验正确。", "MpResultScoreValidator_0", "opmc-epa-formplugin", new Object[0]));
                    }
                }
            }
        }
        long endTimes = System.currentTimeMillis();
        log.error("~~~~~~CalibResultScoreValidator validate~~~~~~Time Cost:{}", (endTimes-startTimes));
    }


    private void commonValidate(List<ImportBillData> list, ImportLog importLog) {
        // levelNameMap maps sequence to name; it is inverted here so an imported level name can be
        // turned into its sequence. If two sequences share a name, the later entry wins.
        Map<String, String> levelName2SeqMap = new HashMap<>(16);
        Map<String, String> levelNameMap = perfSumResultSetBo.getLevelNameMap();
        if (levelNameMap != null) {
            for (Map.Entry<String, String> tabKeyEntry : levelNameMap.entrySet()) {
                levelName2SeqMap.put(tabKeyEntry.getValue(), tabKeyEntry.getKey());
            }
        }

        // The precision must be an integer string; otherwise NumberFormatException escapes this
        // method uncaught.
        int numAccuracy = Integer.parseInt(perfSumResultSetBo.getNumAccuracy());

        for (ImportBillData data : list) {
            JSONObject impEvaObjObj = data.getData().getJSONObject("epa_actcalibobj");
            JSONObject impPerfFile = impEvaObjObj.getJSONObject("perffile");
            // Rows with no performance file, no activity, or an empty number for either are
            // skipped silently: no error is logged and the row is not modified.
            if (impPerfFile == null) {
                continue;
            }
            String impPerfFileNumber = impPerfFile.getString("number");

            JSONObject activity = impEvaObjObj.getJSONObject("activity");
            if (activity == null) {
                continue;
            }
            String impActivityNumber = activity.getString("number");
            if (HRStringUtils.isEmpty(impPerfFileNumber) || HRStringUtils.isEmpty(impActivityNumber)) {
                continue;
            }
            // Only objects returned by queryToBeCcalibObj for this activity and node are in the
            // map, so a row for any other object fails here.
            DynamicObject evaObjDy = evaObjMap.get(impPerfFileNumber);
            if (evaObjDy == null) {
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                        ResManager.loadKDString("评估对象已不在绩效校准-校准中列表。", "CalibResultScoreValidator_commonValidate_0", "opmc-epa-formplugin", new Object[0]));
                continue;
            }
            // Objects already flagged "incalib" are rejected and skipped before any further
            // checks.
            if(evaObjDy.getBoolean("incalib")) {
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                        ResManager.loadKDString("评估对象正在参与校准活动校准中，不支持导入。", "CalibResultScoreValidator_commonValidate_11", "opmc-epa-formplugin", new Object[0]));
                continue;
            }
            String activityNumber = evaObjDy.getString("activity.number");
            // Unlike the two checks above, a wrong activity number or name only logs an error; the
            // row is still checked and modified below.
            if (HRStringUtils.isNotEmpty(impActivityNumber) && !HRStringUtils.equals(activityNumber, impActivityNumber)) {
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                        ResManager.loadKDString("第B列的字段“*所属考核活动编码”不属于本考核活动。", "CalibResultScoreValidator_commonValidate_1", "opmc-epa-formplugin", new Object[0]));
            }

            String impPerfFileName = impPerfFile.getString("name");
            String perffileName = evaObjDy.getString("perffile.name");
            if (!HRStringUtils.equals(perffileName, impPerfFileName)) {
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                        ResManager.loadKDString("第C列的字段“员工姓名”与绩效档案不符。", "CalibResultScoreValidator_commonValidate_2", "opmc-epa-formplugin", new Object[0]));
            }

            String csop = impEvaObjObj.getString("csop");
            String clop = impEvaObjObj.getString("clop");
            if (HRStringUtils.isEmpty(csop) && HRStringUtils.isEmpty(clop)) {
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                        ResManager.loadKDString("请填写“校准后得分”或“校准后等级”。", "CalibResultScoreValidator_commonValidate_10", "opmc-epa-formplugin", new Object[]{numAccuracy}));
            }


            if (HRStringUtils.isNotEmpty(csop)) {
                try {
                    // Both null flags are cleared before parsing, so they stay false even when the
                    // score then fails to parse and the format error is logged.
                    impEvaObjObj.put("csopisnull",Boolean.FALSE);
                    impEvaObjObj.put("fsopisnull",Boolean.FALSE);
                    BigDecimal csopBig = new BigDecimal(csop);
                    // Scale is the number of decimal digits written. With numAccuracy 2, "85.1"
                    // (scale 1) and "85.10" (scale 2) pass, while "85.125" (scale 3) is rejected.
                    if (numAccuracy < csopBig.scale()) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                                ResManager.loadKDString("第F列的字段“校准后得分”小数位不满足小数位要求：{0}位。", "CalibResultScoreValidator_commonValidate_5", "opmc-epa-formplugin", new Object[]{numAccuracy}));
                    }
                    // The range check runs only when the activity has a score system; the message
                    // shows the bounds from PerformSummaryConstants.
                    if (perfSumResultSetBo.getScoreSystemId() != null) {
                        PerfSumResultDomainService perfSumResultDomainService = new PerfSumResultDomainService();
                        if (!perfSumResultDomainService.validMpSop(csopBig)) {
                            importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                                    ResManager.loadKDString("第F列的字段“校准后得分”已超出分数范围：[{0},{1}]。", "CalibResultScoreValidator_commonValidate_6", "opmc-epa-formplugin", new Object[]{PerformSummaryConstants.MIN_SCORE_BIG.toPlainString(),PerformSummaryConstants.MAX_SCORE_BIG.toPlainString()}));
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the block above lands here, including a non-numeric score
                    // string that BigDecimal cannot parse.
                    importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                            ResManager.loadKDString("第F列的字段“校准后得分”数据格式有误。", "CalibResultScoreValidator_commonValidate_7", "opmc-epa-formplugin", new Object[0]));
                }
            }else{
                // Only csopisnull is set for an empty score; fsopisnull is left as the row
                // supplied it.
                impEvaObjObj.put("csopisnull",Boolean.TRUE);
            }


            // When the activity has a level rule, the imported level name is resolved against the
            // map built at the top. Otherwise the row's own "csoplevel" rule is used.
            if (perfSumResultSetBo.getPerfLevelId() != null) {
                if (!HRStringUtils.isEmpty(clop)) {
                    if (HRStringUtils.isEmpty(levelName2SeqMap.get(clop))) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                                ResManager.loadKDString("第G列的字段“校准后等级”在等级规则中无此等级，可选等级包括（{0}）。",
                                        "CalibResultScoreValidator_commonValidate_9",
                                        "opmc-epa-formplugin",
                                        new Object[]{levelStr}));
                    }
                    // The level name is replaced by its sequence, for example a name mapped from
                    // key "2" becomes "2". An unknown name becomes null after the error is logged.
                    impEvaObjObj.put("clop", levelName2SeqMap.get(clop));
                }
            } else {

                JSONObject csoplevelJson = impEvaObjObj.getJSONObject("csoplevel");
                if (csoplevelJson != null){
                    Long perfLevelId = csoplevelJson.getLong("id");

                    // The rule id comes from the row, so rows naming different rules each get
                    // their own map, loaded once and cached.
                    Map<String, String> levelName2SeqMapTmp = levelName2seqMapBig.get(perfLevelId);
                    if (levelName2SeqMapTmp == null) {
                        CalibEvalObjApplicationService calibEvalObjApplicationService = new CalibEvalObjApplicationService();
                        levelName2SeqMapTmp = calibEvalObjApplicationService.getLevelName2SeqMapByPerfLevelId(perfLevelId);
                        levelName2seqMapBig.put(perfLevelId, levelName2SeqMapTmp);
                    }
                    if (levelName2SeqMapTmp == null || CollectionUtils.isEmpty(levelName2SeqMapTmp.keySet())) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                                ResManager.loadKDString("第H列的字段“校准等级规则”在绩效等级中无此规则。",
                                        "CalibResultScoreValidator_commonValidate_11",
                                        "opmc-epa-formplugin",
                                        new Object[]{}));
                        // A rule with no levels ends processing of this row, so it does not get
                        // the calibration type and status set below.
                        continue;
                    }

                    if(!HRStringUtils.isEmpty(clop)) {
                        if (HRStringUtils.isEmpty(levelName2SeqMapTmp.get(clop))) {
                            importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                                    ResManager.loadKDString("第G列的字段“校准后等级”在等级规则中无此等级。",
                                            "CalibResultScoreValidator_commonValidate_12",
                                            "opmc-epa-formplugin",
                                            new Object[]{}));
                        }
                        impEvaObjObj.put("clop", levelName2SeqMapTmp.get(clop));
                    }
                }else{
                    // With no row-level rule either, the level is cleared to an empty string.
                    impEvaObjObj.put("clop", "");
                }
            }
            // Every row reaching this point gets these values even if errors were logged above;
            // only rows that hit a continue keep their original calibration type and status.
            impEvaObjObj.put("calibtype", "20");
            impEvaObjObj.put("calibstatus", AssessNodeStatusEnum.CALIBRATED.getStatus());

        }
    }
}
