/*
 * Builds the data payload for a calibration custom control on a form and pushes it with setData.
 * For one calibration group it takes the member count from getObjCountWithoutQuit, builds one rule
 * entry per performance level, and compares each level's actual headcount against its planned
 * count. The rule entries come from the group's distribution rule if it has one, and otherwise
 * from the bare levels with only actual counts. The Long-id overloads load the group object and
 * delegate to the DynamicObject overloads, which share one params map that
 * generateCalibNorDisRuleBos also writes into before the payload is sent. assembleCalibList
 * chooses a single-bound, unlimited or range check per entry, and the header subtitle counts the
 * entries that came out as mismatches.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.enums.ExpTypeEnum;
import kd.opmc.epa.business.domain.calibration.enums.FitTypeEnum;
import kd.opmc.epa.business.domain.calibration.enums.OperatorEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 校准插件业务类
 */
@SdkDeprecated
public class CalibOpmcCalibHelper {

    /**
     * Static-only helper, so instances are never created.
     */
    private CalibOpmcCalibHelper() {
    }

    /**
     * 重载校准控件
     *
     * @param calibGroupId    校准组id
     * @param view            视图
     * @param customControlKey 控件key
     */
    @SdkDeprecated
    public static void reloadCustomControl(Long calibGroupId, IFormView view, String customControlKey) {
        // A null id returns without touching the control, which keeps whatever data it already
        // showed.
        if (calibGroupId == null) {
            return;
        }
        // 查询校准组信息
        CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
        // The loaded object must carry id, nordisrule, perflevel, dividetype and scaletype, since
        // the delegate and assembleCalibList read all of them.
        DynamicObject calibGroupObj = CALIB_GROUP_APPLICATION_SERVICE.queryRatioConfigInfoByCalibGroupId(calibGroupId);
        // Passes null as the task id, so the per-level actual counts are looked up without a task.
        reloadCustomControl(calibGroupObj, null, view, customControlKey);
    }

    /**
     * 重载校准控件
     *
     * @param calibGroupId     校准组id
     * @param taskId           校准任务id
     * @param view             视图
     * @param customControlKey 控件key
     */
    public static void reloadCustomControl(Long calibGroupId, Long taskId, IFormView view, String customControlKey) {
        // Same guard as the other overload: a null id leaves the control unchanged.
        if (calibGroupId == null) {
            return;
        }
        // 查询校准组信息
        CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
        DynamicObject calibGroupObj = CALIB_GROUP_APPLICATION_SERVICE.queryRatioConfigInfoByCalibGroupId(calibGroupId);
        // Forwards the caller's task id so actual counts can be scoped to that task.
        reloadCustomControl(calibGroupObj, taskId, view, customControlKey);
    }

    /**
     * 重载校准控件用于刷新
     *
     * @param calibGroupId     校准组id
     * @param taskId           校准任务id
     * @param view             视图
     * @param customControlKey 控件key
     */
    @SdkDeprecated
    public static void reloadCustomControlRefresh(Long calibGroupId, Long taskId, IFormView view,
        String customControlKey) {
        // Null id leaves the control as it was.
        if (calibGroupId == null) {
            return;
        }
        // 查询校准组信息
        CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
        DynamicObject calibGroupObj = CALIB_GROUP_APPLICATION_SERVICE.queryRatioConfigInfoByCalibGroupId(calibGroupId);
        // Delegates to the refresh variant, which differs only by an empty activeKey in the
        // payload.
        reloadCustomControlRefresh(calibGroupObj, taskId, view, customControlKey);
    }

