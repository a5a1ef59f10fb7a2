/*
 * Backs the edit page for one general-area instance of an assessment form, opened as a child of an
 * indicator-group view whose model and page cache it reads. Before binding it draws the area's
 * fields from the normal-area configuration named by the "confid" parameter. After binding it
 * shows score or weight panels by calculation way and caches the score system's maximum. Edits to
 * area score, weight or score system pass through validators that accept or revert the value, and
 * accepted changes are saved and pushed to evaluation objects. Indicator deletion is confirmed in
 * beforeDoOperation and carried out in confirmCallBack, which then recomputes group weights and
 * refreshes pages.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.alibaba.fastjson.JSON;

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

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 评估表单-普通区域&实例单据编辑页面
 */
public class GenAreaInstanceEdit extends AreaInstanceEdit {

    private static final Log LOG = LogFactory.getLog(GenAreaInstanceEdit.class);

    private static final String ADD_TYPE_REQ_OP = "addtypereq";

    /**
     * 值是否系统代设置的标记
     */
    private static final String IS_SYSTEM_SET_VALUE = "isSystemSetValue";

    /**
     * 权重是否系统代设置的标记
     */
    private static final String IS_SYSTEM_SET_WEIGHT = "isSystemSetWeight";

    /**
     * 评分体系是否系统代设置的标记
     */
    private static final String IS_SYSTEM_SET_SCORESYSTEM = "isSystemSetScoreSystem";

    /**
     * Upper bound of 100 for a single area weight and for the summed weight of all areas; it is
     * also the default ratio limit when "limitmaxratio" is absent or blank.
     */
    private static final int ALLWEIGHT = 100;

    /**
     * Runs before data binding, so the dynamically drawn area controls exist by the time
     * afterBindData sets their values; fields listed in GEN_IGNORE_FIELD are left out of the
     * drawing.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        //动态画区域
        DrawAreaUtils.customDrawArea(args, conf, AssessTableConfConstants.GEN_IGNORE_FIELD, AssessRuleConstants.NORM_INDCTR_AREA_PK);
    }

    /**
     * Sets up the page after binding: visibility by calculation way, cached maxima, description
     * tip, panel title, score and weight field metadata, and empty-versus-filled entry layout.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        //带入评估表单普通区域配置
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        //计分方式
        String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");

        // The configuration is queried again here rather than shared with loadCustomControlMetas,
        // since the two handlers run in separate events.
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);

        //按计分方式显示区域分值或权重
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            // The three calculation-way checks are independent; a value matching none of them
            // leaves both flex panels at their designed visibility and sets no area value. The
            // average-weight case hides both panels and lets setAreaAvgWeight fill the weight.
            getView().setVisible(Boolean.TRUE, "weightflex");
            getView().setVisible(Boolean.FALSE, "scoreflex");
            super.setAreaWeight(conf);
        }
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            getView().setVisible(Boolean.TRUE, "scoreflex");
            getView().setVisible(Boolean.FALSE, "weightflex");
            super.setAreaScore(conf);
        }
        if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            getView().setVisible(Boolean.FALSE, "scoreflex");
            getView().setVisible(Boolean.FALSE, "weightflex");
            super.setAreaAvgWeight(conf);
        }
        DynamicObject scoreSystem = getScoreSystem();
        BigDecimal maxScoreOfSystem = scoreSystem.getBigDecimal("maxscore");
        // The page cache holds strings, so the maximum is stored in its plain toString form.
        this.getPageCache().put("maxScoreOfSystem", maxScoreOfSystem.toString());
        this.getPageCache().put("scorecalcway", scoreCalcWay);
        //描述
        buildTips(conf.getString("description"));
        //区域名称
        Map<String, Object> props = new HashMap<>(16);
        // The area's custom name from the configuration becomes the content panel's title.
        props.put("text", new LocaleString(conf.getString("areacustname")));
        this.getView().updateControlMetadata("conentpanel", props);
        // Score and weight fields get their metadata (such as ranges) from the show parameters, so
        // limits set by the caller take effect on this page.
        getView().updateControlMetadata("areascore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        Object limitMaxRatioObj = formShowParameter.getCustomParam("limitmaxratio");
        LOG.info("GenAreaInstanceEdit.afterBindData LIMITMAXRATIO :{}", limitMaxRatioObj);
        getView().updateControlMetadata("areaweight", DrawAreaUtils.getPcScopeItemMapFromStr(formShowParameter));
        // Marks the model unchanged after the binding-time updates above, so they are not treated
        // as user edits.
        getModel().setDataChanged(false);
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        // With no indicator rows a blank placeholder replaces the entry grid and its toolbar.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            getView().setVisible(true, "blanklap");
            getView().setVisible(false, "entrylap", "flexpanelap7");
        } else {
            getView().setVisible(false, "blanklap");
            getView().setVisible(true, "entrylap", "flexpanelap7");
        }
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // In view mode the spacer is always shown; in edit mode only when there are no rows,
        // matching the blank placeholder.
        if (OperationStatus.VIEW.equals(status)) {
            getView().setVisible(true, "spaceflex");
        } else {
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                getView().setVisible(true, "spaceflex");
            } else {
                getView().setVisible(false, "spaceflex");
            }
        }

    }

    /**
     * An empty or null description hides the icon entirely; otherwise the text is formatted into
     * the localized "描述：{0}" template and shown as a hover tip without icon or confirm button.
     */
    private void buildTips(String description) {
        if (StringUtils.isEmpty(description)) {
            getView().setVisible(false, "vectordesc");
            return;
        }
        Vector vectorDesc = this.getControl("vectordesc");
        Tips tips = new Tips();
        tips.setContent(new LocaleString(ResManager.loadKDString("描述：{0}", "GenAreaInstanceEdit_0", "opmc-epa-formplugin",description)));
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setShowIcon(false);
        tips.setIsConfirm(false);
        vectorDesc.addTips(tips);
    }

