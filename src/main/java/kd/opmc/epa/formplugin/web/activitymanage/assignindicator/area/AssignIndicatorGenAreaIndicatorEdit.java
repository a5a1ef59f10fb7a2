/*
 * Edit form for adding, editing or viewing one indicator of a general assessment area; it runs
 * inside a parent view that holds the area's indicator rows and page-cache values such as
 * "scorecalcway". Before binding, loadCustomControlMetas draws the dynamic indicator fields from
 * the area configuration found by the "confid" show parameter. After binding, afterBindData sets
 * visibility, required flags, title, progress text and adjustment-score bounds from that
 * configuration and the parent's score calculation way. Field changes run range checks, numeric
 * checks or clear the interval score option. Saving runs a chain of checks in beforeDoOperation
 * that cancels on failure. After a successful save, afterDoOperation recomputes weights or scores,
 * saves the grandparent view and returns the primary key to the parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.EevalModeEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.common.AreaIndicatorUtils;

/**
 * 为通用区域分配指标的编辑插件
 **/
public class AssignIndicatorGenAreaIndicatorEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * Field initializers run before the constructor body, so validateNumberFiled is already filled
     * when it is handed to NumberValidateUtils.removeNotValidateField here.
     */
    public AssignIndicatorGenAreaIndicatorEdit(){
        NumberValidateUtils.removeNotValidateField(validateNumberFiled);
    }
    private static final Log LOG = LogFactory.getLog(AssignIndicatorGenAreaIndicatorEdit.class);

    /**
     * Keys of text fields that must hold numbers when evaltype is "20". propertyChanged checks
     * them one at a time, and the save path checks them all again through
     * NumberValidateUtils.opValidate.
     */
    private final Set<String> validateNumberFiled = Sets.newHashSet("qualitytarget", "qualitydare", "qualitybase", "qualityres");
    /**
     * Page-cache key for the comma-joined list of required field keys that afterBindData builds
     * from the configuration rows.
     */
    private static final String MUST_INPUT = "mustinput";
    /**
     * Key of the completion-progress control; afterBindData hides it under the average-weight
     * calculation way and shows it otherwise.
     */
    private static final String COMPLETEFLEX = "completeflex";
    private static final String[] TEXTS = {"indctrname", "qualitytarget", "unit", "indctrnumber", "indctrsource", "customfiled1", "customfiled2"};
    private static final String[] BIGTEXTS = {"evaldesc"};
    private static final String[] MULLINE_TEXTS = {"indctrdesc", "evalcriteria", "remarks", "finishdesc", "customfiled3", "customfiled4", "customfiled5"};
    /**
     * Page-cache key under which getConfEvalMode keeps the configuration's evalmode, so later
     * field changes and the save check can reuse it without querying the configuration again.
     */
    public static final String CONF_EVAL_MODE_CACHEKEY = "CONF_EVAL_MODE_CACHEKEY";


    /**
     * Draws the configurable indicator fields before data binding. The evasumlimit parameter
     * defaults to the weight-ratio-limit value and is replaced only when it is passed as a String.
     * The weight-ratio-limit case uses drawGenIndicatorField with a trailing true; any other limit
     * uses drawIndicatorField. With no fieldEntryEvaDtoList, the fields listed in GEN_IGNORE_FIELD
     * are left out. With a non-empty list, an empty ignore array, NORM_INDCTR_AREA_PK and the list
     * itself decide the fields instead.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ( List<ContentFieldEntryEvaDto>)formShowParameter.getCustomParam("fieldEntryEvaDtoList");
        Object evaSumLimitObj  = formShowParameter.getCustomParam("evasumlimit");
        // The default applies both when the parameter is missing and when it has another type,
        // such as a number.
        String evaSumLimit = EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue();
        if (evaSumLimitObj instanceof String) {
            evaSumLimit = (String)evaSumLimitObj;
        }
        if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
            if (ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
                DrawAreaUtils.drawGenIndicatorField(args, conf, AssessTableConfConstants.GEN_IGNORE_FIELD, true);
            } else {
                DrawAreaUtils.drawGenIndicatorField(args, conf, new String[0], AssessRuleConstants.NORM_INDCTR_AREA_PK, fieldEntryEvaDtos, true);
            }
        } else {
            if (ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
                DrawAreaUtils.drawIndicatorField(args, conf, AssessTableConfConstants.GEN_IGNORE_FIELD);
            } else {
                DrawAreaUtils.drawIndicatorField(args, conf, new String[0], AssessRuleConstants.NORM_INDCTR_AREA_PK, fieldEntryEvaDtos);
            }
        }
    }

    /**
     * Returns true only when fieldKey is non-empty and equal to one of the entries. For ignores
     * {"a","b"}, "b" gives true and "c" gives false; null or "" always gives false, even if the
     * array holds an empty entry.
     */
    private boolean isInIgnore(String[] ignores, String fieldKey) {
        for (String str : ignores) {
            if (!HRStringUtils.isEmpty(fieldKey) && HRStringUtils.equals(str, fieldKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills defaults only for a new indicator. Edit and view status return before any value is
     * set, so stored values are never overwritten here.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        if (status != OperationStatus.ADDNEW) {
            return;
        }
        this.getModel().setValue("instanceid", parameter.getCustomParam("instanceid"));
        // A missing indReqSize counts as 0. The new row's entryseq is therefore the existing count
        // plus one: no parameter gives 1, and indReqSize 3 gives 4.
        Integer indReqSize = null == parameter.getCustomParam("indReqSize") ? 0 : (Integer) parameter.getCustomParam("indReqSize");
        this.getModel().setValue("entryseq", indReqSize + 1);
        this.getModel().setValue("evaltype", "10");
        initInterValScore();
    }

    /**
     * 评估方式为区间评分时，若配置的评分选项符合当前分值或分制，则默认带出该评分选项
     */
    private void initInterValScore() {
        // Preselects the configured evaluation option on a new indicator. With no confid, a
        // configuration whose evalmode is not INTERVAL, or a calculation way other than SUM or
        // WEIGHT, intervalscore is left empty.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        if (confId != null) {
            //获取区域配置
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryNormalConfigByPk(confId);
            //评估方式
            String evalMode = conf.getString("evalmode");
            if (EevalModeEnum.INTERVAL.getCode().equals(evalMode)) {
                //评分选项id
                long evalOptionId = conf.getLong("evaloption.id");
                // scorecalcway comes from the parent view's page cache, so the parent must put it
                // there before opening this form; a null value matches neither branch.
                String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
                // Under SUM the option is checked against the indicator's own score. Under WEIGHT
                // it is checked against the score system chosen by getScoreSystemId.
                if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                    BigDecimal indCtrScore = this.getModel().getDataEntity(true).getBigDecimal("indctrscore");
                    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                    if (assessActivityApplicationService.isInterValValidOfSUM(indCtrScore, evalOptionId)) {
                        this.getModel().setValue("intervalscore", evalOptionId);
                    }
                } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                    long scoreSystemId = getScoreSystemId();
                    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                    boolean interValValidOfWeight = assessActivityApplicationService.isInterValValidOfWeight(evalOptionId, scoreSystemId);
                    if (interValValidOfWeight) {
                        this.getModel().setValue("intervalscore", evalOptionId);
                    }
                }

            }
        }
    }

    /**
     * Runs after the model is bound. It first sets tips and required flags, then applies
     * visibility rules driven by the configuration and by the parent's scorecalcway, then fills
     * adjustment-score bounds, builds the required-field list and applies reference-indicator
     * values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTips();
        initMustInputField();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);

        String evalMode = conf.getString("evalmode");
        String eMode = (String)this.getModel().getValue("evalmode");
        // 平均权重时隐藏完成进度和评分选项，并禁用权重
        String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
        // Under average weight, the weight is recomputed by averageIndicatorWeight after save in
        // afterDoOperation, so the weight is locked and the progress and option controls are
        // hidden.
        if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            this.getView().setVisible(false, new String[]{COMPLETEFLEX});
            this.getView().setVisible(false, new String[]{"intervalscore"});
            this.getView().setEnable(false, new String[]{"weight"});
        } else {
            this.getView().setVisible(true, new String[]{COMPLETEFLEX});
        }
        // This decision runs after the average-weight branch, so it sets the final visibility of
        // intervalscore from the configured and the entity's evaluation modes, whichever branch
        // ran above.
        if(DrawAreaUtils.showIntervalScore(evalMode,eMode)){
            this.getView().setVisible(true, new String[]{"intervalscore"});
        }else{
            this.getView().setVisible(false, new String[]{"intervalscore"});
        }
        setTitleText(conf);
        setLableOfCompleteProgersss();

        //是否允许设置调整分：获取调整分范围上下限
        boolean isAllowEval = conf.getBoolean("reversepoints");
        this.getView().setVisible(isAllowEval, "scoreconfap");

        // With the NORMAL adjust type, the bounds are copied from the configuration's lowerscore
        // and upperscore and locked. With any other type, the user enters both bounds, and
        // checkUpperScoreValue and checkLowerScoreValue validate them on change and on save.
        if (isAllowEval) {
            //分值调整方式
            if (HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
                //调整分上限/下限：普通读
                this.getModel().setValue("minevalscore", conf.getBigDecimal("lowerscore"));
                this.getModel().setValue("maxevalscore", conf.getBigDecimal("upperscore"));
                this.getView().setEnable(Boolean.FALSE, "minevalscore", "maxevalscore");
            } else {
                //自定义: 改成必填
                DecimalEdit minevalscore = this.getControl("minevalscore");
                // Only the required flag is set here; the emptiness checks that block a save are
                // in checkUpperScoreValue and checkLowerScoreValue.
                minevalscore.setMustInput(true);
                DecimalEdit maxevalscore = this.getControl("maxevalscore");
                maxevalscore.setMustInput(true);
            }
        }
        // When the configuration disallows evaluation, evalmode is forced to MARK and locked. The
        // property check keeps forms whose entity has no evalmode field from failing on setValue.
        boolean allowEval = conf.getBoolean("isalloweval");
        if(!allowEval){
            if(this.getModel().getDataEntityType().getProperties().containsKey("evalmode")){
                this.getModel().setValue("evalmode", EvalModeEnum.MARK.getCode());
                this.getView().setEnable(Boolean.FALSE, "evalmode");
            }
        }
        // Clears the changed flag set by the programmatic setValue calls above, so the bound
        // defaults alone do not count as user edits.
        this.getModel().setDataChanged(false);
        // 从目标制定进入时指标名称不可编辑
        String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
        // When opened from target formulation, the name is locked. setTitleText also fixes the
        // title to the edit form for the same source.
        if("epa_tobetargetformulate".equals(from)){
            this.getView().setEnable(false, new String[]{"indctrname"});
        }
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = (List<ContentFieldEntryEvaDto>)formShowParameter.getCustomParam("fieldEntryEvaDtoList");
        // A non-empty fieldEntryEvaDtoList is the same condition that made loadCustomControlMetas
        // draw fields from the list, and here it hides the iseditable field.
        if (!ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
            //目标制定页面隐藏指标可编辑字段
            this.getView().setVisible(false, new String[]{"iseditable"});
        }

        // Every configuration row is read, and its areafield reference must be present, because
        // ismustinput is read from it directly.
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");

        Set<String> mustInputs = new HashSet<>(16);
        // Collects required field keys from rows whose area field is marked required, leaving out
        // GEN_IGNORE_FIELD keys; the set drops duplicates.
        for(DynamicObject fieldInfo : entryEntity){
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("AssignIndicatorGenAreaIndicatorEdit.afterBindData areaField :{}" , areaField);
            if(areaField.getBoolean("ismustinput")){
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("AssignIndicatorGenAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}",fieldKey, AssessTableConfConstants.GEN_IGNORE_FIELD);
                if(!isInIgnore(AssessTableConfConstants.GEN_IGNORE_FIELD, fieldKey)){
                    mustInputs.add(fieldKey);
                }
            }
        }
        // Joins the keys with commas and trims the trailing one, for example {"a","b"} becomes
        // "a,b" (HashSet order is not fixed). An empty set is stored as "".
        StringBuffer mustInputsb = new StringBuffer();
        for(String must : mustInputs){
            mustInputsb.append(must);
            mustInputsb.append(",");
        }
        String mustInputstr = mustInputsb.length() == 0 ? "" : mustInputsb.substring(0,mustInputsb.length()-1);
        this.getPageCache().put(MUST_INPUT, mustInputstr);
        // Precision is applied after the values above are set; setControlScale only changes
        // control metadata, not stored values.
        setControlScale();
        LOG.info("AssignIndicatorGenAreaIndicatorEdit.afterBindData mustInputs : {}", mustInputs);

        // Sets the control property "qan" to false both at the top level and inside the nested
        // "item" map of indctrtype.
        Map<String, Object> prop = new HashMap<>(16);
        prop.put("qan", Boolean.FALSE);
        Map<String, Object> editprop = new HashMap<>(16);
        editprop.put("qan", Boolean.FALSE);
        prop.put("item", editprop);
        this.getView().updateControlMetadata("indctrtype", prop);

        // When a reference indicator id is passed, its values are copied into this form's fields
        // by AreaIndicatorUtils, using the fixed general-area id below.
        if(null != formShowParameter.getCustomParam("refIndicatorId")){
            Long refIndicatorId = (Long) formShowParameter.getCustomParam("refIndicatorId");
            Long genAreaId = 2L;
            AreaIndicatorUtils.initAreaFiledValue(this.getModel(), this.getView(), refIndicatorId, genAreaId);
        }

    }

    /**
     * Writes "accumulated/total" progress text into completelable from the parent view's indicator
     * rows. The current form's value is subtracted so that the figure leaves out the indicator
     * being edited. Under WEIGHT, weights are summed against areaweight; under any other way,
     * indctrscore values are summed against areascore.
     */
    private void setLableOfCompleteProgersss(){
        DynamicObjectCollection entryentity = this.getView().getParentView().getModel().getEntryEntity("entryentity");

        String  scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
        BigDecimal currentSum = BigDecimal.ZERO, areaWeight = BigDecimal.ZERO;
        String tips;
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            // Example: parent rows weigh 30, 20 and 50, this form edits the row with 20, and
            // areaweight is 100. The sum is 100, minus 20 gives 80, and the text shows 80/100.
            currentSum = entryentity.stream()
                    .filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal("weight"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            currentSum = currentSum.subtract((BigDecimal)this.getView().getModel().getValue("weight"));
            // 区域总权重
            areaWeight = (BigDecimal)this.getView().getParentView().getModel().getValue("areaweight");
            // stripTrailingZeros plus toPlainString print 80.00 as "80" and 100.00 as "100"
            // instead of "1E+2".
            String progress = currentSum.stripTrailingZeros().toPlainString() + "/" + areaWeight.stripTrailingZeros().toPlainString();
            tips = ResManager.loadKDString("“{0}”显示区域累计权重/区域总权重，不含当前新增或编辑的指标。", "AssignIndicatorGenAreaIndicatorEdit_5", "opmc-epa-formplugin", progress);
        } else {
            currentSum = entryentity.stream()
                    .filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal("indctrscore"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            currentSum = currentSum.subtract((BigDecimal)this.getView().getModel().getValue("indctrscore"));
            // 区域总分值
            areaWeight = (BigDecimal)this.getView().getParentView().getModel().getValue("areascore");
            String progress = currentSum.stripTrailingZeros().toPlainString() + "/" + areaWeight.stripTrailingZeros().toPlainString();
            tips = ResManager.loadKDString("“{0}”区域累计分值/区域总分值，不含当前新增或编辑的指标。", "AssignIndicatorGenAreaIndicatorEdit_4", "opmc-epa-formplugin", progress);
        }
        Label titleLabel = this.getControl("completelable");
        titleLabel.setText(tips);
    }

    /**
     * 控件的动态精度
     */
    private void setControlScale(){
        // Gives the four decimal controls the same precision map from
        // DrawAreaUtils.getPcScItemMap, built from the show parameter. The map is rebuilt for
        // every control.
        this.getView().updateControlMetadata("areascore", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));
        this.getView().updateControlMetadata("maxevalscore", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));
        this.getView().updateControlMetadata("minevalscore", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));
        this.getView().updateControlMetadata("weight", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));

    }

    /**
     * 标题区别新增和编辑
     * @param conf
     */
    private void setTitleText(DynamicObject conf){
        // Chooses the title from the form status: the edit title by default, the add title for
        // ADDNEW, and the view title for VIEW. cusName is the configuration's areacustname.
        String cusName = conf.getString("areacustname");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String title  =  ResManager.loadKDString("编辑{0}指标","AssignIndicatorAreaInstanceEdit_5", "opmc-epa-formplugin", cusName);
        if(HRObjectUtils.equals(status, OperationStatus.ADDNEW)){
            title  =  ResManager.loadKDString("添加{0}指标","AssignIndicatorAreaInstanceEdit_6", "opmc-epa-formplugin", cusName);
        }
        else if(HRObjectUtils.equals(status, OperationStatus.VIEW)){
            title  =  ResManager.loadKDString("查看{0}指标","AssignIndicatorAreaInstanceEdit_8", "opmc-epa-formplugin", cusName);
        }
        // 从目标制定进入时标题固定为编辑
        String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
        // Checked last, so the target-formulation source forces the edit title even when the
        // status is ADDNEW or VIEW.
        if("epa_tobetargetformulate".equals(from)){
            title  =  ResManager.loadKDString("编辑{0}指标","AssignIndicatorAreaInstanceEdit_5", "opmc-epa-formplugin", cusName);
        }
        Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(title);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String name = e.getProperty().getName();
        // Dispatches on the changed field. The boolean results of the two bound checks are ignored
        // here, so a failed check only shows a notification and leaves the value in place; save
        // runs the same checks again and cancels.
        if (HRStringUtils.equals(name, "minevalscore"))
        {
            checkLowerScoreValue();
        }
        else if (HRStringUtils.equals(name, "maxevalscore"))
        {
            checkUpperScoreValue();
        }else if(validateNumberFiled.contains(name)){
            // Numeric validation applies only when evaltype is "20". An empty value passes, and a
            // non-numeric value is reported by the field's display name but not cleared.
            String evalType = (String)this.getModel().getValue("evaltype");
            if(HRStringUtils.equals(evalType,"20")){
                String value = (String)this.getModel().getValue(name);
                if(!ObjectUtils.isEmpty(value) && !DrawAreaUtils.validateNumber(value)){
                    String displayName = this.getModel().getProperty(name).getDisplayName().getLocaleValue();
                    this.getView().showErrorNotification(ResManager.loadKDString("字段“{0}”：须输入数字。",
                            "AssignIndicatorAreaInstanceEdit_4", "opmc-epa-formplugin", displayName));
                }
            }


        } else if (HRStringUtils.equals(name, "indctrscore")) {
            // Under SUM, whether an option is valid depends on the indicator score, so a score
            // change clears the chosen option and the user must pick again.
            String  scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");

            if(ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)){
                this.getModel().setValue("intervalscore",null);
            }

        } else if (HRStringUtils.equals(name, "evalmode")) {
            // Uses the cached configuration mode from getConfEvalMode, so changing evalmode does
            // not query the configuration again after the first time.
            String evalMode = (String)this.getModel().getValue("evalmode");
            String confEvalMode = getConfEvalMode();
            if (DrawAreaUtils.showIntervalScore(confEvalMode, evalMode)) {
                this.getView().setVisible(true, new String[]{"intervalscore"});
            } else {
                this.getView().setVisible(false, new String[]{"intervalscore"});
            }
            // isIntervalScoreValid returns false whenever the configuration mode is not INTERVAL,
            // so in that case any option is cleared on an evalmode change.
            if(!isIntervalScoreValid()){
                this.getModel().setValue("intervalscore",null);
            }
        }

    }
    /**
     *
     * 判断评分选项方案是否符合跟据指标计算出的分数
     */
    public boolean isIntervalScoreValid() {
        // Reports whether the configured evaluation option, not the currently selected one, fits
        // the indicator. It returns false when confid is missing, when the configuration mode is
        // not INTERVAL, when scorecalcway is neither SUM nor WEIGHT, or when the service rejects
        // the option.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        if (confId != null) {
            //获取区域配置
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryNormalConfigByPk(confId);
            //评估方式
            String evalMode = conf.getString("evalmode");
            if (EevalModeEnum.INTERVAL.getCode().equals(evalMode)) {
                //评分选项id
                long evalOptionId = conf.getLong("evaloption.id");
                String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
                // The branches match initInterValScore: SUM checks against indctrscore, and WEIGHT
                // checks against the id from getScoreSystemId.
                if(ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)){
                    BigDecimal indCtrScore = this.getModel().getDataEntity(true).getBigDecimal("indctrscore");
                    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                    if(assessActivityApplicationService.isInterValValidOfSUM(indCtrScore,evalOptionId)){
                        return true;
                    }
                }else if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)){
                    long scoreSystemId = getScoreSystemId();
                    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                    boolean interValValidOfWeight = assessActivityApplicationService.isInterValValidOfWeight(evalOptionId, scoreSystemId);
                    if(interValValidOfWeight){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public String getConfEvalMode() {
        // Returns the cached mode when it is present. A blank cached value counts as a miss, so a
        // configuration whose evalmode is blank is queried again on every call.
        String confEvalModeCache = this.getPageCache().get(CONF_EVAL_MODE_CACHEKEY);
        // On a miss, the configuration is loaded by confid and its evalmode is cached for the rest
        // of the page's life.
        if(!HRStringUtils.isBlank(confEvalModeCache)){
            return confEvalModeCache;
        }
        FormShowParameter formShowParameter =  this.getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        String evalMode = conf.getString("evalmode");
        this.getPageCache().put(CONF_EVAL_MODE_CACHEKEY,evalMode);
        return evalMode;
    }

    /**
     * Loads the score system from the "scoresystem" show parameter. This is not the same source as
     * getScoreSystemId, which can take the configuration's score system instead.
     */
    private DynamicObject getScoreSystem()
    {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long scoreSystemId = (Long)formShowParameter.getCustomParam("scoresystem");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        return service.queryScoreSystemById(scoreSystemId);
    }

    /**
     * 1.	上限分值不能大于基准最高分
     * 2.	上限分值不能小于分配评估表单里的下限分值
     * @return true：失败 false:成功
     **/
    private boolean checkUpperScoreValue()
    {
        // Validates the upper adjustment bound, but only for the CUSTOM adjust type; other types
        // always pass. Returns true on failure, and beforeDoOperation then cancels the save.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        // Checks run in this order and stop at the first failure: upper empty, lower empty, lower
        // not below upper, upper above the system's maxscore, and lower below the negated
        // maxscore.
        if (HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue()))
        {

            BigDecimal maxScore = getScoreSystem().getBigDecimal("maxscore");
            BigDecimal minScore = getScoreSystem().getBigDecimal("minscore");
            BigDecimal lowerScore = this.getView().getModel().getDataEntity().getBigDecimal("minevalscore");
            BigDecimal upperScore = this.getView().getModel().getDataEntity().getBigDecimal("maxevalscore");
            // 空值校验
            if(HRObjectUtils.isEmpty(upperScore)){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“调整分上限”。","AssignIndicatorGenAreaIndicatorEdit_14", "opmc-epa-formplugin"));
                return true;
            }
            if(HRObjectUtils.isEmpty(lowerScore)){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“调整分下限”。","AssignIndicatorGenAreaIndicatorEdit_15", "opmc-epa-formplugin"));
                return true;
            }
            // “调整分上限”应大于“调整分下限”
            if(lowerScore.compareTo(upperScore) >= 0){
                this.getView().showErrorNotification(ResManager.loadKDString("“调整分上限”应大于“调整分下限”。","AssignIndicatorGenAreaIndicatorEdit_10", "opmc-epa-formplugin"));
                return true;
            }
            // “调整分上限”应小于或等于评分分制“基准最高分”
            if(upperScore.compareTo(maxScore) > 0){
                this.getView().showErrorNotification(ResManager.loadKDString("“调整分上限”应小于或等于评分分制“基准最高分”。","AssignIndicatorGenAreaIndicatorEdit_9", "opmc-epa-formplugin"));
                return true;
            }
            // “调整分下限”应大于或等于评分分制“基准最高分”的相反数
            if(maxScore.compareTo(new BigDecimal(0)) > 0) {
                if (lowerScore.compareTo(maxScore.negate()) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“调整分下限”分值应大于或等于评分分制“基准最高分”的相反数。", "AssignIndicatorGenAreaIndicatorEdit_16", "opmc-epa-formplugin"));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 下限分值校验
     * 1.	基准最高分非负时，下限分值不能小于基准最高分的相反数
     * 2.	基准最高分为负时，下限分值不能大于基准最高分，也不能小于基准最低分
     * 3.	下限分值须小于上限分值
     * @return true:校验未通过 false:成功
     **/
    private boolean checkLowerScoreValue()
    {
        // Validates the lower adjustment bound for the CUSTOM adjust type only, returning true on
        // failure. Both bounds must be filled before range checks run, so editing the lower bound
        // while the upper is empty reports the missing upper first.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryNormalConfigByPk(confId);

        // The score system is loaded twice, once for maxscore and once for minscore, each time by
        // the scoresystem show parameter.
        if (HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue()))
        {
            BigDecimal maxScore = getScoreSystem().getBigDecimal("maxscore");
            BigDecimal minScore = getScoreSystem().getBigDecimal("minscore");
            BigDecimal lowerScore = this.getView().getModel().getDataEntity().getBigDecimal("minevalscore");
            BigDecimal upperScore = this.getView().getModel().getDataEntity().getBigDecimal("maxevalscore");
            // 空值校验
            if(HRObjectUtils.isEmpty(upperScore)){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“调整分上限”。","AssignIndicatorGenAreaIndicatorEdit_14", "opmc-epa-formplugin"));
                return true;
            }
            if(HRObjectUtils.isEmpty(lowerScore)){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“调整分下限”。","AssignIndicatorGenAreaIndicatorEdit_15", "opmc-epa-formplugin"));
                return true;
            }

            // A non-negative maxscore requires lower >= -maxscore; at maxscore 0 the bound is 0. A
            // negative maxscore requires minscore <= lower <= maxscore. Example: maxscore -5 and
            // minscore -20 reject -3 (above -5) and -25 (below -20).
            if(maxScore.compareTo(new BigDecimal(0)) >= 0){
                if(lowerScore.compareTo(maxScore.negate()) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“调整分下限”分值应大于或等于评分分制“基准最高分”的相反数。", "AssignIndicatorGenAreaIndicatorEdit_16", "opmc-epa-formplugin"));
                    return true;
                }
            }else{
                // “调整分下限”应小于或等于评分分制“基准最高分”
                if(lowerScore.compareTo(maxScore)>0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“调整分下限”应小于或等于评分分制“基准最高分”。", "AssignIndicatorGenAreaIndicatorEdit_17", "opmc-epa-formplugin"));
                    return true;
                }
                // “调整分下限”应大于或等于评分分制的“基准最低分”
                if(lowerScore.compareTo(minScore)<0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“调整分下限”应大于或等于评分分制的“基准最低分”。", "AssignIndicatorGenAreaIndicatorEdit_18", "opmc-epa-formplugin"));
                    return true;
                }
            }
            // 下限分值须小于上限
            if(lowerScore.compareTo(upperScore) >= 0){
                // This last check means lower must be strictly below upper; equal bounds fail.
                this.getView().showErrorNotification(ResManager.loadKDString("“调整分下限”应小于“调整分上限”。","AssignIndicatorGenAreaIndicatorEdit_19", "opmc-epa-formplugin"));
                return true;
            }


        }
        return false;
    }

    /**
     * The name is always required. Weight is required under WEIGHT; indctrscore is required under
     * every other calculation way, including a missing scorecalcway.
     */
    private void initMustInputField() {
        String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
        TextEdit name = this.getControl("indctrname");
        // These flags mark fields in the UI; the save path separately rejects a blank trimmed
        // name.
        name.setMustInput(true);
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            TextEdit weight = this.getControl("weight");
            weight.setMustInput(true);
        } else {
            TextEdit score = this.getControl("indctrscore");
            score.setMustInput(true);
        }
    }

    /**
     * 需要显示评分选项时，校验评分选项已填写
     * @return boolean false:校验未通过 true:校验通过
     */
    private boolean passIntervalScoreWhenSave(){
        // Returns false when the interval score control should be shown for the configuration and
        // entity evaluation modes but no option is chosen. The caller then cancels with a generic
        // required-field message.
        String confEvalMode =  getConfEvalMode();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String evalMode = dataEntity.getString("evalmode");

        boolean showIntervalScore = DrawAreaUtils.showIntervalScore(confEvalMode, evalMode);

        if(showIntervalScore){
            Object interValScore = dataEntity.get("intervalscore");
            if (interValScore == null) {
                // Refreshes the control so the empty required option is shown again before the
                // save is cancelled.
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

        // Only the save operation is checked. Failures in the range, interval-score, name and
        // duplicate checks cancel and return at once; the later checks set cancel but keep
        // running.
        if (HRStringUtils.equals("save", operateKey)) {
            // checkObjStatus may set cancel without returning, so later checks still run and can
            // add their own notifications. The final value stamping is skipped because
            // args.isCancel() is then true.
            checkObjStatus(args);
            // The data entity is read before the name is trimmed; the trimmed name is written back
            // through the model.
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            if(checkUpperScoreValue()){
                args.setCancel(true);
                return;
            }
            if(checkLowerScoreValue()){
                args.setCancel(true);
                return;
            }
            // The interval score check runs after both bound checks, so missing bounds are
            // reported before a missing option.
            if (!passIntervalScoreWhenSave()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。", "AssignIndicatorAreaInstanceEdit_9", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            IFormView objGenInstView = getView().getParentView();
            DynamicObject pDataEntity = objGenInstView.getModel().getDataEntity(true);
            // An id of 0 is treated as a new indicator: it is compared against every row for
            // duplicates and gets the flow stamps below.
            Long cId = dataEntity.getLong("id");
            String nameOri = dataEntity.getString("indctrname");
            String name = "";
            // Leading and trailing spaces are removed and written back, so "  Sales " is saved as
            // "Sales". A name that is only spaces becomes empty and is rejected.
            if(!HRStringUtils.isEmpty(nameOri)){
                name = nameOri.trim();
            }
            if(!name.equals(nameOri)){
                this.getModel().setValue("indctrname", name);
            }
            //当前指标名称为空不允许保存
            if (HRStringUtils.isEmpty(name)){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“名称”。", "AssignIndicatorAreaInstanceEdit_10", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // Duplicate names are checked against the area instance loaded through the service,
            // not against the parent grid's unsaved rows.
            ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
            DynamicObject genAreaIns = appService.getObjGenareaIns(pDataEntity.getLong("id"));
            DynamicObjectCollection entryentity = genAreaIns.getDynamicObjectCollection("entryentity");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();

            // 获取节点id并赋值
            String currentNodeStr = (String)formShowParameter.getCustomParam("currentNodeId");
            // Without currentNodeId, both the node id and the index stay 0, so only rows whose
            // addnodeindex is 0 or less are compared.
            Long nodeId = 0L;
            Integer index = 0;
            if (!HRStringUtils.isEmpty(currentNodeStr)) {
                nodeId = Long.parseLong(currentNodeStr);
                ActEvalObjManageDomainService actEvalObjManageService = new ActEvalObjManageDomainService();
                index = actEvalObjManageService.getIndexByNodeId(nodeId);
            }
            // Keeps only rows added at or before the current node's index; rows added by later
            // nodes are ignored for duplicates.
            DynamicObjectCollection entryentityNew = new DynamicObjectCollection();
            for(DynamicObject dynamicObject: entryentity){
                if(dynamicObject.getInt("addnodeindex") <= index){
                    entryentityNew.add(dynamicObject);
                }
            }
            // Comparison is exact and case-sensitive. Only the new name is trimmed; stored names
            // are compared as they are. Example: a stored "Sales" blocks a new "Sales" but not
            // "sales".
            for(DynamicObject dynamicObject: entryentityNew){
                if(cId.equals(0L)){
                    if(name.equals(dynamicObject.getString("indctrname"))){
                        this.getView().showErrorNotification(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持“添加”或“编辑”。", "AssignIndicatorAreaInstanceEdit_7", "opmc-epa-formplugin", name));
                        args.setCancel(true);
                        return;
                    }
                }else {
                    // An existing indicator skips its own row by primary key, so saving it
                    // unchanged does not count as a duplicate of itself.
                    if(!cId.equals((Long) dynamicObject.getPkValue())){
                        if(name.equals(dynamicObject.getString("indctrname"))){
                            this.getView().showErrorNotification(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持“添加”或“编辑”。", "AssignIndicatorAreaInstanceEdit_7", "opmc-epa-formplugin", name));
                            args.setCancel(true);
                            return;
                        }
                    }
                }

            }

            // WEIGHT runs the weight-sum checks and SUM runs the score-sum checks. Average weight
            // and any other way skip sum checks, because weights are recomputed after save.
            String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                // 权重计算
                validateWeight(args);
            } else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                // 分值累计
                validateScore(args);
            }

            // This runs even if an earlier sum check has already cancelled, so more than one
            // notification can appear.
            if (!NumberValidateUtils.opValidate(this.getView(), validateNumberFiled)) {
                args.setCancel(true);
            }
            // Values are stamped only when every check has passed.
            if (!args.isCancel()) {
                IDataModel model = this.getModel();
                // A new indicator records the task id, the node id and, when it is non-zero, the
                // node index that later filters use as addnodeindex.
                if(cId.equals(0L)){
                    model.setValue("flowrutask", formShowParameter.getCustomParam("taskId"));
                    model.setValue("flowrunode", formShowParameter.getCustomParam("currentNodeId"));
                    if(index != null && index != 0){
                        model.setValue("addnodeindex", index);
                    }
                }
                // realweight is copied from weight on every save; beforeClosed clears its changed
                // flag together with the flow stamps.
                model.setValue("realweight", model.getValue("weight"));
            }
        }
    }

    private void checkObjStatus(BeforeDoOperationEventArgs args) {
        // No taskId means the form was opened outside a task flow; only then is the object's node
        // status checked.
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        if (taskId == null) { // 考核制定
            Long objId = (Long)this.getView().getFormShowParameter().getCustomParam("obj_id");
            ActEvalObjManageDomainService actEvalObjManageService = new ActEvalObjManageDomainService();
            DynamicObject[] dynamicObjects = actEvalObjManageService.queryActEvalObjByIds(Collections.singletonList(objId));
            // The object is looked up by the obj_id parameter; when the query finds nothing, the
            // check passes.
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                DynamicObject dynamicObject = dynamicObjects[0];
                String nodeStatus = dynamicObject.getString("nodestatus");
                // While the object's node status is TARGET_FORMULATING, both adding and editing
                // are refused; the message depends on whether the form status is ADDNEW.
                if (HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())) {
                    args.setCancel(true);
                    if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持添加指标。", "AssignIndicatorAreaInstanceEdit_11", "opmc-epa-formplugin"));
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持编辑指标。", "AssignIndicatorAreaInstanceEdit_12", "opmc-epa-formplugin"));
                    }
                }
            }
        }
    }

    /**
     * Checks the weight sum against the limits carried in the show parameters. evasumlimit
     * defaults to "", limitmaxratio to 100 (replaced only by a non-empty String), and numaccuracy
     * to 0 (replaced only by an Integer).
     */
    private void validateMaxWeight(BeforeDoOperationEventArgs args,BigDecimal maxWeight, BigDecimal currentSum, BigDecimal indicatorWeight, boolean isIndWeightCtrl) {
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
                limitMaxRatioBD =  new BigDecimal(limitMaxRatioStr);
            }
        }
        if (numAccuracyObj instanceof Integer) {
            numAccuracy = (Integer)numAccuracyObj;
        }

        // Under the weight-ratio limit, exceeding limitmaxratio only shows a message, formatted to
        // numaccuracy decimals; this branch does not set cancel.
        if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
            if (currentSum.add(indicatorWeight).compareTo(limitMaxRatioBD) > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("表单中指标“权重”之和已超过评估表单制定权重限制最高比例：{0}。",
                        "AssignIndicatorAreaInstanceEdit_13", "opmc-epa-formplugin",limitMaxRatioBD.setScale(numAccuracy, RoundingMode.HALF_UP)));
            }
        }

        // 指标权重受控时，区域中指标权重之和不能超过100%
        if (isIndWeightCtrl) {
            // When indicator weights are controlled, sums above 100 cancel whatever the area
            // weight is. Example: existing 70 plus this 40 gives 110 > 100.
            if (currentSum.add(indicatorWeight).compareTo(new BigDecimal(100)) > 0) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("区域中指标“权重”之和已超过100%，请重新设置。", "AssignIndicatorAreaInstanceEdit_20", "opmc-epa-formplugin"));
            }
        } else {
            // Uncontrolled weights are checked against maxWeight (100 from validateWeight) only
            // when the weight-ratio limit is not in force; a sum equal to the limit passes.
            if (!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
                if (currentSum.add(indicatorWeight).compareTo(maxWeight) > 0) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("表单中所有指标“权重”之和已超过100%。", "AssignIndicatorAreaInstanceEdit_14", "opmc-epa-formplugin"));
                }
            }
        }
    }

    /**
     * Sums the weights of stored indicators added at or before the current node, leaving out this
     * indicator's own row, then checks the sum plus this weight against the area weight and the
     * overall limits. A negative weight is rejected afterwards as well.
     */
    private void validateWeight(BeforeDoOperationEventArgs args) {
        BigDecimal allWeight = new BigDecimal(100);
        BigDecimal areaWeight = (BigDecimal) this.getView().getParentView().getModel().getValue("areaweight");
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        // Rows come from the stored area instance loaded by the parent entity's id, not from the
        // parent's grid.
        DynamicObject objGenAreaIns = appService.loadObjGenAreaIns(dataEntity.getLong("id"));
        DynamicObjectCollection indicatorEntry = objGenAreaIns.getDynamicObjectCollection("entryentity");

        // 按节点顺序过滤出符合条件的指标
        DynamicObjectCollection indicatorEntryNew = new DynamicObjectCollection();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 获取节点id并赋值
        Long nodeId = 0L;
        if (!HRStringUtils.isEmpty((String) formShowParameter.getCustomParam("currentNodeId"))) {
            nodeId = Long.parseLong((String) formShowParameter.getCustomParam("currentNodeId"));
        }
        // 匹配节点顺序，顺序小于等于当前节点顺序的指标
        ActEvalObjManageDomainService actEvalObjManageService = new ActEvalObjManageDomainService();
        // Unlike the duplicate check, the index is always looked up here, even when no node id was
        // passed and it stays 0.
        int index = actEvalObjManageService.getIndexByNodeId(nodeId);
        for (DynamicObject entry:indicatorEntry) {
            if (entry.getInt("addnodeindex") <= index) {
                indicatorEntryNew.add(entry);
            }
        }

        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // Rows are matched by primary key. Example: stored weights 40, 20 and 30, with this
        // indicator being the 20 row, give currentSum 70.
        BigDecimal currentSum = indicatorEntryNew.stream()
                .filter(Objects::nonNull)
                .filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> indicator.getBigDecimal("weight"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal indicatorWeight = (BigDecimal) this.getModel().getValue("weight");
        // Unboxing means isIndWeightCtrl must be passed as a Boolean parameter.
        boolean isIndWeightCtrl =  (Boolean)this.getView().getFormShowParameter().getCustomParam("isIndWeightCtrl");
        // Without an area weight, only the overall limits apply. With one and uncontrolled
        // weights, exceeding it cancels without running the overall checks. Example: areaweight
        // 60, others 40, this 25 gives 65 > 60. Controlled weights may exceed the area weight and
        // go straight to validateMaxWeight.
        if (areaWeight == null) {
            validateMaxWeight(args,allWeight,currentSum,indicatorWeight,isIndWeightCtrl);
        } else if (!isIndWeightCtrl && currentSum.add(indicatorWeight).compareTo(areaWeight) > 0) {
            // 指标权重受控时允许超过区域权重
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("区域中指标“权重”之和已超过区域“权重”，请重新设置。", "AssignIndicatorAreaInstanceEdit_15", "opmc-epa-formplugin"));
        } else {
            validateMaxWeight(args,allWeight,currentSum,indicatorWeight,isIndWeightCtrl);
        }
        // 权重不能为负
        if (indicatorWeight.compareTo(new BigDecimal(0)) < 0) {
            // This runs after the sum checks whatever their outcome, so a negative weight can add
            // a second message.
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("“权重”应大于或等于0。", "AssignIndicatorAreaInstanceEdit_16", "opmc-epa-formplugin"));
        }
    }

    /**
     * Sums the scores of stored indicators added at or before the current node, leaving out this
     * indicator's own row. The area score is checked first and the system maximum second, and a
     * negative score is rejected afterwards.
     */
    private void validateScore(BeforeDoOperationEventArgs args) {
        String maxScoreOfSystemStr = this.getView().getParentView().getPageCache().get("maxScoreOfSystem");
        // The parent view must have cached maxScoreOfSystem as a numeric string, because it is
        // parsed here with new BigDecimal.
        BigDecimal maxScoreOfSystem = new BigDecimal(maxScoreOfSystemStr);
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        BigDecimal areaScore = (BigDecimal) this.getView().getParentView().getModel().getValue("areascore");
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        DynamicObject objGenAreaIns = appService.loadObjGenAreaIns(dataEntity.getLong("id"));
        DynamicObjectCollection indicatorEntry = objGenAreaIns.getDynamicObjectCollection("entryentity");

        // 按节点顺序过滤出符合条件的指标
        DynamicObjectCollection indicatorEntryNew = new DynamicObjectCollection();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 获取节点id并赋值
        Long nodeId = 0L;
        if (!HRStringUtils.isEmpty((String) formShowParameter.getCustomParam("currentNodeId"))) {
            nodeId = Long.parseLong((String) formShowParameter.getCustomParam("currentNodeId"));
        }
        // 匹配节点顺序，顺序小于等于当前节点顺序的指标
        ActEvalObjManageDomainService actEvalObjManageService = new ActEvalObjManageDomainService();
        int index = actEvalObjManageService.getIndexByNodeId(nodeId);
        for (DynamicObject entry:indicatorEntry) {
            if (entry.getInt("addnodeindex") <= index) {
                indicatorEntryNew.add(entry);
            }
        }

        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // Example: stored scores 30 and 25, with this indicator being the 25 row, give currentSum
        // 30.
        BigDecimal currentSum = indicatorEntryNew.stream()
                .filter(Objects::nonNull)
                .filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> indicator.getBigDecimal("indctrscore"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal indicatorScore = (BigDecimal) this.getModel().getValue("indctrscore");
        // Without an area score, only the system maximum applies. Over the area score, the save
        // cancels without the system check. Example: areascore 50, others 30, this 25 gives 55 >
        // 50.
        if (areaScore == null) {
            validateMaxScoreSystem(args,maxScoreOfSystem,currentSum,indicatorScore);
        } else {
            if (currentSum.add(indicatorScore).compareTo(areaScore) > 0) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("区域中指标“分值”之和已超过区域“分值”，请重新设置。", "AssignIndicatorAreaInstanceEdit_17", "opmc-epa-formplugin"));
            } else {
                validateMaxScoreSystem(args,maxScoreOfSystem,currentSum,indicatorScore);
            }
        }

        // 分值不能为负
        BigDecimal indctrScore = (BigDecimal) this.getModel().getValue("indctrscore");
        // Checked after the sum checks, so a negative score may appear next to another message.
        if (indctrScore.compareTo(new BigDecimal(0)) < 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("“分值”应大于或等于0。", "AssignIndicatorAreaInstanceEdit_18", "opmc-epa-formplugin"));
        }
    }

    /**
     * Cancels when the total is strictly above the system maximum; reaching it exactly passes.
     * Example: maximum 100, others 60 plus this 40 equals 100 and passes.
     */
    private void validateMaxScoreSystem(BeforeDoOperationEventArgs args,BigDecimal maxScoreOfSystem,BigDecimal currentSum,BigDecimal indicatorScore) {
        if (currentSum.add(indicatorScore).compareTo(maxScoreOfSystem) > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("指标分值之和已超过分制最高基准分“{0}”。", "AssignIndicatorAreaInstanceEdit_19", "opmc-epa-formplugin", maxScoreOfSystem));
        }
    }

    /**
     * Adds service-provided tips to two controls.
     */
    private void initTips() {
        setTips("scoretips3");
        setTips("iseditable");
    }

    /**
     * Asks the service for the tip text of this key on the epa_genareaindicator entity for the
     * current data. Blank text leaves the control unchanged; otherwise the text is set as a plain
     * tip.
     */
    private void setTips(String key) {
        DynamicObject dy = this.getModel().getDataEntity();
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
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a completed save triggers recalculation. Average weight spreads weights evenly
        // across the object's indicators; every other way recomputes weights and indicator scores
        // through the service.
        if (HRStringUtils.equals(args.getOperateKey(), "save") && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long objId = (Long)formShowParameter.getCustomParam("obj_id");
            ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
            String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
            if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                appService.averageIndicatorWeight(objId);
            } else {
                appService.updateWeightAndIndctrScore(objId);
            }
            // Invokes save on the view two levels up, so this form must be opened under that chain
            // of views.
            this.getView().getParentView().getParentView().invokeOperation("save");
            // The saved primary key is returned to the parent.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    /**
     * 重置这些属性的变更标记，防止关闭时被视为数据已修改
     *
     * @param e BeforeClosedEvent
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // flowrunode and flowrutask are written for new indicators, and realweight on every save,
        // in beforeDoOperation. Their flags are cleared by property ordinal, so all three
        // properties must exist on the entity type.
        super.beforeClosed(e);
        DynamicObject dyc = this.getModel().getDataEntity(true);
        DynamicProperty flowRunProp = dyc.getDynamicObjectType().getProperty("flowrunode");
        dyc.getDataEntityState().setBizChanged(flowRunProp.getOrdinal(), false);
        DynamicProperty flowRunTaskProp = dyc.getDynamicObjectType().getProperty("flowrutask");
        dyc.getDataEntityState().setBizChanged(flowRunTaskProp.getOrdinal(), false);
        DynamicProperty realWeightProp = dyc.getDynamicObjectType().getProperty("realweight");
        dyc.getDataEntityState().setBizChanged(realWeightProp.getOrdinal(), false);
    }

    /**
     * indctrtype registers a before-select listener, but beforeF7Select acts only on
     * intervalscore. intervalscore also listens after selection, so a chosen option can be
     * checked.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The controls must be BasedataEdit, since they are cast before the listeners are added.
        BasedataEdit indctrtype = (BasedataEdit) this.getView().getControl("indctrtype");
        indctrtype.addBeforeF7SelectListener(this);

        BasedataEdit interValScore = (BasedataEdit) this.getView().getControl("intervalscore");
        interValScore.addBeforeF7SelectListener(this);
        interValScore.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();

        switch (fieldKey) {
            case "intervalscore":
                addFilterOfIntervalScore(evt);
                break;
            default:
                break;
        }
    }

    // 获取该分配区的评分分制
    private long getScoreSystemId(){
        // Reads scorecalcway from this form's own show parameters, not from the parent page cache
        // used elsewhere. Under WEIGHT or AVG_WEIGHT, a consistentwitharea other than "1" takes
        // the configuration's score system, and 0 when no configuration is found. Every other case
        // uses the scoresystem parameter, or 0 when it is missing. Example: WEIGHT,
        // consistentwitharea "1" and scoresystem 5 give 5.
        long scoreSystemId = 0;
        String scoreCalcway = (String)this.getView().getFormShowParameter().getCustomParam("scorecalcway");
        // 权重累计或平均权重：与区域一致时取参数中的分制，否则取配置中的分制
        if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcway) || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcway)){
            String consistentWithArea = (String) this.getView().getFormShowParameter().getCustomParam("consistentwitharea");
            if(!"1".equals(consistentWithArea)){
                Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
                AssessActivityApplicationService service = new AssessActivityApplicationService();
                DynamicObject conf = service.queryNormalConfigByPk(confId);
                if(conf != null){
                    scoreSystemId = conf.getLong("scoresystem.id");
                }

            }else{
                //获取参数中的scoreSystemId
                scoreSystemId = this.getView().getFormShowParameter().getCustomParam("scoresystem") == null? 0 : (Long) this.getView().getFormShowParameter().getCustomParam("scoresystem");
            }
        }else{
            //获取参数中的scoreSystemId
            scoreSystemId = this.getView().getFormShowParameter().getCustomParam("scoresystem") == null? 0 : (Long) this.getView().getFormShowParameter().getCustomParam("scoresystem");
        }

        return scoreSystemId;
    }

    // 新增选项方案过滤条件
    private void addFilterOfIntervalScore(BeforeF7SelectEvent evt) {
        // Restricts the option list to ids the service returns for the score system from
        // getScoreSystemId. A null result becomes an empty list, which is passed to the "in"
        // filter.
        long scoreSystemId = getScoreSystemId();
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        List<Long> scoreintervalIdList = indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId) == null ? new ArrayList<>(10):indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId);

        // 过滤在当前可用的评分系统中的评分选项方案
        QFilter intervalFilter = new QFilter("id","in",scoreintervalIdList);
        // The filter is added to the event's custom filter list when that list exists.
        List<QFilter> customQFilters =  evt.getCustomQFilters() == null?new ArrayList<>(10): evt.getCustomQFilters();
        customQFilters.add(intervalFilter);

    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Control source = (Control) afterF7SelectEvent.getSource();
        String key = source.getKey();
        switch (key){
            case "intervalscore":interValAfterF7Selected(afterF7SelectEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Checks a newly picked option. SUM checks it against indctrscore; WEIGHT and AVG_WEIGHT check
     * it against the score system. An invalid pick is cleared with a notification. Average weight
     * is included here, unlike in isIntervalScoreValid.
     */
    private void interValAfterF7Selected(AfterF7SelectEvent afterF7SelectEvent) {
        //选择了分值区间方案以后，要验证分值是否在区间范围内
        if(afterF7SelectEvent.getListSelectedRow()==null){
            // A null selected row means nothing was chosen, so no check is made.
            return;
        }
        // The selected row's primary key is cast to Long before the check.
        Long interValScoreId = (Long) afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue();

        String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            BigDecimal indCtrScore = this.getModel().getDataEntity(true).getBigDecimal("indctrscore");
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            if (!assessActivityApplicationService.isInterValValidOfSUM(indCtrScore, interValScoreId)) {
                this.getModel().setValue("intervalscore",null);
                this.getView().showErrorNotification(ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。",
                        "AssignIndicatorGenAreaIndicatorEdit_20", "opmc-epa-formplugin"));
                return;
            }

        } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            long scoreSystemId = getScoreSystemId();
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            boolean interValValidOfWeight = assessActivityApplicationService.isInterValValidOfWeight(interValScoreId, scoreSystemId);
            if (!interValValidOfWeight) {
                this.getModel().setValue("intervalscore",null);
                this.getView().showErrorNotification(ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。",
                        "AssignIndicatorGenAreaIndicatorEdit_20", "opmc-epa-formplugin"));
                return;
            }
        }
    }

    /**
     * @param id              pk值
     * @param entityType      目标实体
     * @param longNumberField 需要查询的长编码字段
     * @param partionNumberField 需要查询的编码字段
     */
    private String[] getObjectDetails(Long id,String entityType,String longNumberField,String partionNumberField){
        // Loads one record of the given entity by id and returns two of its values in order:
        // [longNumberField value, partionNumberField value].
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType);
        DynamicObject dyn = hrBaseServiceHelper.queryOne(id);
        return  new String[]{dyn.getString(longNumberField),dyn.getString(partionNumberField)};
    }

    /**
     *
     * @param e 事件对象
     * @param number 公司长编码
     * @param longNumbers 下层级长编码集合
     */
    private void applyFilter(BeforeF7SelectEvent e, String number, List<String> longNumbers) {
        // 上层，所属公司长编码默认构造一个qfliter
        QFilter qFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);
        // Builds one OR filter: structnumber equals the company number, or structnumber equals a
        // lower long number while iscontainlower is "1". Entries equal to number, ignoring case,
        // are skipped. Example: number "A" and longNumbers ["a","B"] give (structnumber = "A") or
        // (structnumber = "B" and iscontainlower = "1").
        longNumbers.forEach(data ->{
            if(!HRStringUtils.equalsIgnoreCase(data,number)){
                QFilter lowerFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", data);
                lowerFilter.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                qFilter.or(lowerFilter);
            }
        });
        // The same filter object is added to both the list and the tree filters of the list's show
        // parameter.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
    }
}
