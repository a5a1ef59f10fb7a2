/*
 * Drives a dialog that collects an evaluation score, an optional performance level and a reason,
 * then hands them back to the page that opened it. On data creation it reads the activity and
 * operation type from the show parameters and adjusts the title, hints and background. It then
 * loads the assessment form, falling back to the execution scheme's form, and stores the
 * precision, rounding type, score bounds, form id and a level-mapping flag in the page cache.
 * Later handlers read only that cache: propertyChanged rounds and range-checks the score and may
 * derive a level, beforeDoOperation validates on confirm, and afterDoOperation returns score,
 * level sequence and reason. Those cache keys must therefore be written before any field edit or
 * confirm.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

import org.apache.commons.lang3.StringUtils;

/**
 * 绩效评估设置结果控制
 */
public class EvaluateSetResultPlugin extends AbstractBasePlugIn {

    /**
     * Sets up the dialog once the model exists. The order matters: setPageContent fills the page
     * cache and the score and level fields before the task count label and the panel background
     * are set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();

        Long activityId = (Long) parameter.getCustomParam("activity");
        // With no activity or no operation type, nothing is cached. The range check later treats
        // the missing bounds as zero, so only a score of 0 could pass.
        if (Objects.isNull(activityId)) return;

        String operationType = (String) parameter.getCustomParam("operationType");
        if (StringUtils.isEmpty(operationType)) return;

        // Stays null for an operation type other than "0", "1" or "2", so setFormTitle then
        // receives null.
        LocaleString forTitle = null;
        // Carries only the background colour key, which is applied to the panel in one metadata
        // update at the end.
        Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(16);

        switch (operationType) {
        // 不参与评估
        case "0":
            // Each branch hides the hint panels and the vector title that belong to the other
            // modes, leaving one hint and one title visible for the chosen mode.
            forTitle = ResManager.getLocaleString("不参与评估", "EvaluateSetResultPlugin_2", "opmc-epa-formplugin");
            // 操作说明
            this.getView().setVisible(Boolean.FALSE, new String[] {"hintap1", "hintap2"});
            // 向量标题
            this.getView().setVisible(Boolean.FALSE, new String[] {"vectorap1"});
            fieldMap.put("bc", "#FFF1D4");
            break;
        // 结束评估
        case "1":
            forTitle = ResManager.getLocaleString("结束评估", "EvaluateSetResultPlugin_8", "opmc-epa-formplugin");
            this.getView().setVisible(Boolean.FALSE, new String[] {"hintap2", "hintap"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"vectorap1"});
            fieldMap.put("bc", "#FFF1D4");
            break;
        // 修改评估结果
        case "2":
            forTitle = ResManager.getLocaleString("修改评估结果", "EvaluateSetResultPlugin_7", "opmc-epa-formplugin");
            this.getView().setVisible(Boolean.FALSE, new String[] {"hintap", "hintap1"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"vectorap"});
            fieldMap.put("bc", "#E1EFFF");
            break;

        default:
            break;
        }
        this.getView().setFormTitle(forTitle);

        // 根据活动为页面赋初始值
        setPageContent(activityId);

        // Passed as a string. Besides the label, the value "1" lets setPageInitScore and
        // genaratePerfLevelSelect prefill from the single object's current score and level.
        String evalCount = (String) parameter.getCustomParam("evalCount");

        // 任务数
        setTotalNumLab(evalCount);

        // 设置背景色
        this.getView().updateControlMetadata("flexpanelap", fieldMap);
    }

    /**
     * 设置被评估客体数量
     * 
     * @param evalCount 被评估客体数量
     */
    private void setTotalNumLab(String evalCount) {
        // Shows the number of evaluated objects, with a null or empty parameter displayed as "0".
        Label totalnumlap = this.getControl("totalnumlab");
        totalnumlap.setText(setNull2Zero(evalCount));
    }

    /**
     * 空值转为"0"
     * 
     * @param num
     * @return
     */
    private String setNull2Zero(String num) {
        return StringUtils.isEmpty(num) ? "0" : num;
    }