    /**
     * 重载校准控件
     *
     * @param calibGroupObj    当前校准组对象
     * @param taskId           校准任务id
     * @param view             视图
     * @param customControlKey 控件key
     */
    @SdkDeprecated
    @SuppressWarnings("unchecked")
    public static void reloadCustomControl(DynamicObject calibGroupObj, Long taskId, IFormView view,
        String customControlKey) {
        // If the key names no control the method quits early; a control that exists but is not a
        // CustomControl would make this cast throw ClassCastException.
        CustomControl customcontrol = (CustomControl)view.getControl(customControlKey);
        if (customcontrol == null) {
            return;
        }
        // params is the whole payload for the control; generateCalibNorDisRuleBos adds levelCount
        // and normalDist to it, and the rest is filled below.
        Map<String, Object> params = new HashMap<>(16);
        Map<String, Object> calibResultMap = new HashMap<>(16);
        Long calibGroupId = calibGroupObj.getLong("id");

        // 判断 总人数
        CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // This count is the base that percentage plans are computed from in assembleCalibList, so
        // it must be known before the list is assembled.
        int totalPersonCount = CALIB_GROUP_OBJ_DOMAIN_SERVICE.getObjCountWithoutQuit(calibGroupObj.getLong("id"));
        Map<String, Object> totalMap = new HashMap<>(16);
        totalMap.put("name", ResManager.loadKDString("总人数", "CalibOpmcCalibHelper_0", "opmc-epa-formplugin"));
        totalMap.put("value", totalPersonCount);
        // 分布规则
        List<CalibNorDisRuleBO> calibNorDisRuleBos = generateCalibNorDisRuleBos(calibGroupObj, taskId, params);

        // 按绩效等级组装校准结果
        List<Map<String, Object>> calibList = assembleCalibList(totalPersonCount, calibNorDisRuleBos, calibGroupObj);
        // 多少项不符合要求
        if (!calibList.isEmpty()) {
            // Counts entries whose distMatch.fitType equals MISMATCH; entries built without a rule
            // carry an empty fitType and are never counted. Example: five levels with two
            // mismatches give the subtitle "2项不符合要求".
            List<Map<String, Object>> noFitCalibList =
                calibList.stream().filter(obj -> FitTypeEnum.MISMATCH.getValue().equals(((Map)obj.get("distMatch")).get("fitType"))).collect(Collectors.toList());
            if (!noFitCalibList.isEmpty()) {
                totalMap.put("subTitle", ResManager.loadKDString("{0}项不符合要求", "CalibOpmcCalibHelper_9", "opmc-epa-formplugin", noFitCalibList.size()));
            } else {
                // An empty subtitle is set explicitly so the key is always present in the payload.
                totalMap.put("subTitle", "");
            }
        } else {
            // An empty rule list also yields an empty subtitle rather than a missing key.
            totalMap.put("subTitle", "");
        }
        calibResultMap.put("total", totalMap);
        calibResultMap.put("calibList", calibList);

        // 分布方式类型
        String divideType = calibGroupObj.getString("dividetype");
        params.put("divideType", divideType);
        params.put("calibGroupId", calibGroupId);
        params.put("calibResult", calibResultMap);
        // A fresh timestamp makes each payload differ from the previous one even when all counts
        // are unchanged.
        params.put("timestamp", System.currentTimeMillis());

        // Sends the assembled payload to the control; nothing is returned to the caller.
        customcontrol.setData(params);
    }

