/*
 * Drives the edit page for one general indicator area instance inside an indicator-assignment
 * parent page. On load it draws the area's fields from a serialized area configuration and shows
 * the score panel or the weight panel according to the score calculation way passed by the opener.
 * It also sets score ranges from a serialized scoring system and locks values that were set at an
 * earlier flow node. Edits to the area score or weight are checked against the scoring system
 * maximum, the sum of the area's indicator rows and the sum of the sibling general areas listed in
 * the parent page's area entry. A valid edit is saved at once and an invalid one is reverted. The
 * parent view's page cache supplies currentNodeId and nodeTypeId, and extension points may replace
 * the bind and property-change handling.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.assessrule.enums.ForcedTypeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.GenAreaInstanceAfterBindDataService;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.GenAreaInstancePropertyChangedService;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl.GenAreaInstanceAfterBindDataServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl.GenAreaInstancePropertyChangedServiceImpl;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 普通自定义区域编辑界面
 */
public class AssignIndicatorGenAreaInstanceEdit extends AssignIndicatorAreaInstanceEdit {

    /** 操作标识 */
    private static final String ADD_TYPE_REQ_OP = "addtypereq";
    /** 操作标识 */
    private static final String DELETE_INDICATOR = "deleteindicator";

    /** 缓存-因为分值所要做的提示 */
    private static final String IS_SYSTEM_SET_VALUE = "isSystemSetValue";
    /** 缓存-因为权重所要做的提示 */
    private static final String IS_SYSTEM_SET_WEIGHT = "isSystemSetWeight";
    /**** 一百个权重 ****/
    private static final int ALLWEIGHT = 100;