    /**
     * 设置页面动态参数
     * 
     * @param activityId 考核活动id
     */
    private void setPageContent(Long activityId) {
        // Resolves the form in two steps, activity first and then execution scheme. If either
        // lookup yields nothing, only the 0..0 range is cached, and the score and level fields are
        // left as designed.
        AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
        DynamicObject atcivityDy = ACTIVITY_ENTITY_SERVICE.queryAssessFormByActivity(activityId);
        if (Objects.isNull(atcivityDy)) {
            setDefualtScoreRange();
            return;
        }

        // An id of 0 means the activity has no form of its own, so the scheme's form is used
        // instead.
        long assessFormId = atcivityDy.getLong("assessform.id");

        // 如果考核表单没有 则 取方案的考核表单
        if (assessFormId == 0) {
            ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = new ExecuteSchemeEntityService();
            DynamicObject executeSchemeDy =
                EXECUTE_SCHEME_ENTITY.queryOne(atcivityDy.get("executescheme_id"));
            assessFormId = executeSchemeDy.getLong("assessform_id");
        }

        // 查询考核表单及评分体系
        AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = new AssessFormEntityService();
        // The three calls below must keep this order. isScoreMappingLeval writes isMappinng, and
        // setScoreRange2PageCache writes numaccuracy, scaletype, assessFormId and the bounds.
        // setScoreAndLevelStyle then reads all of these while prefilling the score and level.
        DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(assessFormId);
        if (Objects.isNull(assessForm)) {
            setDefualtScoreRange();
            return;
        }

        // 判断等级是否按分值映射
        isScoreMappingLeval(assessFormId);
        // 考核表单设置的评分范围
        setScoreRange2PageCache(assessForm);
        // 绩效等级分布
        setScoreAndLevelStyle(assessForm);

    }

    /**
     * 判断等级是否需要按照分值映射
     * 
     * @param assessFormId 考核表单
     */
    private void isScoreMappingLeval(Long assessFormId) {

        IPageCache pageCache = this.getView().getPageCache();
        AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
        boolean isMappinng = ASSESS_FORM_DOMAIN_SERVICE.isScoreMappingLeval(assessFormId);

        // Stored as "1" or "0" because the page cache holds strings. Levels are derived from
        // scores only when this value is "1".
        pageCache.put("isMappinng", isMappinng ? "1" : "0");
    }

    /**
     * Makes the score mandatory, prefills it in modify mode and then configures the level field.
     * If the form has no overall performance level, or the parameter hides levels, the field is
     * hidden and made optional, and levelVisibleFlag is set. Otherwise the level options are built
     * from the form's level entries.
     */
    private void setScoreAndLevelStyle(DynamicObject assessForm) {
        IPageCache pageCache = this.getView().getPageCache();

        DecimalEdit decimalEdit = this.getControl("scorefield");
        decimalEdit.setMustInput(true);

        // 修改评估结果时自动填写分值
        setPageInitScore();

        FieldEdit combofield = this.getControl("levelfield");

        /**
         * 是否校验等级
         */
        boolean isValidateLevel = EvalObjUtils.requireLevelAndScoreParam("isValidateLevel");
        if (isValidateLevel) {
            // This must-input setting is overridden to false below whenever the level field ends
            // up hidden.
            combofield.setMustInput(true);
        } else {
            combofield.setMustInput(false);
        }

        /**
         * 获取总体绩效等级的visible
         */
        boolean isVisibleLevel = EvalObjUtils.requireLevelAndScoreParam("isVisibleLevel");

        DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
        // 总体绩效等级为空或不可见
        if (Objects.isNull(sumperflevel) || !isVisibleLevel) {
            combofield.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[] {"levelfield"});
            // Only ever set to "1", and only here. An absent value means the level field is shown,
            // which is how beforeDoOperation, checkScore and propertyChanged read it.
            pageCache.put("levelVisibleFlag", "1");
            return;
        }