    /**
     * Looks up the score system selected on this page, or the one from the "scoresystem" show
     * parameter while none is selected; it queries afresh on every call, so each validation sees
     * current data.
     */
    private DynamicObject getScoreSystem() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        //评分体系
        DynamicObject selected = (DynamicObject) getModel().getValue("scoresystem");
        Long scoreSystemId = selected == null ? (Long) formShowParameter.getCustomParam("scoresystem") : (Long) selected.getPkValue();
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        return service.queryScoreSystemById(scoreSystemId);
    }

    /**
     * Limits the area score range to 0 through the current area score, for example 0 to 30 when
     * the score is 30; it is called only after the new score passes validation and before the
     * save.
     */
    private void setAreaScoreDataScope() {
        this.getModel().setValue("minareascore", 0);
        this.getModel().setValue("maxareascore", this.getModel().getValue("areascore"));
    }

    /**
     * Each handled field follows the same order: validate (which may revert the value), save the
     * area instance, then push the value to the evaluation objects' copy of this area keyed by the
     * area instance id.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        long areaId = this.getModel().getDataEntity().getLong("id");
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        switch (name) {
            case "areascore":
                if (validateOfIndicatorScore(args, name)) {
                    setAreaScoreDataScope();
                    invokeSaveOp();
                    // Inside this case the name is always "areascore", so the new score is taken
                    // from the first entry of the change set.
                    BigDecimal newScore = HRStringUtils.equals(name, "areascore") ? (BigDecimal) args.getChangeSet()[0].getNewValue() : (BigDecimal) this.getModel().getValue("areascore");
                    indicatorService.updateObjIndicatorArea(AssessRuleConstants.NORM_INDCTR_AREA_PK, areaId, name, newScore);
                }
                break;
            case "areaweight":

                if (validateOfIndicatorWeight(args, name)) {
                    invokeSaveOp();
                    BigDecimal newWeight = HRStringUtils.equals(name, "areaweight") ? (BigDecimal) args.getChangeSet()[0].getNewValue() : (BigDecimal) this.getModel().getValue("areaweight");
                    indicatorService.updateObjIndicatorArea(AssessRuleConstants.NORM_INDCTR_AREA_PK, areaId, name, newWeight);
                }
                break;
            case "scoresystem":

                // 更新制定对象评分分制
                if (validateOfScoreSystem(args)) {
                    invokeSaveOp();
                    this.getPageCache().put("maxScoreOfSystem", getScoreSystem().getBigDecimal("maxscore").toString());
                    Object newValue = args.getChangeSet()[0].getNewValue();
                    // The score system value is passed on as the raw changed object, unlike score
                    // and weight which are cast to BigDecimal.
                    indicatorService.updateObjIndicatorArea(AssessRuleConstants.NORM_INDCTR_AREA_PK, areaId, name, newValue);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks a new area score in order: permission, group not yet in a process or distributed, not
     * above the score system maximum, not below the sum of indicator scores, and all areas
     * together not above the maximum; any failure shows a message and restores the old value.
     */
    private boolean validateOfIndicatorScore(PropertyChangedArgs args, String name) {
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        String isSystemSetValue = this.getPageCache().get(IS_SYSTEM_SET_VALUE);
        // When the value was just restored by this method, the nested property change lands here;
        // the flag is consumed and true returned, so the restored value is saved and propagated
        // without being validated again.
        if (HRStringUtils.equals(isSystemSetValue, "true")) {
            this.getPageCache().remove(IS_SYSTEM_SET_VALUE);
            return true;
        }
        BigDecimal newScore = HRStringUtils.equals(name, "areascore") ? (BigDecimal) args.getChangeSet()[0].getNewValue() : (BigDecimal) this.getModel().getValue("areascore");
        BigDecimal oldValue = HRStringUtils.equals(name, "areascore") ? (BigDecimal) args.getChangeSet()[0].getOldValue() : (BigDecimal) this.getModel().getValue("areascore");

        if (!OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P")) {
            this.getView().showConfirm(ResManager.loadKDString("对不起，您的“指标制定”查询权限已发生变更，无法继续操作，请重新打开页面。", "GenAreaInstanceEdit_18", "opmc-epa-formplugin"), null);
            // The flag must be set before setValue, because setValue fires propertyChanged again
            // synchronously and the nested call relies on the flag.
            this.getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
            this.getModel().setValue("areascore", oldValue);
            return false;
        }

        Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
        if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不支持编辑分值。", "GenAreaInstanceEdit_1", "opmc-epa-formplugin"));
            this.getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
            this.getModel().setValue("areascore", oldValue);
            return false;
        }

        BigDecimal maxScoreOfSystem = getScoreSystem().getBigDecimal("maxscore");
        // Trailing zeros are stripped for the message only, so a maximum of 100.00 is shown as
        // "100".
        String stripZeroVal = maxScoreOfSystem.stripTrailingZeros().toPlainString();
        if (newScore.compareTo(maxScoreOfSystem) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("区域分值应低于评分分制的“基准最高分”。", "GenAreaInstanceEdit_3", "opmc-epa-formplugin"));
            this.getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
            this.getModel().setValue("areascore", oldValue);
            return false;
        }
        // The indicator score sum uses getSumScore over the entry rows' "indctrscore" column.
        BigDecimal sumOfIndicatorScore = getSumScore(getModel(), "entryentity", "indctrscore");
        if (sumOfIndicatorScore.compareTo(newScore) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("区域中指标“分值”之和须小于或等于区域“分值”。", "GenAreaInstanceEdit_4", "opmc-epa-formplugin"));
            this.getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
            this.getModel().setValue("areascore", oldValue);
            return false;
        }
        final DynamicObject[] genInstCollection = getOtherGenInst();
        List<BigDecimal> areaScoreList = Arrays.stream(genInstCollection)
                .map(item -> item.getBigDecimal("areascore"))
                .collect(Collectors.toList());
        // The new score seeds the reduction, so the total is this area's new value plus the stored
        // scores of the other general areas; for example, with a maximum of 100 and other areas at
        // 40 and 30, a new score of 35 gives 105 and is rejected.
        BigDecimal sumScore = areaScoreList.stream().reduce(newScore, BigDecimal::add);
        if (sumScore.compareTo(maxScoreOfSystem) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("所有区域的“分值”之和应小于或等于分制的基准最高分：{0}。", "GenAreaInstanceEdit_5",
                    "opmc-epa-formplugin", stripZeroVal));
            this.getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
            this.getModel().setValue("areascore", oldValue);
            return false;
        }
        return true;
    }

    /**
     * Validates a new area weight with the same revert-and-flag scheme as the score validator, but
     * against weight limits taken from the "evasumlimit", "limitmaxratio" and "numaccuracy" show
     * parameters.
     */
    private boolean validateOfIndicatorWeight(PropertyChangedArgs args, String name) {
        String isSystemSetValue = this.getPageCache().get(IS_SYSTEM_SET_WEIGHT);
        if (HRStringUtils.equals(isSystemSetValue, "true")) {
            this.getPageCache().remove(IS_SYSTEM_SET_WEIGHT);
            return true;
        }

        BigDecimal newWeight = HRStringUtils.equals(name, "areaweight") ? (BigDecimal) args.getChangeSet()[0].getNewValue() : (BigDecimal) this.getModel().getValue("areaweight");
        BigDecimal oldValue = HRStringUtils.equals(name, "areaweight") ? (BigDecimal) args.getChangeSet()[0].getOldValue() : (BigDecimal) this.getModel().getValue("areaweight");

        if (!OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P")) {
            this.getView().showConfirm(ResManager.loadKDString("对不起，您的“指标制定”查询权限已发生变更，无法继续操作，请重新打开页面。", "GenAreaInstanceEdit_18", "opmc-epa-formplugin"), null);
            this.getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
            this.getModel().setValue("areaweight", oldValue);
            return false;
        }

        Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不支持编辑权重。", "GenAreaInstanceEdit_2", "opmc-epa-formplugin"));
            this.getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
            this.getModel().setValue("areaweight", oldValue);
            return false;
        }

        //Eva:允许累计权重配置项
        Object evaSumLimitObj = this.getView().getFormShowParameter().getCustomParam("evasumlimit");
        //Eva:权重配置限制最高比例
        Object limitMaxRatioObj = this.getView().getFormShowParameter().getCustomParam("limitmaxratio");
        //Eva:权重配置/标签配置小数位数
        Object numAccuracyObj = this.getView().getFormShowParameter().getCustomParam("numaccuracy");
        String evaSumLimit = "";
        // Defaults apply when a parameter has another type or is missing: no sum-limit mode, a
        // ratio limit of 100 and zero decimal places. A blank ratio string also keeps 100.
        BigDecimal limitMaxRatioBD = new BigDecimal(ALLWEIGHT);
        Integer numAccuracy = 0;
        if (evaSumLimitObj instanceof String) {
            evaSumLimit = (String) evaSumLimitObj;
        }
        if (limitMaxRatioObj instanceof String) {
            String limitMaxRatioStr = (String) limitMaxRatioObj;
            if (!limitMaxRatioStr.isEmpty()) {
                limitMaxRatioBD = new BigDecimal(limitMaxRatioStr);
            }
        }
        if (numAccuracyObj instanceof Integer) {
            numAccuracy = (Integer) numAccuracyObj;
        }
        // A single weight above 100 is rejected only outside the ratio-limit mode; in that mode
        // the cumulative check below governs instead.
        if (newWeight.compareTo(new BigDecimal(ALLWEIGHT)) > 0 && !EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
            this.getView().showErrorNotification(ResManager.loadKDString("区域“权重”应小于或等于100%。", "GenAreaInstanceEdit_7", "opmc-epa-formplugin"));
            this.getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
            this.getModel().setValue("areaweight", oldValue);
            return false;
        }
        BigDecimal sumOfIndicatorWeight = getSumScore(getModel(), "entryentity", "weight");
        // When the "isIndWeightCtrl" parameter is true, indicator weights are not required to fit
        // within the area weight.
        boolean isIndWeightCtrl = (Boolean) this.getView().getFormShowParameter().getCustomParam("isIndWeightCtrl");
        if (!isIndWeightCtrl && sumOfIndicatorWeight.compareTo(newWeight) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("区域中指标“权重”之后和须小于或等于区域“权重”。", "GenAreaInstanceEdit_8", "opmc-epa-formplugin"));
            this.getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
            this.getModel().setValue("areaweight", oldValue);
            return false;
        }

        final DynamicObject[] genInstCollection = getOtherGenInst();
        List<BigDecimal> areaWeightList = Arrays.stream(genInstCollection)
                .map(item -> item.getBigDecimal("areaweight"))
                .collect(Collectors.toList());
        // Cross-area total: this area's new weight plus the other general areas' stored weights.
        // With others at 50 and 30, a new weight of 25 gives 105, which fails against 100 but
        // passes in ratio-limit mode with a limit of "120".
        BigDecimal sumWeight = areaWeightList.stream().reduce(newWeight, BigDecimal::add);
        if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) && sumWeight.compareTo(limitMaxRatioBD) > 0) {
            // The limit is shown at the configured precision, so 120 with two decimal places reads
            // "120.00".
            this.getView().showErrorNotification(ResManager.loadKDString("“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{0}%。", "GenAreaInstanceEdit_9", "opmc-epa-formplugin", limitMaxRatioBD.setScale(numAccuracy, RoundingMode.HALF_UP)));
            this.getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
            this.getModel().setValue("areaweight", oldValue);
            return false;
        }
        if (!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) && sumWeight.compareTo(new BigDecimal(ALLWEIGHT)) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("区域“权重”之和应小于或等于100%。", "GenAreaInstanceEdit_10", "opmc-epa-formplugin"));
            this.getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
            this.getModel().setValue("areaweight", oldValue);
            return false;
        }
        return true;
    }

    /**
     * The score system has no range checks; only permission and the group's process or
     * distribution state can block the change, reverting to the old value with the same flag
     * scheme.
     */
    private boolean validateOfScoreSystem(PropertyChangedArgs args) {
        String isSystemSetValue = this.getPageCache().get(IS_SYSTEM_SET_SCORESYSTEM);
        if (HRStringUtils.equals(isSystemSetValue, "true")) {
            this.getPageCache().remove(IS_SYSTEM_SET_SCORESYSTEM);
            return true;
        }
        Object oldValue = args.getChangeSet()[0].getOldValue();
        if (!OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P")) {
            this.getView().showConfirm(ResManager.loadKDString("对不起，您的“指标制定”查询权限已发生变更，无法继续操作，请重新打开页面。", "GenAreaInstanceEdit_18", "opmc-epa-formplugin"), null);
            this.getPageCache().put(IS_SYSTEM_SET_SCORESYSTEM, "true");
            this.getModel().setValue("scoresystem", oldValue);
            return false;
        }
        Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
            this.getView().showErrorNotification(ResManager.loadKDString("存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持修改评分分制。", "GenAreaInstanceEdit_17", "opmc-epa-formplugin"));
            this.getPageCache().put(IS_SYSTEM_SET_SCORESYSTEM, "true");
            this.getModel().setValue("scoresystem", oldValue);
            return false;
        }
        return true;
    }

    /**
     * Collects the other general-area instances of the same assessment from the parent view's
     * "indareaconfentry" rows: only rows for the normal indicator area, excluding this instance,
     * with ids deduplicated through a set before one query.
     */
    private DynamicObject[] getOtherGenInst() {
        DynamicObjectCollection indAreaConfEntry =
                this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("indareaconfentry");
        long currentAssInstId = this.getModel().getDataEntity().getLong("id");
        Set<Long> areaInstanceIds = indAreaConfEntry.stream()
                .filter(item -> item.getDynamicObject("area").getLong("id") == AssessRuleConstants.NORM_INDCTR_AREA_PK)
                .filter(item -> item.getLong("areainstance") != currentAssInstId)
                .map(item -> item.getLong("areainstance"))
                .collect(Collectors.toSet());
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        return service.queryGenInstance(areaInstanceIds);
    }

    /**
     * 返回当前区域实例指标分录分值之和
     *
     * @param model         model
     * @param indReqEntity  指标分录标识
     * @param score         分录分值字段
     * @return score之和
     */
    private BigDecimal getSumScore(IDataModel model, String indReqEntity, String score) {

        // Adds up the given column over all entry rows, skipping null rows and any row whose
        // primary key equals this area instance's key; an empty entry yields zero.
        final DynamicObjectCollection indicatorEntry = model.getEntryEntity(indReqEntity);
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        return indicatorEntry.stream()
                .filter(Objects::nonNull)
                .filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> indicator.getBigDecimal(score))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * For each row about to be removed, deletes the matching indicator entry held by evaluation
     * objects and resequences the rest, keyed by this area instance id and the row's primary key.
     * It runs while the rows are still in the model, so their keys can be read.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        IEntryOperate entryOperate = this.getModel();

        long id = getModel().getDataEntity().getLong("id");
        for (int selectRow : rowIndexs) {
            DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);
            IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
            indicatorService.deleteAndUpdateSeqObjIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK, id, (Long) entryentity.getPkValue());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            // Performs the deletion that beforeDoOperation cancelled and deferred until the user
            // confirms; any other answer does nothing.
            case "DELETEROW":
                int[] selectRows;
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    if (!checkGroupActivityPermission()) {
                        return;
                    }
                    IEntryOperate entryOperate = getModel();
                    EntryGrid entryGrid = this.getControl("entryentity");
                    selectRows = entryGrid.getSelectRows();
                    // Deleting the rows raises beforeDeleteRow for each, and the save that follows
                    // persists the reduced entry.
                    entryOperate.deleteEntryRows("entryentity", selectRows);
                    invokeSaveOp();

                    IFormView indicatorGroupView = this.getView().getParentView();
                    if (!ObjectUtils.isEmpty(indicatorGroupView)) {
                        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
                        FormShowParameter formShowParameter = getView().getFormShowParameter();
                        //计分方式
                        String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
                        long indicGroupId = indicatorGroupView.getModel().getDataEntity().getLong("id");
                        // Average-weight groups first recompute the group's weights and then the
                        // objects' weights from them; other ways only update the evaluation
                        // objects from the group.
                        if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                            indicatorService.updateIndicatorGroupAvgWeight(indicGroupId);
                            indicatorService.updateObjAvgWeightByGroup(indicGroupId);
                        } else {
                            indicatorService.updateEvalObjByIndicGroupId(indicGroupId);
                        }
                    }

                    getView().invokeOperation("donothing_deleteindicator");
                    String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
                    // For calculation ways other than average weight only this page is refreshed;
                    // average weight changes every general area's weights, so the pages listed in
                    // the parent's cache are refreshed instead.
                    if (!ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                        getView().invokeOperation("refresh");
                        return;
                    }

                    //刷新普通区域页面
                    String resultStr = this.getView().getParentView().getPageCache().get("normareapageids");
                    if (HRStringUtils.isEmpty(resultStr)) {
                        return;
                    }
                    // The parent cache holds the page ids as a JSON array of strings; each view is
                    // refreshed and its actions sent to the client, since it is not this request's
                    // own view.
                    List<String> normAreaPageIds = JSON.parseObject(resultStr, List.class);
                    for (String normAreaPageId : normAreaPageIds) {
                        IFormView normAreaView = getView().getView(normAreaPageId);
                        normAreaView.invokeOperation("refresh");
                        getView().sendFormAction(normAreaView);
                    }
                }
                break;
            case "closeView":
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    // Confirming closes the grandparent view, two levels above this page.
                    getView().getParentView().getParentView().close();
                    getView().sendFormAction(getView().getParentView().getParentView());
                }
                break;
            default:
                break;
        }
    }


    /**
     * Runs before any operation; all are cancelled when the parent view's page cache is empty.
     * Adding and deleting indicators are refused while the group is in a process or distributed,
     * and then the superclass handler is skipped.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        if (ObjectUtils.isEmpty(getParentViewPageCache())) {
            args.setCancel(true);
            return;
        }
        Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        switch (source.getOperateKey()) {
            case "addindicator":
                if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持添加指标。", "GenAreaInstanceEdit_12", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
                break;
            case "deleteindicator":
                if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持删除指标。", "GenAreaInstanceEdit_13", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
                IEntryOperate entryOperate = getModel();
                EntryGrid entryGrid = this.getControl("entryentity");
                // Selected rows are checked until one is found that evaluation objects' indicators
                // reference, which selects the stronger warning text.
                int[] selectRows = entryGrid.getSelectRows();
                boolean flag = false;
                for (int selectRow : selectRows) {
                    DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);
                    if (indicatorService.queryObjIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK, entryentity)) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    this.getView().showConfirm(ResManager.loadKDString("删除后，引用了该分组的制定对象对应的指标也将被删除，确定删除？", "GenAreaInstanceEdit_14", "opmc-epa-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DELETEROW", this));
                    // Deletion is always cancelled here; the confirm dialog's "DELETEROW" callback
                    // performs it in confirmCallBack.
                    args.setCancel(true);
                    break;
                }
                this.getView().showConfirm(ResManager.loadKDString("指标删除后将无法恢复， 确定删除？", "GenAreaInstanceEdit_15", "opmc-epa-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DELETEROW", this));
                args.setCancel(true);
                break;
            default:
                break;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    protected String getIndicatorPageId() {
        return "epa_genareaindicator";
    }

    /**
     * Accepts the "taskId" parameter as a String or a Long, for example "123" becomes 123; an
     * empty parameter gives null.
     */
    @Override
    protected Long getTaskId() {
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }
        long taskIdValue;
        if (taskId instanceof String) {
            taskIdValue = Long.parseLong((String) taskId);
        } else {
            taskIdValue = (Long) taskId;
        }
        return taskIdValue;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A null return means the dialog closed without returning data; otherwise the add
        // operation runs again with the "systeminvoke" variable set, marking it as issued by code.
        if (HRStringUtils.equals(actionId, "addindicator")) {
            if (returnData == null) {
                return;
            }
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke", "true");
            this.getView().invokeOperation("addindicator", operateOption);
        } else if (HRStringUtils.equals(actionId, "refindicator")) {
            if (returnData == null) {
                return;
            }
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke", "true");
        }
    }

}