    /**
     * Builds the area's custom controls before the form renders. The area configuration arrives as
     * a Base64 serialized object in the conf custom parameter, and the field permission settings
     * come from the same show parameter, so the drawn layout depends only on what the opener
     * passed.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        DynamicObject conf = (DynamicObject)SerializationUtils.deSerializeFromBase64((String)formShowParameter.getCustomParam("conf"));
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        DrawAreaUtils.customDrawAreaOfAssignIndicatorNoIsPreAll(args, conf, AssessTableConfConstants.GEN_IGNORE_FIELD,
            AssessRuleConstants.NORM_INDCTR_AREA_PK, fieldEntryEvaDtos);
    }

    /**
     * Initializes the bound page in a fixed order: required-field marks, score ranges, the visible
     * panel for the calculation way, control metadata, edit locks, tips and empty-state panels.
     * The extension point runs last, so a replacement can override anything set here.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        DynamicObject conf = (DynamicObject)SerializationUtils.deSerializeFromBase64((String)formShowParameter.getCustomParam("conf"));
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        checkMustInput(this.getView(), conf, AssessRuleConstants.NORM_INDCTR_AREA_PK, fieldEntryEvaDtos);
        // Copies the configuration flag into the model so that it can later be passed to the
        // indicator requirement dialog.
        boolean isAllowEval = conf.getBoolean("isalloweval");
        this.getModel().setValue("isalloweval", isAllowEval);

        String scoreCalcWay = (String)formShowParameter.getCustomParam("scorecalcway");
        // Stored in the page cache so the calculation way remains available beyond this request.
        this.getPageCache().put("scorecalcway", scoreCalcWay);
        this.loadScoreInfo(conf);


        // taskId is read only when a parent view exists. A null taskId skips both locking blocks
        // below, so the score and weight stay editable outside a task.
        Object taskId = null;
        if(!ObjectUtils.isEmpty(this.getView().getParentView())) {
            taskId = this.getView().getParentView().getFormShowParameter().getCustomParam("taskId");
        }

        DynamicObject entity = this.getModel().getDataEntity();
        String currentNodeId = (String)this.getView().getParentView().getPageCache().get("currentNodeId");
        String nodeId = entity.getString("areaflowrunode");
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"weightflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"scoreflex"});
            super.setAreaWeight(conf);
            if(!ObjectUtils.isEmpty(taskId)) {
                BigDecimal bigDecimal = entity.getBigDecimal("areaweight");
                String nodeTypeId = (String)this.getView().getParentView().getPageCache().get("nodeTypeId");
                boolean isEdit = HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) && super.isReviewerCanEdit();
                // Locks the weight only when all three conditions hold: a non-zero weight already
                // exists, the area was last saved at a different flow node than the current one,
                // and the user is not a reviewer allowed to edit at an indicator audit node.
                // Example: a weight of 30 saved at node A, now opened at node B without reviewer
                // rights, becomes read-only.
                if (bigDecimal.compareTo(BigDecimal.ZERO) != 0 && entity.getLong("areaflowrunode") != 0L && !HRStringUtils.equals(currentNodeId,nodeId) && !isEdit) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"areaweight"});
                }
            }
        }

        // Applies the same locking rule as the weight branch, but to the area score when scores
        // are summed.
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"scoreflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"weightflex"});
            super.setAreaScore(conf);
            if(!ObjectUtils.isEmpty(taskId)) {
                BigDecimal bigDecimal = entity.getBigDecimal("areascore");
                String nodeTypeId = (String)this.getView().getParentView().getPageCache().get("nodeTypeId");
                boolean isEdit = HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) && super.isReviewerCanEdit();
                if (bigDecimal.compareTo(BigDecimal.ZERO) != 0 && entity.getLong("areaflowrunode") != 0L && !HRStringUtils.equals(currentNodeId,nodeId) && !isEdit) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"areascore"});
                }
            }
        }

        // Average weighting hides both panels, because the save handler spreads weights evenly
        // instead of taking typed values.
        if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"scoreflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"weightflex"});
            super.setAreaAvgWeight(conf);
        }

        DynamicObject scoreSystem = this.getScoreSystem();
        BigDecimal maxScoreOfSystem = scoreSystem.getBigDecimal("maxscore");
        this.getPageCache().put("maxScoreOfSystem", maxScoreOfSystem.toString());
        this.getModel().setValue("description", conf.get("description"));
        // All three score fields share one range map, and the weight field gets a scope map; both
        // are built from the show parameter. These calls run after loadScoreInfo, so areascore
        // receives this metadata last.
        this.getView().updateControlMetadata("minevalscore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        this.getView().updateControlMetadata("maxevalscore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        this.getView().updateControlMetadata("areascore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        this.getView().updateControlMetadata("areaweight", DrawAreaUtils.getPcScopeItemMap(formShowParameter));
        // Every setValue above marks the model as changed. Clearing the flag keeps a freshly
        // opened area from counting as edited.
        this.getModel().setDataChanged(false);
        int size = this.getModel().getEntryEntity("indreqentity").size();
        // The indicator-requirement panel is shown only when the area already has requirement
        // rows.
        this.getView().setVisible(size != 0, new String[]{"areaindtypereqpanelap"});
        // Runs after the per-mode locking, so its reviewer rule can re-enable a field that was
        // locked above.
        this.setAreaEdit(conf);
        // An empty description hides the tip; otherwise the description is shown as formatted tip
        // text.
        if (HRStringUtils.isEmpty(entity.getString("description"))) {
            this.getView().setVisible(false, new String[]{"descriptiontips"});
        } else {
            String tips = ResManager.loadKDString("描述：{0}", "AssignIndicatorGenAreaInstanceEdit_0", "opmc-epa-formplugin", new Object[]{entity.getString("description")});
            ShowConfigTipsUtils.setPanelOrControlTips(this.getView(), "descriptiontips", tips, false);
        }

        // An area with no indicator rows shows the blank placeholder instead of the entry panels.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            this.getView().setVisible(true, new String[]{"blanklap"});
            this.getView().setVisible(false, new String[]{"entrylap", "flexpanelap7"});
        } else {
            this.getView().setVisible(false, new String[]{"blanklap"});
            this.getView().setVisible(true, new String[]{"entrylap", "flexpanelap7"});
        }

        // Wraps the default implementation in a proxy under the named extension key.
        // callReplaceIfPresent runs a registered replacement when one exists, so custom logic can
        // take over the final binding step.
        GenAreaInstanceAfterBindDataService genAreaInstanceAfterBindDataService = new GenAreaInstanceAfterBindDataServiceImpl();
        HRPluginProxy<GenAreaInstanceAfterBindDataService> pluginProxy = HRPlugInProxyFactory.create(genAreaInstanceAfterBindDataService, GenAreaInstanceAfterBindDataService.class, "kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.GenAreaInstanceAfterBindDataService#afterBindData", null);
        pluginProxy.callReplaceIfPresent((i) -> ((GenAreaInstanceAfterBindDataService)i).afterBindData(e, this.getView()));
    }

    /**
     * Decides whether the active field, area score or area weight, can be edited. An area counts
     * as added at the current node when its stored flow node is 0 (no node stored yet) or equals
     * the parent's currentNodeId; otherwise a non-zero value in the active field is locked. If the
     * configuration has no forced control, a reviewer at an indicator audit node gets the active
     * field re-enabled, even if it was locked here or in afterBindData.
     */
    private void setAreaEdit(DynamicObject conf) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String scoreCalcWay = (String)formShowParameter.getCustomParam("scorecalcway");
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        String currentNodeId = (String)this.getView().getParentView().getPageCache().get("currentNodeId");
        boolean isCurrentNodeAdd = HRObjectUtils.equals(Long.valueOf(dynamicObject.getLong("areaflowrunode")), (long)0) || HRStringUtils.equals(dynamicObject.getString("areaflowrunode"), currentNodeId);