    /**
     * 重载校准控件,用于刷新
     *
     * @param calibGroupObj    当前校准组对象
     * @param taskId           校准任务id
     * @param view             视图
     * @param customControlKey 控件key
     */
    @SuppressWarnings("unchecked")
    public static void reloadCustomControlRefresh(DynamicObject calibGroupObj, Long taskId, IFormView view,
        String customControlKey) {
        // Same early return as the non-refresh variant when the key matches no control.
        CustomControl customcontrol = (CustomControl)view.getControl(customControlKey);
        if (customcontrol == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>(16);
        Long calibGroupId = calibGroupObj.getLong("id");

        Map<String, Object> calibResultMap = new HashMap<>(16);

        // 判断 总人数
        CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // Total count used as the base for percentage plans.
        int totalPersonCount = CALIB_GROUP_OBJ_DOMAIN_SERVICE.getObjCountWithoutQuit(calibGroupObj.getLong("id"));
        Map<String, Object> totalMap = new HashMap<>(16);
        totalMap.put("name", ResManager.loadKDString("总人数", "CalibOpmcCalibHelper_0", "opmc-epa-formplugin"));
        totalMap.put("value", totalPersonCount);
        // 分布规则
        List<CalibNorDisRuleBO> calibNorDisRuleBos = generateCalibNorDisRuleBos(calibGroupObj, taskId, params);

        // 按绩效等级组装校准结果
        List<Map<String, Object>> calibList = assembleCalibList(totalPersonCount, calibNorDisRuleBos, calibGroupObj);
        // 多少项不符合要求
        if (!calibList.isEmpty()) {
            List<Map<String, Object>> noFitCalibList =
                calibList.stream().filter(obj -> FitTypeEnum.MISMATCH.getValue().equals(((Map)obj.get("distMatch")).get("fitType"))).collect(Collectors.toList());
            if (!noFitCalibList.isEmpty()) {
                totalMap.put("subTitle", ResManager.loadKDString("{0}项不符合要求", "CalibOpmcCalibHelper_9", "opmc-epa-formplugin", noFitCalibList.size()));
            } else {
                totalMap.put("subTitle", "");
            }
        } else {
            totalMap.put("subTitle", "");
        }
        calibResultMap.put("total", totalMap);
        calibResultMap.put("calibList", calibList);
        // 分布方式类型
        String divideType = calibGroupObj.getString("dividetype");
        params.put("divideType", divideType);
        params.put("calibGroupId", calibGroupId);
        // The only field that differs from reloadCustomControl: the refresh payload always carries
        // an empty activeKey.
        params.put("activeKey", "");
        params.put("calibResult", calibResultMap);
        params.put("timestamp", System.currentTimeMillis());
        // Pushes the refreshed payload to the control.
        customcontrol.setData(params);
    }

    /**
     * 生成分布规则
     *
     * @param calibGroupObj 校准组DB
     * @param taskId        任务iD
     * @param params        参数
     * @return List<CalibNorDisRuleBO>
     */
    public static List<CalibNorDisRuleBO> generateCalibNorDisRuleBos(DynamicObject calibGroupObj, Long taskId,
        Map<String, Object> params) {

        // 分布规则
        DynamicObject norDisRuleObj = calibGroupObj.getDynamicObject("nordisrule");
        // 绩效套用等级
        DynamicObject perfLevelObj = calibGroupObj.getDynamicObject("perflevel");
        // 查询出绩效等级对应的 对应关系  key 等级名称 value 对应的序号
        Map<String, String> levelNameSeqMap = BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelObj, "levelname", "seq");
        // 各个绩效等级 初始化数据  key 序号  levelCount  实际人数
        Map<String, Long> levelSeqCountMap =
            CalibGroupNordisRuleHelper.getLevelSeqCountMapByPerfLevel(levelNameSeqMap, calibGroupObj.getLong("id"), taskId);
        // levelCount is put into params whether or not a distribution rule exists, so the front
        // end always receives actual counts.
        params.put("levelCount", levelSeqCountMap);

        // The presence of nordisrule on the group decides the path; the same check is repeated per
        // entry in assembleCalibList.
        if (norDisRuleObj != null) {
            // 有分布规则
            params.put("normalDist", "1");
            // 开始整体 等级对应分布规则
            return CalibGroupNordisRuleHelper.generateCalibNorDisRuleBosByNorDisRuleObj(calibGroupObj, norDisRuleObj, levelNameSeqMap, levelSeqCountMap);
        } else {
            // "0" marks that no distribution rule applies, so entries carry only actual counts and
            // empty plan fields.
            params.put("normalDist", "0");
            return generateCalibNorDisRuleBosByPerfLevelObj(levelNameSeqMap, levelSeqCountMap);
        }
    }