        // 等级设置
        PerfLevelEntityService PERF_LEVEL_ENTITY = new PerfLevelEntityService();
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumperflevel.getPkValue());
        genaratePerfLevelSelect(sumPerfLevel);

    }

    /**
     * Prefills the score only when modifying results ("2") for exactly one object that has a
     * passed sscore. Batch or other modes start with an empty score.
     */
    private void setPageInitScore() {
        FormShowParameter parameter = this.getView().getFormShowParameter();

        String operationType = (String) parameter.getCustomParam("operationType");
        if (StringUtils.isEmpty(operationType)) return;

        // 修改评估结果 且 被评估客体为一人
        if (!StringUtils.equals(operationType, "2")) return;

        String evalCount = (String) parameter.getCustomParam("evalCount");
        BigDecimal sscore = (BigDecimal) parameter.getCustomParam("sscore");

        if (StringUtils.isEmpty(evalCount) || (!StringUtils.equals(evalCount, "1")) || Objects.isNull(sscore)) return;

        IPageCache pageCache = this.getView().getPageCache();

        String numaccuracy = pageCache.get("numaccuracy");
        String scaletype = pageCache.get("scaletype");
        // 设置精度
        if (StringUtils.isNotEmpty(numaccuracy)) {
            // Uses the int rounding constants of BigDecimal.setScale. Scaletype "10" gives 0
            // (ROUND_UP), "20" gives 1 (ROUND_DOWN), and any other value gives 4 (ROUND_HALF_UP).
            // With numaccuracy 1, the score 85.24 becomes 85.3, 85.2 or 85.2 respectively.
            sscore = sscore.setScale(Integer.parseInt(numaccuracy),
                StringUtils.equals(scaletype, "10") ? 0 : (StringUtils.equals(scaletype, "20") ? 1 : 4));
        }

        this.getView().getModel().setValue("scorefield", sscore);

    }

    /**
     * 初始化绩效等级
     * 
     * @param sumPerfLevel
     */
    private void genaratePerfLevelSelect(DynamicObject sumPerfLevel) {
        // Fills the level combo with one item per level entry, using the entry pk as both id and
        // value and the level name as caption. If level initialisation is allowed, it then
        // preselects a default.
        DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) return;

        FormShowParameter parameter = this.getView().getFormShowParameter();
        /**
         * 操作类型
         */
        String operationType = (String) parameter.getCustomParam("operationType");
        /**
         * 被评估客体数量
         */
        String evalCount = (String) parameter.getCustomParam("evalCount");
        /**
         * 被评估客体绩效等级
         */
        String slevel = (String) parameter.getCustomParam("slevel");
        /**
         * 被评估客体评估分值
         */
        BigDecimal sscore = (BigDecimal) parameter.getCustomParam("sscore");

        List<ComboItem> combos = new ArrayList<ComboItem>(10);
        String defultLevelPk = null;
        for (DynamicObject entry : entryentity) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(entry.getPkValue()));
            String seq = entry.getString("seq");
            // slevel holds a sequence number, not a pk, so this match turns the object's current
            // level seq into the pk the combo needs. returnData2ParentPage does the reverse
            // mapping.
            if (StringUtils.isNotEmpty(slevel) && StringUtils.equals(seq, slevel)) {
                defultLevelPk = String.valueOf(entry.getPkValue());
            }
            item.setCaption(new LocaleString(entry.getString("levelname")));
            item.setValue(String.valueOf(entry.getPkValue()));
            combos.add(item);
        }

        ComboEdit comboEdit = this.getControl("levelfield");
        comboEdit.setComboItems(combos);

        /**
         * 不允许初始化等级时 直接返回
         */
        boolean isInitLevel = EvalObjUtils.requireLevelAndScoreParam("isInitLevel");
        // The options are already set before this return, so the combo stays populated even when
        // no default is chosen.
        if (!isInitLevel) return;

        // 只有一个客体 则带入客体 等级
        if (StringUtils.isNotEmpty(evalCount) && StringUtils.equals(evalCount, "1")
            && StringUtils.isNotEmpty(defultLevelPk)) {
            // Only a single object has one current level to carry over. With several objects, or
            // no matching seq, the code falls through to score-based mapping.
            this.getModel().setValue("levelfield", defultLevelPk);
            return;
        }

        IPageCache pageCache = this.getView().getPageCache();

        String isMappinng = pageCache.get("isMappinng");
        // Mapping is attempted only when the form maps levels by score and the caller passed a
        // score.
        if ("0".equals(isMappinng) || null == sscore) return;

        AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
        String levelPk =
            ASSESS_FORM_DOMAIN_SERVICE.requireLevelPk(Long.parseLong(pageCache.get("assessFormId")), sscore);

        this.getView().getModel().setValue("levelfield", levelPk);

    }

    /**
     * Only the confirm operation is checked. It is cancelled when the user lacks activity
     * permission, when checkScore fails, or when a required visible field is empty.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        IPageCache pageCache = this.getView().getPageCache();
        // Null when the level field is visible, "1" when setScoreAndLevelStyle hid it.
        String levelVisibleFlag = pageCache.get("levelVisibleFlag");

        /**
         * 是否校验等级
         */
        boolean isValidateLevel = EvalObjUtils.requireLevelAndScoreParam("isValidateLevel");

        switch (operateKey) {
            case "donothing_comfire":
                /**
                 * 当前用户时不是指定评估人或者没有权限，则不可操作
                 */
                boolean actPerm = EvalObjUtils.checkActivityPermission(getView());
                if (!actPerm) {
                    args.setCancel(true);
                    // Exits before any score checks run, so no field tips are shown in this case.
                    return;
                }
                // checkScore shows its own error notification for a missing score, a missing level
                // or an out-of-range score.
                if (!checkScore(levelVisibleFlag)) {
                    args.setCancel(true);
                    break;
                }
                // && binds tighter than ||, so this reads as (level hidden) || (level not
                // validated). In either case only the score is required.
                if (StringUtils.isNotEmpty(levelVisibleFlag) && StringUtils.equals(levelVisibleFlag, "1")
                    || !isValidateLevel) {
                    // 校验分值比必输
                    if (!checkCalcMustInput("scorefield")) {
                        args.setCancel(true);
                    }
                } else {
                    // 校验分值比必输
                    if (!checkCalcMustInput("scorefield", "levelfield")) {
                        // Both fields get a tip: an error on each empty one and a cleared tip on
                        // each filled one.
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * When confirm proceeds, sends the entered result back to the opening page.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_comfire":
                returnData2ParentPage();
                break;
            default:
                break;

        }
    }

    /**
     * In modify mode ("2"), returns nothing if propertyChanged never recorded a change. Otherwise
     * it sends score, level sequence and reason as one JSON object.
     */
    private void returnData2ParentPage() {
        IPageCache pageCache = this.getView().getPageCache();
        /**
         * 未改变任何数据时 直接关闭 不回写数据
         */
        String dataChanged = pageCache.get("dataChanged");

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String operationType = (String) parameter.getCustomParam("operationType");
        // dataChanged is written on every property change. An absent value means no field was
        // edited since the dialog opened.
        if (HRStringUtils.equals("2", operationType)
            && (HRStringUtils.isEmpty(dataChanged) || HRStringUtils.equals("0", dataChanged))) {
            return;
        }
        // 实际评估得分
        BigDecimal score = (BigDecimal) this.getModel().getValue("scorefield");
        // 绩效等级
        String level = (String) this.getModel().getValue("levelfield");
        // 原因
        Object reason = this.getModel().getValue("reason");
        JSONObject resultData = new JSONObject();
        resultData.put("score", score);
        // The combo holds the level entry pk, but the parent receives its seq. For example, if pk
        // 123 belongs to the entry with seq "2", the result is "2". An empty selection becomes "".
        level = StringUtils.isEmpty(level) ? ""
            : requireSeqByLevelPK(Long.parseLong(pageCache.get("assessFormId")), level);
        resultData.put("level", level);
        resultData.put("reason", reason);

        this.getView().returnDataToParent(resultData);
    }

    /**
     * 获取考核表单绩效等级的seq
     * 
     * @param assessFormId 考核表单ID
     * @param level 绩效等级ID
     */
    private String requireSeqByLevelPK(Long assessFormId, String level) {
        String seq = "";
        AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = new AssessFormEntityService();
        DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(assessFormId);
        DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
        if (Objects.isNull(sumperflevel)) return seq;

        PerfLevelEntityService PERF_LEVEL_ENTITY = new PerfLevelEntityService();
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumperflevel.getPkValue());
        DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) return seq;

        for (DynamicObject entry : entryentity) {
            String entryPk = String.valueOf(entry.getPkValue());
            if (StringUtils.isNotEmpty(level) && StringUtils.equals(level, entryPk)) {
                seq = entry.getString("seq");
                break;
            }
        }

        return seq;
    }

    /**
     * 把分值范围设置到页面缓存
     * 
     * @param assessForm
     */

    private void setScoreRange2PageCache(DynamicObject assessForm) {
        IPageCache pageCache = this.getView().getPageCache();
        String numaccuracy = assessForm.getString("numaccuracy");
        pageCache.put("numaccuracy", numaccuracy);
        String scaletype = assessForm.getString("scaletype");
        pageCache.put("scaletype", scaletype);

        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        String evaSumLimit = assessForm.getString("evasumlimit");
        String limitmaxscore = assessForm.getString("limitmaxscore");
        String limitminscore = assessForm.getString("limitminscore");
        pageCache.put("evaSumLimit", evaSumLimit);

        if (HRStringUtils.isEmpty(evaSumLimit) && Objects.isNull(scoresystem)) {
            setDefualtScoreRange();
            return;
        }

        // Cached only on this path, and later parsed with Long.parseLong when deriving levels or
        // mapping a level back to its seq.
        pageCache.put("assessFormId", assessForm.getPkValue().toString());

        // An empty limit (with a scoring system) and SUM_LIMIT skip this block and use the scoring
        // system's own range at the end.
        if (!HRStringUtils.isEmpty(evaSumLimit)
            && !HRStringUtils.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT.getValue())) {

            // 指定总分限制
            if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
                // The appointed limit uses the form's own bounds and returns before the extension
                // point runs.
                pageCache.put("maxscore", limitmaxscore);
                pageCache.put("minscore", limitminscore);
                return;
            }
            // 不限制总分
            if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.NOT_LIMIT.getValue())) {
                DynamicObjectCollection areaEntry = assessForm.getDynamicObjectCollection("areaconfentry");
                // Keeps the area configuration rows whose area matches PLUS_MINUS_AREA_PK, and
                // only the first match is used.
                List<DynamicObject> plusMinusList = areaEntry.stream()
                    .filter(entry -> AssessRuleConstants.PLUS_MINUS_AREA_PK
                        .equals(entry.getDynamicObject("areareg").getPkValue()))
                    .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(plusMinusList)) {
                    Long areaConf = plusMinusList.get(0).getLong("areaconf");
                    AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = new AssessRuleApplicationService();
                    DynamicObject plusMinusConfigDy = ASSESS_RULE_APP_SERVICE.queryPlusMinusConfigByPk(areaConf);
                    // Both limits are added as stored. A scoring system of 0..100 with pluslimit
                    // 10 and minuslimit -5 gives the bounds -5..110.
                    BigDecimal maxScore =
                        scoresystem.getBigDecimal("maxscore").add(plusMinusConfigDy.getBigDecimal("pluslimit"));
                    BigDecimal minScore =
                        scoresystem.getBigDecimal("minscore").add(plusMinusConfigDy.getBigDecimal("minuslimit"));
                    pageCache.put("maxscore", maxScore.toString());
                    pageCache.put("minscore", minScore.toString());
                } else {
                    pageCache.put("maxscore", scoresystem.getString("maxscore"));
                    pageCache.put("minscore", scoresystem.getString("minscore"));
                }
            }
            // 调整客体评分范围的扩展点
            ObjEvaluationUtils.ExtPointSetScope(assessForm, this.getView());
            // The extension call above is reached for NOT_LIMIT and any other non-empty limit
            // except the two handled separately. It receives the form and the view after the
            // bounds are cached.
            return;
        }
        // 按评分体系的分值范围
        pageCache.put("maxscore", scoresystem.getString("maxscore"));
        pageCache.put("minscore", scoresystem.getString("minscore"));

    }

    /**
     * A 0..0 range means the range check accepts only a score of exactly 0.
     */
    private void setDefualtScoreRange() {
        this.getView().getPageCache().put("maxscore", "0");
        this.getView().getPageCache().put("minscore", "0");
    }

    /**
     * Records whether the model has changed on every property change. For the score field it
     * rounds the entry, checks it against the cached range, may derive the level, and writes the
     * rounded score back.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IPageCache pageCache = this.getView().getPageCache();

        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        pageCache.put("dataChanged", this.getModel().getDataChanged() ? "1" : "0");

        if ("scorefield".equals(propertyName)) {

            // 输入的分值
            BigDecimal score = (BigDecimal) changeData.getNewValue();
            // 如果新值为空 不影响操作
            if (null == score) return;

            // 校验评分
            String validateScoreFlag = pageCache.get("validateScoreFlag");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(validateScoreFlag)
                && kd.bos.dataentity.utils.StringUtils.equals(validateScoreFlag, "1")) {
                // A flag left by a failed range check on confirm is cleared once a non-empty score
                // is entered.
                pageCache.remove("validateScoreFlag");
            }

            String numaccuracy = pageCache.get("numaccuracy");
            String scaletype = pageCache.get("scaletype");
            String levelVisibleFlag = pageCache.get("levelVisibleFlag");
            // 设置精度
            if (StringUtils.isNotEmpty(numaccuracy)) {
                score = score.setScale(Integer.parseInt(numaccuracy),
                    StringUtils.equals(scaletype, "10") ? 0 : (StringUtils.equals(scaletype, "20") ? 1 : 4));
            }

            // 根据分值范围校验分值
            boolean validateFlage = valiateScoreByScoreRange(score, true);
            // Out-of-range entries are rejected silently here (isFromChange true). No level is
            // derived and the rounded value is not written back; the confirm check reports the
            // error.
            if (!validateFlage) return;

            String isMappinng = pageCache.get("isMappinng");

            /**
             * 是否根据分值计算绩效等級
             */
            boolean isConvertLevelByScore =
                EvalObjUtils.requireLevelAndScoreParam("isConvertLevelByScore");

            AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
            if ("1".equals(isMappinng) && isConvertLevelByScore && (StringUtils.isEmpty(levelVisibleFlag)
                || (!StringUtils.equals(levelVisibleFlag, "1")))) {
                // The level lookup receives the unrounded new value, while the field below
                // receives the rounded score.
                String levelPk = ASSESS_FORM_DOMAIN_SERVICE.requireLevelPk(Long.parseLong(pageCache.get("assessFormId")),
                    (BigDecimal) e.getChangeSet()[0].getNewValue());
                this.getView().getModel().setValue("levelfield", levelPk);
            }

            // Writes back the value rounded with the form's precision and rounding type.
            this.getView().getModel().setValue("scorefield", score);
        }

    }

    /**
     * 校验分值与等级
     * 
     * @param levelVisibleFlag 等级字段隐藏标识
     * @return
     */
    private boolean checkScore(String levelVisibleFlag) {
        // Runs three checks in order and reports only the first failure: a missing score, then a
        // missing required visible level, then a score outside the cached bounds.
        BigDecimal score = (BigDecimal) this.getView().getModel().getValue("scorefield");
        if (null == score) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请填写“绩效评估得分”。", "EvaluateSetResultPlugin_3", "opmc-epa-formplugin"));
            return Boolean.FALSE;
        }
        String level = (String) this.getView().getModel().getValue("levelfield");
        /**
         * 是否校验等级
         */
        boolean isValidateLevel = EvalObjUtils.requireLevelAndScoreParam("isValidateLevel");
        // The level is required only when the validation parameter is on and the field was not
        // hidden.
        if (isValidateLevel && null == level && (StringUtils.isEmpty(levelVisibleFlag)
            || (!StringUtils.equals(levelVisibleFlag, "1")))) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请填写“绩效评估等级”。", "EvaluateSetResultPlugin_4", "opmc-epa-formplugin"));
            return Boolean.FALSE;
        }
        // 根据分值范围校验分值
        boolean validateFlage = valiateScoreByScoreRange(score, false);
        if (!validateFlage) return Boolean.FALSE;

        return Boolean.TRUE;
    }

    /**
     * 根据分值范围校验分值
     * 
     * @param score
     * @return
     */
    private boolean valiateScoreByScoreRange(BigDecimal score, boolean isFromChange) {
        IPageCache pageCache = this.getView().getPageCache();
        String maxscore = pageCache.get("maxscore");
        BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? BigDecimal.ZERO : new BigDecimal(maxscore);
        String minscore = pageCache.get("minscore");
        BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? BigDecimal.ZERO : new BigDecimal(minscore);

        if ((score.compareTo(minscoreBig) >= 0) && (score.compareTo(maxscoreBig) <= 0)) {
            return Boolean.TRUE;
        } else {
            if (isFromChange) return Boolean.FALSE;
            pageCache.put("validateScoreFlag", "1");
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("已超出评估表评分限制范围：{0}~{1}。", "EvaluateSetResultPlugin_5", "opmc-epa-formplugin",
                        new Object[] {minscoreBig.stripTrailingZeros().toPlainString(),
                            maxscoreBig.stripTrailingZeros().toPlainString()}));
            return Boolean.FALSE;
        }

    }

    /**
     * 根据key进行计算批必输项
     *
     * @param keys
     * @return
     */
    private boolean checkCalcMustInput(String... keys) {

        // Invisible fields are skipped entirely, so a hidden level never blocks confirmation. The
        // result is false if any visible listed field is empty.
        boolean checkFlag = true;
        for (String key : keys) {
            if (!this.getControl(key).isInvisible()) {
                FieldTip nameTip;
                // Every visible field gets a tip: an error when empty, or a success tip that
                // replaces an earlier error.
                if (HRObjectUtils.isEmpty(this.getModel().getValue(key))) {
                    nameTip = showValidaTip(false, ResManager.loadKDString("值不能为空", "EvaluateSetResultPlugin_6",
                        "opmc-epa-formplugin"), key);
                    checkFlag = false;
                } else {
                    nameTip = showValidaTip(true, null, key);
                }
                this.getView().showFieldTip(nameTip);
            }
        }

        return checkFlag;
    }

    /**
     * A success tip carries no text, and showing it clears the error previously shown on that
     * field.
     */
    private FieldTip showValidaTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

}
