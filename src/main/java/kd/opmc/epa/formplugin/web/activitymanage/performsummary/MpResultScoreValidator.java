/*
 * Checks imported summary-result rows against the evaluation objects passed in, keyed by personnel
 * number, and against the activity's summary settings, which are loaded once in the constructor.
 * For each row it checks the activity number, the employee name, the precision and range of the
 * summary score, and the summary level. Any failure is written to the import log under the row's
 * sheet and row range. It also rewrites the row's JSON in place: the level name becomes its key
 * from the level map, and the generation way is marked as result import. After the checks, rows
 * without an error entry get a success message.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.constants.PerformSummaryConstants;

/**
 * 结果汇总导入校验(评估表单和结果汇总的数据校验)
 */
public class MpResultScoreValidator extends AbstractValidateHandler {

    private static final Log LOG = LogFactory.getLog(MpResultScoreValidator.class);

    public final static String MAX_SCORE = "scoresystem.maxscore";
    public final static String MIN_SCORE = "scoresystem.minscore";

    private final Long activityId;
    /**
     * Keyed by personnel file number, which is the number read from the imported perffile object;
     * a row whose number is absent is reported as missing from the pending summary list.
     */
    private final Map<String, DynamicObject> evaObjMap;
    /**
     * Loaded once per validator instance, so every row in every call is checked against the same
     * precision and level settings.
     */
    private final PerfSumResultSetBo perfSumResultSetBo;

