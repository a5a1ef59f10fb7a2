/*
 * Drives the summary area of a performance-evaluation form, where an evaluator enters or receives
 * a total score (ose), a performance grade (ole) and a comment (eval). Binding clamps the score
 * into an allowed range derived from rule and imported-score data, applies per-field visibility,
 * edit and must-input permissions, and writes labels into the parent view. When the grandparent is
 * the multi-person view epa_actevalobj_eval_multi, it also updates that view's selected row and
 * level-distribution summary. Page caches on this view, its parent and its grandparent carry
 * shared state such as permissions, role configuration, grade items and the last input score.
 * Score changes flow through calOle, which validates, derives the grade and may trigger a
 * recalculate operation on the parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessform.service.ReCalculateService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationIsNeedCheckServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationUpdateOseServiceImpl;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * @description: 综合评分汇总区域编辑页面插件
 */
public class SumAreaEvaluationEdit extends HRDataBaseEdit {

    private static final String IS_DISPLAYOLE_BYPERM = "isDisplayOleByPerm";

    /**
     * Control key in the multi-person view for the count of evaluated people; setLevelDistSummary
     * fills it with the sum of per-level counts.
     */
    private static final String EVAL_COUNT = "evalcount";

    /**
     * Control key in the multi-person view for the total number of tasks in the batch, taken from
     * the size of the cached task id list.
     */
    private static final String EVAL_TOTAL = "evaltotal";

    //等级分布容器
    private static final String LEVEL_DIST_CONTAINER = "leveldistcontainer";

    private static final String EVAL_SUM = "evalsum";

    /**
     * Highest slot index for level rows in the multi-person view, so slots run from level0 to
     * level19. Slots from the last filled one up to this index are hidden.
     */
    private static final int LEVEL_MAX = 19;

    /**
     * Page-cache key prefix for the serialized grade combo items; the rule id is appended, so rule
     * 12 is cached under perfLevelItems12. showFieldByConfig and getOleShowText both read and fill
     * this entry.
     */
    private static final String PERFLEVEL_ITEMS = "perfLevelItems";

    private static final Log LOGGER = LogFactory.getLog(SumAreaEvaluationEdit.class);

    /**
     * Custom parameters that are copied one by one into same-named model fields when a new record
     * is created; parameters that are absent leave the model default in place.
     */
    private static final String[] INIT_FIELDS = {"actevalobj", "assessyear", "assessperiod", "activity", "perforg",
            "flowrunode", "flowrurole", "flowrutask", "flowruproc"};

    /** tip组件标识 **/
    public static final String TIPS = "tips";

