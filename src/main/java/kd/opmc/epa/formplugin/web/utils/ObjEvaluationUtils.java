/*
 * Shared steps of the area evaluation pages of an evaluation object (general and plus/minus area,
 * summary area): rounding by the form setting (numaccuracy, scaletype), the area score (ssr, and
 * ssrec weighted by the task) with the recalculation of the object's total on the parent page
 * (operation calculateose), the binding flag, field permissions and must-input checks of the
 * evaluating node, values carried from the previous role, and the checks of cross evaluation.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ConsistentWithaAreaEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;

/**
 * Stateless. Page state lives in the page cache (binding flag, task weights, ssrCacheValue) and in
 * custom parameters of the form show parameter, such as numaccuracy, scaletype, scorecalcway,
 * confid and the permission JSON.
 */
public class ObjEvaluationUtils {

    private static final String ENTRY = "entryentity";

    /**
     * When this page cache entry holds "true", calculateSSR does not trigger the total
     * recalculation.
     */
    private static final String BINDING = "isBindingData";

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 评估详情页面（pageId）正在计算总分的缓存标识
     */
    public static String getCalculateKey(String pageId) {
        return "epa_evaluating_calculate_" + pageId;
    }

    /**
     * 标记页面是否处于数据绑定中，绑定中算分不触发总分计算
     */
    public static void cacheBindingData(IFormView view, boolean isBinding) {
        view.getPageCache().put(BINDING, String.valueOf(isBinding));
    }

    /** 分值保留位数（numaccuracy） */
    public static int getScale(IFormView view) {
        // numaccuracy must be a numeric string, because a missing or blank value makes parseInt
        // throw. setScaleTypeOfFormSetting checks it before calling.
        return Integer.parseInt((String) view.getFormShowParameter().getCustomParam("numaccuracy"));
    }

    /**
     * 按评估表单的保留位数及保留方式处理分值，未设置保留位数时原值返回
     */
    public static BigDecimal setScaleTypeOfFormSetting(IFormView view, BigDecimal value) {
        FormShowParameter parameter = view.getFormShowParameter();
        if (value == null || HRStringUtils.isBlank((String) parameter.getCustomParam("numaccuracy"))) {
            return value;
        }
        // The rounding mode comes from ScalaTypeEnum for the scaletype parameter. For example,
        // numaccuracy "2" with a half-up type turns 3.456 into 3.46.
        return value.setScale(getScale(view), ScalaTypeEnum.get((String) parameter.getCustomParam("scaletype")).getType());
    }