    /**
     * The settings query runs here, at construction, even if validate is later called with an
     * empty list.
     */
    public MpResultScoreValidator(Long activityId, Map<String, DynamicObject> evaObjMap) {
        this.activityId = activityId;
        this.evaObjMap = evaObjMap;
        PerfSumResultDomainService perfSumResultDomainService = new PerfSumResultDomainService();
        perfSumResultSetBo = perfSumResultDomainService.getPerfSumDataDealSetByActivityId(this.activityId, false);
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Reports the AFTER role to the import framework, which uses it to order this handler
        // among the others.
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // A null or empty batch returns at once and writes nothing to the log.
        if (ObjectUtils.isEmpty(list)) {
            return;
        }
        long startTime2 = System.currentTimeMillis();
        commonValidate(list, importLog);
        long startTime2_1 = System.currentTimeMillis();
        LOG.info(MessageFormat.format("#2#MpResultImportPlugin#validate#commonValidate cost:{0} ms", startTime2_1 - startTime2));
        // Success messages are written only when the log already holds some row error; if no row
        // failed, this block writes nothing. Errors are looked up only under the first row's sheet
        // name, so the batch is treated as coming from one sheet.
        if (list.size() > 0 && importLog.getRowErrors().size() > 0) {
            Map<Integer, ImportRowErrorLog> errorLogMap = importLog.getRowErrors().get(list.get(0).getSheetName());
            if (errorLogMap != null && errorLogMap.size() > 0) {
                Set<Integer> errorLine = errorLogMap.keySet();
                for (ImportBillData data : list) {
                    // Error entries are keyed by each row's start index, so rows with any logged
                    // error keep only their error messages.
                    if (!errorLine.contains(data.getStartIndex())) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), ResManager.loadKDString("数据校验正确", "MpResultScoreValidator_0", "opmc-epa-formplugin"));
                    }
                }
            }
        }

    }

    /**
     * 评估表单校验
     *
     * @param list      实际数据行数集合
     * @param importLog 错误日志
     */
    private void commonValidate(List<ImportBillData> list, ImportLog importLog) {

        // The level map runs from key to name; it is inverted so an imported level name can be
        // resolved to its key, e.g. {"1":"A"} becomes {"A":"1"}. If two keys share a name, the
        // later entry in iteration order wins.
        Map<String, String> levelNameMap = perfSumResultSetBo.getLevelNameMap();
        Map<String, String> levelName2SeqMap = new HashMap<>(16);
        if (levelNameMap != null) {
            for (Map.Entry<String, String> tabKeyEntry : levelNameMap.entrySet()) {
                levelName2SeqMap.put(tabKeyEntry.getValue(), tabKeyEntry.getKey());
            }
        }
        // Parsed once for the batch; a blank or non-numeric precision setting throws here before
        // any row is checked.
        int numAccuracy = Integer.parseInt(perfSumResultSetBo.getNumAccuracy());
        PerfSumResultDomainService perfSumResultDomainService = new PerfSumResultDomainService();
        for (ImportBillData data : list) {
            // Each row's data is expected to contain the epa_actevalobj_mp object; its fields are
            // read without a null check on the object itself.
            JSONObject impEvaObjObj = data.getData().getJSONObject("epa_actevalobj_mp");
            // 人员档案对象
            JSONObject impPerfFile = impEvaObjObj.getJSONObject("perffile");
            // Rows missing perffile, activity or either number are skipped silently: no log entry,
            // and no rewrite of mplop or mpsopgenway.
            if (impPerfFile == null) {
                continue;
            }
            // 工号
            String impPerfFileNumber = impPerfFile.getString("number");
            // 考核活动编码
            JSONObject activity = impEvaObjObj.getJSONObject("activity");
            if (activity == null) {
                continue;
            }
            String impActivityNumber = activity.getString("number");

            if (HRStringUtils.isEmpty(impPerfFileNumber) || HRStringUtils.isEmpty(impActivityNumber)) {
                continue;
            }
            // 从结果汇总（待汇总列表）查询
            DynamicObject dynamicObject = evaObjMap.get(impPerfFileNumber);
            if (dynamicObject == null) {
                // An unknown person stops all further checks for the row, since there is nothing
                // to compare against.
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), ResManager.loadKDString(" “结果汇总>待汇总”列表找不到该数据。", "MpResultScoreValidator_1", "opmc-epa-formplugin"));
                continue;
            }
            // 考核活动校验
            String activityNumber = dynamicObject.getString("activity.number");
            // A mismatch is logged, but the checks go on, so one row can collect several messages.
            if (HRStringUtils.isNotEmpty(impActivityNumber) && !HRStringUtils.equals(activityNumber, impActivityNumber)) {
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), ResManager.loadKDString("第B列的字段“考核活动编码”：非当前考核活动的编码。", "MpResultScoreValidator_2", "opmc-epa-formplugin"));
            }
            // 人员档案对象的姓名和对象档案的数据是否匹配
            String impPerfFileName = impPerfFile.getString("name");
            String perffileName = dynamicObject.getString("perffile.name");
            if (!HRStringUtils.equals(perffileName, impPerfFileName)) {
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), ResManager.loadKDString("第E列的字段“员工姓名”：填写内容与绩效档案的“工号”不一致。", "MpResultScoreValidator_3", "opmc-epa-formplugin"));
            }
            // 汇总得分
            String mpsop = impEvaObjObj.getString("mpsop");
            if (HRStringUtils.isNotEmpty(mpsop)) {
                try {
                    BigDecimal mpsopBig = new BigDecimal(mpsop);
                    // Trailing zeros count toward scale: with precision 2, "85.10" passes, while
                    // "85.125" (scale 3) is logged.
                    if (numAccuracy < mpsopBig.scale()) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), ResManager.loadKDString("第H列的字段“汇总得分”：已超过评估表单或结果汇总的小数位限制：{0}。", "MpResultScoreValidator_4", "opmc-epa-formplugin", numAccuracy));
                    }
                    // The range check is delegated to the domain service; the message quotes the
                    // bounds from PerformSummaryConstants.
                    if (!perfSumResultDomainService.validMpSop(mpsopBig)) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), ResManager.loadKDString("第H列的字段“汇总得分”：已超出分数限制范围：{0}~{1}。", "MpResultScoreValidator_5", "opmc-epa-formplugin", PerformSummaryConstants.MIN_SCORE_BIG.toPlainString(), PerformSummaryConstants.MAX_SCORE_BIG.toPlainString()));
                    }
                } catch (Exception e) {
                    importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), ResManager.loadKDString("第H列的字段“汇总得分”：格式不正确。", "MpResultScoreValidator_6", "opmc-epa-formplugin"));
                }
            }
            // 汇总等级
            String mplop = impEvaObjObj.getString("mplop");
            // When the activity uses a performance level, the level is required and must match a
            // level name. Both checks run independently, so a blank level can produce two
            // messages.
            if (perfSumResultSetBo.getPerfLevelId() != null) {
                if (HRStringUtils.isEmpty(mplop)) {
                    importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), ResManager.loadKDString("第I列的字段“汇总等级”：没有填写数据，请维护数据后上传。", "MpResultScoreValidator_7", "opmc-epa-formplugin"));
                }
                if (HRStringUtils.isEmpty(levelName2SeqMap.get(mplop))) {
                    importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), ResManager.loadKDString("第I列的字段“汇总等级”：考核活动所使用的“绩效等级”中未匹配到该“等级”。", "MpResultScoreValidator_8", "opmc-epa-formplugin"));
                }
                // Replaces the imported name with its level key; an unmatched name is stored as
                // null.
                impEvaObjObj.put("mplop", levelName2SeqMap.get(mplop));
            } else {
                // Without a level scheme, any imported level is cleared.
                impEvaObjObj.put("mplop", "");
            }
            // Every row that reaches this point is marked as import-generated, including rows that
            // logged errors above.
            impEvaObjObj.put("mpsopgenway", MpSopGenWayEnum.RESULT_IMPORT.getCode());
        }
    }


}