    /**
     * 无分布规则时按绩效等级生成规则，只设实际人数
     *
     * @param levelNameSeqMap  < 绩效等级名称 绩效等级非分布序号>
     * @param levelSeqCountMap <绩效等级非分布序号，实际人数>
     */
    private static List<CalibNorDisRuleBO> generateCalibNorDisRuleBosByPerfLevelObj(
        Map<String, String> levelNameSeqMap, Map<String, Long> levelSeqCountMap) {
        // One BO per level name; without a rule, no expression, operators or plan counts are set.
        List<CalibNorDisRuleBO> result = new ArrayList<>(levelNameSeqMap.size());
        levelNameSeqMap.forEach((levelName, seq) -> {
            CalibNorDisRuleBO calibNorDisRuleBo = new CalibNorDisRuleBO();
            calibNorDisRuleBo.setScoreLevels(levelName);
            // Each BO covers exactly one level; Integer.valueOf throws NumberFormatException if a
            // sequence string is not numeric.
            calibNorDisRuleBo.setPerfLevelSeqList(Collections.singletonList(Integer.valueOf(seq)));
            Long realPersonCount = levelSeqCountMap.get(seq);
            // Levels missing from the count map keep the BO's realPersonCount unset.
            if (realPersonCount != null) {
                // 实际人数
                calibNorDisRuleBo.setRealPersonCount(realPersonCount.intValue());
            }
            result.add(calibNorDisRuleBo);
        });
        return result;
    }