    /**
     * A LocaleString is judged by its value in the current locale, a collection by its size, and
     * anything else by its string form. So null and blank strings are empty, while 0 is not.
     */
    public static boolean isEmpty(Object value) {
        if (value instanceof LocaleString) {
            return HRStringUtils.isBlank(((LocaleString) value).getLocaleValue());
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value == null || HRStringUtils.isBlank(value.toString());
    }

    /** 区域配置是否开启反向调节（按调整分评分） */
    public static boolean isOpenAdjustScore(DynamicObject conf) {
        // A null configuration counts as not open.
        return conf != null && conf.getBoolean("reversepoints");
    }

    /** 区域配置的评分体系，无则为0 */
    public static long getAreaScoreSystemId(DynamicObject conf) {
        // conf must not be null here, unlike in isOpenAdjustScore.
        return conf.getLong("scoresystem.id");
    }

    /**
     * 区域是否使用评估表单的评分体系：表单未设置区域独立评分体系，或区域评分体系与表单相同
     */
    public static boolean isConsistentWithArea(IFormView view, long areaScoreSystemId) {
        FormShowParameter parameter = view.getFormShowParameter();
        // Any value other than NO, including a missing parameter, means the area follows the form.
        if (!ConsistentWithaAreaEnum.NO.getValue().equals(parameter.getCustomParam("consistentwitharea"))) {
            return true;
        }
        Object formScoreSystemId = parameter.getCustomParam("scoresystem");
        // An area without its own system (0) counts as consistent. Otherwise the form's
        // scoresystem parameter must be a Long equal to the area's id; a missing form system gives
        // false.
        return areaScoreSystemId == 0L || formScoreSystemId != null && areaScoreSystemId == (Long) formScoreSystemId;
    }

    /** 任务权重（节点权重×角色权重），按任务缓存于页面 */
    public static BigDecimal queryTaskWeight(IPageCache pageCache, Long taskId) {
        // Cached per task id as a plain string, so the service is queried once per task for the
        // life of the page. A blank cache entry triggers a new query.
        String key = "taskWeight_" + taskId;
        String cached = pageCache.get(key);
        if (HRStringUtils.isNotEmpty(cached)) {
            return new BigDecimal(cached);
        }
        BigDecimal taskWeight = new ActEvalObjDetailApplicationService().queryTaskWeight(taskId);
        // The queried weight must not be null, since toPlainString is called on it.
        pageCache.put(key, taskWeight.toPlainString());
        return taskWeight;
    }

    /** 评估节点对区域字段的显示、修改、必录权限（fieldPermSettingJsonStr） */
    public static List<ContentFieldEntryEvaDto> getPermFieldSetting(FormShowParameter parameter) {
        String permJson = (String) parameter.getCustomParam("fieldPermSettingJsonStr");
        // Blank permission JSON gives an empty list, which leaves mustInputFields with no required
        // field.
        return HRStringUtils.isBlank(permJson) ? new ArrayList<>(0) : JSON.parseArray(permJson, ContentFieldEntryEvaDto.class);
    }

    /** 评估对象的通用区域实例（参数area） */
    public static DynamicObject getObjGenAreaIns(IFormView view) {
        Long areaId = (Long) view.getFormShowParameter().getCustomParam("area");
        return areaId == null ? null : new ActivityEvaluationObjectApplicationService().getObjGenAreaIns(areaId);
    }

    /**
     * 计算区域得分：加减分区及总和方式为评分之和，权重方式按指标权重加权，平均方式取平均；
     * 权重、平均方式再乘区域权重。ssrec为乘任务权重后的得分。
     * @param calculateTotal 是否同时重新计算评估对象总分
     */
    public static void calculateSSR(IFormView view, BigDecimal taskWeight, boolean calculateTotal) {
        IDataModel model = view.getModel();
        FormShowParameter parameter = view.getFormShowParameter();
        // The plus/minus area is recognised by its form id and always sums scores, whatever
        // scorecalcway says.
        boolean plusMinus = AreaRegEnum.PLUS_MINUS_AREA.getEvalObjAreaPageIdOfEval().equals(parameter.getFormId());
        String scoreCalcWay = plusMinus ? ScoreCalcWayEnum.SUM.getValue() : (String) parameter.getCustomParam("scorecalcway");
        BigDecimal areaScore = BigDecimal.ZERO;
        // Only rows with a score are counted, so unscored indicators neither add to the sum nor
        // dilute the average.
        int scored = 0;
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            BigDecimal soe = row.getBigDecimal("soe");
            if (soe == null) {
                continue;
            }
            scored++;
            // In weight mode each score is multiplied by the indicator weight and divided by 100
            // at 10 decimals, with a missing weight counting as 0. For example, 80 with weight 30
            // adds 24.
            areaScore = areaScore.add(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
                    ? soe.multiply(zeroIfNull(row.getBigDecimal("indicator.weight"))).divide(HUNDRED, 10, RoundingMode.HALF_UP) : soe);
        }
        boolean avg = ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay);
        // Scores 80 and 90 average to 85. With no scored rows the sum stays 0 and no division
        // happens.
        if (avg && scored > 0) {
            areaScore = areaScore.divide(new BigDecimal(scored), 10, RoundingMode.HALF_UP);
        }
        Object area = model.getValue("area");
        BigDecimal areaWeight = area instanceof DynamicObject ? ((DynamicObject) area).getBigDecimal("areaweight") : null;
        // The area weight only scales the average and weight modes. For example, 85 with
        // areaweight 50 becomes 42.5. A missing area or weight leaves the score unchanged, and sum
        // mode ignores the weight.
        if ((avg || ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) && areaWeight != null) {
            areaScore = areaScore.multiply(areaWeight).divide(HUNDRED, 10, RoundingMode.HALF_UP);
        }
        // ssr is rounded by the form setting, and ssrec is derived from that rounded value, then
        // rounded again. For example, ssr 42.5 with task weight 60 gives 25.5, and a missing task
        // weight gives 0.
        BigDecimal ssr = setScaleTypeOfFormSetting(view, areaScore);
        model.setValue("ssr", ssr);
        model.setValue("ssrec", setScaleTypeOfFormSetting(view,
                ssr.multiply(zeroIfNull(taskWeight)).divide(HUNDRED, 10, RoundingMode.HALF_UP)));
        // The latest rounded area score is also kept in the page cache as a plain string.
        view.getPageCache().put("ssrCacheValue", ssr.toPlainString());
        // The total is only recalculated when requested and while the page is not marked as
        // binding, so values set during data binding do not run calculateose on the parent.
        if (calculateTotal && !"true".equals(view.getPageCache().get(BINDING))) {
            calculateTotal(view);
        }
    }

    /** 重新计算一次区域得分，不计算总分 */
    public static void repeatCaluateSsr(IFormView view, BigDecimal taskWeight) {
        calculateSSR(view, taskWeight, false);
    }

    /**
     * 页面加载完成后计算总分：评估详情的各区域页面都已加载完成时才计算
     */
    public static void calculateScoreFirst(IFormView view) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        String pageIds = parentView.getPageCache().get("subEvalRecordPageList");
        // When the parent has no list of area pages there is nothing to wait for, and the total is
        // calculated at once.
        for (String pageId : pageIds == null ? Collections.<String>emptyList() : JSON.parseArray(pageIds, String.class)) {
            IFormView areaView = parentView.getView(pageId);
            // Any listed page that is not open or lacks the load-finished marker ends the call, so
            // the total is only calculated by a call made after every listed page has finished
            // loading.
            if (areaView == null || areaView.getPageCache().get("page_load_finished_key") == null) {
                return;
            }
        }
        calculateTotal(view);
    }

    private static void calculateTotal(IFormView view) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        OperateOption option = OperateOption.create();
        // The parent's calculateose operation runs with the variable ishasright set to "true".
        option.setVariableValue("ishasright", "true");
        parentView.invokeOperation("calculateose", option);
        // The operation ran on the parent view, so the parent's changes are sent along with this
        // view's response.
        view.sendFormAction(parentView);
    }

    /**
     * 必录字段缓存至多人评估页面，提交时校验
     */
    public static void cacheMustInputFieldInfo(IFormView view, DynamicObject conf, String areaName, AreaRegEnum areaReg,
            boolean openReverse) {
        // The multi-person evaluation page is expected as the grandparent of the area page.
        // Without a parent, or with any other entity, nothing is cached.
        IFormView multiView = view.getParentView() == null ? null : view.getParentView().getParentView();
        if (multiView == null || !"epa_actevalobj_eval_multi".equals(multiView.getEntityId())) {
            return;
        }
        // Normal indicator areas get one key per area name, so several such areas do not overwrite
        // each other. Other area types share one key per enum name.
        String key = areaReg == AreaRegEnum.NORM_INDCTR_AREA ? "NORMAREAMUST_" + areaName : areaReg.name() + "_mustInputFields";
        // Only the field keys are cached, as a JSON array; the display names are dropped.
        multiView.getPageCache().put(key, JSON.toJSONString(new ArrayList<>(mustInputFields(view, conf, openReverse).keySet())));
    }

    /** 加减分区提交校验必录字段 */
    public static void validateAreaMustEnterField(IFormView view, AfterDoOperationEventArgs args) {
        DynamicObject conf = new AssessActivityApplicationService()
                .queryPlusMinusConfigByPk((Long) view.getFormShowParameter().getCustomParam("confid"));
        // The plus/minus area checks every indicator row, with none skipped.
        validateMustEnter(view, args, conf, Collections.<Long>emptyList());
    }

    /** 通用区提交校验必录字段，导入的指标不校验 */
    public static void validateAreaMustEnterFieldOfGen(IFormView view, AfterDoOperationEventArgs args, List<Long> importIndicators) {
        DynamicObject conf = new AssessActivityApplicationService()
                .queryNormalConfigByPk((Long) view.getFormShowParameter().getCustomParam("confid"));
        validateMustEnter(view, args, conf, importIndicators);
    }

    private static void validateMustEnter(IFormView view, AfterDoOperationEventArgs args, DynamicObject conf, List<Long> skipIndicators) {
        List<OperateErrorInfo> errors = new ArrayList<>(10);
        // In cross evaluation no field is checked. The result is then a success with no errors,
        // but the message and error list are still set.
        if (!isCrossEval(view)) {
            Map<String, String> mustInputFields = mustInputFields(view, conf, isOpenAdjustScore(conf));
            for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
                if (skipIndicators.contains(row.getLong("indicator.id"))) {
                    continue;
                }
                for (Map.Entry<String, String> field : mustInputFields.entrySet()) {
                    // A field is only checked on rows that have the property, so a required key
                    // the row entity lacks is ignored.
                    if (row.containsProperty(field.getKey()) && isEmpty(row.get(field.getKey()))) {
                        OperateErrorInfo error = new OperateErrorInfo();
                        error.setLevel(ErrorLevel.Warning);
                        // Messages are numbered from 1 in the order found: row by row, then field
                        // by field. Fields within a row follow HashMap order.
                        error.setMessage(ResManager.loadKDString("{0}. “{1}”的“{2}”未填写。", "ObjEvaluationUtils_0",
                                "opmc-epa-formplugin", new Object[]{errors.size() + 1, row.getString("indicator.indctrname"), field.getValue()}));
                        errors.add(error);
                    }
                }
            }
        }
        OperationResult operationResult = args.getOperationResult();
        // The message carries the area's custom name, whatever the outcome.
        operationResult.setMessage(conf.getString("areacustname"));
        // Any single missing field fails the operation, even though each error is at warning
        // level.
        operationResult.setSuccess(errors.isEmpty());
        operationResult.setAllErrorInfo(errors);
    }

    /** 节点必录的区域字段：分录字段标识到名称，评分字段开启反向调节时为调整分 */
    private static Map<String, String> mustInputFields(IFormView view, DynamicObject conf, boolean openReverse) {
        Map<Long, ContentFieldEntryEvaDto> permMap = DrawAreaUtils.change2PermMap(getPermFieldSetting(view.getFormShowParameter()));
        Map<String, String> fields = new HashMap<>(16);
        for (DynamicObject fieldInfo : conf.getDynamicObjectCollection(ENTRY)) {
            ContentFieldEntryEvaDto perm = permMap.get(fieldInfo.getLong("areafield.id"));
            // Only fields the node permission marks as must-input are required; a field with no
            // permission entry is not.
            if (perm != null && Boolean.TRUE.equals(perm.getFieldMustInputItem())) {
                String number = fieldInfo.getString("areafield.number");
                // Both soe and evalscore map to the score column: adjustval when reverse
                // adjustment is on, otherwise soe. If both are required they collapse into one
                // entry, and the later name wins.
                String key = "soe".equals(number) || "evalscore".equals(number) ? openReverse ? "adjustval" : "soe" : number;
                fields.put(key, fieldInfo.getString("fieldcustname"));
            }
        }
        return fields;
    }

    /**
     * 校验评分在指标的减分下限与加分上限之间；超出时提示并恢复原值
     * @return true为超出范围
     */
    public static boolean validateSoe(IFormView view, ChangeData changeData, BigDecimal scoreMax, BigDecimal scoreMin) {
        BigDecimal soe = (BigDecimal) changeData.getNewValue();
        // A null new value passes. A null bound leaves that side open. Bounds are inclusive: with
        // min -10 and max 10, the value 10 passes and 10.5 fails.
        if (soe == null || (scoreMin == null || soe.compareTo(scoreMin) >= 0) && (scoreMax == null || soe.compareTo(scoreMax) <= 0)) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString("评分范围为：{0}~{1}。", "ObjEvaluationUtils_1", "opmc-epa-formplugin",
                new Object[]{scoreMin == null ? "" : scoreMin.toPlainString(), scoreMax == null ? "" : scoreMax.toPlainString()}));
        // The old value is written back to the changed row, and true reports the rejection to the
        // caller.
        view.getModel().setValue("soe", changeData.getOldValue(), changeData.getRowIndex());
        return true;
    }

    /**
     * 未评分的指标带出前一评估角色最后一次的评分（反向调节时为调整分），跨阶段评估不带出
     */
    public static void dealPreNodeCarryInfo(IFormView view, OperationStatus status, Long taskId, AreaRegEnum areaReg, DynamicObject conf) {
        // Nothing is carried in view status, without a task, in cross evaluation, or when the
        // previous role was in a cross node.
        if (status == OperationStatus.VIEW || taskId == null || isCrossEval(view) || isPreRoleNodeIsCross(view, taskId)) {
            return;
        }
        // The previous role's records come back keyed by indicator id.
        Map<Long, DynamicObject> preRecords = new ActEvalObjDetailApplicationService().queryIndicatorEvalScoreRecordOfPreRoleLastTask(taskId, areaReg);
        String scoreKey = isOpenAdjustScore(conf) ? "adjustval" : "soe";
        boolean carried = false;
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
            DynamicObject preRecord = preRecords.get(row.getLong("indicator.id"));
            // Only empty scores are filled, so a row that already has a score keeps it, and a
            // previous record without a score carries nothing.
            if (row.get(scoreKey) == null && preRecord != null && preRecord.get(scoreKey) != null) {
                row.set(scoreKey, preRecord.get(scoreKey));
                carried = true;
            }
        }
        // Values were written straight onto the row objects, so the grid is refreshed once, and
        // only if something was copied.
        if (carried) {
            view.updateView(ENTRY);
        }
    }

    /**
     * 综合评估：评分、等级、评语为空时带出前一评估角色最后一次的总评
     */
    public static void dealSumAreaPreCarry(IFormView view) {
        Long taskId = (Long) view.getFormShowParameter().getCustomParam("flowrutask");
        if (view.getFormShowParameter().getStatus() == OperationStatus.VIEW || taskId == null) {
            return;
        }
        DynamicObject preRecord = new ActEvalObjOverallApplicationService().querySumAreaEvalRecordOfPreRoleLastTask(taskId);
        if (preRecord == null) {
            return;
        }
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // Overall score, level and comment are each copied independently. A value is only copied
        // when the current one is empty by isEmpty and the previous one is not.
        for (String key : new String[]{"ose", "ole", "eval"}) {
            if (isEmpty(dataEntity.get(key)) && !isEmpty(preRecord.get(key))) {
                dataEntity.set(key, preRecord.get(key));
                view.updateView(key);
            }
        }
    }

    /**
     * 跨阶段评估的任务指标是否已变化：与页面加载时各“任务#指标”的数量比较
     */
    public static boolean isIndicatorChangeOfCross(String taskIndCountMapStr, List<Long> taskIds) {
        Map<String, Integer> current = new HashMap<>(16);
        // Counts every task#indicator pair and skips null indicator ids. Duplicates add up:
        // indicator 7 listed twice for task 1 gives "1#7" = 2.
        new ActEvalObjDetailApplicationService().queryTaskIndicators(taskIds).forEach((taskId, indicatorIds) -> {
            for (Long indicatorId : indicatorIds) {
                if (indicatorId != null) {
                    current.merge(taskId + "#" + indicatorId, 1, Integer::sum);
                }
            }
        });
        Map<String, Integer> loaded = new HashMap<>(16);
        if (HRStringUtils.isNotEmpty(taskIndCountMapStr)) {
            // The counts saved at page load are read from JSON, and every value must be a number.
            JSON.parseObject(taskIndCountMapStr).forEach((key, count) -> loaded.put(key, ((Number) count).intValue()));
        }
        // Any added, removed or recounted pair makes the maps differ. A blank saved string with no
        // current indicators gives two empty maps, hence false.
        return !current.equals(loaded);
    }

    /** 前一评估角色是否在跨阶段节点，优先取页面参数preRoleIsCrossNode */
    public static boolean isPreRoleNodeIsCross(IFormView view, Long taskId) {
        Object preRoleIsCrossNode = view.getFormShowParameter().getCustomParam("preRoleIsCrossNode");
        if (preRoleIsCrossNode != null) {
            // The parameter is compared by its string form, so Boolean true and "true" both count.
            // Any other value gives false without querying the service.
            return "true".equals(String.valueOf(preRoleIsCrossNode));
        }
        return new ActEvalObjDetailApplicationService().isCrossNodeOfPreRole(taskId);
    }

    /** 指标行的创建人、修改人为当前用户，时间为当前时间 */
    public static void setCreateInfo(IFormView view, int row) {
        IDataModel model = view.getModel();
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        model.setValue("indcreator", userId, row);
        model.setValue("indcreatetime", now, row);
        model.setValue("indmodifier", userId, row);
        model.setValue("indmodifytime", now, row);
    }

    /**
     * 调整评估对象评分范围：页面缓存的范围上下限为空时取评估表单评分体系的上下限（sop前缀的缓存同步）
     */
    public static void ExtPointSetScope(DynamicObject assessForm, IFormView view) {
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        if (scoreSystem == null) {
            return;
        }
        IPageCache pageCache = view.getPageCache();
        for (String bound : new String[]{"maxscore", "minscore"}) {
            if (HRStringUtils.isBlank(pageCache.get(bound))) {
                // Only blank bounds are filled from the form's score system, so a range already
                // cached is kept. The score system's bound must not be null here.
                pageCache.put(bound, scoreSystem.getBigDecimal(bound).toPlainString());
            }
            // The sop copy is only updated when it already exists, never created here. It then
            // takes the current bound value, whether that was just filled or already set.
            if (pageCache.get("sop" + bound) != null) {
                pageCache.put("sop" + bound, pageCache.get(bound));
            }
        }
    }

    private static boolean isCrossEval(IFormView view) {
        // Only a Boolean TRUE parameter counts; the string "true" does not.
        return Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("isCrossEvaluate"));
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