        String nodeTypeId = (String)this.getView().getParentView().getPageCache().get("nodeTypeId");
        boolean isEdit = HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) && super.isReviewerCanEdit();
        if (!isCurrentNodeAdd) {
            BigDecimal zero = BigDecimal.ZERO;
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                BigDecimal bigDecimal = dynamicObject.getBigDecimal("areaweight");
                if (!HRObjectUtils.isEmpty(bigDecimal) && bigDecimal.compareTo(zero) != 0) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"areaweight"});
                }
            } else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                BigDecimal bigDecimal = dynamicObject.getBigDecimal("areascore");
                if (!HRObjectUtils.isEmpty(bigDecimal) && bigDecimal.compareTo(zero) != 0) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"areascore"});
                }
            }
        }

        boolean isForcedControl = conf.getBoolean("isforcedcontrol");
        if (!isForcedControl && isEdit) {
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"areaweight"});
            } else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"areascore"});
            }
        }
    }

    /**
     * Writes the min and max limits first, then bounds the areascore control from 0 to the max
     * limit just written. Reading maxlimit before setAreaScoreDataScope would pick up a stale
     * value.
     */
    private void loadScoreInfo(DynamicObject conf) {
        DynamicObject scoreSystem = this.getScoreSystem();
        this.setAreaScoreDataScope(conf, scoreSystem);
        Map<String, Object> dataScope = new HashMap(16);
        dataScope.put("min", new BigDecimal("0.0000"));
        dataScope.put("max", this.getModel().getValue("maxlimit"));
        Map<String, Object> itemMap = new HashMap(16);
        itemMap.put("item", dataScope);
        this.getView().updateControlMetadata("areascore", itemMap);
    }

    /**
     * Deserializes the scoring system afresh from the scoreSystemObj parameter on every call;
     * nothing is cached in a field.
     */
    private DynamicObject getScoreSystem() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (DynamicObject)SerializationUtils.deSerializeFromBase64((String)formShowParameter.getCustomParam("scoreSystemObj"));
    }

    /**
     * Writes the allowed limits and the area score bounds into the model. maxareascore mirrors the
     * current area score, so this must rerun after every score change, which propertyChanged does.
     */
    private void setAreaScoreDataScope(DynamicObject conf, DynamicObject scoreSystem) {
        this.getModel().setValue("minlimit", getMinLimit(conf, scoreSystem));
        this.getModel().setValue("maxlimit", getMaxLimit(conf, scoreSystem));
        this.getModel().setValue("minareascore", scoreSystem.getBigDecimal("minscore"));
        this.getModel().setValue("maxareascore", this.getModel().getValue("areascore"));
    }

    /**
     * getMaxLimit()-获取上限
     *
     * @param  conf
     * @param  scoreSystem
     * @return             java.math.BigDecimal
     */
    private BigDecimal getMaxLimit(DynamicObject conf, DynamicObject scoreSystem) {
        // Upper bound: without forced control, or with a minimum-limit forced type, it is the
        // scoring system's maximum; with a maximum-limit forced type it is the configured area
        // score. Example: a system max of 100, a configured area score of 20 and MAX_LIMIT give
        // 20. Any other forced type leaves the initial 0.
        BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore");
        BigDecimal maxLimit = new BigDecimal(0);
        boolean isForcedControl1 = conf.getBoolean("isforcedcontrol");
        if (!isForcedControl1) {
            maxLimit = maxScore;
        } else if (HRStringUtils.equals((String)this.getModel().getValue("forcedtype"), ForcedTypeEnum.MIN_LIMIT.getValue())) {
            maxLimit = maxScore;
        } else if (HRStringUtils.equals((String)this.getModel().getValue("forcedtype"), ForcedTypeEnum.MAX_LIMIT.getValue())) {
            maxLimit = conf.getBigDecimal("areascore");
        }
        return maxLimit;
    }

    /**
     * getMinLimit()-获取下限
     *
     * @param  conf
     * @param  scoreSystem
     * @return             java.math.BigDecimal
     */
    private BigDecimal getMinLimit(DynamicObject conf, DynamicObject scoreSystem) {
        // Mirrors getMaxLimit. Under MIN_LIMIT the configured area score becomes the lower bound:
        // with a score of 20 and a system range of 0 to 100, the limits are 20 to 100. No forced
        // control or MAX_LIMIT uses the system minimum, and any other forced type yields 0.
        BigDecimal minScore = scoreSystem.getBigDecimal("minscore");
        BigDecimal minLimit = new BigDecimal(0);
        boolean isForcedControl = conf.getBoolean("isforcedcontrol");
        if (!isForcedControl) {
            minLimit = minScore;
        } else if (HRStringUtils.equals((String)this.getModel().getValue("forcedtype"), ForcedTypeEnum.MIN_LIMIT.getValue())) {
            minLimit = conf.getBigDecimal("areascore");
        } else if (HRStringUtils.equals((String)this.getModel().getValue("forcedtype"), ForcedTypeEnum.MAX_LIMIT.getValue())) {
            minLimit = minScore;
        }
        return minLimit;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        GenAreaInstancePropertyChangedService genAreaInstancePropertyChangedService = new GenAreaInstancePropertyChangedServiceImpl();
        HRPluginProxy<GenAreaInstancePropertyChangedService> pluginProxy = HRPlugInProxyFactory.create(genAreaInstancePropertyChangedService, GenAreaInstancePropertyChangedService.class, "kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.GenAreaInstancePropertyChangedService#propertyChanged", null);
        // Lets an extension handle the change first. A non-empty result whose first value is true
        // means the extension handled the change, and nothing below runs.
        List<Boolean> booleans = pluginProxy.callReplaceIfPresent((i) -> ((GenAreaInstancePropertyChangedService)i).propertyChanged(args, this.getView()));
        if (!booleans.isEmpty() && (Boolean)booleans.get(0)) {
            return;
        }

        // Only area score and weight changes are handled, and each is saved immediately once it
        // passes its check.
        String name = args.getProperty().getName();
        switch (name) {
            //监听区域"分值"
            case "areascore":
                if (this.validateOfIndicatorScore(args, name)) {
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    DynamicObject conf = (DynamicObject)SerializationUtils.deSerializeFromBase64((String)formShowParameter.getCustomParam("conf"));
                    // Limits are recomputed before saving because maxareascore tracks the new area
                    // score.
                    this.setAreaScoreDataScope(conf, getScoreSystem());
                    this.invokeSaveOp();
                }
                break;
            //监听区域"权重"
            case "areaweight":
                if (this.validateOfIndicatorWeight(args, name)) {
                    this.invokeSaveOp();
                }
                break;
        }
    }

    /**
     * validateOfIndicatorScore()-区域分值的校验
     *
     * @param  args
     * @param  name
     * @return      boolean
     */
    private boolean validateOfIndicatorScore(PropertyChangedArgs args, String name) {
        // Re-entry guard. A failed check reverts the field with setValue, which raises the change
        // event again. The flag lets that one pass succeed, so the reverted value then goes
        // through the save branch. The flag is removed at once so the next edit is checked again.
        String isSystemSetValue = this.getPageCache().get(IS_SYSTEM_SET_VALUE);
        if (HRStringUtils.equals(isSystemSetValue, "true")) {
            this.getPageCache().remove(IS_SYSTEM_SET_VALUE);
            return true;
        }
        // 如果变更的是区域分值，取变更后的值，否则取当前区域分值
        BigDecimal newScore = HRStringUtils.equals(name, "areascore") ? (BigDecimal)args.getChangeSet()[0].getNewValue()
            : (BigDecimal)this.getModel().getValue("areascore");
        // 取修改前的分值
        BigDecimal oldValue = HRStringUtils.equals(name, "areascore") ? (BigDecimal)args.getChangeSet()[0].getOldValue()
            : (BigDecimal)this.getModel().getValue("areascore");

        // 不能超过的最大分值
        BigDecimal maxScoreOfSystem = this.getScoreSystem().getBigDecimal("maxscore");
        // Plain-string form for messages, e.g. 100.00 becomes 100.
        String stripZeroVal = maxScoreOfSystem.stripTrailingZeros().toPlainString();
        // First check: the new area score may not exceed the scoring system maximum.
        if (newScore.compareTo(maxScoreOfSystem) > 0) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("区域“分值”应小于或等于评分分制的“基准最高分”：{0}。",
                    "AssignIndicatorGenAreaInstanceEdit_1", "opmc-epa-formplugin", stripZeroVal));
            this.getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
            this.getModel().setValue("areascore", oldValue);
            return false;
        }

        // Second check: the indicator row scores in this area must fit within the new area score.
        // For example, rows of 30 and 50 reject an area score of 70.
        BigDecimal sumOfIndicatorScore = this.getSumScore(this.getModel(), "indctrscore");
        if (sumOfIndicatorScore.compareTo(newScore) > 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("区域中指标“分值”之和应小于或等于区域“分值”。", "AssignIndicatorGenAreaInstanceEdit_2", "opmc-epa-formplugin"));
            this.getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
            this.getModel().setValue("areascore", oldValue);
            return false;
        }
        // Third check: the new score plus every other general area's score must stay within the
        // system maximum. The reduce starts from newScore, so with a maximum of 100 and siblings
        // of 30 and 40, a new score of 35 totals 105 and is rejected, while 30 totals 100 and
        // passes.
        DynamicObject[] genInstCollection = this.getOtherGenInst();
        List<BigDecimal> areaScoreList =
            Arrays.stream(genInstCollection).map(item -> item.getBigDecimal("areascore")).collect(Collectors.toList());
        BigDecimal sumScore = areaScoreList.stream().reduce(newScore, BigDecimal::add);
        if (sumScore.compareTo(maxScoreOfSystem) > 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("所有区域的“分值”之和应小于或等于分制的基准最高分：{0}。", "AssignIndicatorGenAreaInstanceEdit_3", "opmc-epa-formplugin", stripZeroVal));
            this.getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
            this.getModel().setValue("areascore", oldValue);
            return false;
        }
        return true;
    }

    /**
     * Sums one numeric column over the model's entryentity rows. It skips null rows and any row
     * whose primary key equals this area's primary key; an empty grid gives zero.
     */
    private BigDecimal getSumScore(IDataModel model, String score) {
        DynamicObjectCollection indicatorEntry = (DynamicObjectCollection)model.getEntryEntity("entryentity");
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        return (BigDecimal)indicatorEntry.stream().filter(Objects::nonNull)
            .filter((indicator) -> !indicator.getPkValue().equals(pkValue))
            .map((indicator) -> indicator.getBigDecimal(score)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * validateOfIndicatorWeight()-区域权重的校验
     *
     * @param  args
     * @param  name
     * @return      boolean
     */
    private boolean validateOfIndicatorWeight(PropertyChangedArgs args, String name) {
        // Uses its own cache flag, separate from the score check, so reverting a weight never
        // consumes the score flag.
        String isSystemSetValue = this.getPageCache().get(IS_SYSTEM_SET_WEIGHT);
        if (HRStringUtils.equals(isSystemSetValue, "true")) {
            this.getPageCache().remove(IS_SYSTEM_SET_WEIGHT);
            return true;
        }
        // 如果变更的是区域权重，取变更后的值，否则取当前区域权重
        BigDecimal newWeight = HRStringUtils.equals(name, "areaweight") ? (BigDecimal)args.getChangeSet()[0].getNewValue()
            : (BigDecimal)this.getModel().getValue("areaweight");
        // 取修改前的权重
        BigDecimal oldValue = HRStringUtils.equals(name, "areaweight") ? (BigDecimal)args.getChangeSet()[0].getOldValue()
            : (BigDecimal)this.getModel().getValue("areaweight");

        // Optional limits from the opener. A missing or non-String evasumlimit leaves an empty
        // string, which counts as no ratio limit. limitmaxratio defaults to 100 when absent or
        // blank, and numaccuracy defaults to 0 decimals for message formatting.
        Object evaSumLimitObj = this.getView().getFormShowParameter().getCustomParam("evasumlimit");
        Object limitMaxRatioObj = this.getView().getFormShowParameter().getCustomParam("limitmaxratio");
        Object numAccuracyObj = this.getView().getFormShowParameter().getCustomParam("numaccuracy");
        String evaSumLimit = "";
        BigDecimal limitMaxRatioBD = new BigDecimal(ALLWEIGHT);
        Integer numAccuracy = 0;

        if (evaSumLimitObj instanceof String) {
            evaSumLimit = (String)evaSumLimitObj;
        }
        if (limitMaxRatioObj instanceof String) {
            String limitMaxRatioStr = (String)limitMaxRatioObj;
            if (!limitMaxRatioStr.isEmpty()) {
                limitMaxRatioBD = new BigDecimal(limitMaxRatioStr);
            }
        }
        if (numAccuracyObj instanceof Integer) {
            numAccuracy = (Integer)numAccuracyObj;
        }

        // Without the weight-ratio limit, a single area weight may not exceed 100. With the limit,
        // this cap is skipped and only the total is checked below, against the ratio.
        if (newWeight.compareTo(new BigDecimal(ALLWEIGHT)) > 0 && !EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
            this.getView().showErrorNotification(ResManager.loadKDString("区域“权重”应小于或等于100%。",
                "AssignIndicatorGenAreaInstanceEdit_4", "opmc-epa-formplugin"));
            this.getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
            this.getModel().setValue("areaweight", oldValue);
            return false;
        }
        // Indicator weights in this area must fit within the area weight unless the opener passed
        // isIndWeightCtrl as true. The parameter is unboxed directly, so it must be present.
        BigDecimal sumOfIndicatorWeight = this.getSumScore(this.getModel(), "weight");
        boolean isIndWeightCtrl = (boolean)this.getView().getFormShowParameter().getCustomParam("isIndWeightCtrl");
        if (!isIndWeightCtrl && sumOfIndicatorWeight.compareTo(newWeight) > 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("区域中指标“权重”之后和须小于或等于区域“权重”。", "AssignIndicatorGenAreaInstanceEdit_5", "opmc-epa-formplugin"));
            this.getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
            this.getModel().setValue("areaweight", oldValue);
            return false;
        }
        // Totals this weight with all sibling general areas, starting from newWeight.
        DynamicObject[] genInstCollection = this.getOtherGenInst();
        List<BigDecimal> areaWeightList =
            Arrays.stream(genInstCollection).map(item -> item.getBigDecimal("areaweight")).collect(Collectors.toList());
        BigDecimal sumWeight = areaWeightList.stream().reduce(newWeight, BigDecimal::add);
        // Ratio mode: with limitmaxratio 120 and siblings of 50 and 40, a new weight of 40 totals
        // 130 and is rejected. The message shows the ratio scaled to numaccuracy decimals.
        if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) && sumWeight.compareTo(limitMaxRatioBD) > 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{0}%。", "AssignIndicatorGenAreaInstanceEdit_6", "opmc-epa-formplugin",
                    limitMaxRatioBD.setScale(numAccuracy, RoundingMode.HALF_UP)));
            this.getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
            this.getModel().setValue("areaweight", oldValue);
            return false;
        }
        // Default mode: the total may not exceed 100, so siblings of 60 and 30 leave at most 10
        // for this area.
        if (!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) && sumWeight.compareTo(new BigDecimal(ALLWEIGHT)) > 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("表单中指标“权重”之和应小于或等于100%。", "AssignIndicatorGenAreaInstanceEdit_7", "opmc-epa-formplugin", limitMaxRatioBD.setScale(numAccuracy, RoundingMode.HALF_UP)));
            this.getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
            this.getModel().setValue("areaweight", oldValue);
            return false;
        }
        return true;
    }

    /**
     * Finds the other general areas of the same form. Rows of the parent's areaentry whose area
     * registration id equals NORM_INDCTR_AREA_PK, excluding this instance's id, give a set of
     * instance ids, which are loaded through the application service. Duplicate ids collapse in
     * the set, and an empty set means no siblings are counted.
     */
    private DynamicObject[] getOtherGenInst() {
        DynamicObjectCollection indAreaConfEntry =
            this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("areaentry");
        long currentAssInstId = this.getModel().getDataEntity().getLong("id");
        Set<Long> areaInstanceIds =
            indAreaConfEntry.stream().filter(item -> item.getDynamicObject("areareg").getLong("id") == AssessRuleConstants.NORM_INDCTR_AREA_PK)
                .filter(item -> item.getLong("areains") != currentAssInstId).map(item -> item.getLong("areains")).collect(Collectors.toSet());
        ActEvalObjDetailApplicationService EVAL_OBJ_DETAIL_APPLICATION_SERVICE = new ActEvalObjDetailApplicationService();
        return EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryGenInstance(areaInstanceIds);
    }

    /**
     * Reacts to finished operations. obj_id from the show parameter identifies the evaluation
     * object whose weights and scores the application service recalculates.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();
        Long objId = (Long)this.getView().getFormShowParameter().getCustomParam("obj_id");
        switch (operateKey) {
            //添加指标要求
            case ADD_TYPE_REQ_OP:
                // Opens the requirement dialog only after the add operation has completed.
                this.showAddIndicatorRequireView();
                break;
            // 删除指标
            case DELETE_INDICATOR:
                // After an indicator is deleted, totals are recalculated for the object, the area
                // is saved, and the page is refreshed so it shows the recalculated values.
                APP_SERVICE.updateWeightAndIndctrScore(objId);
                this.invokeSaveOp();
                this.getView().invokeOperation("refresh");
                break;
            // 删除指标项--如"删除"的按钮
            case "deleteentry":
                // Removing a row saves the area immediately, the same way score and weight edits
                // are saved.
                this.invokeSaveOp();
                break;
            case "save":
                String scoreCalcWay = (String)this.getView().getFormShowParameter().getCustomParam("scorecalcway");
                // In average-weight mode, each save spreads weights evenly across the object's
                // indicators. Every general area page listed in the parent's normareapageids cache
                // is then refreshed and pushed to the client, so sibling areas show the new
                // weights.
                if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                    APP_SERVICE.averageIndicatorWeight(objId);
                    IFormView parentView = this.getView().getParentView();
                    String genAreaPageIdListStr = parentView.getPageCache().get("normareapageids");
                    List<String> genAreaPageIdList = (List<String>)SerializationUtils.fromJsonString(genAreaPageIdListStr, List.class);
                    for (String genAreadPageId : genAreaPageIdList) {
                        IFormView genAreaPage = this.getView().getView(genAreadPageId);
                        genAreaPage.invokeOperation("refresh");
                        this.getView().sendFormAction(genAreaPage);
                    }
                }
                break;
            default:
        }
    }

    /**
     * Before a save that has not been cancelled, stamps the area with the parent's current flow
     * node. setAreaEdit and afterBindData compare this stamp with currentNodeId to decide whether
     * a value set at an earlier node is locked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.isCancel()) {
            return;
        }
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            String currentNodeId = (String)this.getView().getParentView().getPageCache().get("currentNodeId");
            this.getModel().setValue("areaflowrunode", currentNodeId);
        }
    }

    /**
     * Form id returned to the base class for this area's indicator page.
     */
    @Override
    protected String getIndicatorPageId() {
        return "epa_genareaind_assign";
    }

    /**
     * Reads taskId from this page's own show parameter, unlike afterBindData, which reads the
     * parent's. An empty value gives null, a String is parsed, and any other value is taken as a
     * Long.
     */
    @Override
    protected Long getTaskId() {
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }
        long aLong;
        if (taskId instanceof String) {
            aLong = Long.parseLong((String)taskId);
        } else {
            aLong = (Long)taskId;
        }
        return aLong;
    }

    /**
     * showAddIndicatorRequireView()-展示添加指标要求
     */
    private void showAddIndicatorRequireView() {
        // Opens the requirement form modally in add mode, with a close callback registered under
        // the same key as the form id. The instance primary key, the evaluation flag and the
        // current requirement row count are passed as custom parameters.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_genareaindreq_assign");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_genareaindreq_assign"));
        showParameter.setCustomParam("instanceid", this.getModel().getDataEntity().getPkValue());
        showParameter.setCustomParam("isAllowEval", this.getModel().getValue("isalloweval"));
        showParameter.setCustomParam("indReqSize", this.getModel().getEntryEntity("indreqentity").size());
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

}
