/*
 * Configures one normal area of an assessment form: it shows, hides and requires fields from
 * custom parameters passed in by the opener (scorecalcway, evalway, indweightctrl, indscorectrl,
 * consistentwitharea, maxScore) and from the isalloweval switch. afterBindData lays out the first
 * state, and propertyChanged keeps it in step as the user edits. Toggling isalloweval resets
 * defaults and rebuilds the entry rows from field definitions. The page cache key "oriname" is
 * written at bind time and read on save to detect a rename. The view two levels up supplies the
 * score system, the consistentwitharea flag and the cached set of area names that save checks
 * against.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.AreaScoreCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.AreaWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.HashSetToStringUtils;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;

/**
 * Several handlers call getParentView().getParentView() directly, so the form must be opened under
 * a two-level parent chain.
 */
public class NormalConfigEdit extends AbstractMiddleConfigEdit implements AssessRuleConstants {
    /**
     * Area field numbers whose rows deleteentry refuses to remove under the WEIGHT or SUM calc
     * way; under AVG_WEIGHT the same set without "weight" is used.
     */
    private static final Set<String> CANNOT_DEL_FIELD_SET = Collections.unmodifiableSet(Sets.newHashSet("indctrname", "weight", "indctrscore", "evalscore", "evalmode"));
    /**
     * Returned by getLockField; unlike the delete set it holds "evaldesc" instead of "evalmode".
     */
    private static final Set<String> LOCK_FIELD_SET = Collections.unmodifiableSet(Sets.newHashSet("indctrname", "weight", "indctrscore", "evalscore", "evaldesc"));
    private static final String EVAL_MODE = "evalmode";

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin on evaloption is what routes that field's F7 lookups into
        // beforeF7Select below.
        super.registerListener(e);
        BasedataEdit evalOptionEdit = (BasedataEdit) getView().getControl("evaloption");
        evalOptionEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Other F7 fields get only the inherited handling; only evaloption is filtered here.
        String fieldKey = ((Control) beforeF7SelectEvent.getSource()).getKey();
        if (StringUtils.isEmpty(fieldKey) || !"evaloption".equals(fieldKey)) {
            return;
        }
        // The selectable options come from the score system chosen on this form, so without one
        // there is nothing valid to offer.
        DynamicObject scoreSystem = (DynamicObject) getModel().getValue("scoresystem");
        if (scoreSystem == null) {
            // an empty id list lets no option be selected
            QFilter nullQFilter = new QFilter("id", "in", new ArrayList(1));
            beforeF7SelectEvent.getCustomQFilters().add(nullQFilter);
            return;
        }
        DynamicObjectCollection interValColl = scoreSystem.getDynamicObjectCollection("systeminterval");
        if (interValColl == null || interValColl.size() == 0) {
            // A score system with no intervals gets the same empty filter, so again nothing can be
            // picked.
            QFilter nullQFilter2 = new QFilter("id", "in", new ArrayList(1));
            beforeF7SelectEvent.getCustomQFilters().add(nullQFilter2);
            return;
        }
        // Each interval row contributes the id of its scoreinterval; intervals pointing at ids 101
        // and 102 give the filter "id in (101, 102)".
        List<Long> ids = interValColl.stream().map(dy -> {
            return Long.valueOf(dy.getLong("scoreinterval.id"));
        }).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        beforeF7SelectEvent.getCustomQFilters().add(qFilter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The field is reset to "10" on every bind, whatever value was stored.
        getModel().setValue("scoreorlevel", "10");
        // showFieldByAllowEval runs first; visibleByScoreCalWay then overrides areascore,
        // scoresystem, weight and reversepoints, and the block below hides the evaluation fields
        // again when evaluation is off.
        showFieldByAllowEval();
        visibleByScoreCalWay();
        boolean isAllowEval = getModel().getDataEntity().getBoolean("isalloweval");
        if (!isAllowEval) {
            getView().setVisible(Boolean.FALSE, new String[]{"reversepoints", "scorecalcway", "indweightctrl", "indscorectrl"});
        }
        setControlScale();
        setScoreSystemMustInputByScoreCalcWay();
        // The name as loaded is kept so that save only checks for duplicates when the user
        // actually renamed the area.
        getView().getPageCache().put("oriname", getModel().getDataEntity().getString("areacustname"));
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // proptype and fieldlength are copied into each row from the referenced area field's
        // proptype and max, so every row shows its type and length.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject areaFieldRegDynObj = (DynamicObject) entryEntity.get(i);
            getModel().setValue("proptype", areaFieldRegDynObj.getString("areafield.proptype"), i);
            getModel().setValue("fieldlength", Integer.valueOf(areaFieldRegDynObj.getInt("areafield.max")), i);
        }
        Object evalModeObj = getModel().getValue("evalmode");
        showEvalOption(evalModeObj);
        initTips();
        // Cleared last, so the many setValue calls above do not leave the freshly loaded form
        // marked as modified.
        getModel().setDataChanged(false);
    }

    private void setScoreSystemMustInputByScoreCalcWay() {
        // Only the WEIGHT and AVG_WEIGHT calc ways use a score system; for them it is required
        // when consistentwitharea is "0", and otherwise disabled because it is inherited.
        Object scoreCalcWay = getView().getFormShowParameter().getCustomParam("scorecalcway");
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            Object consistentWithArea = getView().getFormShowParameter().getCustomParam("consistentwitharea");
            if ("0".equals(consistentWithArea)) {
                BasedataEdit basedataEdit = (BasedataEdit) getControl("scoresystem");
                basedataEdit.setMustInput(true);
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"scoresystem"});
            }
        }
        String entityId = getView().getParentView().getParentView().getEntityId();
        // When the grandparent is an epa_assessform that keeps areas consistent, its score system
        // replaces this area's one every time the form binds.
        if (StringUtils.endsWith(entityId, "epa_assessform")) {
            String consistentArea = getView().getParentView().getParentView().getModel().getDataEntity().getString("consistentwitharea");
            // "1" is the first argument, so this tests whether "1" ends with the stored value,
            // which holds when that value is "1".
            if (StringUtils.endsWith("1", consistentArea)) {
                DynamicObject scoreSystemOld = (DynamicObject) getModel().getValue("scoresystem");
                DynamicObject scoreSystemNew = getView().getParentView().getParentView().getModel().getDataEntity().getDynamicObject("scoresystem");
                getView().getModel().setValue("scoresystem", scoreSystemNew);
                // Options are filtered by the old system's intervals, so a different system clears
                // evaloption and returns evalmode to FULL_IN.
                if (scoreSystemOld != null && (scoreSystemNew == null || scoreSystemOld.getLong("id") != scoreSystemNew.getLong("id"))) {
                    getView().getModel().setValue("evaloption", (Object) null);
                    getView().getModel().setValue("evalmode", EvalModeEnum.FULL_IN.getValue());
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent closedEvent) {
        super.beforeClosed(closedEvent);
        // Mirrors the consistency check in setScoreSystemMustInputByScoreCalcWay, reading the flag
        // from the grandparent model.
        String consistentArea = getView().getParentView().getParentView().getModel().getDataEntity().getString("consistentwitharea");
        if (StringUtils.endsWith("1", consistentArea)) {
            DynamicObject dyo = getModel().getDataEntity(true);
            DynamicProperty scoreSystemProp = dyo.getDynamicObjectType().getProperty("scoresystem_id");
            // Clearing the biz-changed flag on scoresystem_id keeps the score system copied from
            // the parent from counting as a user edit when the form closes.
            dyo.getDataEntityState().setBizChanged(scoreSystemProp.getOrdinal(), false);
        }
    }

    private void setControlScale() {
        // DrawAreaUtils builds a separate property map for each call; the three score fields get
        // one kind of map from the show parameter and weight gets the scope variant.
        getView().updateControlMetadata("areascore", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
        getView().updateControlMetadata("upperscore", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
        getView().updateControlMetadata("lowerscore", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
        getView().updateControlMetadata("weight", DrawAreaUtils.getPcScopeItemMap(getView().getFormShowParameter()));
    }

    /**
     * WEIGHT shows scoresystem and weight, AVG_WEIGHT shows scoresystem without weight, and any
     * other value, including a missing parameter, shows areascore instead; reversepoints is shown
     * in every case.
     */
    private void visibleByScoreCalWay() {
        Object customParam = getView().getFormShowParameter().getCustomParam("scorecalcway");
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(customParam)) {
            getView().setVisible(Boolean.FALSE, new String[]{"areascore"});
            getView().setVisible(Boolean.TRUE, new String[]{"scoresystem", "weight", "reversepoints"});
        } else if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(customParam)) {
            getView().setVisible(Boolean.FALSE, new String[]{"areascore", "weight"});
            getView().setVisible(Boolean.TRUE, new String[]{"scoresystem", "reversepoints"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"scoresystem", "weight"});
            getView().setVisible(Boolean.TRUE, new String[]{"areascore", "reversepoints"});
        }
    }

    private void showFieldByAllowEval() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Both enums come from show parameters, so the layout follows the calc way and eval way
        // chosen on the opening form, not this form's own fields.
        ScoreCalcWayEnum scoreCalcWayEnum = ScoreCalcWayEnum.getScoreCalcWay((String) formShowParameter.getCustomParam("scorecalcway"));
        EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay((String) formShowParameter.getCustomParam("evalway"));
        Boolean isAllowEval = (Boolean) getModel().getValue("isalloweval");
        // areascore is shown only for SUM with SCORE and evaluation allowed; for example, WEIGHT
        // with SCORE hides it.
        Boolean isShowAreaScore = Boolean.valueOf(ScoreCalcWayEnum.SUM == scoreCalcWayEnum && EvalWayEnum.SCORE == evalWayEnum && isAllowEval.booleanValue());
        getView().setVisible(isShowAreaScore, new String[]{"areascore"});
        // Forced control applies to SCORE evaluation with evaluation allowed, except under
        // AVG_WEIGHT.
        Boolean isShowForcedControl = Boolean.valueOf(EvalWayEnum.SCORE == evalWayEnum && isAllowEval.booleanValue() && ScoreCalcWayEnum.AVG_WEIGHT != scoreCalcWayEnum);
        getView().setVisible(isShowForcedControl, new String[]{"isforcedcontrol", "ispartin"});
        Boolean isForcedControl = (Boolean) getModel().getValue("isforcedcontrol");
        // areascore becomes required only when forced control is both visible and switched on.
        setControlFieldMustInput(isShowForcedControl.booleanValue() && isForcedControl.booleanValue());
        ComboEdit evalModeControl = (ComboEdit) getControl("evalmode");
        // With evaluation off, the field matching the calc way (weight for WEIGHT, areascore for
        // SUM, neither for AVG_WEIGHT) stays visible next to isforcedcontrol, and evalmode stops
        // being required.
        if (!getModel().getDataEntity().getBoolean("isalloweval")) {
            if (ScoreCalcWayEnum.WEIGHT == scoreCalcWayEnum) {
                getView().setVisible(Boolean.TRUE, new String[]{"isforcedcontrol", "weight"});
            } else if (ScoreCalcWayEnum.AVG_WEIGHT != scoreCalcWayEnum) {
                getView().setVisible(Boolean.TRUE, new String[]{"isforcedcontrol", "areascore"});
            }
            getView().setVisible(Boolean.FALSE, new String[]{"scorecalcway", "indweightctrl", "indscorectrl", "scoreorlevel", "evalmode"});
            evalModeControl.setMustInput(false);
        } else {
            // Each calc-way branch copies the matching control value (indweightctrl for WEIGHT and
            // AVG_WEIGHT, indscorectrl otherwise) from the show parameters into the model and
            // makes that field required.
            if (ScoreCalcWayEnum.WEIGHT == scoreCalcWayEnum) {
                getView().setVisible(Boolean.TRUE, new String[]{"ispartin", "scoresystem", "weight", "reversepoints", "scorecalcway", "indweightctrl"});
                getView().setVisible(Boolean.FALSE, new String[]{"indscorectrl"});
                getModel().setValue("indweightctrl", getView().getFormShowParameter().getCustomParam("indweightctrl"));
                ComboEdit fieldEdit = (ComboEdit) getControl("indweightctrl");
                fieldEdit.setMustInput(true);
            } else if (ScoreCalcWayEnum.AVG_WEIGHT == scoreCalcWayEnum) {
                getView().setVisible(Boolean.TRUE, new String[]{"ispartin", "scoresystem", "reversepoints", "scorecalcway", "indweightctrl"});
                getView().setVisible(Boolean.FALSE, new String[]{"indscorectrl", "weight"});
                getModel().setValue("indweightctrl", getView().getFormShowParameter().getCustomParam("indweightctrl"));
                ComboEdit fieldEdit2 = (ComboEdit) getControl("indweightctrl");
                fieldEdit2.setMustInput(true);
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"ispartin", "areascore", "reversepoints", "scorecalcway", "indscorectrl"});
                getView().setVisible(Boolean.FALSE, new String[]{"indweightctrl"});
                getModel().setValue("indscorectrl", getView().getFormShowParameter().getCustomParam("indscorectrl"));
                ComboEdit fieldEdit3 = (ComboEdit) getControl("indscorectrl");
                fieldEdit3.setMustInput(true);
            }
            // The model's scorecalcway is synced from the show parameter here, which overrides any
            // default that setDefaultStateByAllowEval wrote just before.
            getModel().setValue("scorecalcway", getView().getFormShowParameter().getCustomParam("scorecalcway"));
            getView().setVisible(Boolean.TRUE, new String[]{"scoreorlevel", "evalmode", "evaloption"});
            evalModeControl.setMustInput(true);
        }
        String evalMode = (String) getModel().getValue(EVAL_MODE);
        // evaloption was made visible just above, but it stays visible only when evalmode is
        // OPTION and evaluation is allowed.
        if (!EvalModeEnum.OPTION.getValue().equals(evalMode) || !isAllowEval.booleanValue()) {
            getView().setVisible(Boolean.FALSE, new String[]{"evaloption"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"evaloption"});
            BasedataEdit evalField = (BasedataEdit) getControl("evaloption");
            evalField.setMustInput(true);
        }
        String adjustType = getModel().getDataEntity().getString("adjusttype");
        // The upper and lower bounds make sense only for the NORMAL adjust type.
        if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
            getView().setVisible(Boolean.TRUE, new String[]{"upperscore", "lowerscore"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"upperscore", "lowerscore"});
        }
    }

    /**
     * Resets this area's values to defaults whenever isalloweval flips; propertyChanged always
     * follows it with showFieldByAllowEval and changeEvalRelatedField.
     */
    private void setDefaultStateByAllowEval(boolean isAllowEval) {
        if (isAllowEval) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            ScoreCalcWayEnum scoreCalcWayEnum = ScoreCalcWayEnum.getScoreCalcWay((String) formShowParameter.getCustomParam("scorecalcway"));
            getModel().setValue("reversepoints", Boolean.FALSE);
            // Only WEIGHT picks indweightctrl here; SUM and AVG_WEIGHT both show indscorectrl.
            getView().setVisible(Boolean.TRUE, new String[]{"upperscore", "lowerscore", "adjusttype", "scorecalcway", "scoreorlevel", EVAL_MODE, ScoreCalcWayEnum.WEIGHT == scoreCalcWayEnum ? "indweightctrl" : "indscorectrl"});
            String evalMode = (String) getModel().getValue(EVAL_MODE);
            if (EvalModeEnum.OPTION.getValue().equals(evalMode)) {
                getView().setVisible(Boolean.TRUE, new String[]{"evaloption"});
                BasedataEdit evalField = (BasedataEdit) getControl("evaloption");
                evalField.setMustInput(true);
            }
            // AVG_WEIGHT falls into the else branch with the SUM defaults; showFieldByAllowEval
            // then overwrites scorecalcway and indweightctrl from the show parameters.
            if (ScoreCalcWayEnum.WEIGHT == scoreCalcWayEnum) {
                getModel().setValue("scorecalcway", ScoreCalcWayEnum.WEIGHT.getValue());
                getModel().setValue("indweightctrl", AreaWeightCtrlEnum.AREA_WEIGHT_EQ_100PER.getValue());
                getModel().setValue("indscorectrl", (Object) null);
            } else {
                getModel().setValue("scorecalcway", ScoreCalcWayEnum.SUM.getValue());
                getModel().setValue("indscorectrl", AreaScoreCtrlEnum.AREA_SCORE_EQ_100.getValue());
                getModel().setValue("indweightctrl", (Object) null);
            }
            // Turning evaluation on starts from the NORMAL adjust type with both bounds at zero
            // and the area taking part.
            getModel().setValue("adjusttype", AdjustTypeEnum.NORMAL.getValue());
            getView().getModel().setValue("upperscore", BigDecimal.ZERO);
            getView().getModel().setValue("lowerscore", BigDecimal.ZERO);
            getView().getModel().setValue("ispartin", Boolean.TRUE);
            return;
        }
        // Turning evaluation off hides every evaluation field, clears adjusttype, zeroes the
        // bounds, sets evalmode to FULL_IN and takes the area out.
        getModel().setValue("reversepoints", Boolean.FALSE);
        getView().setVisible(Boolean.FALSE, new String[]{"ispartin", "weight", "reversepoints", "scorecalcway", "indweightctrl", "indscorectrl"});
        getView().setVisible(Boolean.FALSE, new String[]{"upperscore", "lowerscore", "adjusttype", "scoreorlevel", EVAL_MODE, "evaloption"});
        getModel().setValue("adjusttype", (Object) null);
        getView().getModel().setValue("upperscore", BigDecimal.ZERO);
        getView().getModel().setValue("lowerscore", BigDecimal.ZERO);
        getModel().setValue(EVAL_MODE, EvalModeEnum.FULL_IN.getValue());
        getView().getModel().setValue("ispartin", Boolean.FALSE);
    }

    /**
     * Only areascore's requirement is toggled; the weight field is not touched.
     */
    private void setControlFieldMustInput(boolean isMustInput) {
        FieldEdit areaScore = (FieldEdit) getControl("areascore");
        areaScore.setMustInput(isMustInput);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first change set entry is read; a null new value stops all handling, so
        // clearing scoresystem, for example, leaves evaloption as it was.
        Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        switch (fieldKey) {
            case "adjusttype":
                setAdjustTypeWithScore(newValue);
                return;
            case "evalmode":
                showEvalOption(newValue);
                return;
            case "isalloweval":
                // Order matters: the defaults must be written before showFieldByAllowEval reads
                // isforcedcontrol and evalmode, and the entry rows are rebuilt last against the
                // new switch state.
                setDefaultStateByAllowEval(((Boolean) newValue).booleanValue());
                showFieldByAllowEval();
                changeEvalRelatedField();
                // The notice about the switch's effect is shown only when evaluation is turned
                // off.
                if (!((Boolean) newValue).booleanValue()) {
                    getView().showTipNotification(ResManager.loadKDString("切换开关将影响该区域是否参与评分/评级及相关配置参数。", "NormalConfigEdit_0", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
                return;
            case "isforcedcontrol":
                setControlFieldMustInput(((Boolean) newValue).booleanValue());
                return;
            case "reversepoints":
                updateViewByReversePoints(newValue);
                return;
            case "lowerscore":
                checkLowerScoreValue();
                return;
            case "upperscore":
                checkUpperScoreValue();
                return;
            case "scoresystem":
                // A new score system changes the allowed options (see beforeF7Select), so any
                // earlier choice is dropped.
                getModel().setValue("evaloption", (Object) null);
                return;
            default:
                return;
        }
    }

    private void updateViewByReversePoints(Object value) {
        // Reversed points turn on the NORMAL adjust type, which in turn exposes and zeroes the
        // bounds; switching them off clears the adjust type.
        if (((Boolean) value).booleanValue()) {
            getView().getModel().setValue("adjusttype", AdjustTypeEnum.NORMAL.getValue());
        } else {
            getView().getModel().setValue("adjusttype", (Object) null);
        }
    }

    @Override
    protected Set<String> getLockField() {
        return LOCK_FIELD_SET;
    }

    /**
     * Rebuilds the entry rows after the evaluation switch changes: it gathers the field numbers
     * the current calc and eval ways require, adds the numbers already present in the rows, and
     * recreates the rows from the queried definitions.
     */
    private void changeEvalRelatedField() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        ScoreCalcWayEnum scoreCalcWayEnum = ScoreCalcWayEnum.getScoreCalcWay((String) formShowParameter.getCustomParam("scorecalcway"));
        EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay((String) formShowParameter.getCustomParam("evalway"));
        List<String> numberList = new ArrayList<>(3);
        // For example, WEIGHT with SCORE adds "weight" and "evalscore", while SUM with SCORE adds
        // "evalscore" and "indctrscore"; LEVEL evaluation adds only "weight".
        if (ScoreCalcWayEnum.WEIGHT == scoreCalcWayEnum || EvalWayEnum.LEVEL == evalWayEnum) {
            numberList.add("weight");
        }
        if (EvalWayEnum.SCORE == evalWayEnum) {
            numberList.add("evalscore");
            if (ScoreCalcWayEnum.SUM == scoreCalcWayEnum) {
                numberList.add("indctrscore");
            }
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        List<String> areaFieldNumberList = entryEntity.stream().map(dynObj -> {
            return dynObj.getString("areafield.number");
        }).collect(Collectors.toList());
        numberList.addAll(areaFieldNumberList);
        AssessRuleApplicationService assessRuleAppService = new AssessRuleApplicationService();
        DynamicObject[] fields = assessRuleAppService.queryRelatedFields(AssessRuleConstants.NORM_INDCTR_AREA_PK, numberList);
        // All existing rows are removed before rebuilding, so custom names typed into
        // fieldcustname are replaced by each field's definition name.
        getModel().deleteEntryData("entryentity");
        for (DynamicObject fieldDynObj : fields) {
            // The "evalscore" row is kept only while evaluation is allowed; every other returned
            // field gets a row in the order the query returned them.
            if (getModel().getDataEntity().getBoolean("isalloweval") || !"evalscore".equals(fieldDynObj.getString("number"))) {
                int index = getModel().createNewEntryRow("entryentity");
                getModel().setValue("areafield", fieldDynObj, index);
                getModel().setValue("fieldcustname", fieldDynObj.get("name"), index);
                getModel().setValue("proptype", fieldDynObj.getString("proptype"), index);
                getModel().setValue("fieldlength", Integer.valueOf(fieldDynObj.getInt("max")), index);
            }
        }
    }

    private void showEvalOption(Object value) {
        // OPTION mode requires an option and forces reversed points off and out of view, since the
        // two are not offered together.
        if (EvalModeEnum.OPTION.getValue().equals(value)) {
            getView().setVisible(Boolean.TRUE, new String[]{"evaloption"});
            BasedataEdit evalField = (BasedataEdit) getControl("evaloption");
            evalField.setMustInput(true);
            getModel().setValue("reversepoints", Boolean.valueOf(false));
            getView().setVisible(Boolean.FALSE, new String[]{"reversepoints"});
            return;
        }
        // An empty mode falls back to FULL_IN; propertyChanged never passes null here, so that
        // case comes from afterBindData.
        if (value == null || HRStringUtils.isEmpty(String.valueOf(value))) {
            getView().getModel().setValue(EVAL_MODE, EvalModeEnum.FULL_IN.getValue());
        }
        getView().setVisible(Boolean.FALSE, new String[]{"evaloption"});
        getView().setVisible(Boolean.TRUE, new String[]{"reversepoints"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // Every selected row is checked, and the first protected row cancels the whole deletion.
        if ("deleteentry".equals(source.getOperateKey())) {
            EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
            int[] rowsIndex = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            Set<String> cannotDelFieldSet = CANNOT_DEL_FIELD_SET;
            String cannotDelMsg = ResManager.loadKDString("“名称”、“权重（%）”、“分值”、“评估得分”、“评分方式”为必选字段，不支持删除。", "NormalConfigEdit_1", "opmc-epa-formplugin", new Object[0]);
            String scoreCalcWay = getModel().getDataEntity().getString("scorecalcway");
            for (int index : rowsIndex) {
                // Calc ways other than WEIGHT, SUM and AVG_WEIGHT apply no protection, so any
                // selected row can be deleted.
                if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) || ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                    if (cannotDelFieldSet.contains(((DynamicObject) entryEntity.get(index)).getString("areafield.number"))) {
                        getView().showErrorNotification(cannotDelMsg);
                        args.setCancel(true);
                        return;
                    }
                } else if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                    // AVG_WEIGHT has no weight field, so "weight" rows may be removed while the
                    // rest of the protected set still applies.
                    Set<String> avgWeightCanNotDelFieldSet = cannotDelFieldSet.stream().filter(field -> {
                        return !field.equals("weight");
                    }).collect(Collectors.toSet());
                    if (avgWeightCanNotDelFieldSet.contains(((DynamicObject) entryEntity.get(index)).getString("areafield.number"))) {
                        String avgWeightCanNotDelMsg = ResManager.loadKDString("“名称”、“评估得分”、“评分方式”为必选字段，不支持删除。", "NormalConfigEdit_7", "opmc-epa-formplugin", new Object[0]);
                        getView().showErrorNotification(avgWeightCanNotDelMsg);
                        args.setCancel(true);
                        return;
                    }
                }
            }
            return;
        }
        if ("save".equals(source.getOperateKey())) {
            DynamicObject dataEntity = getModel().getDataEntity();
            String name = dataEntity.getString("areacustname");
            // Names are compared against the set cached on the grandparent page only when the area
            // was renamed; keeping the loaded name never counts as a duplicate.
            if (!StringUtils.equals(name, (String) getView().getPageCache().get("oriname"))) {
                String nameString = (String) getView().getParentView().getParentView().getPageCache().get("nameSet");
                Set<String> nameSet = HashSetToStringUtils.getHashSet(nameString);
                if (nameSet.contains(name)) {
                    getView().showErrorNotification(ResManager.loadKDString("评估表单区域名称不能重复。", "NormalConfigEdit_2", "opmc-epa-formplugin", new Object[0]));
                    // Cancelling does not return, so the bound check and the option variables
                    // below still run after a duplicate name.
                    args.setCancel(Boolean.TRUE.booleanValue());
                }
            }
            String adjustType = dataEntity.getString("adjusttype");
            BigDecimal upperScore = dataEntity.getBigDecimal("upperscore");
            BigDecimal lowerScore = dataEntity.getBigDecimal("lowerscore");
            // The upper-over-lower rule is enforced at save only for a NORMAL adjust type with
            // reversed points; equal bounds such as 0 and 0 fail it.
            if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType) && dataEntity.getBoolean("reversepoints") && upperScore.compareTo(lowerScore) <= 0) {
                getView().showErrorNotification(ResManager.loadKDString("“调整分上限”应大于“调整分下限”。", "NormalConfigEdit_3", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE.booleanValue());
            }
            OperateOption option = source.getOption();
            Object maxScore = getView().getFormShowParameter().getCustomParam("maxScore");
            Object scoreCalcWay2 = getView().getFormShowParameter().getCustomParam("scorecalcway");
            Object limitMaRatio = getView().getFormShowParameter().getCustomParam("limitmaxratio");
            Object accuracy = getView().getFormShowParameter().getCustomParam("numaccuracy");
            Object evaSumLimit = getView().getFormShowParameter().getCustomParam("evasumlimit");
            // The opener's parameters are handed to the save operation as strings; a missing one
            // arrives as "null" because String.valueOf turns a null object into that text.
            option.setVariableValue("maxScore", String.valueOf(maxScore));
            option.setVariableValue("scorecalcway", String.valueOf(scoreCalcWay2));
            option.setVariableValue("limitmaxratio", String.valueOf(limitMaRatio));
            option.setVariableValue("numaccuracy", String.valueOf(accuracy));
            option.setVariableValue("evasumlimit", String.valueOf(evaSumLimit));
        }
    }

    private void setAdjustTypeWithScore(Object newValue) {
        // Choosing NORMAL enables and shows the bounds and restarts both from zero, discarding
        // earlier values.
        if (AdjustTypeEnum.NORMAL.getValue().equals(newValue)) {
            getView().setEnable(Boolean.TRUE, new String[]{"upperscore", "lowerscore"});
            getView().setVisible(Boolean.TRUE, new String[]{"upperscore", "lowerscore"});
            getView().getModel().setValue("upperscore", BigDecimal.ZERO);
            getView().getModel().setValue("lowerscore", BigDecimal.ZERO);
            return;
        }
        // CUSTOM only hides the bounds and keeps their values; any other value changes nothing.
        if (AdjustTypeEnum.CUSTOM.getValue().equals(newValue)) {
            getView().setVisible(Boolean.FALSE, new String[]{"upperscore", "lowerscore"});
        }
    }

    private void checkUpperScoreValue() {
        // maxScore must have been passed as a BigDecimal show parameter for this cast to succeed.
        BigDecimal areaScore = (BigDecimal) getView().getFormShowParameter().getCustomParam("maxScore");
        BigDecimal upperScore = getView().getModel().getDataEntity().getBigDecimal("upperscore");
        // The bound may equal maxScore; with maxScore 100, an upper bound of 100 is kept and 120
        // is rejected and reset to 0.
        if (upperScore.compareTo(areaScore) > 0) {
            getView().showErrorNotification(ResManager.loadKDString("“调整分上限”应小于评分分制“基准最高分”。", "NormalConfigEdit_4", "opmc-epa-formplugin", new Object[0]));
            getView().getModel().setValue("upperscore", BigDecimal.ZERO);
        }
    }

    private void checkLowerScoreValue() {
        BigDecimal areaScore = (BigDecimal) getView().getFormShowParameter().getCustomParam("maxScore");
        BigDecimal lowerScore = getView().getModel().getDataEntity().getBigDecimal("lowerscore");
        BigDecimal upperScore = getView().getModel().getDataEntity().getBigDecimal("upperscore");
        // Both bounds at zero is the default state and is accepted without further checks.
        if (lowerScore.compareTo(upperScore) == 0 && lowerScore.compareTo(new BigDecimal("0")) == 0) {
            return;
        }
        // The lower bound must stay strictly below the upper one; with upper 10, a lower bound of
        // 10 is reset to 0.
        if (lowerScore.compareTo(upperScore) >= 0) {
            getView().showErrorNotification(ResManager.loadKDString("“调整分下限”应小于“调整分上限”。", "NormalConfigEdit_5", "opmc-epa-formplugin", new Object[0]));
            getView().getModel().setValue("lowerscore", BigDecimal.ZERO);
        } else if (lowerScore.compareTo(areaScore.negate()) < 0) {
            getView().showErrorNotification(ResManager.loadKDString("“调整分下限”应高于评分分制“基准最高分”的相反数。（如：基准最高分为100分，则调整分下限，应高于-100分。）", "NormalConfigEdit_6", "opmc-epa-formplugin", new Object[0]));
            getView().getModel().setValue("lowerscore", BigDecimal.ZERO);
        }
    }

    private void initTips() {
        // Tips are looked up for the evalmode and evaloption controls only, using the current data
        // entity.
        setTips(EVAL_MODE, getModel().getDataEntity());
        setTips("evaloption", getModel().getDataEntity());
    }

    private void setTips(String key, DynamicObject dynamicObject) {
        IHRCSTipService tipService = new HRCSTipServiceImpl();
        // Tips are looked up under the epa_normalconf form for the given control key; only the
        // first is used, and a blank or missing tip leaves the control's metadata unchanged.
        List<String> limitTips = tipService.getTips("epa_normalconf", key, dynamicObject);
        String tipContent = "";
        if (!ObjectUtils.isEmpty(limitTips)) {
            tipContent = limitTips.get(0);
            if (StringUtils.isNotBlank(tipContent)) {
                Map<String, Object> props = new HashMap<>(16);
                Tips tips = new Tips();
                tips.setType("text");
                tips.setContent(new LocaleString(tipContent));
                props.put("tips", tips);
                // The tip is attached as text to the control whose key was looked up, so the key
                // must name both the tip and the control.
                getView().updateControlMetadata(key, props);
            }
        }
    }
}