    /**
     * 组装校准结果对象
     *
     * @param totalPersonCountList 总人数
     * @param norDistRuleList      分布规则
     * @param calibGroupObj        绩效校准组
     * @return 结果
     */
    @SdkDeprecated
    public static List<Map<String, Object>> assembleCalibList(int totalPersonCountList,
        List<CalibNorDisRuleBO> norDistRuleList, DynamicObject calibGroupObj) {
        // Returns an empty list when the rule list is null or empty, and callers then show an
        // empty subtitle.
        List<Map<String, Object>> calibList = new ArrayList<>(10);

        if (CollectionUtils.isNotEmpty(norDistRuleList)) {
            for (CalibNorDisRuleBO calibNorDisRuleBO : norDistRuleList) {
                Map<String, Object> calibNorDisRuleMap = new HashMap<>(16);
                String scoreLevels = calibNorDisRuleBO.getScoreLevels();
                List<Integer> perfLevelSeqList = calibNorDisRuleBO.getPerfLevelSeqList();
                calibNorDisRuleMap.put("level", scoreLevels);
                calibNorDisRuleMap.put("perfLevelSeq", perfLevelSeqList);
                // Actual headcount for the entry, shown under "real" whether or not a rule exists.
                int realValue = calibNorDisRuleBO.getRealPersonCount();
                // 实际
                Map<String, Object> real = new HashMap<>(16);
                real.put("name", ResManager.loadKDString("实际", "CalibOpmcCalibHelper_1", "opmc-epa-formplugin"));
                real.put("value", realValue);
                calibNorDisRuleMap.put("real", real);

                // 若有 分布规则,则对规则解析计算，输入结果。否则只输出实际人数即可
                DynamicObject norDisRuleObj = calibGroupObj.getDynamicObject("nordisrule");
                if (norDisRuleObj != null) {
                    String expType = calibNorDisRuleBO.getExpType();
                    int numOne = calibNorDisRuleBO.getNumOne();
                    String opeOne = calibNorDisRuleBO.getOpeOne();
                    int numTwo = calibNorDisRuleBO.getNumTwo();
                    String opeTwo = calibNorDisRuleBO.getOpeTwo();
                    // 取整方式
                    int scaleType = ScalaTypeEnum.get(calibGroupObj.getString("scaletype")).getType();
                    // 绩效套用等级分布的分布方式类型
                    String divideType = calibGroupObj.getString("dividetype");
                    // The expression type picks one of three checks: a single bound, no limit, or
                    // a two-sided range.
                    ExpTypeEnum expTypeEnum = ExpTypeEnum.getExtTypeEnum(expType);
                    switch (expTypeEnum) {
                        case DEFAULT_OPT:
                            // 计划值
                            int planValue = calibNorDisRuleBO.getPersonCountTwo() != null
                                ? calibNorDisRuleBO.getPersonCountTwo().intValue() : 0;
                            // In percentage mode the plan is total × numTwo / 100, rounded by
                            // scaleType. Example: 23 people at 20% gives 4.6, which becomes 5 or 4
                            // depending on the rounding mode. Dividing an integer by 100 always
                            // terminates, so divide() does not throw here.
                            if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                                // 计划值 = 总人数*( 比例/100) , 按取整方式取整
                                planValue = new BigDecimal(totalPersonCountList).multiply(new BigDecimal(numTwo).divide(new BigDecimal("100"))).setScale(0, scaleType).intValue();
                            }
                            // The plan value is passed together with numTwo so that percentage
                            // labels can show both the ratio and the computed count.
                            handleDefaultDistMatch(calibNorDisRuleMap, divideType, planValue, realValue, opeTwo, numTwo);
                            break;
                        case NO_LIMIT_OPT:
                            // Unlimited entries always match, whatever the counts.
                            handlNoLimtDistMatch(calibNorDisRuleMap);
                            break;
                        case RANGE_OPT:
                            // 计划值
                            int minPlanValue = calibNorDisRuleBO.getPersonCountOne() != null
                                ? calibNorDisRuleBO.getPersonCountOne().intValue() : 0;
                            int maxPlanValue = calibNorDisRuleBO.getPersonCountTwo() != null
                                ? calibNorDisRuleBO.getPersonCountTwo().intValue() : 0;
                            if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                                // 计划值 = 总人数*( 比例/100) , 按取整方式取整
                                minPlanValue = new BigDecimal(totalPersonCountList).multiply(new BigDecimal(numOne).divide(new BigDecimal("100"))).setScale(0, scaleType).intValue();
                                maxPlanValue = new BigDecimal(totalPersonCountList).multiply(new BigDecimal(numTwo).divide(new BigDecimal("100"))).setScale(0, scaleType).intValue();
                            }
                            handlRangeDistMatch(calibNorDisRuleMap, divideType, realValue, minPlanValue, opeOne, numOne, maxPlanValue, opeTwo, numTwo);
                            break;
                        // For an unrecognised expression type no plan or distMatch map is added to
                        // the entry.
                        default:
                            break;
                    }
                } else {
                    // 计划
                    Map<String, Object> plan = new HashMap<>(16);
                    plan.put("name", ResManager.loadKDString("计划", "CalibOpmcCalibHelper_2", "opmc-epa-formplugin"));
                    // 计划值
                    plan.put("value", "");
                    calibNorDisRuleMap.put("plan", plan);
                    // 分布差异
                    Map<String, Object> distMatch = new HashMap<>(16);
                    distMatch.put("fitType", "");
                    distMatch.put("fitDes", "");
                    calibNorDisRuleMap.put("distMatch", distMatch);
                }
                calibList.add(calibNorDisRuleMap);
            }
        }
        return calibList;
    }

    /**
     * 计算场景1
     * 单个符号 固定人数 固定人员  计划 比例  实际 分布差异（计划）
     *
     * @param calibNorDisRuleMap calibNorDisRuleMap
     * @param divideType         等分类型
     * @param planValue          计划值
     * @param realValue          实际
     * @param opeTwo             符号
     * @param numTwo             比例
     */
    private static void handleDefaultDistMatch(Map<String, Object> calibNorDisRuleMap, String divideType,
        int planValue, int realValue, String opeTwo, int numTwo) {
        // 计划
        Map<String, Object> plan = new HashMap<>(16);
        plan.put("name", ResManager.loadKDString("计划", "CalibOpmcCalibHelper_2", "opmc-epa-formplugin"));
        // 分布差异（计划）
        Map<String, Object> distMatch = new HashMap<>(16);
        // 实际人数 - 计划人数
        int diff = realValue - planValue;
        OperatorEnum operatorEnum = OperatorEnum.getOperatorEnum(opeTwo);
        switch (operatorEnum) {
            case LT: {
                // 计划值
                if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                    // Percentage label with the operator and ratio first, then the computed count.
                    // Example: "<20%(5)".
                    plan.put("value", ResManager.loadKDString("{0}%({1})", "CalibOpmcCalibHelper_7",
                            "opmc-epa-formplugin", "<" + numTwo, planValue));
                } else {
                    plan.put("value", "<" + planValue);
                }
                // LT needs the actual count strictly below plan. When it is not, the overage is
                // reported as diff + 1, so plan 5 with actual 5 reports "超出1人".
                if (diff < 0) {
                    distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                    distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
                } else {
                    distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                    distMatch.put("fitDes", ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5", "opmc-epa-formplugin", diff + 1));
                }
                // 计划值是0个时,实际人数大于0就是不符合
                if (planValue == 0) {
                    if (diff <= 0) {
                        distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                        distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
                    } else {
                        distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                        distMatch.put("fitDes", ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5", "opmc-epa-formplugin", diff));
                    }
                }
            }
            break;
            case LTEQ: {
                // 计划值
                if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                    plan.put("value", ResManager.loadKDString("{0}%({1})", "CalibOpmcCalibHelper_7",
                            "opmc-epa-formplugin", "\u2264" + numTwo, planValue));
                } else {
                    plan.put("value", "\u2264" + planValue);
                }
                // 不符合场景：超出{0}人
                if (diff <= 0) {
                    distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                    distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
                } else {
                    distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                    distMatch.put("fitDes", ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5", "opmc-epa-formplugin", diff));
                }
            }
            break;
            case EQ: {
                // 计划值
                if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                    plan.put("value", ResManager.loadKDString("{0}%({1})", "CalibOpmcCalibHelper_7",
                            "opmc-epa-formplugin", "=" + numTwo, planValue));
                } else {
                    plan.put("value", "=" + planValue);
                }
                // 不符合场景，缺少{0}人,超出{0}人
                if (diff == 0) {
                    distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                    distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
                } else if (diff < 0) {
                    distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                    distMatch.put("fitDes", ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6", "opmc-epa-formplugin", Math.abs(diff)));
                } else {
                    distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                    distMatch.put("fitDes", ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5", "opmc-epa-formplugin", Math.abs(diff)));
                }
            }
            break;
            case GT: {
                // 计划值
                if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                    plan.put("value", ResManager.loadKDString("{0}%({1})", "CalibOpmcCalibHelper_7",
                            "opmc-epa-formplugin", ">" + numTwo, planValue));
                } else {
                    plan.put("value", ">" + planValue);
                }
                // 不符合场景：缺少{0}人
                if (diff > 0) {
                    distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                    distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
                } else {
                    distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                    distMatch.put("fitDes", ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6", "opmc-epa-formplugin", Math.abs(diff) + 1));
                }
            }
            break;
            case GTEQ: {
                // 计划值
                if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                    plan.put("value", ResManager.loadKDString("{0}%({1})", "CalibOpmcCalibHelper_7",
                            "opmc-epa-formplugin", "\u2265" + numTwo, planValue));
                } else {
                    plan.put("value", "\u2265" + planValue);
                }
                // 不符合场景：缺少{0}人
                if (diff >= 0) {
                    distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                    distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
                } else {
                    distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                    distMatch.put("fitDes", ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6", "opmc-epa-formplugin", Math.abs(diff)));
                }
            }
            break;
            // For any other operator the plan gets no value and distMatch stays empty.
            default:
                break;
        }
        // Both maps are always attached to the entry, even when the operator matched no case.
        calibNorDisRuleMap.put("plan", plan);
        calibNorDisRuleMap.put("distMatch", distMatch);
    }

    /**
     * 计算场景2
     * 不限制  固定人数 固定人员  计划  实际 分布差异（计划）
     *
     * @param calibNorDisRuleMap calibNorDisRuleMap
     */
    private static void handlNoLimtDistMatch(Map<String, Object> calibNorDisRuleMap) {
        Map<String, Object> plan = new HashMap<>(16);
        plan.put("name", ResManager.loadKDString("计划", "CalibOpmcCalibHelper_2", "opmc-epa-formplugin"));
        // The plan shows the localized "不限制" text instead of a number.
        plan.put("value", ResManager.loadKDString("不限制", "CalibOpmcCalibHelper_8", "opmc-epa-formplugin"));
        calibNorDisRuleMap.put("plan", plan);
        // 分布差异（计划）
        Map<String, Object> distMatch = new HashMap<>(16);
        // Always marked as a match, so unlimited levels never add to the mismatch count.
        distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
        distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
        calibNorDisRuleMap.put("distMatch", distMatch);
    }


    /**
     * 计算场景3
     * < X ≤ Y 固定人数 固定人员  计划 比例  实际 分布差异（计划）
     *
     * @param calibNorDisRuleMap calibNorDisRuleMap
     * @param divideType         分配类型
     * @param realValue          实际
     * @param minPlanValue       最小计划值
     * @param opeOne             第一个符号
     * @param numOne             第一个值
     * @param maxPlanValue       最大计划值
     * @param opeTwo             第二个符号
     * @param numTwo             第二个值
     */
    private static void handlRangeDistMatch(Map<String, Object> calibNorDisRuleMap, String divideType, int realValue,
        int minPlanValue, String opeOne, int numOne, int maxPlanValue, String opeTwo, int numTwo) {
        // 计划
        Map<String, Object> plan = new HashMap<>(16);
        plan.put("name", ResManager.loadKDString("计划", "CalibOpmcCalibHelper_2", "opmc-epa-formplugin"));
        // 分布差异（计划）
        Map<String, Object> distMatch = new HashMap<>(16);
        // 第一个符号
        if (HRStringUtils.equals(OperatorEnum.LT.getValue(), opeOne)) {
            OperatorEnum opeTwoEnum = OperatorEnum.getOperatorEnum(opeTwo);
            switch (opeTwoEnum) {
                case LT: {
                    // 计划值
                    if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                        // MessageFormat builds the percentage label, for example
                        // "10%(4)<X<30%(12)"; it formats numbers with the locale's grouping, so
                        // large counts may show separators.
                        plan.put("value", MessageFormat.format("{0}%({1}){2}X{3}{4}%({5})", numOne, minPlanValue, "<",
                                "<", numTwo, maxPlanValue));
                    } else {
                        plan.put("value",
                                new StringBuilder().append(minPlanValue).append("<").append("X").append("<").append(maxPlanValue).toString());
                    }
                    // 不符合场景2： 缺少{0}人
                    if (realValue > minPlanValue && realValue < maxPlanValue) {
                        distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                        distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
                    } else if (realValue <= minPlanValue) {
                        int diff = minPlanValue - realValue;
                        distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                        // The lower bound is exclusive, so the shortage is min − real + 1.
                        // Example: min 4 with actual 4 reports 缺少1人.
                        distMatch.put("fitDes", ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6", "opmc-epa-formplugin", diff + 1));
                    } else {
                        int diff = realValue - maxPlanValue;
                        distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                        // The upper bound is exclusive, so the overage is real − max + 1. Example:
                        // max 12 with actual 12 reports 超出1人.
                        distMatch.put("fitDes", ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5", "opmc-epa-formplugin", diff + 1));
                    }
                    // 最大计划值是0个时,实际人数大于0就是不符合
                    if (maxPlanValue == 0) {
                        int diff = realValue - maxPlanValue;
                        if (diff <= 0) {
                            distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                            distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
                        } else {
                            distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                            distMatch.put("fitDes", ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5", "opmc-epa-formplugin", diff));
                        }
                    }
                }
                break;
                case LTEQ: {
                    // 计划值
                    if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                        plan.put("value", MessageFormat.format("{0}%({1}){2}X{3}{4}%({5})", numOne, minPlanValue, "<",
                                "\u2264", numTwo, maxPlanValue));
                    } else {
                        plan.put("value",
                                new StringBuilder().append(minPlanValue).append("<").append("X").append("\u2264").append(maxPlanValue).toString());
                    }
                    // 不符合场景2： 缺少{0}人
                    if (realValue > minPlanValue && realValue <= maxPlanValue) {
                        distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                        distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
                    } else if (realValue <= minPlanValue) {
                        int diff = minPlanValue - realValue;
                        distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                        distMatch.put("fitDes", ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6", "opmc-epa-formplugin", diff + 1));
                    } else {
                        int diff = realValue - maxPlanValue;
                        distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                        // The upper bound is inclusive, so max 12 with actual 14 reports 超出2人.
                        distMatch.put("fitDes", ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5", "opmc-epa-formplugin", diff));
                    }
                }
                break;
                default:
                    break;
            }
        } else {
            // In this branch the lower bound is inclusive, so shortages are reported exactly.
            OperatorEnum opeTwoEnum = OperatorEnum.getOperatorEnum(opeTwo);
            switch (opeTwoEnum) {
                case LT: {
                    // 计划值
                    if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                        plan.put("value", MessageFormat.format("{0}%({1}){2}X{3}{4}%({5})", numOne, minPlanValue, "\u2264",
                                "<", numTwo, maxPlanValue));
                    } else {
                        plan.put("value",
                                new StringBuilder().append(minPlanValue).append("\u2264").append("X").append("<").append(maxPlanValue).toString());
                    }
                    // 不符合场景2： 缺少{0}人
                    if (realValue >= minPlanValue && realValue < maxPlanValue) {
                        distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                        distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
                    } else if (realValue < minPlanValue) {
                        int diff = minPlanValue - realValue;
                        distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                        // Exact shortage. Example: min 4 with actual 2 reports 缺少2人.
                        distMatch.put("fitDes", ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6", "opmc-epa-formplugin", diff));
                    } else {
                        int diff = realValue - maxPlanValue;
                        distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                        // The upper bound is exclusive, so actual equal to max already reports
                        // 超出1人.
                        distMatch.put("fitDes", ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5", "opmc-epa-formplugin", diff + 1));
                    }
                    // 最大计划值是0个时,实际人数大于0就是不符合
                    if (maxPlanValue == 0) {
                        int diff = realValue - maxPlanValue;
                        if (diff <= 0) {
                            distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                            distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
                        } else {
                            distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                            distMatch.put("fitDes", ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5", "opmc-epa-formplugin", diff));
                        }
                    }
                }
                break;
                case LTEQ: {
                    // 计划值
                    if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                        plan.put("value", MessageFormat.format("{0}%({1}){2}X{3}{4}%({5})", numOne, minPlanValue, "\u2264",
                                "\u2264", numTwo, maxPlanValue));
                    } else {
                        plan.put("value",
                                new StringBuilder().append(minPlanValue).append("\u2264").append("X").append("\u2264").append(maxPlanValue).toString());
                    }
                    // 不符合场景2： 缺少{0}人
                    if (realValue >= minPlanValue && realValue <= maxPlanValue) {
                        distMatch.put("fitType", FitTypeEnum.MATCHES.getValue());
                        distMatch.put("fitDes", ResManager.loadKDString("符合", "CalibOpmcCalibHelper_3", "opmc-epa-formplugin"));
                    } else if (realValue < minPlanValue) {
                        int diff = minPlanValue - realValue;
                        distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                        distMatch.put("fitDes", ResManager.loadKDString("缺少{0}人", "CalibOpmcCalibHelper_6", "opmc-epa-formplugin", diff));
                    } else {
                        int diff = realValue - maxPlanValue;
                        distMatch.put("fitType", FitTypeEnum.MISMATCH.getValue());
                        distMatch.put("fitDes", ResManager.loadKDString("超出{0}人", "CalibOpmcCalibHelper_5", "opmc-epa-formplugin", diff));
                    }
                }
                break;
                // Any other second operator leaves the plan value and the distMatch fields absent.
                default:
                    break;
            }
        }
        // Both maps are attached to the entry on every path, including unmatched operators.
        calibNorDisRuleMap.put("plan", plan);
        calibNorDisRuleMap.put("distMatch", distMatch);
    }
}