    /**
     * For a new record, copies the launch context into the model and then carries over the grade
     * and the comment that an earlier role already recorded for the same evaluated object.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置取数的缓存数据
        ObjEvaluationUtils.cacheBindingData(this.getView().getParentView(), true);
        // The cache flag is switched on first, before any field is set below, so the flag is
        // already on during initialisation.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        for (String initField : INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            if (fieldValue != null) {
                this.getModel().setValue(initField, fieldValue);
            }
        }
        // 带出上一评价角色的等级
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("flowrutask");
        // Both ids come from custom parameters and are unboxed only inside the service calls; a
        // launch without flowrutask passes null on to the queries.
        Long actEvalObjId = (Long)this.getView().getFormShowParameter().getCustomParam("actevalobj");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // Looks up the last task of the preceding role whose grade should be carried forward; a
        // null or 0 result means there is nothing to carry.
        Long lastTaskIdOfNextGrade = APP_SERVICE.queryPreRoleLastTaskOfNextGrade(taskId);
        if (lastTaskIdOfNextGrade == null || lastTaskIdOfNextGrade == 0) {
            Object oseVal = this.getModel().getValue("ose");
            IFormView multiView = this.getView().getParentView().getParentView();
            String isDisplayOseByPerm = multiView.getPageCache().get("isDisplayOseByPerm");
            // With no previous grade, the grade is blanked when there is no score yet or the
            // multi-person view has cached that the score must not be shown. The parent's score
            // label is hidden in that case too.
            if (oseVal == null || "false".equals(isDisplayOseByPerm)) {
                this.getModel().setValue("ole", "");
                this.getView().getParentView().setVisible(Boolean.FALSE, "oselabel");
            }
        } else {
            // The earlier role's summary record supplies the grade value as stored; when no record
            // exists, the grade keeps its default.
            DynamicObject sumAreaEvalRecord =
                APP_SERVICE.querySumAreaEvalRecord(actEvalObjId, lastTaskIdOfNextGrade);
            if (sumAreaEvalRecord != null) {
                this.getModel().setValue("ole", sumAreaEvalRecord.get("ole"));
            }
        }

        // 带出上一评价角色的评语
        Long lastTaskOfNextEval = APP_SERVICE.queryPreRoleLastTaskOfNextEval(taskId);
        // The comment is carried separately from the grade, because the preceding task used for
        // comments can differ from the one used for grades.
        if (lastTaskOfNextEval != null && lastTaskOfNextEval != 0) {
            setSumAreaRecordValue(actEvalObjId, lastTaskOfNextEval, "eval");
        }
    }

    /**
     * Returns true only when the task id is non-zero and the node-role configuration for that task
     * has its grade-compute flag explicitly set; a missing configuration or a null flag both give
     * false.
     */
    public boolean isGradeCompute(Long taskId) {
        // Ids of null or 0 are treated as no task, so no query is made.
        if (taskId == null || taskId == 0) {
            return false;
        }
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
        if (roleConfig != null) {
            Boolean isGradeCompute = roleConfig.getIsgradecompute();
            if (isGradeCompute != null && isGradeCompute) {
                return true;
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * Same shape as isGradeCompute, but reads the grade-next flag; updateTotalScore uses it to
     * decide whether a carried-forward total must be clamped to the allowed range.
     */
    public boolean isGradeNext(Long taskId) {
        if (taskId == null || taskId == 0) {
            return false;
        }
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
        if (roleConfig != null) {
            Boolean isGradeNext = roleConfig.getIsgradenext();
            if (isGradeNext != null && isGradeNext) {
                return true;
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * Copies one field from the summary record of the given task into this model; the field name
     * must exist on both the record and the model. If the record is missing, nothing changes.
     */
    private void setSumAreaRecordValue(Long actEvalObjId, Long lastTaskIdOfIsGradeNext, String field) {
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject sumAreaEvalRecord = APP_SERVICE.querySumAreaEvalRecord(actEvalObjId, lastTaskIdOfIsGradeNext);
        if (sumAreaEvalRecord != null) {
            this.getModel().setValue(field, sumAreaEvalRecord.get(field));
        }
    }

    /**
     * Switches the binding cache flag on again before each bind, so the flag is also on when an
     * existing record is reloaded and not only after creation. afterBindData switches it off.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ObjEvaluationUtils.cacheBindingData(this.getView().getParentView(), true);
    }

    /**
     * Clamps a total score into the object's min/max score range and then rounds it by the form's
     * scale setting. With range 0..100, 120 becomes 100 and -5 becomes 0.
     */
    public BigDecimal getTotalScore(BigDecimal totalScore) {
        // 按评分范围修正总分
        Long actEvalObjId = (Long)this.getView().getFormShowParameter().getCustomParam("actevalobj");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");
        // The minimum is applied before the maximum, so if the range is inverted, for example min
        // 50 and max 40, any input ends at 40.
        totalScore = totalScore.compareTo(minScore) > 0 ? totalScore : minScore;
        totalScore = totalScore.compareTo(maxScore) < 0 ? totalScore : maxScore;

        // Rounding is applied after clamping, so the returned value may differ from both bounds
        // only by the form's scale rule.
        totalScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), totalScore);
        return totalScore;
    }

    /**
     * Main binding flow: shows the configured fields, computes the allowed score range, adopts a
     * score passed by the parent, applies field permissions, refreshes the labels, and for new
     * records triggers the first score calculation. The binding flag is cleared in finally
     * whatever happens.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            // Pre-carry handling runs before any visibility or value logic below, so later steps
            // see the carried values.
            ObjEvaluationUtils.dealSumAreaPreCarry(getView());

            // 第一次加载时隐藏，设置评价总分/评价等级时显示
            this.getView().setVisible(Boolean.FALSE, TIPS);

            // 没有绩效等级信息时隐藏
            String sumperflevel = this.getView().getParentView().getPageCache().get("sumperflevel");
            // The parent caches "false" under sumperflevel when no performance level is set up,
            // and the grade container is then hidden regardless of field permissions.
            if (StringUtils.equals(sumperflevel, "false")) {
                this.getView().setVisible(Boolean.FALSE, "oleap");
            }
            // Shows the configured fields first, which also fills the grade combo items, before
            // permissions are applied further down in setPermsumField.
            Long configId = (Long)this.getView().getFormShowParameter().getCustomParam("param_config_id");
            showFieldByConfig(configId);

            // A comment text passed by the launcher replaces the bound comment, wrapped as a
            // LocaleString for the multilingual field.
            String customParam = (String)getView().getFormShowParameter().getCustomParam("evalValue");
            if (customParam != null) {
                this.getModel().setValue("eval", new LocaleString(customParam));
            }

            // Updates the ose control's metadata from the show parameters before the value is set,
            // so the value below is formatted under the updated settings.
            this.getView().updateControlMetadata("ose", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));
            // 设置评语字段属性
            setEvalFiledProp();

            // 计算可评分范围
            Long actEvalObjId = (Long)this.getView().getFormShowParameter().getCustomParam("actevalobj");
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            // Starts from the plain min/max score of the evaluated object; the block below
            // tightens it only when imported indicator scores exist.
            Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
            BigDecimal maxScore = scoreRangeMap.get("maxscore");
            BigDecimal minScore = scoreRangeMap.get("minscore");

            // A non-empty map means some indicators carry imported scores, which narrows the range
            // the evaluator may give as a total.
            Map<String, BigDecimal> inputScoreRangeMap = APP_SERVICE.getInputScoreMap(actEvalObjId);
            if (!inputScoreRangeMap.isEmpty()) {
                Long ruleId = (Long)this.getView().getFormShowParameter().getCustomParam("param_assess_form_id");
                EvaSumLimit evaSumLimit = new ActEvalObjDetailDomainService().requireEvaSumLimit(ruleId);
                BigDecimal inputIndicatorScore = inputScoreRangeMap.get("inputIndicatorScore");
                BigDecimal inputIndSumScore = inputScoreRangeMap.get("inputIndSumScore");
                BigDecimal maxScoreWithArea = inputScoreRangeMap.get("maxScoreWithArea");
                BigDecimal adjustScoreMax = inputScoreRangeMap.get("adjustScoreMax");
                // The minimum becomes the imported sum unless the configured minimum already
                // reaches it; a negative minimum is shifted by the imported sum instead. Example:
                // min 0, imported sum 20 gives 20; min -10, imported sum 20 gives 10.
                minScore = minScore.compareTo(inputIndSumScore) >= 0 ? minScore
                    : minScore.compareTo(BigDecimal.ZERO) < 0 ? minScore.add(inputIndSumScore) : inputIndSumScore;
                // Caps the raised minimum at the maximum so the range never inverts here; min 120
                // with max 100 becomes 100.
                minScore = minScore.compareTo(maxScore) >= 0 ? maxScore : minScore;

                // Under the appointed-sum limit, the ceiling starts from the area-specific
                // maximum. Example: area max 80, imported indicator score 30, imported sum 20,
                // adjustment 5 gives 75, which is used when it lies between min and the current
                // max.
                if (null != evaSumLimit && evaSumLimit == EvaSumLimit.APPOINT_SUM_LIMIT) {
                    BigDecimal allowEvalScore =
                        maxScoreWithArea.subtract(inputIndicatorScore).add(inputIndSumScore).add(adjustScoreMax);

                    maxScore = allowEvalScore.compareTo(maxScore) >= 0 ? maxScore
                        : (allowEvalScore.compareTo(minScore) <= 0 ? minScore : allowEvalScore);
                } else {

                    // Otherwise the ceiling is max minus the imported indicator score plus the
                    // imported sum plus the adjustment. Example: 100 - 30 + 20 + 5 = 95, which
                    // replaces 100 because it is smaller.
                    BigDecimal allowEvalScore =
                        maxScore.subtract(inputIndicatorScore).add(inputIndSumScore).add(adjustScoreMax);
                    maxScore = allowEvalScore.compareTo(maxScore) >= 0 ? maxScore : allowEvalScore;
                }
            }
            // The parent page may hand over a score as a string; the old model value is captured
            // first so calOle can compare against it.
            String oseStr = this.getView().getParentView().getPageCache().get("param_ose");
            BigDecimal oldOse = this.getModel().getValue("ose") == null ? BigDecimal.ZERO
                : (BigDecimal)this.getModel().getValue("ose");

            // The handed-over score is clamped to the range computed above and rounded. Example:
            // range 20..95 and passed score 10 gives 20.
            if (!HRStringUtils.isEmpty(oseStr)) {
                BigDecimal ose = new BigDecimal(oseStr);
                ose = ose.compareTo(minScore) > 0 ? ose : minScore;
                ose = ose.compareTo(maxScore) < 0 ? ose : maxScore;
                ose = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), ose);
                // Only a zero result runs calOle as well, which for zero evaluates the grade and
                // labels; nonzero scores are just stored.
                if (BigDecimal.ZERO.compareTo(ose) == 0) {
                    this.getModel().setValue("ose", ose);
                    calOle(ose, oldOse);
                } else {
                    this.getModel().setValue("ose", ose);
                }
                // The multi-person view decides by its cached permission flag whether the score
                // label shows the value or is hidden and blanked.
                IFormView multiView = this.getView().getParentView().getParentView();
                String isDisplayOseByPerm = multiView.getPageCache().get("isDisplayOseByPerm");
                if ("true".equals(isDisplayOseByPerm)) {
                    this.getView().getParentView().setVisible(Boolean.TRUE, "oselabel");
                    setLabelText("oselabel", ose.toPlainString());
                } else {
                    this.getView().getParentView().setVisible(Boolean.FALSE, "oselabel");
                    setLabelText("oselabel", "");
                }

            }
            // Cross-domain evaluation skips permission handling, so no permission map is cached
            // and controls keep the state set so far.
            if (!isCrossEval()) {
                // 设置权限更新分数字段
                setPermsumField(configId);
            }
            // 设置分数和等级信息
            setTopScoreAndLevel();

            // 加载完成标识
            this.getView().getPageCache().put("page_load_finished_key", "true");
            // 计算评分
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // The first score calculation runs only for new records, after the load-finished flag
            // has been cached.
            if (status == OperationStatus.ADDNEW) {
                ObjEvaluationUtils.calculateScoreFirst(this.getView());
            }
        } catch (Exception exception) {
            // Logs and rethrows, so the failure still reaches the framework after the finally
            // block resets the binding flag.
            LOGGER.error(exception.getMessage(), exception);
            throw exception;
        } finally {
            // Always switches the binding flag off, including when binding throws, so later events
            // on the parent no longer see binding in progress.
            ObjEvaluationUtils.cacheBindingData(this.getView().getParentView(), false);
        }
        // Runs only when binding succeeded: if the rule supports recalculation, the flag is set
        // and the manual-change marker cleared, which invokeRecalculate later checks.
        Long ruleId = (Long)this.getView().getFormShowParameter().getCustomParam("param_assess_form_id");
        ReCalculateService reCalculateService = new ReCalculateService();
        if (reCalculateService.isRecalculate(ruleId)) {
            this.getPageCache().put("isReCalculate", "1");
            this.getPageCache().put("isScoreChangeByHand", null);
        }

    }

    /**
     * Applies per-field display, edit and must-input permissions from the launcher's JSON to the
     * ose, ole and eval controls and their parent labels. It caches the resulting map on this view
     * and the parent, and records must-input fields for the multi-person view.
     */
    private void setPermsumField(Long configId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 权限集合
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = getPermsumFieldSetting(formShowParameter);
        // Permissions are matched to configured area fields by the area field id, not by field
        // key.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);

        // 区域评价配置字段数据
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(configId);
        // Only fields listed in this summary area configuration are considered; fields not listed
        // keep their existing visibility.
        DynamicObjectCollection entryEntity = sumConf.getDynamicObjectCollection("entryentity");

        // 权限缓存
        HashMap<String, Object> sumPermSetting = new HashMap<String, Object>(16);
        // 必录字段集合
        List<String> mustInputFieldList = new ArrayList<>(10);

        Boolean isDisplayOse = Boolean.FALSE;
        Boolean isDisplayOle = Boolean.FALSE;
        Boolean isDisplayEval = Boolean.FALSE;

        // 遍历所有字段，与区域评价配置存在时进行权限控制
        for (DynamicObject fieldInfo : entryEntity) {
            // Entries without a row or without an area field number are skipped silently.
            if (fieldInfo == null) {
                continue;
            }
            // The field number is used as the control key, so it must match ose, ole or eval for
            // the switch below to act.
            String fieldKey = fieldInfo.getString("areafield.number");
            if (fieldKey == null) {
                continue;
            }
            // A configured field that has no matching permission entry is hidden together with its
            // parent label in the else branch.
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            // Null permission flags count as false, so a partly filled entry hides the field,
            // makes it read-only and not required.
            if (permFileDto != null) {
                // 是否可见
                Boolean displayItem =
                    permFileDto.getFieldDisplayItem() == null ? Boolean.FALSE : permFileDto.getFieldDisplayItem();
                // 是否可操作
                Boolean modifyItem =
                    permFileDto.getFieldModifyItem() == null ? Boolean.FALSE : permFileDto.getFieldModifyItem();
                // 是否必录
                Boolean mustInputItem =
                    permFileDto.getFieldMustInputItem() == null ? Boolean.FALSE : permFileDto.getFieldMustInputItem();
                // Field keys other than ose, ole and eval that do have permissions fall through
                // the switch and are not touched.
                switch (fieldKey) {
                    case "ose":
                        DecimalEdit oseField = (DecimalEdit)this.getControl("ose");
                        oseField.setMustInput(mustInputItem);
                        this.getView().setEnable(modifyItem, "ose");
                        this.getView().setVisible(displayItem, "ose");
                        this.getView().getParentView().setVisible(displayItem, "oselabel");
                        // Hiding the score also hides the parent's separator line, and the parent
                        // is pushed immediately so the client sees the change.
                        if (!displayItem) {
                            this.getView().getParentView().setVisible(Boolean.FALSE, "oseline");
                            this.getView().sendFormAction(this.getView().getParentView());
                        }
                        // The score counts as required for the multi-person cache only when the
                        // evaluation way is scoring and the permission demands it; the control
                        // itself follows the permission flag alone.
                        EvalWayEnum evalWay = EvalWayEnum
                            .getEvalWay((String)this.getView().getFormShowParameter().getCustomParam("evalway"));
                        // 评价方式为评分且字段必录时，评分必录
                        boolean oseMustEnter = evalWay == EvalWayEnum.SCORE && mustInputItem;
                        if (oseMustEnter) {
                            mustInputFieldList.add("ose");
                        }
                        setPermsumFieldMap(sumPermSetting, "ose", displayItem, modifyItem,
                            mustInputItem);
                        isDisplayOse = displayItem;
                        break;
                    case "ole":
                        ComboEdit comboEdit = (ComboEdit)this.getControl("ole");
                        comboEdit.setMustInput(mustInputItem);
                        this.getView().setEnable(modifyItem, "ole");
                        // View status overrides the edit permission for the grade; the final
                        // isDisable check repeats this for all three fields.
                        OperationStatus status = this.getView().getFormShowParameter().getStatus();
                        if (status == OperationStatus.VIEW) {
                            this.getView().setEnable(Boolean.FALSE, "ole");
                        }
                        this.getView().setVisible(displayItem, "ole");
                        this.getView().getParentView().setVisible(displayItem, "olelabel");
                        // The separator line is shared by score and grade, so hiding either hides
                        // the line.
                        if (!displayItem) {
                            this.getView().getParentView().setVisible(Boolean.FALSE, "oseline");
                            this.getView().sendFormAction(this.getView().getParentView());
                        }

                        // The required grade and comment are listed for the multi-person view
                        // under the SUM_AREA key.
                        if (mustInputItem) {
                            mustInputFieldList.add("ole");
                        }
                        setPermsumFieldMap(sumPermSetting, "ole", displayItem, modifyItem,
                            mustInputItem);
                        isDisplayOle = displayItem;
                        break;
                    case "eval":
                        // The comment field only changes control state here; it has no parent
                        // label to toggle.
                        FieldEdit fieldEdit = (FieldEdit)this.getControl("eval");
                        fieldEdit.setMustInput(mustInputItem);
                        this.getView().setEnable(modifyItem, "eval");
                        this.getView().setVisible(displayItem, "eval");
                        if (mustInputItem) {
                            mustInputFieldList.add("eval");
                        }
                        setPermsumFieldMap(sumPermSetting, "eval", displayItem, modifyItem,
                            mustInputItem);
                        isDisplayEval = displayItem;
                        break;
                }
            } else {
                // 无该字段的权限配置时不可见
                this.getView().setVisible(Boolean.FALSE, fieldKey);
                // The parent label follows the naming rule field key plus "label", for example
                // olelabel.
                this.getView().getParentView().setVisible(Boolean.FALSE, fieldKey + "label");
                // A missing grade permission also hides the separator line, as in the permission
                // branch.
                if (HRStringUtils.equals(fieldKey, "ole")) {
                    this.getView().getParentView().setVisible(Boolean.FALSE, "oseline");
                }
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
        // 查看状态下字段只读
        if (isDisable()) {
            // Read-only applies when either this view or its parent is in view status, overriding
            // every edit permission set above.
            this.getView().setEnable(false, "ose", "ole",
                "eval");
        }
        // The map is stored as JSON under the same key on this view and its parent; isDisplayOle
        // and validateEnterField read it back from this view.
        this.getView().getPageCache().put("sumPermSetting", SerializationUtils.toJsonString(sumPermSetting));
        // 同时缓存到上级界面
        this.getView().getParentView().getPageCache().put("sumPermSetting", SerializationUtils.toJsonString(sumPermSetting));
        // 缓存必录字段
        if (mustInputFieldList.size() > 0) {
            // Nothing is cached when no field is required, so an earlier cached list for this area
            // stays as it was.
            cacheMustInputFields(mustInputFieldList, "SUM_AREA");
        }

        // 设置界面显示
        this.getView().setVisible(isDisplayOse || isDisplayOle || isDisplayEval, "flexpanelap5");
        // The panel is hidden when none of the three fields is visible, and the sort options are
        // rebuilt from score and grade visibility.
        addOrderComboItems(isDisplayOse, isDisplayOle);
    }

    /**
     * 动态排序组合项
     * 
     * @param isDisplayOse
     *            是否展示分数
     * @param isDisplayOle
     *            是否展示等级
     */
    private void addOrderComboItems(Boolean isDisplayOse, Boolean isDisplayOle) {
        // With neither score nor grade visible there is nothing extra to sort by, so the order
        // options stay as they are.
        if (isDisplayOse.equals(Boolean.FALSE) && isDisplayOle.equals(Boolean.FALSE)) {
            return;
        }
        IFormView parentsView = this.getView().getParentView().getParentView();
        // Sort options exist only in the multi-person view; in other hosts the method does
        // nothing.
        if (HRStringUtils.equals(parentsView.getEntityId(), "epa_actevalobj_eval_multi")) {
            // Starts from the order field's combo items declared in metadata, so the base options
            // are always rebuilt and never duplicated.
            List<ValueMapItem> metadataComboItems = getMetadataComboItems();
            List<ComboItem> comboItems = new ArrayList<ComboItem>(10);
            if (metadataComboItems != null) {
                // Base items are copied with their names and values unchanged.
                for (ValueMapItem metadataComboItem : metadataComboItems) {
                    addCombo(comboItems, metadataComboItem.getName(), metadataComboItem.getValue());
                }
                // Adds "by score" with value "50" and "by grade" with value "60" after the base
                // items, each only when that field is visible.
                if (isDisplayOse.equals(Boolean.TRUE)) {
                    addCombo(comboItems, new LocaleString(ResManager.loadKDString("按评分", "SumAreaEvaluationEdit_0", "opmc-epa-formplugin")), "50");
                }
                if (isDisplayOle.equals(Boolean.TRUE)) {
                    addCombo(comboItems, new LocaleString(ResManager.loadKDString("按等级", "SumAreaEvaluationEdit_1", "opmc-epa-formplugin")), "60");
                }
                // The order page is found through a page id cached in the multi-person view;
                // without it the built list is discarded.
                String orderPage = parentsView.getPageCache().get("order_page");
                if (orderPage != null) {
                    // The order view is fetched by page id through this view and its sort combo is
                    // replaced as a whole, then pushed to the client.
                    IFormView orderView = this.getView().getView(orderPage);
                    ComboEdit orderway = (ComboEdit)orderView.getControl("orderway");
                    orderway.setComboItems(comboItems);
                    this.getView().sendFormAction(orderView);
                }
            }
        }
    }

    /**
     * 获取原组合项
     * 
     * @return List<ValueMapItem>-组合项列表
     */
    private List<ValueMapItem> getMetadataComboItems() {
        // Reads the declared combo items of orderway on the epa_evalobj_order entity through the
        // metadata service; the cast assumes orderway is a combo property.
        ComboProp comboProp = (ComboProp)MetadataServiceHelper.getDataEntityType("epa_evalobj_order").findProperty("orderway");
        List<ValueMapItem> comboPropItems = comboProp.getComboItems();
        return comboPropItems;
    }

    /**
     * 添加动态组合项
     * 
     * @param comboItems
     *            组合项列表
     * @param name
     *            名称
     * @param value
     *            值
     */
    private void addCombo(List<ComboItem> comboItems, LocaleString name, String value) {
        // Builds one combo item from a caption and a string value and appends it, keeping
        // insertion order.
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(name);
        comboItem.setValue(value);
        comboItems.add(comboItem);
    }

    /**
     * True when this view or its parent is opened in view status.
     */
    private boolean isDisable() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        OperationStatus parentViewStatus = this.getView().getParentView().getFormShowParameter().getStatus();
        if (status == OperationStatus.VIEW || parentViewStatus == OperationStatus.VIEW) {
            return true;
        }
        return false;
    }

    /**
     * 缓存必录字段信息至多人考核界面的缓存里
     * 
     * @param mustInputFieldList
     *            必录字段列表
     * @param areaKey
     *            区域标识
     */
    private void cacheMustInputFields(List<String> mustInputFieldList, String areaKey) {
        // Stores the list only when the grandparent is the multi-person view; other hosts do not
        // receive it.
        IFormView parentsView = this.getView().getParentView().getParentView();
        if (parentsView != null) {
            String entityId = parentsView.getEntityId();
            // The cache key joins the area key and a suffix, so SUM_AREA gives
            // SUM_AREA_mustInputFields holding a JSON array such as ["ose","eval"].
            if (HRStringUtils.equals(entityId, "epa_actevalobj_eval_multi")) {
                parentsView.getPageCache().put(areaKey + "_mustInputFields", JSON.toJSONString(mustInputFieldList));
            }
        }
    }

    /**
     * Adds one entry of the form field -> {displayItem, modifyItem, mustInputItem}; a second call
     * for the same field replaces the entry.
     */
    private void setPermsumFieldMap(HashMap<String, Object> sumPermSetting, String field, Boolean displayItem,
        Boolean modifyItem, Boolean mustInputItem) {
        // 具体权限信息
        HashMap<String, Object> permsumFieldMap = new HashMap<>(16);
        permsumFieldMap.put("displayItem", displayItem);
        permsumFieldMap.put("modifyItem", modifyItem);
        permsumFieldMap.put("mustInputItem", mustInputItem);
        sumPermSetting.put(field, permsumFieldMap);
    }

    /**
     * Returns an empty list when the JSON parameter is missing or blank, which makes every
     * configured field hidden in setPermsumField.
     */
    private List<ContentFieldEntryEvaDto> getPermsumFieldSetting(FormShowParameter formShowParameter) {
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = new ArrayList<ContentFieldEntryEvaDto>(10);
        // 可见、可操作、必录等相关配置json
        String fieldPermSettingJsonStr = (String)formShowParameter.getCustomParam("sumPermSettingJsonStr");
        // The JSON is parsed straight into DTOs; the list may contain null elements, which
        // change2PermMap skips.
        if (!HRStringUtils.isBlank(fieldPermSettingJsonStr)) {
            fieldEntryEvaDtos = JSON.parseArray(fieldPermSettingJsonStr, ContentFieldEntryEvaDto.class);
        }
        return fieldEntryEvaDtos;
    }

    /**
     * Indexes permission DTOs by area field id; when two DTOs share an id, the later one wins, and
     * null input gives an empty map.
     */
    private static Map<Long, ContentFieldEntryEvaDto>change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
        // Null elements are ignored, so a partly malformed array still yields the valid entries.
        if (fieldEntryEvaDtos != null) {
            for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
                if (fieldEntryEvaDto == null) {
                    continue;
                }
                // The key comes from getAreaFieldId and is matched against areafield.id from the
                // configuration.
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }
        return filePermMap;
    }

    /**
     * 设置分数和等级信息
     */
    private void setTopScoreAndLevel() {
        // 设置分数和等级信息
        IFormView parentView = this.getView().getParentView();
        // Without a parent there are no labels to update, so nothing happens.
        if (parentView != null) {
            Object oleObj = this.getModel().getDataEntity().get("ole");
            String ole = "";
            if (oleObj != null) {
                ole = oleObj.toString();
            }
            BigDecimal oseBigDecimal = this.getModel().getDataEntity().getBigDecimal("ose");
            Long ruleId = (Long)this.getView().getFormShowParameter().getCustomParam("param_assess_form_id");
            // Resolves the grade caption for the current rule from cached grade items; the label
            // is shown only when a caption exists and grade display is allowed.
            String oleShowText = getOleShowText(ruleId, ole);
            // isDisplayOle may build the permission map on demand if it is not yet cached.
            if (HRStringUtils.isBlank(oleShowText) || !isDisplayOle()) {
                this.getView().getParentView().setVisible(false, "olelabel", "oseline");
            } else {
                Label la = this.getView().getParentView().getControl("olelabel");
                la.setText(oleShowText);
                this.getView().getParentView().setVisible(true, "olelabel", "oseline");
            }
            // The score label is always made visible here; only its text depends on the score
            // permission.
            this.getView().getParentView().setVisible(true, "oselabel");
            Label oseLabel = this.getView().getParentView().getControl("oselabel");

            // With a score, the label text is set only when the score permission is "true"; with
            // no score, the label text is cleared.
            if (oseBigDecimal != null) {
                oseBigDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), oseBigDecimal);
                IFormView multiView = this.getView().getParentView().getParentView();
                String isDisplayOseByPerm = multiView.getPageCache().get("isDisplayOseByPerm");
                // The multi-person view's cached flag is preferred; if it is absent, the
                // permission is queried for the task.
                if (isDisplayOseByPerm == null) {
                    isDisplayOseByPerm = getOsePerm();
                }
                // When permission is not "true", the label keeps whatever text it already had.
                if ("true".equals(isDisplayOseByPerm)) {
                    oseLabel.setText(oseBigDecimal.toPlainString());
                }
                // Both labels are refreshed before the multi-person row is synced.
                this.getView().getParentView().updateView("olelabel");
                this.getView().getParentView().updateView("oselabel");
                // 设置多人考核界面对应行的评分
                // 仅待处理/处理中的任务才同步到多人考核界面
                Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("flowrutask");
                // Task status is queried each time; rows are updated only for tasks that are still
                // waiting or being processed.
                ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
                DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
                String taskStatus = taskObj.getString("taskstatus");
                // Finished tasks keep their row values in the multi-person view unchanged.
                if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)
                    || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)) {
                    // The grade is written with a leading "/ " so the row shows score and grade
                    // side by side; hideOse later splits on this slash.
                    if (this.getModel().getValue("ose") != null) {
                        updateMultiView("ose", oseBigDecimal.toPlainString());
                    }
                    // Skips the grade when no caption matched, so the row keeps its previous grade
                    // text.
                    if (!HRStringUtils.isEmpty(oleShowText)) {
                        updateMultiView("ole", "/ " + oleShowText);
                    }
                }
            } else {
                // An empty score clears the label text while leaving the label visible.
                oseLabel.setText(null);
            }
            // Sends all label changes on the parent to the client in one action.
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Reacts to edits of score, grade and comment: the score runs validation and grade derivation,
     * the grade refreshes its display, and the comment is mirrored to the parent cache.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 更新综合得分和绩效等级格式
        if (HRStringUtils.equals(name, "ose")) {
            // Only the first change-set entry is read, which assumes single-row changes on this
            // header field.
            BigDecimal newValue = (BigDecimal)e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // Caches the last typed score as plain text; showSumEvalForm and closedCallBack
                // prefer it over the model value.
                this.getView().getPageCache().put("inputOse", newValue.toPlainString());
            }
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // calOle returns false when the score was empty or clamped, in which case no
            // recalculation starts.
            boolean isValidScore = calOle(newValue, oldValue);
            // oseCacheValue holds the total last computed by updateTotalScore; without it, the tip
            // handling is skipped.
            String oseStr = this.getView().getPageCache().get("oseCacheValue");
            if (HRStringUtils.isNotEmpty(oseStr)) {
                if (newValue == null) {
                    this.getView().setVisible(Boolean.FALSE, TIPS);
                } else {
                    // Compares the typed score with the computed total; when they differ, difftips
                    // gets a message with the computed total and the tips area is shown.
                    BigDecimal oldOse = new BigDecimal(oseStr);
                    if (oldOse.compareTo(newValue) == 0) {
                        this.getView().setVisible(Boolean.FALSE, TIPS);
                    } else {
                        // The difference message quotes the cached computed total as text, for
                        // example when 80 was computed and 85 typed it shows 80.
                        Label difftips = (Label)this.getControl("difftips");
                        difftips.setText(
                            ResManager.loadKDString("原始计算总分为“{0}”。", "SumAreaEvaluationEdit_2", "opmc-epa-formplugin", oseStr));
                        this.getView().setVisible(Boolean.TRUE, TIPS);
                    }
                }
            }
            // A recalculation is requested only for scores that passed range checks unchanged.
            if (isValidScore) {
                invokeRecalculate();
            }
        } else if (HRStringUtils.equals(name, "ole")) {
            // The grade is read from the data entity and passed as text; a null grade becomes an
            // empty string, which lets setOle derive one from the score.
            Object oleObj = this.getModel().getDataEntity().get("ole");
            String ole = "";
            if (oleObj != null) {
                ole = oleObj.toString();
            }
            // 设置等级
            Long ruleId = (Long)this.getView().getFormShowParameter().getCustomParam("param_assess_form_id");
            // Grade changes are shown through setOle, which may also recompute and sync the
            // multi-person row.
            setOle(ruleId, "ole", ole);
        } else if ("eval".equals(name)) {
            // Only multilingual comment values are mirrored; the parent cache receives the text of
            // the current locale.
            Object eval = this.getView().getModel().getValue("eval");
            if (eval instanceof OrmLocaleValue) {
                OrmLocaleValue localeValue = (OrmLocaleValue)eval;
                String localeValueStr = localeValue.getLocaleValue();
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    // The parent keeps the latest comment under evalValue so other parts of the
                    // parent page can read it.
                    parentView.getPageCache().put("evalValue", localeValueStr);
                }
            }
        }
    }

    /**
     * 总分计算
     * 
     * @return 总分
     */
    private BigDecimal calculateOse() {
        // Sums the cached ssrCacheValue of every sibling area page listed by the parent, skipping
        // the attachment area and pages whose isPartInStr is not "true". Example: pages with 30
        // and 45.5 plus an attachment page give 75.5.
        String subEvalRecordPageListStr = this.getView().getParentView().getPageCache().get("subEvalRecordPageList");
        List<String> subEvalRecordPageList =
            (List<String>)SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        BigDecimal ose = BigDecimal.ZERO;
        // Page ids come from the parent's JSON list, so each page must still be open under the
        // parent for getView to find it.
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getParentView().getView(subEvalRecordPage);
            String formId = subAreaPage.getFormShowParameter().getFormId();
            // The attachment area contributes no score and is excluded by form id.
            if (StringUtils.equals(formId, AreaRegEnum.ATTACH_AREA.getEvalObjAreaPageIdOfEval())) {
                continue;
            }
            // Only pages flagged as taking part count; a missing flag excludes the page.
            String isPartInStr = subAreaPage.getPageCache().get("isPartInStr");
            if (HRStringUtils.equals(isPartInStr, "true")) {
                String ssrCacheValue = subAreaPage.getPageCache().get("ssrCacheValue");
                BigDecimal ssr = BigDecimal.ZERO;
                // A page with a blank cached value adds zero rather than failing.
                if (!HRStringUtils.isBlank(ssrCacheValue)) {
                    ssr = new BigDecimal(ssrCacheValue);
                }
                // Plain addition with no rounding; callers compare this raw sum with the entered
                // score.
                ose = ose.add(ssr);
            }
        }
        return ose;
    }

    /**
     * 评分变动计算等级
     * 
     * @param newValue
     *            新评分
     * @param oldValue
     *            旧评分
     * @return 评分是否在可评分范围内
     */
    private boolean calOle(BigDecimal newValue, Object oldValue) {
        // Validates a new score, updates the tips, labels and multi-person row, and derives the
        // grade. Returns true only when the score was non-empty and inside the allowed range.
        Long actEvalObjId = (Long)this.getView().getFormShowParameter().getCustomParam("actevalobj");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // The range starts from the object's min/max and is tightened only in the imported-score
        // branch further down.
        Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");
        // 计算该层级人是否计算绩效等级
        String roleConfigStr = this.getPageCache().get("roleConfig");
        // Defaults to computing the grade when no role configuration is cached; setEvalFiledProp
        // writes the cache during afterBindData.
        Boolean isgradecompute = Boolean.TRUE;
        if (roleConfigStr != null) {
            NodeRoleConfigBo roleConfig = (NodeRoleConfigBo)SerializationUtils.fromJsonString(roleConfigStr, NodeRoleConfigBo.class);
            isgradecompute = roleConfig.getIsgradecompute();
        }
        // An empty score hides the score display, clears the grade when grades are computed, and
        // puts back the indicator sum as the score.
        if (HRObjectUtils.isEmpty(newValue)) {
            hideOse(isgradecompute);
            // The computed sum is written back to the model as the new score, and the call returns
            // false so no recalculation follows.
            BigDecimal oseCal = calculateOse();
            this.getModel().setValue("ose", oseCal);
            return false;
        }
        // Range checking is on by default; an extension may turn it off by returning false.
        Boolean isNeedCheckOse = true;
        // 扩展点：是否需要校验评分与可评分范围限制，默认校验
        ISumAreaEvaluationIsNeedCheckOseService iCheckService = new SumAreaEvaluationIsNeedCheckServiceImpl();
        HRPluginProxy<ISumAreaEvaluationIsNeedCheckOseService> hrCheckPluginProxy =
            HRPlugInProxyFactory.create(iCheckService, ISumAreaEvaluationIsNeedCheckOseService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService#isNeedCheckOse", null);
        // When an extension replaces the default service, its first result decides; an empty or
        // null result keeps true.
        List<Boolean> result = hrCheckPluginProxy.callReplaceIfPresent(service -> service.isNeedCheckOse(this.getView()));
        if (result != null && result.size() > 0) {
            isNeedCheckOse = result.get(0);
        }
        // Areas made only of self-defined content skip the tips and range tightening, so the plain
        // min/max applies.
        boolean isOnlySelfDefineArea = new ActEvalObjDetailDomainService().isOnlySelfDefineArea(actEvalObjId);
        Long ruleId = (Long)this.getView().getFormShowParameter().getCustomParam("param_assess_form_id");
        if (!isOnlySelfDefineArea) {
            // The indicator sum is computed again here to decide whether the parent shows a tip
            // about a differing total.
            Map<String, BigDecimal> inputScoreRangeMap = APP_SERVICE.getInputScoreMap(actEvalObjId);
            BigDecimal oseCal = calculateOse();
            // Tips are hidden when the entered score equals the computed sum, shown when they
            // differ outside cross-domain evaluation, and hidden otherwise.
            if (oseCal.compareTo(newValue) == 0) {
                this.getView().getParentView().setVisible(Boolean.FALSE, "tipsflex");
                this.getView().sendFormAction(this.getView().getParentView());
            } else if (!isCrossEval()) {
                this.getView().getParentView().setVisible(Boolean.TRUE, "tipsflex");
            } else {
                this.getView().getParentView().setVisible(Boolean.FALSE, "tipsflex");
            }
            // Without imported scores, the tip shows the computed total and, where allowed, the
            // grade that total would get.
            if (inputScoreRangeMap.isEmpty()) {
                // The projected grade name comes from the rule's score-to-grade mapping for the
                // computed sum, not for the entered score.
                String ole = new AssessFormDomainService().calculateLevelName(ruleId, oseCal);
                Label tipsLab = (Label)this.getView().getParentView().getControl("tipslab");
                IFormView multiView = this.getView().getParentView().getParentView();
                String isDisplayOseByPerm = multiView.getPageCache().get("isDisplayOseByPerm");
                // Uses the cached multi-person permission when present, otherwise queries it for
                // the task.
                if (isDisplayOseByPerm == null) {
                    isDisplayOseByPerm = getOsePerm();
                }
                // The grade part is left out when no grade matches, when this role does not
                // compute grades, or when the score may not be shown.
                if (ole == null || isgradecompute.equals(Boolean.FALSE) || !"true".equals(isDisplayOseByPerm)) {
                    tipsLab.setText(ResManager.loadKDString("温馨提示：指标计算总分：{0}。", "SumAreaEvaluationEdit_6", "opmc-epa-formplugin", oseCal));
                } else {
                    tipsLab.setText(
                        ResManager.loadKDString("温馨提示：指标计算总分：{0}，推算等级：{1}。", "SumAreaEvaluationEdit_5", "opmc-epa-formplugin", oseCal, ole));
                }
                this.getView().sendFormAction(this.getView().getParentView());
            } else {
                // Same tightening as in afterBindData; both places must change together or the
                // bound range and the checked range will differ.
                BigDecimal inputIndicatorScore = inputScoreRangeMap.get("inputIndicatorScore");
                BigDecimal inputIndSumScore = inputScoreRangeMap.get("inputIndSumScore");
                BigDecimal maxScoreWithArea = inputScoreRangeMap.get("maxScoreWithArea");
                BigDecimal adjustScoreMax = inputScoreRangeMap.get("adjustScoreMax");
                // Example: min 0 and imported sum 20 raise the minimum to 20; a negative min of
                // -10 becomes 10.
                minScore = minScore.compareTo(inputIndSumScore) >= 0 ? minScore
                    : minScore.compareTo(BigDecimal.ZERO) < 0 ? minScore.add(inputIndSumScore) : inputIndSumScore;
                minScore = minScore.compareTo(maxScore) >= 0 ? maxScore : minScore;
                EvaSumLimit evaSumLimit = new ActEvalObjDetailDomainService().requireEvaSumLimit(ruleId);
                // Appointed-sum limit example: area max 80, imported indicator 30, imported sum
                // 20, adjustment 5 give 75 as the new ceiling.
                if (null != evaSumLimit && evaSumLimit == EvaSumLimit.APPOINT_SUM_LIMIT) {
                    BigDecimal allowEvalScore =
                        maxScoreWithArea.subtract(inputIndicatorScore).add(inputIndSumScore).add(adjustScoreMax);

                    // The ceiling never drops below the minimum; a result at or under min
                    // collapses the range to min.
                    maxScore = allowEvalScore.compareTo(maxScore) >= 0 ? maxScore
                        : (allowEvalScore.compareTo(minScore) <= 0 ? minScore : allowEvalScore);
                } else {
                    BigDecimal allowEvalScore =
                        maxScore.subtract(inputIndicatorScore).add(inputIndSumScore).add(adjustScoreMax);
                    maxScore = allowEvalScore.compareTo(maxScore) >= 0 ? maxScore : allowEvalScore;
                }
                Label tipsLab = (Label)this.getView().getParentView().getControl("tipslab");
                // When the imported sum already reaches the ceiling, the tip warns that all scores
                // are imported and a total should not be entered directly.
                if (inputIndSumScore.compareTo(maxScore) >= 0) {
                    tipsLab.setText(ResManager.loadKDString("温馨提示：此表单分数都为导入分，请勿直接评总分。",
                        "SumAreaEvaluationEdit_11", "opmc-epa-formplugin", minScore, maxScore));
                } else if (BigDecimal.ZERO.compareTo(inputIndSumScore) == 0) {
                    tipsLab.setText(ResManager.loadKDString("温馨提示：评分范围：{0}~{1}，总分将在“不可评分指标”导入后，自动合计。",
                        "SumAreaEvaluationEdit_7", "opmc-epa-formplugin", minScore, maxScore));
                } else {
                    // The message receives min and max as arguments in every branch, even where
                    // its text has no placeholders.
                    tipsLab.setText(ResManager.loadKDString("温馨提示：评分范围：{0}~{1}。",
                        "SumAreaEvaluationEdit_8", "opmc-epa-formplugin", minScore, maxScore));
                }
                this.getView().sendFormAction(this.getView().getParentView());
            }

        }

        // Out-of-range scores are replaced by the nearest bound with a notification, and false is
        // returned so no recalculation or grade step runs. Example: range 20..95 and input 100
        // sets 95.
        if (isNeedCheckOse) {
            // A null score never reaches here because the empty case returned earlier; the null
            // checks are defensive.
            if (newValue != null && newValue.compareTo(minScore) < 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "SumAreaEvaluationEdit_9", "opmc-epa-formplugin",
                        minScore, maxScore, minScore));
                this.getModel().setValue("ose", minScore);
                return false;
            }
            // The upper check runs only when the lower one passed, so an inverted range resolves
            // to min.
            if (newValue != null && newValue.compareTo(maxScore) > 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "SumAreaEvaluationEdit_10", "opmc-epa-formplugin",
                        minScore, maxScore, maxScore));
                this.getModel().setValue("ose", maxScore);
                return false;
            }
        }
        // Permission is taken from the multi-person cache first, then from a query, as in the
        // earlier branch.
        IFormView multiView = this.getView().getParentView().getParentView();
        String isDisplayOseByPerm = multiView.getPageCache().get("isDisplayOseByPerm");
        if (isDisplayOseByPerm == null) {
            isDisplayOseByPerm = getOsePerm();
        }
        // With permission, the rounded score goes to the parent label and to the multi-person row.
        if ("true".equals(isDisplayOseByPerm)) {
            this.getView().getParentView().setVisible(Boolean.TRUE, "oselabel");

            BigDecimal ose = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), newValue);
            setLabelText("oselabel", ose.toPlainString());
            updateMultiView("ose", ose.toPlainString());
        } else {
            // Without permission, the label is hidden but still receives the value, and the
            // multi-person row is not updated.
            this.getView().getParentView().setVisible(Boolean.FALSE, "oselabel");

            BigDecimal ose = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), newValue);
            setLabelText("oselabel", ose.toPlainString());
        }
        // The grade is recomputed from the raw, unrounded score and written to the model, then
        // shown through setOle.
        if (isgradecompute.equals(Boolean.TRUE)) {
            // A null grade from the service leaves the current grade unchanged.
            String ole = APP_SERVICE.calculateLevel(ruleId, newValue);
            if (ole != null) {
                this.getModel().setValue("ole", ole);
                this.getView().updateView("ole");
                setOle(ruleId, "ole", ole);
            }
        }
        // Reached only for a non-empty score inside the range, or any non-empty score when
        // checking is off.
        return true;
    }

    /**
     * 处理分数权限
     * 
     * @return 总分是否可见（"true"/"false"）
     */
    private String getOsePerm() {
        // 查询总分字段显示权限
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("flowrutask");
        ActEvalObjOverallApplicationService ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE =
            new ActEvalObjOverallApplicationService();
        // Returns "true" only when the task's permission map has an ose entry whose
        // fielddisplayitem is true; a missing or empty entry gives "false".
        Map<String, Object> permissionMap = ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE.querySumPermMap(taskId);
        Map<String, Boolean> oseMap = (Map<String, Boolean>)permissionMap.get("ose");
        String isDisplayOseByPerm = null;
        // Result is a string so it matches the form of the multi-person cache value it stands in
        // for.
        if (oseMap == null || oseMap.isEmpty()) {
            isDisplayOseByPerm = "false";
        } else {
            // Despite the variable name, this reads the score entry's display flag.
            Boolean oleDisplayItem = oseMap.get("fielddisplayitem");
            if (oleDisplayItem) {
                isDisplayOseByPerm = "true";
            } else {
                isDisplayOseByPerm = "false";
            }
        }
        return isDisplayOseByPerm;
    }

    /**
     * 隐藏分数
     * 
     * @param isgradecompute
     *            是否计算绩效等级
     */
    private void hideOse(Boolean isgradecompute) {
        // Hides the score label and separator on the parent and pushes the change at once.
        this.getView().getParentView().setVisible(Boolean.FALSE, "oselabel", "oseline");
        this.getView().sendFormAction(this.getView().getParentView());
        // The grade is cleared only when this role computes grades; otherwise a grade entered by
        // hand stays.
        if (isgradecompute.equals(Boolean.TRUE)) {
            this.getModel().setValue("ole", null);
        }
        // The row updates apply only in the multi-person view and only when a row number is cached
        // there.
        if (HRStringUtils.equals(this.getView().getParentView().getParentView().getEntityId(),
            "epa_actevalobj_eval_multi")) {
            IFormView multiView = this.getView().getParentView().getParentView();
            IDataModel multiModel = multiView.getModel();
            // The selected row index is cached as text by the multi-person view and parsed here.
            String selectedRowNumStr = multiView.getPageCache().get("selectedRowNum");
            if (!HRStringUtils.isEmpty(selectedRowNumStr)) {
                int selectedRowNum = Integer.parseInt(selectedRowNumStr);
                // The row's score is hidden in either case.
                multiModel.setValue("isshowose", "0", selectedRowNum);
                // When grades are computed, the row hides its grade and shows the assessment
                // status instead.
                if (isgradecompute.equals(Boolean.TRUE)) {
                    multiModel.setValue("isshowole", "0", selectedRowNum);
                    multiModel.setValue("isshowassessstatus", "1", selectedRowNum);
                } else {
                    // Otherwise the row's combined text is cut after the slash written by
                    // updateMultiView. Example: "/ A" splits into "" and " A", so " A" is kept.
                    Object ole = multiModel.getValue("ole", selectedRowNum);
                    if (ole != null) {
                        String oleStr = ole.toString();
                        // Text without a slash yields one part and is left unchanged.
                        String[] oleSplit = oleStr.split("/");
                        if (oleSplit != null && oleSplit.length > 1) {
                            multiModel.setValue("ole", oleSplit[1], selectedRowNum);
                        }
                    }
                }

                // Whenever the grade is hidden, the assessment status is shown, whichever branch
                // ran above.
                Object isshowole = multiModel.getValue("isshowole", selectedRowNum);
                if (isshowole != null && HRStringUtils.equals("0", isshowole.toString())) {
                    multiModel.setValue("isshowassessstatus", "1", selectedRowNum);
                }
                // Pushes all row changes to the multi-person client view in one action.
                this.getView().sendFormAction(multiView);
            }
        }
    }

    /**
     * 设置多人考核界面对应行的评分
     * 
     * @param filed
     *            字段标识
     * @param filedValue
     *            字段值
     */
    private void updateMultiView(String filed, String filedValue) {
        // Writes a value into the selected row of the multi-person view and sets its visibility
        // flags; any other host is ignored.
        if (HRStringUtils.equals(this.getView().getParentView().getParentView().getEntityId(),
            "epa_actevalobj_eval_multi")) {
            IFormView multiView = this.getView().getParentView().getParentView();
            IDataModel multiModel = multiView.getModel();
            String selectedRowNumStr = multiView.getPageCache().get("selectedRowNum");
            String isDisplayOleByPrem = multiView.getPageCache().get("isDisplayOleByPerm");
            String isDisplayOseByPerm = multiView.getPageCache().get("isDisplayOseByPerm");
            // Nothing is written without a selected row or in cross-domain evaluation.
            if (HRStringUtils.isEmpty(selectedRowNumStr) || isCrossEval()) {
                return;
            }
            // The value is stored as text, for example "85.5" for the score or "/ Excellent" for
            // the grade.
            int selectedRowNum = Integer.parseInt(selectedRowNumStr);
            multiModel.setValue(filed, filedValue, selectedRowNum);
            // A score makes the row show its score and hide the status, but only when the score
            // permission is "true".
            if (HRStringUtils.equals(filed, "ose")) {
                if ("true".equals(isDisplayOseByPerm)) {
                    multiModel.setValue("isshowose", "1", selectedRowNum);
                    multiModel.setValue("isshowassessstatus", "0", selectedRowNum);
                }
            } else if (HRStringUtils.equals(filed, "ole")) {
                // A visible grade also refreshes the level distribution summary; a hidden grade is
                // written but flagged as not shown.
                if ("true".equals(isDisplayOleByPrem)) {
                    multiModel.setValue("isshowole", "1", selectedRowNum);
                    setLevelDistSummary(multiView);
                } else {
                    multiModel.setValue("isshowole", "0", selectedRowNum);
                }
                // 隐藏考核状态
                multiModel.setValue("isshowassessstatus", "0", selectedRowNum);
            }
            // Any update marks the row as processing, whatever its previous status.
            multiModel.setValue("status", FlowRuTaskStatusEnum.PROCESSING.getCode(), selectedRowNum);
            this.getView().sendFormAction(multiView);
        }
    }

    /**
     * 设置等级分布摘要信息
     * 
     * @param multiView
     *            多人考核界面
     */
    private void setLevelDistSummary(IFormView multiView) {
        // Counts the saved summary records of the batch per grade and fills the level slots,
        // counts and percentages in the multi-person view. It is skipped when the batch task list
        // is missing or empty.
        IPageCache pageCache = multiView.getPageCache();
        String batchTaskIdListStr = pageCache.get("taskListCache");
        if (HRStringUtils.isNotEmpty(batchTaskIdListStr)) {
            // The batch is the JSON list of task ids cached by the multi-person view under
            // taskListCache.
            List<Long> batchTaskIdList = JSON.parseArray(batchTaskIdListStr, Long.class);
            if (batchTaskIdList == null || batchTaskIdList.isEmpty()) {
                return;
            }
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            // Fetches the summary records of all tasks in the batch in one query.
            DynamicObject[] sumAreaRecords = APP_SERVICE.querySumAreaEvalRecordByTaskIds(batchTaskIdList);
            // The total is the number of tasks, not the number of records, so tasks without a
            // record still count in the denominator.
            int evalTotal = batchTaskIdList.size();
            if (evalTotal > 0) {
                // 设置评价总人数标签
                Label evaltotalLabel = (Label)multiView.getControl(EVAL_TOTAL);
                evaltotalLabel.setText(String.valueOf(evalTotal));
                long evalCount = 0;
                // 按等级统计人数
                Map<String, Long> levelDistMap = new HashMap<>(16);
                // Groups records by grade value and counts them. Example: grades A, A, B give
                // {A=2, B=1}.
                if (sumAreaRecords != null && sumAreaRecords.length > 0) {
                    levelDistMap = Arrays.stream(sumAreaRecords)
                        .collect(Collectors.groupingBy(obj -> obj.getString("ole"), Collectors.counting()));
                }
                // The grade options come from the level id cached as sumperflevel; without it, no
                // slot is filled and all slots are hidden.
                String sumperflevel = pageCache.get("sumperflevel");
                List<ComboItem> perfLevelItems = null;
                Map<String, String> perfLevelMap = new HashMap<>(16);
                // Maps each option value to its localized caption so record values can be shown by
                // name.
                if (!HRStringUtils.isEmpty(sumperflevel)) {
                    // 获取所有绩效等级选项
                    perfLevelItems = APP_SERVICE.queryPerfLevelItemByLevel(Long.valueOf(sumperflevel));
                    if (perfLevelItems != null && perfLevelItems.size() > 0) {
                        for (int i = 0; i < perfLevelItems.size(); i++) {
                            ComboItem perfLevelItem = perfLevelItems.get(i);
                            perfLevelMap.put(perfLevelItem.getValue(), perfLevelItem.getCaption().getLocaleValue());
                        }
                    }
                }
                // 根据选项设置等级显示
                int seq = 0;
                // Slots are filled in the map's iteration order, one slot per option, starting at
                // level0.
                for (Map.Entry<String, String> entry : perfLevelMap.entrySet()) {
                    // 获取人数
                    String levelKey = entry.getKey();
                    String levelName = entry.getValue();
                    // Options with no records show 0, and the evaluated count adds only records
                    // whose grade matches an option.
                    long count = levelDistMap.get(levelKey) == null ? 0 : levelDistMap.get(levelKey);
                    evalCount += count;
                    // Each slot uses indexed controls level, levelcount and percent, for example
                    // level0, levelcount0 and percent0.
                    Label level = (Label)multiView.getControl("level" + seq);
                    level.setText(levelName);
                    Label levelCount = (Label)multiView.getControl("levelcount" + seq);
                    levelCount.setText(String.valueOf(count));
                    Label percent = (Label)multiView.getControl("percent" + seq);
                    // evalTotal is positive here, so the percentage division cannot divide by
                    // zero.
                    String percentText = formatBigDecimalPercent(count, evalTotal);
                    percent.setText(percentText);
                    // 设置可见
                    multiView.setVisible(true, "levelcontainer" + seq);
                    seq++;
                }
                // 设置已评价人数
                Label evalcountLabel = (Label)multiView.getControl(EVAL_COUNT);
                // Records with a grade that has no option are left out of this count.
                evalcountLabel.setText(String.valueOf(evalCount));
                // 隐藏未分配的等级项
                for (int i = seq; i <= LEVEL_MAX; i++) {
                    // Example: five options fill slots 0 to 4, and slots 5 to 19 are hidden.
                    multiView.setVisible(false, "levelcontainer" + i);
                }
                // Refreshes the whole distribution container once after all slots are set.
                multiView.updateView(LEVEL_DIST_CONTAINER);
            }

        }
    }

    /**
     * 比例值四舍五入保留一位小数，并转为百分比
     * 
     * @param count
     *            人数
     * @param evalTotal
     *            总人数
     * @return 百分比字符串
     */
    private String formatBigDecimalPercent(long count, int evalTotal) {
        // Rounds count/total as a percentage to one decimal, half up, and drops a trailing ".0".
        // Examples: 1 of 3 gives 33.3%, 2 of 4 gives 50%, 0 gives 0%. The total must be non-zero
        // for non-zero counts.
        if (count == 0) {
            return "0%";
        }
        // Multiplying before dividing keeps precision: 1 * 100 / 3 at scale 1 gives 33.3.
        BigDecimal roundedNumber =
            new BigDecimal(count).multiply(new BigDecimal(100)).divide(new BigDecimal(evalTotal), 1, RoundingMode.HALF_UP);
        // 50.0 has scale 1 and strips to 5E+1 with scale -1, so it prints as the integer 50; 33.3
        // keeps its decimal.
        if (roundedNumber.scale() > 0 && roundedNumber.stripTrailingZeros().scale() <= 0) {
            return roundedNumber.toBigInteger() + "%";
        }
        return roundedNumber + "%";
    }

    /**
     * 获取等级显示文本
     * 
     * @param ruleId
     *            评分规则
     * @param ole
     *            等级
     * @return 等级显示文本，无匹配时为null
     */
    public String getOleShowText(Long ruleId, String ole) {
        // Returns the localized caption of the grade item whose value equals ole, or null when the
        // rule id is null, nothing matches or the caption is null.
        if (ruleId == null) {
            return null;
        }
        IPageCache pageCache = this.getView().getPageCache();
        // Items are cached per rule on this view, so repeated calls avoid a service query.
        String perfLevelItemsStr = pageCache.get(PERFLEVEL_ITEMS + ruleId);
        List<ComboItem> perfLevelItems = null;
        // 从页面缓存获取绩效等级项
        if (HRStringUtils.isNotEmpty(perfLevelItemsStr)) {
            perfLevelItems = JSON.parseArray(perfLevelItemsStr, ComboItem.class);

        } else {
            // 重新查询绩效等级项并缓存起来供重复加载时使用
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            // A null result is cached as the JSON text "null"; that text is not empty, so later
            // calls read it back as null without querying again.
            perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
            pageCache.put(PERFLEVEL_ITEMS + ruleId, JSON.toJSONString(perfLevelItems));
        }
        if (perfLevelItems != null) {
            for (ComboItem perfLevelItem : perfLevelItems) {
                if (perfLevelItem == null) {
                    continue;
                }
                String perfLevelItemValue = perfLevelItem.getValue();
                // The first matching item wins; a null grade never matches.
                if (ole != null && ole.equals(perfLevelItemValue)) {
                    LocaleString caption = perfLevelItem.getCaption();
                    if (caption != null) {
                        return caption.getLocaleValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 通过得分-等级转换设置等级
     * 
     * @param ruleId
     *            评分规则
     * @param label
     *            标签名称
     * @param ole
     *            等级
     */
    private void setOle(Long ruleId, String label, String ole) {
        // Shows the grade caption on the parent label and syncs the multi-person row; an empty
        // grade is first derived from the current score when this role computes grades.
        if (HRStringUtils.isEmpty(ole)) {
            String roleConfigStr = this.getPageCache().get("roleConfig");
            Boolean isgradecompute = Boolean.TRUE;
            if (roleConfigStr != null) {
                NodeRoleConfigBo roleConfig = (NodeRoleConfigBo)SerializationUtils.fromJsonString(roleConfigStr, NodeRoleConfigBo.class);
                isgradecompute = roleConfig.getIsgradecompute();
            }
            // Grade derivation uses the cached role configuration, defaulting to true as in
            // calOle.
            if (isgradecompute.equals(Boolean.TRUE)) {
                ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
                BigDecimal ose = this.getModel().getDataEntity().getBigDecimal("ose");
                if (ose != null) {
                    // Derives the grade from the stored score; with no score, the grade stays
                    // empty and is hidden below.
                    ole = APP_SERVICE.calculateLevel(ruleId, ose);
                    // Sets the derived grade through initValue rather than setValue, then
                    // refreshes the control.
                    this.getModel().initValue("ole", ole);
                    this.getView().updateView("ole");
                }
            }
        }

        // A hidden or still empty grade hides the label and separator and clears the row's grade
        // flag through hideOle.
        if (!isDisplayOle() || HRStringUtils.isEmpty(ole)) {
            this.getView().getParentView().setVisible(Boolean.FALSE, "olelabel", "oseline");
            this.getView().sendFormAction(this.getView().getParentView());
            hideOle();
            return;
        }
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // Grade items are queried fresh here rather than taken from the page cache used by
        // getOleShowText.
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
        if (perfLevelItems != null) {
            for (ComboItem perfLevelItem : perfLevelItems) {
                String perfLevelItemValue = perfLevelItem.getValue();
                String oleValue = perfLevelItem.getCaption().getLocaleValue();
                if (ole != null && ole.equals(perfLevelItemValue)) {
                    // An item without a caption text hides the label even though its value
                    // matched.
                    if (oleValue == null) {
                        this.getView().getParentView().setVisible(Boolean.FALSE, "olelabel", "oseline");
                    } else {
                        this.getView().getParentView().setVisible(Boolean.TRUE, "olelabel", "oseline");
                        setLabelText("olelabel", oleValue);
                        // The row receives the caption with a leading "/ ", the same form used in
                        // setTopScoreAndLevel.
                        updateMultiView("ole", "/ " + oleValue);
                    }
                }
            }
        }
    }

    /**
     * 隐藏等级
     */
    private void hideOle() {
        if (HRStringUtils.equals(this.getView().getParentView().getParentView().getEntityId(),
            "epa_actevalobj_eval_multi")) {
            IFormView multiView = this.getView().getParentView().getParentView();
            IDataModel multiModel = multiView.getModel();
            String selectedRowNumStr = multiView.getPageCache().get("selectedRowNum");
            if (!HRStringUtils.isEmpty(selectedRowNumStr)) {
                int selectedRowNum = Integer.parseInt(selectedRowNumStr);
                // Clears the grade flag on the selected row; the status is shown only if the score
                // is also hidden.
                multiModel.setValue("isshowole", "0", selectedRowNum);
                Object isshowose = multiModel.getValue("isshowose", selectedRowNum);
                // When the score is still shown, the status stays hidden so the row keeps showing
                // the score.
                if (isshowose != null && HRStringUtils.equals("0", isshowose.toString())) {
                    multiModel.setValue("isshowassessstatus", "1", selectedRowNum);
                }
                this.getView().sendFormAction(multiView);
            }
        }
    }

    /**
     * 判断等级是否显示
     * @return 等级是否显示
     */
    private Boolean isDisplayOle() {
        // Reads the grade's display permission from the cached permission map, building the map
        // first if it is missing and the evaluation is not cross-domain. Returns false when there
        // is no grade entry.
        boolean flag = false;
        String sumPermSettingStr = this.getView().getPageCache().get("sumPermSetting");
        // Building the map on demand runs setPermsumField, which also changes control states and
        // caches as a side effect.
        if (HRStringUtils.isEmpty(sumPermSettingStr) && !isCrossEval()) {
            // 如果不是跨领域评价
            Long configId = (Long)this.getView().getFormShowParameter().getCustomParam("param_config_id");
            // The configuration id comes from the same custom parameter afterBindData uses.
            this.setPermsumField(configId);
            sumPermSettingStr = this.getView().getPageCache().get("sumPermSetting");
        }
        if (sumPermSettingStr != null) {
            HashMap<String, Object> sumPermSetting =
                (HashMap<String, Object>)SerializationUtils.fromJsonString(sumPermSettingStr, HashMap.class);
            if (sumPermSetting.get("ole") != null) {
                HashMap<String, Object> oleMap =
                    (HashMap<String, Object>)sumPermSetting.get("ole");
                // The flag is stored as a Boolean in the serialized map and cast back after
                // deserialization.
                flag = (Boolean)oleMap.get("displayItem");
            }
        }
        return flag;
    }

    /**
     * 标签赋值
     * 
     * @param label
     *            标签标识
     * @param text
     *            文本
     */
    private void setLabelText(String label, String text) {
        IFormView parentView = this.getView().getParentView();
        Label activityNameLab = (Label)parentView.getControl(label);
        activityNameLab.setText(text);
        // Sets a label on the parent view and pushes the parent at once, so each call sends one
        // form action.
        this.getView().sendFormAction(parentView);
    }

    /**
     * Marks the next operation as called on behalf of another plugin; afterDoOperation then hides
     * its message and removes the mark.
     */
    protected void invokeSaveOp() {
        this.getView().getPageCache().put("isInvokeOperation", "true");
    }

    /**
     * After save, refreshes the distribution summary and pushes this view to its parent without a
     * message; after submitvalid, checks required fields.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        String isInvokeOperation = this.getView().getPageCache().get("isInvokeOperation");
        // Success is required; a failed save keeps its message and does not touch the summary.
        if (HRStringUtils.equals("save", operateKey) && operationResult.isSuccess()) {
            IFormView multiView = this.getView().getParentView().getParentView();
            // The summary target is always the grandparent; it is skipped when that view caches no
            // batch task list.
            setLevelDistSummary(multiView);
            this.getView().updateView();
            IFormView parentView = this.getView().getParentView();
            parentView.sendFormAction(this.getView());
            operationResult.setShowMessage(false);
        }
        // 如果是调用的评语界面汇总操作插件的保存操作，不出现提示语
        if (HRStringUtils.equals("true", isInvokeOperation)) {
            // The mark applies to any operation that finishes while it is set, and is removed
            // right after one use.
            operationResult.setShowMessage(false);
            this.getView().getPageCache().remove("isInvokeOperation");
        }
        // Required-field checks run after the submit validation operation, and their result
        // replaces its outcome.
        if (HRStringUtils.equals("submitvalid", operateKey)) {
            validateEnterField(args);
        }
    }

    /**
     * 提交时校验必录项
     * 
     * @param args
     *            操作参数
     */
    private void validateEnterField(AfterDoOperationEventArgs args) {
        // Decides which of score, grade and comment are required and empty, and reports each as a
        // warning; the operation succeeds only when the list is empty.
        EvalWayEnum evalWay = EvalWayEnum
            .getEvalWay((String)this.getView().getFormShowParameter().getCustomParam("evalway"));
        // The score starts as required when the evaluation way is scoring, but a cached score
        // permission overrides this either way.
        boolean oseMustEnter = evalWay == EvalWayEnum.SCORE;
        Long configId = (Long)this.getView().getFormShowParameter().getCustomParam("param_config_id");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(configId);
        boolean oleMustEnter = false;
        boolean evalMustEnter = false;
        String sumPermSettingStr = this.getView().getPageCache().get("sumPermSetting");
        // Without a cached permission map, only the evaluation-way rule applies, and grade and
        // comment are never required.
        if (sumPermSettingStr != null) {
            HashMap<String, Object> sumPermSetting =
                (HashMap<String, Object>)SerializationUtils.fromJsonString(sumPermSettingStr, HashMap.class);
            if (sumPermSetting.get("ole") != null) {
                HashMap<String, Object> oleMap =
                    (HashMap<String, Object>)sumPermSetting.get("ole");
                oleMustEnter = (Boolean)oleMap.get("mustInputItem");
            }
            if (sumPermSetting.get("eval") != null) {
                HashMap<String, Object> evalMap =
                    (HashMap<String, Object>)sumPermSetting.get("eval");
                evalMustEnter = (Boolean)evalMap.get("mustInputItem");
            }
            // The permission entry for the score is read last, so it wins over the evaluation-way
            // default.
            if (sumPermSetting.get("ose") != null) {
                HashMap<String, Object> oseMap =
                    (HashMap<String, Object>)sumPermSetting.get("ose");
                oseMustEnter = (Boolean)oseMap.get("mustInputItem");
            }
        }

        // 是否必录评分不为空校验
        boolean validateOse = oseMustEnter && ObjEvaluationUtils.isEmpty(this.getModel().getValue("ose"));
        // 是否必录等级不为空校验
        boolean validateOle = oleMustEnter && ObjEvaluationUtils.isEmpty(this.getModel().getValue("ole"));
        // 是否必录评语不为空校验
        boolean validateEval = evalMustEnter && ObjEvaluationUtils.isEmpty(this.getModel().getValue("eval"));
        // Errors are collected in a fresh list, so a later submit never sees earlier warnings.
        List<OperateErrorInfo> errorInfoList = new ArrayList<>();
        // 不是跨领域评价的才走校验
        if (!isCrossEval()) {
            // Cross-domain evaluation skips every check, so the list stays empty and the operation
            // succeeds.
            validateSumField(validateOse, "ose", errorInfoList);
            validateSumField(validateOle, "ole", errorInfoList);
            validateSumField(validateEval, "eval", errorInfoList);
        }
        OperationResult operationResult = args.getOperationResult();
        // Success and error list are set together; an empty list marks success.
        operationResult.setSuccess(ObjectUtils.isEmpty(errorInfoList));
        operationResult.setAllErrorInfo(errorInfoList);
        // The message is set to the area's custom name on success as well as on failure.
        operationResult.setMessage(sumConf.getString("areacustname"));
    }

    /**
     * Adds a warning naming the field's display name, for example "Score not filled", when
     * validateField is true and the control exists.
     */
    private void validateSumField(boolean validateField, String fieldKey, List<OperateErrorInfo> errorInfoList) {
        if (validateField) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Warning);
            FieldEdit sumField = (FieldEdit)this.getView().getControl(fieldKey);
            // A missing control adds no warning, so the check cannot fail for that field.
            if (sumField != null) {
                operateErrorInfo
                    .setMessage(ResManager.loadKDString("{0}未填写", "SumAreaEvaluationEdit_4", "opmc-epa-formplugin", sumField.getDisplayName()));
                errorInfoList.add(operateErrorInfo);
            }
        }
    }

    /**
     * 是否跨领域评价
     * 
     * @return true/false
     */
    private boolean isCrossEval() {
        // Cross-domain evaluation is signalled by the parent's isCrossEvaluate parameter; a
        // missing or false value means normal evaluation.
        Boolean isCrossEvaluate =
            (Boolean)this.getView().getParentView().getFormShowParameter().getCustomParam("isCrossEvaluate");
        if (isCrossEvaluate != null && isCrossEvaluate) {
            return true;
        }
        return false;
    }

    /**
     * 设置评分和评语字段属性
     */
    private void setEvalFiledProp() {
        // Caches the role configuration for later score and grade handling, and sets score
        // enablement and must-input for score and comment.
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("flowrutask");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
        // 把当前的节点和角色配置缓存起来，后续不需要再查询
        this.getPageCache().put("roleConfig", SerializationUtils.toJsonString(roleConfig));
        EvalWayEnum evalWay = EvalWayEnum
            .getEvalWay((String)this.getView().getFormShowParameter().getCustomParam("evalway"));

        // 非查看状态下评分可编辑
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // This first setting can later be overridden by setPermsumField, which runs after it in
        // afterBindData.
        this.getView().setEnable(status != OperationStatus.VIEW, "ose");
        DecimalEdit oseField = (DecimalEdit)this.getControl("ose");
        // The score control is required only when the evaluation way is scoring.
        oseField.setMustInput(evalWay == EvalWayEnum.SCORE);

        // 设置评语字段信息
        FieldEdit evalField = (FieldEdit)this.getControl("eval");
        // Comment must-input follows the role's evaluate flag, until permissions override it.
        evalField.setMustInput(roleConfig.getIsevaluate());
    }

    /**
     * 根据配置展示字段
     *
     * @param configId
     *            配置id
     */
    private void showFieldByConfig(Long configId) {
        // Hides all three field containers, then shows only the fields listed in the
        // configuration; container keys are the field key plus "ap".
        this.getView().setVisible(Boolean.FALSE, "oseap", "oleap", "evalap");
        IPageCache pageCache = this.getView().getPageCache();
        // 获取配置数据
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(configId);
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");

        Long ruleId = (Long)this.getView().getFormShowParameter().getCustomParam("param_assess_form_id");
        // Fills the per-rule grade cache if empty, so later calls to getOleShowText reuse it.
        String perfLevelItemsStr = pageCache.get(PERFLEVEL_ITEMS + ruleId);
        List<ComboItem> perfLevelItems = null;
        // 从页面缓存获取绩效等级项
        if (HRStringUtils.isNotEmpty(perfLevelItemsStr)) {
            perfLevelItems = JSON.parseArray(perfLevelItemsStr, ComboItem.class);
        } else {
            perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
            pageCache.put(PERFLEVEL_ITEMS + ruleId, JSON.toJSONString(perfLevelItems));
        }

        // 显示配置的字段
        for (DynamicObject filedInfo : filedEntry) {
            // Each configuration row references an area field whose number is used as the control
            // key.
            DynamicObject filed = filedInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            boolean isShow = true;
            this.getView().setVisible(isShow, filedKey + "ap");
            FieldEdit evalFiled = (FieldEdit)this.getControl(filedKey);
            if (evalFiled != null) {
                // The caption is the configured custom name, or the area field's name when that is
                // empty.
                String fieldCustName = filedInfo.getString("fieldcustname");
                evalFiled.setCaption(new LocaleString(
                    StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName));
                // 设置等级字段下拉项
                if (HRStringUtils.equals(filedKey, "ole") && isShow) {
                    // Grade options are replaced with the rule's performance levels, so the combo
                    // lists only valid grades for that rule.
                    ComboEdit comboEdit = (ComboEdit)this.getControl("ole");
                    comboEdit.setComboItems(perfLevelItems);
                }
            }
        }
    }

    /**
     * Before save, cancels cross-domain saves, stamps the modify time and may replace an existing
     * record directly. It also handles the total-update and comment-dialog operations.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // Other operation keys, including submitvalid, pass through unchanged.
        switch (operateKey) {
            case "save":
                // 跨领域评价时取消保存
                if (isCrossEval()) {
                    // Cross-domain evaluation never saves the summary.
                    args.setCancel(true);
                    return;
                }
                if (isCrossEval()) {
                    Object value = this.getView().getModel().getValue("ose");
                    if (value == null) {
                        this.getView().getModel().beginInit();
                        this.getView().getModel().setValue("ose", BigDecimal.ZERO);
                        DynamicObject dataEntity = getModel().getDataEntity(true);
                        if (dataEntity != null) {
                            dataEntity.set("ose", BigDecimal.ZERO);
                        }
                        this.getView().updateView("ose");
                        this.getView().getModel().endInit();
                    }
                }
                // 设置修改时间
                long max = 2147483647L;
                // Sets the modify time and overwrites the entity's dirty and business-change flags
                // with a single fixed mask before saving.
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                dataEntity.set("modifytime", new Date());
                dataEntity.getDataEntityState().setDirtyFlags(new long[] {max});
                dataEntity.getDataEntityState().setBizChangeFlags(new long[] {max});
                // 编辑状态下无主键且已存在该任务的汇总记录时，直接替换记录并取消保存
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // In edit status with an unsaved entity, an existing summary record for the task
                // is deleted and this entity saved directly, and the normal save is cancelled.
                if (OperationStatus.EDIT == status) {
                    Long pkValue = (Long)this.getView().getModel().getDataEntity().getPkValue();
                    if (pkValue == null || 0 == pkValue) {
                        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("flowrutask");
                        // Without an existing record, the normal save goes ahead.
                        if (APP_SERVICE.isExistsSumAreaRecordByTaskId(taskId)) {
                            APP_SERVICE.deleteSumAreaRecordByTaskId(taskId);
                            APP_SERVICE.saveSumAreaRecord(dataEntity);
                            args.setCancel(true);
                        }
                    }
                }
                break;
            case "updatetotalscore":
                // While the marker is "0", invokeRecalculate skips, so totals written by this
                // operation do not start a recalculation.
                this.getPageCache().put("isScoreChangeByHand", "0");
                updateTotalScore(source);
                // The marker is cleared straight after the update, so later manual edits can
                // recalculate again.
                this.getPageCache().put("isScoreChangeByHand", null);
                break;
            case "evalsum":
                // Opens the comment dialog; its result comes back through closedCallBack.
                showSumEvalForm();
                break;
            case "submitvalid":
            default:
        }
    }

    /**
     * Applies score, grade and comment returned by the comment dialog within one beginInit/endInit
     * block.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Only returns from the epa_evalsum dialog that are maps are handled; a cancelled dialog
        // returns no map.
        if (HRStringUtils.equals(actionId, "epa_evalsum") && returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>)returnData;
            this.getModel().beginInit();
            FieldEdit oseEdit = (FieldEdit)this.getControl("ose");
            BigDecimal ose = (BigDecimal)data.get("ose");
            if (oseEdit != null && ose != null) {
                // 设置评分
                BigDecimal oseCal = calculateOse();
                // Hides the difference tip when the returned score equals the computed indicator
                // sum.
                if (ose.compareTo(oseCal) == 0) {
                    this.getView().getParentView().setVisible(Boolean.FALSE, "tipsflex");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                // The previous score is the cached typed value when present, otherwise the model
                // value.
                BigDecimal oldOSe = (BigDecimal)this.getModel().getValue("ose");
                String inputOseStr = this.getView().getPageCache().get("inputOse");
                if (!HRStringUtils.isEmpty(inputOseStr)) {
                    oldOSe = new BigDecimal(inputOseStr);
                }
                // calOle runs before the model is updated, so its checks and labels work on the
                // returned score.
                boolean isValidOse = calOle(ose, oldOSe);
                if (!isValidOse) {
                    ose = (BigDecimal)this.getModel().getValue("ose");
                }
                this.getModel().setValue("ose", ose);
                this.getView().updateView("ose");
                this.getView().getPageCache().put("inputOse", ose.toPlainString());
                oldOSe = oldOSe == null ? BigDecimal.ZERO : oldOSe;
                // Recalculates only when the score really changed and passed the range checks; a
                // null old score counts as zero.
                if (oldOSe.compareTo(ose) != 0 && isValidOse) {
                    invokeRecalculate();
                }
            }
            FieldEdit oleEdit = (FieldEdit)this.getControl("ole");
            if (oleEdit != null) {
                // The returned grade is set even when null, and setOle then derives one from the
                // score if it is empty.
                String ole = (String)data.get("ole");
                this.getModel().setValue("ole", ole);
                this.getView().updateView("ole");
                Long ruleId = (Long)this.getView().getFormShowParameter().getCustomParam("param_assess_form_id");
                setOle(ruleId, "ole", ole);
            }
            FieldEdit evalEdit = (FieldEdit)this.getControl("eval");
            if (evalEdit != null) {
                // The comment is written as plain text from the dialog result.
                String eval = (String)data.get("eval");
                this.getModel().setValue("eval", eval);
                this.getView().updateView("eval");
            }
            // Closes the init block opened above.
            this.getModel().endInit();
        }
    }

    /**
     * 打开评语编辑界面
     */
    private void showSumEvalForm() {
        // 初始化参数
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("flowrutask");
        Long actEvalObjId = (Long)this.getView().getFormShowParameter().getCustomParam("actevalobj");
        // The dialog receives the typed score from the cache when present, otherwise the model
        // score.
        BigDecimal ose = (BigDecimal)this.getModel().getValue("ose");
        // The cache holds the last typed score as text, so unsaved typing carries into the dialog.
        String oseStr = this.getView().getPageCache().get("inputOse");
        if (!HRStringUtils.isEmpty(oseStr)) {
            ose = new BigDecimal(oseStr);
        }
        String ole = (String)this.getModel().getValue("ole");
        // The comment is sent as text in the current locale.
        String eval = ((OrmLocaleValue)this.getModel().getValue("eval")).getLocaleValue();
        // 构造评语编辑界面参数
        FormShowParameter showParameter = new FormShowParameter();
        // 设置页面标识
        showParameter.setFormId("epa_evalsum");
        // 设置弹窗方式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 控制界面是否可编辑时需要设置
        showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        // 传给评语界面的属性参数
        showParameter.setCustomParam("taskId", taskId);
        showParameter.setCustomParam("actEvalObjId", actEvalObjId);
        showParameter.setCustomParam("ose", ose);
        showParameter.setCustomParam("ole", ole);
        showParameter.setCustomParam("eval", eval);
        // 设置弹窗关闭回调事件
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_evalsum"));

        // 设置界面权限获取标识
        showParameter.setHasRight(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("580px");
        styleCss.setHeight("354px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // Opens as a 580 by 354 pixel modal with the same status as this view; the callback id
        // matches the one closedCallBack checks.
        this.getView().showForm(showParameter);
    }

    /**
     * 更新总分
     * 
     * @param source
     *            操作
     */
    private void updateTotalScore(AbstractOperate source) {
        // Receives the computed total as an operation variable, rounds it, lets an extension
        // replace it, and caches it as oseCacheValue. The firstInit flag selects how the score is
        // written.
        String totalScoreStr = source.getOption().getVariableValue("totalScore");
        String firstInit = source.getOption().getVariableValue("firstInit");
        LOGGER.info("***firstInit：{},totalScoreStr:{}", firstInit, totalScoreStr);
        // A blank total is treated as zero.
        BigDecimal totalScoreVal = BigDecimal.ZERO;
        if (!HRStringUtils.isBlank(totalScoreStr)) {
            totalScoreVal = new BigDecimal(totalScoreStr);
        }
        totalScoreVal = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), totalScoreVal);
        // 扩展点：更新总分（评分）
        ISumAreaEvaluationUpdateOseService iService = new SumAreaEvaluationUpdateOseServiceImpl();
        HRPluginProxy<ISumAreaEvaluationUpdateOseService> hrPluginProxy =
            HRPlugInProxyFactory.create(iService, ISumAreaEvaluationUpdateOseService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService#updateOse",
                null);
        BigDecimal finalTotalScoreVal = totalScoreVal;
        // When an extension replaces the default service, its first result becomes the total.
        List<BigDecimal> ret =
            hrPluginProxy.callReplaceIfPresent(service -> service.updateOse(this.getView(), finalTotalScoreVal));
        if (ret != null && ret.size() > 0) {
            totalScoreVal = ret.get(0);
        }
        // propertyChanged compares later typed scores with this cached value.
        this.getView().getPageCache().put("oseCacheValue", totalScoreVal.toString());
        LOGGER.info("***getTotalScore:{}", totalScoreVal.toString());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long taskId = (Long)formShowParameter.getCustomParam("flowrutask");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // Only the first initialisation applies the zero, grade-compute and carry-forward rules
        // below; later updates write the total directly.
        if ("true".equals(firstInit)) {
            // 首次初始化且分数为0时重置为空
            if (BigDecimal.ZERO.compareTo(totalScoreVal) == 0) {
                // A zero total is written as empty, and which empty value is used depends on
                // whether any general or add/subtract record of this task has a soe value.
                this.getModel().beginInit();
                // 该任务下没有已评分的记录时，清空考核总分
                QFilter qFilter = new QFilter("flowrutask", "=", taskId);
                qFilter.and(new QFilter("soe", "is not null", null));
                // Checks the general record table first and the add/subtract record table only if
                // the first has none.
                boolean isNotAllNull = QueryServiceHelper.exists("epa_genevalrecord", new QFilter[] {qFilter});
                if (!isNotAllNull) {
                    isNotAllNull = QueryServiceHelper.exists("epa_addsubevalrecord", new QFilter[] {qFilter});
                }
                // No scored records at all give a null score; otherwise the score is set to an
                // empty string.
                if (!isNotAllNull) {
                    this.getView().getModel().setValue("ose", null);
                } else {
                    this.getView().getModel().setValue("ose", "");
                }
                // The grade is cleared in both cases, and the labels are refreshed from the
                // cleared values.
                this.getView().getModel().setValue("ole", "");
                this.getView().updateView("ose");
                this.getView().updateView("ole");
                // Runs inside init mode, so the labels reflect the values just written.
                setTopScoreAndLevel();
                this.getModel().endInit();
            } else if (!isGradeCompute(taskId)) {
                // Roles that do not compute grades get the total written unchanged.
                this.getModel().beginInit();
                this.getView().getModel().setValue("ose", totalScoreVal);
                this.getView().updateView("ose");
                setTopScoreAndLevel();
                this.getModel().endInit();
            } else {
                // For grade-computing roles, the task's rollback flag and its position decide
                // whether the total is clamped.
                DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
                boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
                boolean isrollbacked = taskObj.getBoolean("isrollbacked");
                // Clamping applies only to tasks that were not rolled back, are not the first node
                // and role, and carry the grade forward.
                if (!isrollbacked && !firstNodeAndRole && isGradeNext(taskId)) {
                    this.getModel().beginInit();
                    Long actEvalObjId = (Long)this.getView().getFormShowParameter().getCustomParam("actevalobj");
                    Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
                    BigDecimal maxScore = scoreRangeMap.get("maxscore");
                    BigDecimal minScore = scoreRangeMap.get("minscore");
                    // Example: range 0..100 and total 105 gives 100; total -3 gives 0.
                    if (totalScoreVal.compareTo(maxScore) > 0) {
                        totalScoreVal = maxScore;
                    }
                    if (totalScoreVal.compareTo(minScore) < 0) {
                        totalScoreVal = minScore;
                    }
                    this.getView().getModel().setValue("ose", totalScoreVal);
                    this.getView().updateView("ose");
                    setTopScoreAndLevel();
                    this.getModel().endInit();
                } else {
                    // Otherwise the total is written outside init mode and without clamping.
                    this.getView().getModel().setValue("ose", totalScoreVal);
                    this.getView().updateView("ose");
                    setTopScoreAndLevel();
                }
            }
        } else {
            // Later updates write the total without clamping or label refresh.
            this.getView().getModel().setValue("ose", totalScoreVal);
            this.getView().updateView("ose");
        }
    }

    /**
     * 重新计算
     */
    private void invokeRecalculate() {
        // Asks the parent to run its recalculate operation with the current score, but only when
        // recalculation is enabled, the change was not made by updateTotalScore, and the score
        // fits within the parent's limits.
        String isScoreChangeByHand = this.getPageCache().get("isScoreChangeByHand");
        // 非计算评分触发的总分变更，且规则启用重新计算时才执行
        String isRecalculate = this.getPageCache().get("isReCalculate");
        // Both conditions come from this view's cache: the marker set around updateTotalScore and
        // the flag set in afterBindData.
        if (!HRStringUtils.equals("0", isScoreChangeByHand) && HRStringUtils.equals("1", isRecalculate)) {
            BigDecimal ose = (BigDecimal)this.getModel().getValue("ose");
            IPageCache parentPageCache = this.getView().getParentView().getPageCache();
            String isExistReversePoints = parentPageCache.get("isExistReversePoints");
            String isContainGenArea = parentPageCache.get("isContainGenArea");
            String excludeScoreStr = parentPageCache.get("excludeScore");
            // Missing numeric cache entries default to 0, so an absent excluded score subtracts
            // nothing.
            if (HRStringUtils.isEmpty(excludeScoreStr)) {
                excludeScoreStr = "0";
            }
            BigDecimal excludeScore = new BigDecimal(excludeScoreStr);
            LOGGER.info("***invokeRecalculate：isExistReversePoints：{},excludeScoreStr：{},isContainGenArea:{},ose:{}",
                isExistReversePoints, excludeScoreStr, isContainGenArea, ose);
            // Stops when reverse points exist, when no general area is present, when the score is
            // negative, or when the score minus the excluded score is negative.
            if (HRStringUtils.equals(isExistReversePoints, "1") || HRStringUtils.equals(isContainGenArea, "0")
                || ose.compareTo(BigDecimal.ZERO) < 0 || ose.subtract(excludeScore).compareTo(BigDecimal.ZERO) < 0) {
                return;
            }
            String scoreUpperLimitStr = parentPageCache.get("scoreUpperLimit");
            String scoreCalcWay = parentPageCache.get("scoreCalcWay");
            String excludeIndScoreStr = parentPageCache.get("excludeIndScore");
            if (HRStringUtils.isEmpty(excludeIndScoreStr)) {
                excludeIndScoreStr = "0";
            }
            BigDecimal excludeIndScore = new BigDecimal(excludeIndScoreStr);
            String excludeTotalScoreStr = parentPageCache.get("excludeTotalScore");
            if (HRStringUtils.isEmpty(excludeTotalScoreStr)) {
                excludeTotalScoreStr = "0";
            }
            BigDecimal excludeTotalScore = new BigDecimal(excludeTotalScoreStr);
            String addSubAreaUpperLimitStr = parentPageCache.get("addSubAreaUpperLimit");
            if (HRStringUtils.isEmpty(addSubAreaUpperLimitStr)) {
                addSubAreaUpperLimitStr = "0";
            }
            BigDecimal addSubAreaUpperLimit = new BigDecimal(addSubAreaUpperLimitStr);
            if (HRStringUtils.isEmpty(scoreUpperLimitStr)) {
                scoreUpperLimitStr = "0";
            }
            BigDecimal scoreUpperLimit = new BigDecimal(scoreUpperLimitStr);
            // Under weighted calculation, the excluded total is taken from the upper limit;
            // otherwise the excluded indicator score is.
            if (HRStringUtils.equals(ScoreCalcWayEnum.WEIGHT.getValue(), scoreCalcWay)) {
                scoreUpperLimit = scoreUpperLimit.subtract(excludeTotalScore);
            } else {
                scoreUpperLimit = scoreUpperLimit.subtract(excludeIndScore);
            }
            LOGGER.info("***invokeRecalculate：scoreUpperLimit：{},excludeIndScore:{},excludeTotalScore:{},addSubAreaUpperLimit:{}",
                scoreUpperLimit, excludeIndScore, excludeTotalScore, addSubAreaUpperLimit);
            // Repeats the negative-remainder check from above before using the remainder.
            if (ose.subtract(excludeScore).compareTo(BigDecimal.ZERO) < 0) {
                return;
            }
            // The remainder above the limit must not exceed the add/subtract area limit. Example:
            // score 110, excluded 5, limit 100 give an overrun of 5, allowed with an area limit of
            // 10 and stopped with 3.
            BigDecimal totalSoe = ose.subtract(excludeScore);
            if (totalSoe.compareTo(scoreUpperLimit) > 0) {
                BigDecimal overScore = totalSoe.subtract(scoreUpperLimit);
                if (overScore.compareTo(addSubAreaUpperLimit) > 0) {
                    return;
                }
            }
            // Passes the score as plain text in the soe variable together with the ishasright
            // flag.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("soe", ose.toPlainString());
            // The parent runs recalculate and is pushed so its client view reflects the result.
            this.getView().getParentView().invokeOperation("recalculate", option);
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }
}
