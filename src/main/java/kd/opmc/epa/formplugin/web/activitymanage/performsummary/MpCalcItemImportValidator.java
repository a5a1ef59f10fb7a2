/*
 * Validates imported result rows after the common import checks and rewrites each row's JSON in
 * place. For each row it rejects changes to an existing record that is already used or not
 * externally imported. It matches the perffile number against the evaluation objects given at
 * construction, checks the name, and checks the score's precision and range. It turns the entered
 * level name into the sequence of the chosen level rule. It also sets boid, datasource and a
 * category string that marks which of score system and level rule were left empty. Errors go to
 * the import log per row, and when the sheet has any error, rows without one get a success
 * message.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.PerfSumDataSourceEnum;

/**
 * 民主测评结果导入校验
 *
 */
public class MpCalcItemImportValidator extends AbstractValidateHandler {
    private static final Log log = LogFactory.getLog(MpCalcItemImportValidator.class);

    private final Long activityId;
    /**
     * Keyed by perffile number; the matched object's id becomes the row's boid.
     */
    private final Map<String, DynamicObject> evaObjMap; // 活动被考核人对象

    public MpCalcItemImportValidator(Long activityId, Map<String, DynamicObject> evaObjMap) {
        this.activityId = activityId;
        this.evaObjMap = evaObjMap;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // 1.检查导入数据是否为空
        if (ObjectUtils.isEmpty(list)) {
            // A null or empty list is neither checked nor logged.
            return;
        }
        // 2.进行数据校验
        // 校验通用逻辑
        this.commonValidate(list, importLog);

        // Success messages are written only when at least one error exists; when every row passes,
        // none are written here.
        if (list.size() > 0 && importLog.getRowErrors().size() > 0) {

            // Only the first row's sheet name is consulted, so errors recorded under another sheet
            // are not seen here.
            Map<Integer, ImportRowErrorLog> errorLogMap = (Map) importLog.getRowErrors().get(list.get(0).getSheetName());

            Set<Integer> errorLine;
            if (errorLogMap != null && errorLogMap.size() > 0) {
                errorLine = errorLogMap.keySet();

                // 添加正确日志
                for (ImportBillData data : list) {
                    // A row counts as failed when its start index is a key of the error map, which
                    // matches the start index commonValidate logs with.
                    if (!errorLine.contains(data.getStartIndex())) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                            ResManager.loadKDString("数据校验正确", "MpCalcItemImportValidator_0", "opmc-epa-formplugin", new Object[0]));
                    }
                }
            }
        }

    }

    /**
     * 通用校验逻辑
     * 
     * @param list
     * @param importLog
     */
    private void commonValidate(List<ImportBillData> list, ImportLog importLog) {
        // Maximum decimal places of a score: "12.3400" has scale 4 and passes, while "12.34567"
        // has scale 5 and is rejected.
        int numAccuracy = 4;
        // 所有等级
        Map<Long, DynamicObject> perfLevelMap = (new PerfSumResultDomainService()).requirePerfLevel();

        for (ImportBillData data : list) {
            JSONObject importData = data.getData().getJSONObject("epa_mpcalcitem"); // 导入数据对象
            // 根据数据库的值判断是否能修改
            String impNumber = importData.getString("number");
            // A non-empty number means the row targets an existing record, which costs one query
            // per such row.
            if (HRStringUtils.isNotEmpty(impNumber)) { // 数据库有该字段,则表示是已存在的数据，则判断
                DynamicObject mpCalcItemDy =
                    (new MpCalcItemEntityService()).queryOne("isused,datasource",
                        new QFilter[] {new QFilter("number", "=", impNumber)});
                // A number not found in the database is treated as a new record, so neither
                // restriction applies.
                if (mpCalcItemDy != null) { // 根据数据库的值判断是否能修改信息
                    // The used check and the data-source check are independent, so one row can
                    // receive both messages.
                    if (mpCalcItemDy.getBoolean("isused")) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                            ResManager.loadKDString("第D列的字段“数据编码”当前考核活动下，该数据已用于汇总计算，无法修改。",
                                "MpCalcItemImportValidator_commonValidate_0", "opmc-epa-formplugin", new Object[0]));
                    }
                    // 应用范围限制：只能修改导入数据
                    if (!HRStringUtils.equals(mpCalcItemDy.getString("datasource"),
                        PerfSumDataSourceEnum.OUTER_IMPORT.getCode())) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                            ResManager.loadKDString("第D列的字段“数据编码”非外部导入类型，无法修改。",
                                "MpCalcItemImportValidator_commonValidate_1", "opmc-epa-formplugin", new Object[0]));
                    }
                }
            }

            // 2.数据与导入数据比较一致性
            JSONObject impPerfFile = importData.getJSONObject("perffile");

            // Rows without a perffile id skip all later checks and get no boid, datasource or
            // category.
            if (impPerfFile != null && !HRObjectUtils.isEmpty(impPerfFile.get("id"))) {
                // 2.1 是否存在该被考核人
                String impPerfFileNumber = impPerfFile.getString("number");
                DynamicObject evaObjDy = evaObjMap.get(impPerfFileNumber);
                if (evaObjDy == null) {
                    importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                        ResManager.loadKDString("考核活动中无该评估对象。", "MpCalcItemImportValidator_commonValidate_2",
                            "opmc-epa-formplugin", new Object[0]));
                    // An unknown evaluation object ends this row's checks, so it also gets no
                    // boid, datasource or category.
                    continue;
                }
                // 2.2 姓名一致性
                if (!HRStringUtils.equals(impPerfFile.getString("name"),
                    evaObjDy.getDynamicObject("perffile").getString("name"))) {
                    importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                        ResManager.loadKDString("第F列的字段“姓名”与绩效档案不符。", "MpCalcItemImportValidator_commonValidate_3",
                            "opmc-epa-formplugin", new Object[0]));
                }
                // 3.分数为数值，且精度不超过4位
                importData.put("boid", evaObjDy.getLong("id"));
                // 3.1分数限制

                String impSop = importData.getString("sop");
                if (HRStringUtils.isNotEmpty(impSop)) {
                    try {
                        // Non-numeric text makes the BigDecimal constructor throw
                        // NumberFormatException, which the catch below logs as a format error.
                        BigDecimal impSopBig = new BigDecimal(impSop);

                        // scale counts digits after the point, so "5" gives 0 and "5.12345" gives
                        // 5, which is over the limit.
                        if (numAccuracy < impSopBig.scale()) {
                            importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                                ResManager.loadKDString("第J列的字段“分数”小数位须保持在{0}位以内。",
                                    "MpCalcItemImportValidator_commonValidate_4", "opmc-epa-formplugin",
                                    new Object[] {numAccuracy}));
                        }

                        // 判断分数是否超出范围
                        if (!(new PerfSumResultDomainService()).validMpSop(impSopBig)) {
                            importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                                ResManager.loadKDString("第J列的字段“分数”须在[-10000~10000]范围内。",
                                    "MpCalcItemImportValidator_commonValidate_5", "opmc-epa-formplugin", new Object[] {
                                        PerformSummaryConstants.MIN_SCORE_BIG.toPlainString(),
                                        PerformSummaryConstants.MAX_SCORE_BIG.toPlainString()}));
                        }
                    } catch (Exception e) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                            ResManager.loadKDString("第J列的字段“分数”填写格式不正确，请填写数值。",
                                "MpCalcItemImportValidator_commonValidate_6", "opmc-epa-formplugin", new Object[0]));
                    }
                } else {
                    // An empty score is stored as null rather than as an empty string.
                    importData.put("sop", null); // 设置为null
                }
                // 4. 分值体系

                JSONObject scoresystem = importData.getJSONObject("scoresystem");
                log.info("#MpCalcItemImportValidator#scoresystem:{}",scoresystem);
                // Collects markers for missing parts: both missing gives "#score#level", neither
                // missing gives an empty string.
                String category = "";
                if (scoresystem == null) {
                    importData.put("scoresystem", null);
                    category += "#score";
                    log.info("#MpCalcItemImportValidator#scoresystem");
                }

                // 5.等级为空则置空，不为空则根据等级规则查等级（无则报错）
                String impLop = importData.getString("lop");

                JSONObject impPerfLevel = importData.getJSONObject("perfleve");
                log.info("#MpCalcItemImportValidator#impPerfLevel:{}",impPerfLevel);
                if (impPerfLevel == null) {
                    importData.put("perfleve", null);
                    category += "#level";
                    log.info("#MpCalcItemImportValidator#impPerfLevel");
                }
                if (HRStringUtils.isNotEmpty(impLop)) {
                    // A level name without a level rule cannot be resolved, so it is logged as an
                    // error.
                    if (impPerfLevel == null) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                            ResManager.loadKDString("第M列的字段“绩效等级规则”不能为空。",
                                "MpCalcItemImportValidator_commonValidate_7", "opmc-epa-formplugin", new Object[0]));
                    } else {
                        Long impPerfLevelId = impPerfLevel.getLong("id");
                        // The entered level name is resolved against the rule found by the row's
                        // perfleve id.
                        DynamicObject csopLevelDy = perfLevelMap.get(impPerfLevelId);
                        String levelSeq =
                            (new PerfSumResultDomainService()).requireLevelSeqByName(csopLevelDy, impLop);
                        if (HRStringUtils.isNotEmpty(levelSeq)) {
                            // The level name in lop is replaced by the resolved sequence, so the
                            // saved value is the sequence rather than the name.
                            importData.put("lop", levelSeq);
                        } else {
                            importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                                ResManager.loadKDString("第L列的字段“等级”在等级规则规则中无此等级",
                                    "MpCalcItemImportValidator_commonValidate_8", "opmc-epa-formplugin", new Object[0]));
                        }
                    }
                } else {
                    // An empty level is stored as null.
                    importData.put("lop", null); // 设置为null
                }
                // Every row that reaches here is marked as externally imported, the same data
                // source the result list filters on.
                importData.put("datasource", PerfSumDataSourceEnum.OUTER_IMPORT.getCode());
                importData.put("category", category);
            }
        }
    }
}
