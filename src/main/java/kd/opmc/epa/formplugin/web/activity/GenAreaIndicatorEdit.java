/*
 * Drives the dialog for adding, editing or viewing one indicator of a general assessment area. It
 * is opened from a parent view that holds the area's indicator entries, and reads the area
 * configuration through the "confid" show parameter and the calculation way from the parent page
 * cache key "scorecalcway". Loading draws the configured fields, sets defaults, visibility and the
 * progress label. Field changes and F7 selections check the interval score and adjustment bounds.
 * Before save it checks permission, name, totals and bounds, and records in the page cache whether
 * the record is new. After a successful save it writes the area entry, refreshes group-level data
 * and returns the primary key to the parent.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.activitymanage.EevalModeEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService;
import kd.opmc.epa.formplugin.web.activity.extpoint.impl.AreaIndicatorPermissionServiceImpl;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.common.AreaIndicatorUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * @Description 一般区域_指标编辑引入
 */
public class GenAreaIndicatorEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * Page-cache key under which getConfEvalMode keeps the configuration's evaluation mode, so the
     * configuration is queried only while the cached value is still blank.
     */
    public static final String CONF_EVAL_MODE_CACHE = "confEvalModeCache";
    private static final Log LOG = LogFactory.getLog(GenAreaIndicatorEdit.class);
    /**
     * Quantity fields checked for numeric content: in propertyChanged only when evaltype is "20",
     * and on save through NumberValidateUtils.opValidate. The constructor passes this same set to
     * NumberValidateUtils.removeNotValidateField.
     */
    private final Set<String> validateNumberFiled = Sets.newHashSet("qualitytarget", "qualitydare", "qualitybase", "qualityres");


    public GenAreaIndicatorEdit() {
        NumberValidateUtils.removeNotValidateField(validateNumberFiled);
    }

    private static final String MUST_INPUT = "mustinput";
    private static final String[] TEXTS = {"indctrname", "qualitytarget", "unit", "indctrnumber", "indctrsource",
            "customfiled1", "customfiled2"};
    private static final String[] BIGTEXTS = {"evaldesc"};
    private static final String[] MULLINE_TEXTS = {"indctrdesc", "evalcriteria", "remarks", "finishdesc",
            "customfiled3", "customfiled4", "customfiled5"};
    /**
     * Key of the completion-progress container, which afterBindData hides for the average-weight
     * calculation way and shows otherwise.
     */
    private final static String COMPLETEFLEX = "completeflex";

    @Override
    public void registerListener(EventObject e) {
        // Only intervalscore also gets an after-select listener. indctrtype is registered for
        // before-select, but beforeF7Select filters only intervalscore, so the indctrtype list is
        // left as the platform builds it.
        super.registerListener(e);
        BasedataEdit indctrtype = this.getView().getControl("indctrtype");
        indctrtype.addBeforeF7SelectListener(this);
        BasedataEdit interValScore = this.getView().getControl("intervalscore");
        interValScore.addBeforeF7SelectListener(this);
        interValScore.addAfterF7SelectListener(this);
    }


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The extra fields are drawn from the area configuration named by the "confid" show
        // parameter; when that parameter is absent only the base metadata is shown.
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        if (confId == null) {
            return;        }
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        Object evaSumLimitObj = formShowParameter.getCustomParam("evasumlimit");
        String evaSumLimit = "40";
        if (evaSumLimitObj instanceof String) {
            evaSumLimit = (String)evaSumLimitObj;
        }
        // Only the weight-ratio-limit setting draws through drawGenIndicatorField with its extra
        // true flag. Any other value, including the default kept when the parameter is missing or
        // not a String, goes through drawIndicatorField. Both exclude GEN_IGNORE_FIELD.
        if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
            DrawAreaUtils.drawGenIndicatorField(args, conf, AssessTableConfConstants.GEN_IGNORE_FIELD, true);
        }else{
            DrawAreaUtils.drawIndicatorField(args, conf, AssessTableConfConstants.GEN_IGNORE_FIELD);
        }
    }

    /**
     * Returns true when fieldKey is non-empty and equals one of ignores. A blank or null key is
     * never treated as ignored, so afterBindData would still collect it as mandatory.
     */
    private boolean isInIgnore(String[] ignores, String fieldKey) {
        for (String ignore : ignores) {
            if (!HRStringUtils.isEmpty(fieldKey) && HRStringUtils.equals(ignore, fieldKey)) return true;
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // Defaults are applied only when the dialog opens in add mode; edit and view keep the
        // stored values.
        if (status != OperationStatus.ADDNEW) {
            return;
        }
        Long instanceId = (Long) parameter.getCustomParam("instanceid");
        getModel().setValue("instanceid", instanceId);
        // entryseq places the new indicator after those already in the area. With indReqSize 3 it
        // becomes 4, and without the parameter it becomes 1.
        Integer indReqSize = (null == parameter.getCustomParam("indReqSize") ? 0 : (Integer) parameter.getCustomParam("indReqSize"));
        getModel().setValue("entryseq", indReqSize + 1);
        getModel().setValue("evaltype", "10");
        getModel().setValue("evalmode", "10");
        // Runs after evalmode is set, because the interval default depends on the configuration
        // and the current indicator score.
        initInterValScore();
    }

    /**
     * Pre-fills intervalscore with the configuration's evaluation option when the configuration is
     * in interval mode. For SUM and WEIGHT the option must first pass the service check against
     * the score or the score system. For AVG_WEIGHT it is taken unchecked. The configuration's
     * mode is also cached under "evalMode".
     */
    private void initInterValScore() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        if (confId != null) {
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryNormalConfigByPk(confId);
            String evalMode = conf.getString("evalmode");
            if (EevalModeEnum.INTERVAL.getCode().equals(evalMode)) {
                long evalOptionId = conf.getLong("evaloption.id");
                // Read from the parent's page cache, so the parent must have stored "scorecalcway"
                // before opening this dialog; a missing value matches none of the branches and
                // leaves intervalscore empty.
                String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
                if ( ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                    BigDecimal indCtrScore = getModel().getDataEntity(true).getBigDecimal("indctrscore");
                    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                    if (assessActivityApplicationService.isInterValValidOfSUM(indCtrScore, evalOptionId))
                        getModel().setValue("intervalscore", evalOptionId);
                } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                    //加权评分获取评分系统
                    long scoreSystemId = getScoreSystemId();
                    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                    boolean interValValidOfWeight = assessActivityApplicationService.isInterValValidOfWeight(evalOptionId, scoreSystemId);
                    if (interValValidOfWeight) {
                        getModel().setValue("intervalscore", evalOptionId);
                    }
                }else if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)){
                    getModel().setValue("intervalscore", evalOptionId);
                }
                this.getPageCache().put("evalMode", evalMode);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTips();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        // Unlike the other methods, this one reads scorecalcway from this form's show parameter
        // rather than the parent cache. In the average-weight way the weight is locked, because
        // afterDoOperation has the service recompute average weights for the group after each
        // save.
        String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
        if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            getView().setVisible(false, new String[]{COMPLETEFLEX});
            //设置权重不可编辑
            this.getView().setEnable(Boolean.FALSE, new String[]{"weight"});
        } else {
            getView().setVisible(true, new String[]{COMPLETEFLEX});
        }

        // intervalscore is shown only when DrawAreaUtils.showIntervalScore accepts both the
        // configuration's mode and the record's own evalmode. The same test runs again when
        // evalmode changes and before save.
        String evalMode = conf.getString("evalmode");
        String eMode = (String) getModel().getValue("evalmode");
        if (DrawAreaUtils.showIntervalScore(evalMode, eMode)) {
            this.getView().setVisible(true, "intervalscore");
        } else {
            this.getView().setVisible(false, "intervalscore");
        }
        // The configuration's reversepoints flag controls whether the scoreconfap group and its
        // adjustment bounds appear at all.
        boolean isAllowEval = conf.getBoolean("reversepoints");
        getView().setVisible(isAllowEval, "scoreconfap");
        if (isAllowEval) {
            // With the normal adjust type the bounds are copied from the configuration's
            // lowerscore and upperscore and locked. Otherwise the user must fill them, and
            // checkLowerScoreValue and checkUpperScoreValue validate them when the type is CUSTOM.
            if (HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
                this.getModel().setValue("minevalscore", conf.getBigDecimal("lowerscore"));
                this.getModel().setValue("maxevalscore", conf.getBigDecimal("upperscore"));
                this.getView().setEnable(Boolean.FALSE, new String[]{"minevalscore", "maxevalscore"});
            } else {
                DecimalEdit minevalscore = (DecimalEdit)this.getControl("minevalscore");
                minevalscore.setMustInput(true);
                DecimalEdit maxevalscore = (DecimalEdit)this.getControl("maxevalscore");
                maxevalscore.setMustInput(true);
            }
            // Both bound fields receive the same metadata, built from the show parameters by
            // DrawAreaUtils.getPcScItemMap.
            getView().updateControlMetadata("minevalscore", DrawAreaUtils.getPcScItemMap(formShowParameter));
            getView().updateControlMetadata("maxevalscore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        }

        boolean allowEval = conf.getBoolean("isalloweval");
        // When the configuration disallows evaluation, evalmode is forced to MARK and locked. The
        // containsKey guard skips this on entity types that have no evalmode property.
        if (!allowEval && getModel().getDataEntityType().getProperties().containsKey("evalmode")) {
            getModel().setValue("evalmode", EvalModeEnum.MARK.getCode());
            getView().setEnable(Boolean.FALSE, "evalmode");
        }
        // Clears the changed flag after the programmatic setValue calls above, so those defaults
        // are not counted as unsaved user edits.
        getModel().setDataChanged(false);
        setTitleText(formShowParameter.getStatus(), conf);
        setLableOfCompleteProgersss();

        // Collects the keys of configured area fields flagged ismustinput, excluding
        // GEN_IGNORE_FIELD. The HashSet drops a key listed twice.
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> mustInputs = new HashSet<>(16);
        for (DynamicObject fieldInfo : entryEntity) {
            LOG.info("GenAreaIndicatorEdit.afterBindData fieldInfo :{}", fieldInfo);
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("GenAreaIndicatorEdit.afterBindData areaField :{}", areaField);
            if (areaField.getBoolean("ismustinput")) {
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("GenAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}", fieldKey, AssessTableConfConstants.GEN_IGNORE_FIELD);
                if (!this.isInIgnore(AssessTableConfConstants.GEN_IGNORE_FIELD, fieldKey)) {
                    mustInputs.add(fieldKey);
                }
            }
        }
        StringBuffer mustInputsb = new StringBuffer();
        for (String must : mustInputs) {
            mustInputsb.append(must).append(",");
        }
        // 去掉末尾逗号，无必填字段时为空串
        String mustInputstr = mustInputsb.length() > 0 ? mustInputsb.substring(0, mustInputsb.length() - 1) : "";
        // Cached as a comma-separated string under "mustinput". For example, {"unit","remarks"}
        // becomes "unit,remarks", in HashSet iteration order; no mandatory fields gives an empty
        // string.
        getPageCache().put("mustinput", mustInputstr);

        LOG.info("GenAreaIndicatorEdit.afterBindData mustInputs : {}", mustInputs);
        // The indctrtype control gets "qan" set to false both at its top level and inside its
        // "item" map.
        Map<String, Object> prop = new HashMap<>(16);
        prop.put("qan", Boolean.FALSE);
        Map<String, Object> editprop = new HashMap<>(16);
        editprop.put("qan", Boolean.FALSE);
        prop.put("item", editprop);
        this.getView().updateControlMetadata("indctrtype", prop);
        // When opened for a referenced indicator, AreaIndicatorUtils fills this form's fields from
        // that indicator, using the fixed area id in genAreaId.
        if (null != formShowParameter.getCustomParam("refIndicatorId")) {
            Long refIndicatorId = (Long) formShowParameter.getCustomParam("refIndicatorId");
            Long genAreaId = 2L;
            AreaIndicatorUtils.initAreaFiledValue(this.getModel(), this.getView(), refIndicatorId, genAreaId);
        }
    }


    /**
     * Builds the text "sum entered / area total" from the parent's entries, minus this form's own
     * value. For example, parent weights 30, 20 and 10, with this record at 10 and an area weight
     * of 100.00, give 60-10=50. stripTrailingZeros plus toPlainString render this as "50/100"
     * rather than "1E+2".
     */
    private void setLableOfCompleteProgersss() {
        //区域定义中已填指标分值之和/区域分值 BigDecimal
        DynamicObjectCollection entryentity = this.getView().getParentView().getModel().getEntryEntity("entryentity");
        String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
        String progress ;
        String tips ;
        BigDecimal currentSum = BigDecimal.ZERO;
        BigDecimal areaWeight = BigDecimal.ZERO;
        // The weighting way sums "weight" against the parent's areaweight; every other way sums
        // "indctrscore" against areascore.
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)){
            currentSum = entryentity.stream().filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
            //当前编辑单分录值去掉
            currentSum=currentSum.subtract((BigDecimal) this.getView().getModel().getValue("weight"));
            areaWeight = (BigDecimal) this.getView().getParentView().getModel().getValue("areaweight");
            progress = currentSum.stripTrailingZeros().toPlainString() + "/" + (areaWeight == null ? "" : areaWeight.stripTrailingZeros().toPlainString());
            tips =ResManager.loadKDString( "区域中已填指标权重之和/区域权重：{0}。","GenAreaIndicatorEdit_3","opmc-epa-formplugin",progress);
        }else{
            currentSum = entryentity.stream().filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
            //当前编辑单分录值去掉
            currentSum=currentSum.subtract((BigDecimal) this.getView().getModel().getValue("indctrscore"));
            areaWeight = (BigDecimal) this.getView().getParentView().getModel().getValue("areascore");
            progress = currentSum.stripTrailingZeros().toPlainString() + "/" + (areaWeight == null ? "" : areaWeight.stripTrailingZeros().toPlainString());
            tips =ResManager.loadKDString( "区域中已填指标分值之和/区域分值：{0}。","GenAreaIndicatorEdit_2","opmc-epa-formplugin",progress);
        }
        // The result is written into the completelable label, whose key differs from the
        // COMPLETEFLEX container toggled in afterBindData.
        Label titleLabel = (Label)this.getControl("completelable");
        titleLabel.setText(tips);
    }

    /**
     * Builds the dialog title from the configuration's areacustname for add, edit and view. Any
     * other status leaves the title empty.
     */
    private void setTitleText(OperationStatus status, DynamicObject conf) {
        String text = "";
        switch (status) {
            case ADDNEW:
                text =ResManager.loadKDString("添加{0}指标","GenAreaIndicatorEdit_4","opmc-epa-formplugin",conf.getString("areacustname"));
                break;
            case EDIT:
                text =ResManager.loadKDString("编辑{0}指标","GenAreaIndicatorEdit_5","opmc-epa-formplugin",conf.getString("areacustname"));
                break;
            case VIEW:
                text =ResManager.loadKDString("查看{0}指标","GenAreaIndicatorEdit_6","opmc-epa-formplugin",conf.getString("areacustname"));
                break;
            default:
        }
        Label titleLabel = (Label)this.getControl("titlelabel");
        titleLabel.setText(text);
    }


    /**
     * Returns the configuration's evaluation mode, querying it once through the "confid" parameter
     * and then serving it from the page cache.
     */
    public String getConfEvalMode() {
        String confEvalModeCache = this.getPageCache().get(CONF_EVAL_MODE_CACHE);

        if (!HRStringUtils.isBlank(confEvalModeCache)) {
            return confEvalModeCache;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        String evalMode = conf.getString("evalmode");
        this.getPageCache().put(CONF_EVAL_MODE_CACHE, evalMode);
        return evalMode;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Bounds are re-checked on every change to either field. A failure only shows a
        // notification and keeps the value; the returned flag is ignored here, and the save
        // repeats the checks and cancels.
        if (HRStringUtils.equals(name, "minevalscore")) {
            this.checkLowerScoreValue();
        } else if (HRStringUtils.equals(name, "maxevalscore")) {
            this.checkUpperScoreValue();
        } else if (validateNumberFiled.contains(name)) {
            String evalType = (String) getModel().getValue("evaltype");
            // The numeric check applies only when evaltype is "20", and empty values are skipped.
            // The notification does not reject the value; the blocking check is opValidate on
            // save.
            if (HRStringUtils.equals(evalType, "20")) {
                String value = (String) getModel().getValue(name);
                if (!ObjectUtils.isEmpty(value)) {
                    if (!DrawAreaUtils.validateNumber(value)) {
                        String displayName = this.getModel().getProperty(name).getDisplayName().getLocaleValue();
                        this.getView().showErrorNotification(ResManager.loadKDString("字段“{0}”：须输入数字。","GenAreaIndicatorEdit_26","opmc-epa-formplugin",displayName));
                    }
                }
            }
        } else if (HRStringUtils.equals(name, "evalmode")) {
            // Changing evalmode re-evaluates intervalscore visibility with the cached
            // configuration mode and clears the option whenever isIntervalScoreValid reports
            // false.
            String evalMode = (String)this.getModel().getValue("evalmode");
            String confEvalMode = getConfEvalMode();
            if (DrawAreaUtils.showIntervalScore(confEvalMode, evalMode)) {
                this.getView().setVisible(true, "intervalscore");
            } else {
                this.getView().setVisible(false, "intervalscore");
            }
            if (!isIntervalScoreValid()) {
                this.getModel().setValue("intervalscore", null);
            }
        } else if(HRStringUtils.equals(name, "indctrscore")){
            // In the SUM way an interval option's validity depends on indctrscore, so any score
            // change clears the selected option and the user must pick again.
            String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
            if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                this.getModel().setValue("intervalscore", null);
            }
        }
    }

    /**
     * True only when confid is present, the configuration is in interval mode, and the
     * configuration's own evaluation option passes the SUM or WEIGHT service check. Every other
     * case, the AVG_WEIGHT way included, gives false. The option currently held in intervalscore
     * is not what is tested.
     */
    public boolean isIntervalScoreValid() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        if (confId != null) {
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryNormalConfigByPk(confId);
            String evalMode = conf.getString("evalmode");
            if (EevalModeEnum.INTERVAL.getCode().equals(evalMode)) {
                long evalOptionId = conf.getLong("evaloption.id");
                String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
                if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                    BigDecimal indCtrScore = getModel().getDataEntity(true).getBigDecimal("indctrscore");
                    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                    if (assessActivityApplicationService.isInterValValidOfSUM(indCtrScore, evalOptionId))
                        return true;
                } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                    long scoreSystemId = getScoreSystemId();
                    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                    boolean interValValidOfWeight = assessActivityApplicationService.isInterValValidOfWeight(evalOptionId, scoreSystemId);
                    if (interValValidOfWeight)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the score system named by the "scoresystem" show parameter; the bound checks read its
     * maxscore.
     */
    private DynamicObject getScoreSystem() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long scoreSystemId = (Long) formShowParameter.getCustomParam("scoresystem");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        return service.queryScoreSystemById(scoreSystemId);
    }

    /**
     * Only for the CUSTOM adjust type, shows the first failing rule and returns true, meaning
     * invalid. For example, with maxscore 100 and lower 10: upper 120 fails the maximum rule,
     * upper 10 fails the greater-than-lower rule, and upper 50 passes.
     */
    private boolean checkUpperScoreValue() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        if (HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue())) {
            BigDecimal maxScore = this.getScoreSystem().getBigDecimal("maxscore");
            this.getScoreSystem().getBigDecimal("minscore");
            BigDecimal lowerScore = this.getView().getModel().getDataEntity().getBigDecimal("minevalscore");
            BigDecimal upperScore = this.getView().getModel().getDataEntity().getBigDecimal("maxevalscore");
            if (HRObjectUtils.isEmpty(upperScore)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“调整分上限”。","GenAreaIndicatorEdit_9","opmc-epa-formplugin"));
                return true;
            } else if (HRObjectUtils.isEmpty(lowerScore)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“调整分下限”。","GenAreaIndicatorEdit_10","opmc-epa-formplugin"));
                return true;
            } else if (upperScore.compareTo(maxScore) > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("“调整分上限”应小于或等于评分分制“基准最高分”。","GenAreaIndicatorEdit_11","opmc-epa-formplugin"));
                return true;
            } else if (upperScore.compareTo(lowerScore) <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("“调整分上限”应大于“调整分下限”。","GenAreaIndicatorEdit_13","opmc-epa-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Same contract as checkUpperScoreValue, with the lower bound's rules. Both bounds must be
     * filled before any range rule is tried.
     */
    private boolean checkLowerScoreValue() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        if (HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue())) {
            BigDecimal maxScore = this.getScoreSystem().getBigDecimal("maxscore");
            this.getScoreSystem().getBigDecimal("minscore");
            BigDecimal lowerScore = this.getView().getModel().getDataEntity().getBigDecimal("minevalscore");
            BigDecimal upperScore = this.getView().getModel().getDataEntity().getBigDecimal("maxevalscore");
            if (HRObjectUtils.isEmpty(upperScore)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“调整分上限”。","GenAreaIndicatorEdit_14","opmc-epa-formplugin"));
                return true;
            } else if (HRObjectUtils.isEmpty(lowerScore)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“调整分下限”。","GenAreaIndicatorEdit_15","opmc-epa-formplugin"));
                return true;
            } else if (maxScore.compareTo(new BigDecimal(0)) > 0 && lowerScore.compareTo(maxScore.negate()) < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("“调整分下限”分值应大于或等于评分分制“基准最高分”的相反数。","GenAreaIndicatorEdit_16","opmc-epa-formplugin"));
                return true;
            } else if (lowerScore.compareTo(upperScore) >= 0) {
                // Equal bounds fail here too. For example, lower 20 with upper 20 is rejected, as
                // in the upper-bound check.
                this.getView().showErrorNotification(ResManager.loadKDString("“调整分下限”应小于“调整分上限”。","GenAreaIndicatorEdit_7","opmc-epa-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * 校验添加修改权限
     */
    protected boolean checkActivityPermission() {
        // The extension point may replace the check. A first result of true skips the permission
        // test entirely. Null, empty, null-first or false results fall through to
        // OpmcPermissionUtils, and a failing test shows the error and returns false.
        AreaIndicatorPermissionService areaIndicatorPermissionService = new AreaIndicatorPermissionServiceImpl();
        HRPluginProxy<AreaIndicatorPermissionService> proxy =
                HRPlugInProxyFactory.create(areaIndicatorPermissionService, AreaIndicatorPermissionService.class,
                        "kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService#"+"skipAreaIndicatorPermission"
                        ,(PluginFilter) null);
        List<Boolean> results = proxy.callReplaceIfPresent(service -> service.skipAreaIndicatorPermission(this.getView()));
        if (results!=null && !results.isEmpty() && results.get(0) != null && results.get(0)){
            return true;
        }
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity",
                "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。","GenAreaIndicatorEdit_12","opmc-epa-formplugin"));
        }
        return isPass;
    }

    /**
     * False only when intervalscore is visible by the same showIntervalScore rule and still empty.
     * The field is refreshed on the view before beforeDoOperation cancels the save.
     */
    private boolean passIntervalScoreWhenSave() {
        String confEvalMode = getConfEvalMode();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String evalMode =dataEntity.getString("evalmode");
        boolean showIntervalScore = DrawAreaUtils.showIntervalScore(confEvalMode, evalMode);
        if (showIntervalScore) {
            Object interValScore = dataEntity.get("intervalscore");
            if (interValScore == null) {
                this.getView().updateView("intervalscore");
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // addflag is recorded before the operation runs, because after a successful save the id is
        // no longer 0. afterDoOperation reads it to choose between adding and updating the area
        // entry.
        long id = this.getModel().getDataEntity().getLong("id");
        if (id == 0) {
            this.getPageCache().put("addflag", "true");
        } else {
            this.getPageCache().put("addflag", "false");
        }
        if (HRStringUtils.equals("save", operateKey)) {
            // Checks run in a fixed order, and each failure cancels and returns, so the user sees
            // one message per attempt until the total checks further down.
            if (!this.checkActivityPermission()) {
                args.setCancel(true);
                return;
            }
            // Editing is refused once any evaluation object referencing this indicator group has
            // started or finished indicator setting, as decided by isProcessOrDistrActevalObj.
            Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
            IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
            if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                this.getView().showErrorNotification(ResManager.loadKDString("存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持编辑指标。","GenAreaIndicatorEdit_17","opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // The parent view holds the area's current indicator entries, which the duplicate-name
            // and total checks read.
            IFormView objGenInstView = (IFormView) this.getView().getParentView();
            DynamicObject dataEntity = (DynamicObject) this.getView().getModel().getDataEntity();
            DynamicObject pDataEntity = (DynamicObject)objGenInstView.getModel().getDataEntity(true);
            if(!passIntervalScoreWhenSave()){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。","GenAreaIndicatorEdit_8","opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // The name is trimmed and written back, so the saved and compared value has no
            // surrounding spaces. A name that is blank after trimming is rejected.
            Long cId = (Long)dataEntity.getLong("id");
            String nameOri = dataEntity.getString("indctrname");
            String name = "";
            if (!HRStringUtils.isEmpty(nameOri)) {
                name = nameOri.trim();
            }
            if (!name.equals(nameOri)) {
                this.getModel().setValue("indctrname", name);
            }
            if (HRStringUtils.isEmpty(name)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“名称”。","GenAreaIndicatorEdit_25","opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // In-memory duplicate check against the parent's entries. A new record (id 0) clashes
            // with any equal name; an existing record skips its own primary key, so re-saving
            // "Sales" on itself passes while another entry named "Sales" fails.
            DynamicObjectCollection entryentity = pDataEntity.getDynamicObjectCollection("entryentity");
            for(DynamicObject dynamicObject : entryentity) {
                if (cId.equals(0L)) {
                    if (name.equals(dynamicObject.getString("indctrname"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持“添加”或“编辑”。","GenAreaIndicatorEdit_24","opmc-epa-formplugin",name));
                        args.setCancel(true);
                        return;
                    }
                } else if (!cId.equals((Long)dynamicObject.getPkValue()) && name.equals(dynamicObject.getString("indctrname"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持“添加”或“编辑”。","GenAreaIndicatorEdit_24","opmc-epa-formplugin",name));
                    args.setCancel(true);
                    return;
                }
            }
            long pId = (Long)pDataEntity.getLong("id");
            // A second duplicate check against the stored indicator area entries of the parent
            // object pId.
            if (indicatorService.checkNameIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK, pId, name)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该“指标”在当前分组的制定对象的指标中已存在，不支持添加/编辑。","GenAreaIndicatorEdit_22","opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
            // The average-weight way returns here and skips the total, numeric and
            // adjustment-bound checks.
            if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                return;
            }
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                this.validateWeight(args);
            } else {
                this.validateScore(args);
            }
            // A numeric failure cancels but does not return, so the bound checks below still run
            // and may add their own notifications.
            if (!NumberValidateUtils.opValidate(this.getView(), this.validateNumberFiled)) {
                args.setCancel(true);
            }

            // The upper bound is checked first. The lower bound is checked only if the upper one
            // passed, so at most one bound message appears per save.
            if (checkUpperScoreValue()) {
                args.setCancel(true);
                return;
            }

            if (checkLowerScoreValue()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 保存，同步更新主单
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // A missing operation result is treated as a failed save, and nothing is synchronised.
        boolean isSuccess = ObjectUtils.isEmpty(args.getOperationResult()) ? false : args.getOperationResult().isSuccess();
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        String addflag = this.getPageCache().get("addflag");
        if (isSuccess && "save".equals(operateKey)) {
            IFormView genInstView = (IFormView) this.getView().getParentView();
            if (ObjectUtils.isEmpty(genInstView)) {
                return;
            }
            // addflag comes from beforeDoOperation; "true" adds a new area entry under the parent
            // object id, and anything else updates the existing one.
            if ("true".equals(addflag)) {
                long pId = genInstView.getModel().getDataEntity().getLong("id");
                indicatorService.addObjIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK, pId,
                        this.getModel().getDataEntity());
            } else {
                indicatorService.updateObjIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK,
                        this.getModel().getDataEntity());
            }

            String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
            // The parent's parent is the indicator group view. In the average-weight way the
            // group's average weight and then the objects' weights are recomputed; without that
            // view the method returns before returnDataToParent, so no key is passed back.
            if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                IFormView indicatorGroupView = (IFormView) genInstView.getParentView();
                if (ObjectUtils.isEmpty(indicatorGroupView)) {
                    return;
                }
                long indicGroupId = indicatorGroupView.getModel().getDataEntity().getLong("id");
                indicatorService.updateIndicatorGroupAvgWeight(indicGroupId);
                indicatorService.updateObjAvgWeightByGroup(indicGroupId);
            } else {
                // Other ways refresh the group's evaluation objects only when the group view
                // exists, and the key is returned either way.
                IFormView indicatorGroupView = (IFormView) genInstView.getParentView();
                if (!ObjectUtils.isEmpty(indicatorGroupView)) {
                    long indicGroupId = indicatorGroupView.getModel().getDataEntity().getLong("id");
                    indicatorService.updateEvalObjByIndicGroupId(indicGroupId);
                }
            }

            // Hands the saved primary key back to the parent view's close callback.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    /**
     * 计分法校验
     *
     * @param args
     */
    private void validateScore(BeforeDoOperationEventArgs args) {
        // 展开生成规则生成页面cache评分分制总分maxScoreOfSystem
        String maxScoreOfSystemStr = this.getView().getParentView().getPageCache().get("maxScoreOfSystem");
        // The ceiling comes from the parent cache key "maxScoreOfSystem", which must hold a number
        // string.
        BigDecimal maxScoreOfSystem = new BigDecimal(maxScoreOfSystemStr);
        BigDecimal areaScore = (BigDecimal) this.getView().getParentView().getModel().getValue("areascore");
        DynamicObjectCollection indicatorEntry = this.getView().getParentView().getModel().getEntryEntity("entryentity");
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // The sum excludes this record by primary key, so an edited score is not counted twice.
        BigDecimal currentSum = indicatorEntry.stream().filter(Objects::nonNull)
                .filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal indicatorScore = (BigDecimal) this.getModel().getValue("indctrscore");
        if (areaScore == null) {
            validateMaxScoreSystem(args, maxScoreOfSystem, currentSum, indicatorScore);
        } else {
            // For example, other scores 20+15=35 with this score 20 give 55. Against an area score
            // of 50 this cancels; against 60 it goes on to the system maximum check, say 100.
            if (currentSum.add(indicatorScore).compareTo(areaScore) > 0) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("指标分值之和已超过区域分值，请重新设置。","GenAreaIndicatorEdit_1","opmc-epa-formplugin"));
            } else {
                validateMaxScoreSystem(args, maxScoreOfSystem, currentSum, indicatorScore);
            }
        }
        // The negative-score check runs after the totals, so one save can raise two notifications.
        if (indicatorScore.compareTo(new BigDecimal(0)) < 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("“分值”应大于或等于0。","GenAreaIndicatorEdit_21","opmc-epa-formplugin"));
        }
    }

    /**
     * 权重法校验
     *
     * @param args
     */
    private void validateWeight(BeforeDoOperationEventArgs args) {

        BigDecimal allWeight = new BigDecimal(100);
        BigDecimal areaWeight = (BigDecimal) this.getView().getParentView().getModel().getValue("areaweight");
        DynamicObjectCollection indicatorEntry = this.getView().getParentView().getModel().getEntryEntity("entryentity");
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // As in validateScore, the record's own weight is excluded by primary key before adding
        // the current value.
        BigDecimal currentSum = indicatorEntry.stream().filter(Objects::nonNull)
                .filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal indicatorWeight = (BigDecimal) this.getModel().getValue("weight");
        // isIndWeightCtrl selects the 100% per-area rule in validateMaxWeight and also disables
        // the area-weight cap below.
        boolean isIndWeightCtrl = (Boolean)this.getView().getFormShowParameter().getCustomParam("isIndWeightCtrl");
        if (areaWeight == null) {
            validateMaxWeight(args, allWeight, currentSum, indicatorWeight, isIndWeightCtrl);
        } else {
            // For example, other weights 40+30=70 with this weight 20 give 90. With an area weight
            // of 80 and no per-indicator control this cancels; with control on, only
            // validateMaxWeight applies.
            if (!isIndWeightCtrl && currentSum.add(indicatorWeight).compareTo(areaWeight) > 0) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("区域中指标“权重”之和须小于或等于区域“权重”，请重新设置。","GenAreaIndicatorEdit_27","opmc-epa-formplugin"));
            } else {
                validateMaxWeight(args, allWeight, currentSum, indicatorWeight, isIndWeightCtrl);
            }
        }
        if (indicatorWeight.compareTo(new BigDecimal(0)) < 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("“权重”应大于或等于0。","GenAreaIndicatorEdit_20","opmc-epa-formplugin"));
        }
    }

    /**
     * 记分法校验评分分制总分值
     *
     * @param args
     * @param maxScoreOfSystem
     * @param currentSum
     * @param indicatorScore
     */
    private void validateMaxScoreSystem(BeforeDoOperationEventArgs args, BigDecimal maxScoreOfSystem, BigDecimal currentSum, BigDecimal indicatorScore) {
        // Cancels when the other scores plus this one exceed the score system's maximum; for
        // example, 90+15=105 over 100 cancels.
        if (currentSum.add(indicatorScore).compareTo(maxScoreOfSystem) > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("指标分值之和已超过分制最高基准分：{0}。","GenAreaIndicatorEdit_19","opmc-epa-formplugin",maxScoreOfSystem));
        }
    }

    /**
     * 权重法校验指标权重之和上限
     *
     * @param args
     * @param maxWeight
     * @param currentSum
     * @param indicatorWeight
     */
    private void validateMaxWeight(BeforeDoOperationEventArgs args, BigDecimal maxWeight, BigDecimal currentSum, BigDecimal indicatorWeight, boolean isIndWeightCtrl) {
        // Parameters that are missing or of the wrong type keep the defaults: no ratio-limit
        // setting, a 100 ceiling and zero decimals.
        Object evaSumLimitObj = this.getView().getFormShowParameter().getCustomParam("evasumlimit");
        Object limitMaxRatioObj = this.getView().getFormShowParameter().getCustomParam("limitmaxratio");
        Object numAccuracyObj = this.getView().getFormShowParameter().getCustomParam("numaccuracy");
        String evaSumLimit = "";
        BigDecimal limitMaxRatioBD = new BigDecimal(100);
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
            numAccuracy= (Integer)numAccuracyObj;
        }
        // Under the ratio limit an excess over limitmaxratio only shows a notification and does
        // not cancel the save.
        if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)){
            // 判断是否配置权重权重限制最高比例
            if (currentSum.add(indicatorWeight).compareTo(limitMaxRatioBD) > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("指标权重之和已超过“评估表单制定权重限制最高比例”{0}","GenAreaIndicatorEdit_0","opmc-epa-formplugin",limitMaxRatioBD.setScale(numAccuracy, RoundingMode.HALF_UP)));
            }
        }
        // With per-indicator weight control the ceiling is always 100. For example, 60+45=105
        // cancels. Without control, maxWeight applies only when no ratio limit is configured.
        if (isIndWeightCtrl){
            //判断区域中指标权重之和是否超过100%
            if (currentSum.add(indicatorWeight).compareTo(new BigDecimal(100)) > 0) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("区域中指标权重之和已超过100%，请重新设置。","GenAreaIndicatorEdit_28","opmc-epa-formplugin"));
            }
        }else{
            if (!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
                if (currentSum.add(indicatorWeight).compareTo(maxWeight) > 0) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("表单中所有指标“权重”之和已超过100%。","GenAreaIndicatorEdit_18","opmc-epa-formplugin"));
                }
            }
        }


    }

    /***************************************************填写说明****************************************************/

    private void initTips() {
        setTips("iseditable");
    }

    /**
     * Asks the service for tip text for the "epa_genareaindicator" form, the given key and the
     * current data. A non-blank result is set as a text tip on the control with that same key.
     */
    private void setTips(String key) {//item中指定一个字段
        DynamicObject dy = getModel().getDataEntity();
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        String tipContent = service.getTips("epa_genareaindicator", key, dy);
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata(key, props);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only intervalscore gets a filter; other fields, indctrtype included, open their F7 list
        // unchanged.
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "intervalscore":
                setBeforeF7FilterOfIntervalScore(evt);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Control source = (Control)afterF7SelectEvent.getSource();
        String key = source.getKey();
        switch (key) {
            case "intervalscore":
                interValAfterF7Selected(afterF7SelectEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Re-checks the option just picked, since the F7 filter restricts only by score system. An
     * invalid option is cleared with a notification. Ways other than SUM and WEIGHT accept any
     * pick, and no selected row means no action.
     */
    private void interValAfterF7Selected(AfterF7SelectEvent afterF7SelectEvent) {
        if (afterF7SelectEvent.getListSelectedRow() == null){
            return;
        }
        Long interValScoreId = (Long)afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue();
        String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            BigDecimal indCtrScore = getModel().getDataEntity(true).getBigDecimal("indctrscore");
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            if (!assessActivityApplicationService.isInterValValidOfSUM(indCtrScore, interValScoreId)) {
                getModel().setValue("intervalscore", null);
                this.getView().showErrorNotification(ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。","GenAreaIndicatorEdit_29","opmc-epa-formplugin"));
                return;
            }
        }else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            //加权评分获取评分系统
            long scoreSystemId = getScoreSystemId();
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            boolean interValValidOfWeight = assessActivityApplicationService.isInterValValidOfWeight(interValScoreId, scoreSystemId);
            if (!interValValidOfWeight) {
                getModel().setValue("intervalscore", null);
                this.getView().showErrorNotification(ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。","GenAreaIndicatorEdit_29","opmc-epa-formplugin"));
                return;
            }
        }
    }

    /**
     * Limits the F7 list to the interval options the service returns for the resolved score
     * system. A null service result becomes an empty id list, so the list shows nothing.
     */
    private void setBeforeF7FilterOfIntervalScore(BeforeF7SelectEvent evt) {
        //加权评分获取评分系统
        long scoreSystemId = getScoreSystemId();
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        List<Long> scoreintervalIdList = (indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId)==null ? new ArrayList<>(10) : indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId));
        QFilter intervalFilter = new QFilter("id", "in", scoreintervalIdList);
        List<QFilter> customQFilters =(evt.getCustomQFilters()==null?new ArrayList<>(10) : evt.getCustomQFilters() );
        customQFilters.add(intervalFilter);
    }

    /**
     * WEIGHT and AVG_WEIGHT take the score system from the area configuration. Other ways follow
     * the indicator group to its activity's assessment form and read that form's score system.
     */
    private long getScoreSystemId() {
        String  scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
        long scoreSystemId = 0 ;
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long confId = (Long) formShowParameter.getCustomParam("confid");
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryNormalConfigByPk(confId);
            if (conf != null) {
                scoreSystemId = conf.getLong("scoresystem.id");
            }
        } else {
            Long indicatorGroup = (Long)this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
            List<Long> indicatorIdList = new ArrayList<>(10);
            indicatorIdList.add(indicatorGroup);
            QFilter filter = new QFilter("id", "in", indicatorIdList);
            // Only activity.assessform.id is selected for the group, and the first match is used.
            DynamicObject[] indGroupDys = new IndicatorGroupEntityService().query("activity.assessform.id", new QFilter[]{filter});
            if (indGroupDys != null && indGroupDys.length > 0 ) {
                DynamicObject indGroupDy = indGroupDys[0];
                if ( indGroupDy != null ) {
                    long assessFormId = indGroupDy.getLong("activity.assessform.id");
                    HRBaseServiceHelper assessformHelper = new HRBaseServiceHelper("epa_assessform");
                    String selectProps = "id,scoresystem.id";
                    QFilter formFilter = new QFilter("id", "=", assessFormId);
                    DynamicObject assessFormDy = assessformHelper.queryOne(selectProps,new QFilter[]{formFilter});
                    if (assessFormDy != null) {
                        scoreSystemId = assessFormDy.getLong("scoresystem.id");
                    }
                }
            }
        }
        // Returns 0 when no configuration, group or assessment form is found. Callers pass that 0
        // on to the service checks and the F7 filter unchanged.
        return scoreSystemId ;
    }


    private DynamicObject getIndicatorGroupDetails(Long indicatorGroupId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("epa_indicatorgroup"); //元数据ID--->编号
        DynamicObject dyn = hrBaseServiceHelper.queryOne(indicatorGroupId);
        return dyn;
    }

    /**
     * 返回长编码 编码
     *
     * @param id
     * @return
     */
    private String[] getObjectDetails(Long id, String entityType, String longNumberField, String numberField) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType); //元数据ID--->编号
        DynamicObject dyn = hrBaseServiceHelper.queryOne(id);
        return new String[]{dyn.getString(longNumberField), dyn.getString(numberField)};
    }

    /**
     * 使用过滤条件控制 待选目标跟原来选中的对象相同，添加本身以及所有下级
     *
     * @param e
     * @param number
     * @param longNumbers
     */
    private void applyFilter(BeforeF7SelectEvent e, String number, List<String> longNumbers) {
        QFilter qFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);
        longNumbers.forEach(data -> {
            if (!HRStringUtils.equalsIgnoreCase(data, number)) {
                QFilter qFilter11 = new QFilter("orgentryentity.orgbasedata.structnumber", "=", data);
                qFilter11.and(new QFilter("orgentryentity.iscontainlower","=", "1"));
                qFilter.or(qFilter11);
            }
        });
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(qFilter);

    }

}
