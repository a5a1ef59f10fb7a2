/*
 * Provides the edit form for a calibration group opened from a calibration activity. On creation
 * it copies the activity's item, calibration way, performance level, score system, distribution
 * rule, organisations and year into the record, then builds the distribution-rule rows from the
 * chosen rule. Change handlers and F7 filters keep the performance level, score system,
 * distribution rule and control way consistent with each other, depending on whether calibration
 * is by level or by score. A new record takes a mutex lock on the parent activity and records the
 * outcome as a page-cache flag, which pageRelease reads to decide whether to free the lock. On
 * every bind, the process rows are rebuilt from the referenced workflow's nodes, and a successful
 * save closes the form and asks the parent to refresh through a second page-cache flag.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.metadata.edit.HisModelBasedataEdit;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.common.enums.calibration.CalibDealWayEnum;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.opmc.epa.common.enums.calibration.CalibTypeEnum;
import kd.opmc.epa.common.enums.calibration.CalibWayEnum;
import kd.opmc.epa.formplugin.web.utils.CalibActivityUtils;
import kd.opmc.pbs.business.application.service.nordisrule.NordisRuleApplicationService;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * The same instance also handles F7 selection for the three basedata fields registered in
 * registerListener, so beforeF7Select must branch on the control key.
 */
public class CalibGroupFormEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(CalibGroupFormEdit.class);

    /**
     * These keys are compared against field names in propertyChanged and against control keys in
     * beforeF7Select, so they must match the form's field keys exactly.
     */
    public static final String NORDISRULEENTRY = "nordisruleentry";
    public static final String CALIBWAY = "calibway";
    public static final String PROCENTRY = "procentry";

    /**
     * ADDPROCENTRY, DELPROCENTRY and ADVANCESETPANELAP name controls that setVisibleAndEnable only
     * shows or hides; they are not model fields.
     */
    private static final String YEAR="year";
    private static final String CALIBITEM="calibitem";
    private static final String PERFLEVEL="perflevel";
    private static final String NORDISRULE="nordisrule";
    private static final String SCORESYSTEM = "scoresystem";
    private static final String DEALWAY = "dealway";
    private static final String SCALETYPE = "scaletype";
    private static final String ADDPROCENTRY = "addprocentry";
    private static final String DELPROCENTRY = "delprocentry";
    private static final String ADVANCESETPANELAP = "advancesetpanelap";

    @Override
    public void registerListener(EventObject e) {
        // The casts require these three controls to be HisModelBasedataEdit instances; any other
        // control type under these keys would raise ClassCastException when the form opens.
        super.registerListener(e);
        HisModelBasedataEdit nordisRuleEdit = (HisModelBasedataEdit) this.getControl(NORDISRULE);
        nordisRuleEdit.addBeforeF7SelectListener(this);
        HisModelBasedataEdit perfLevelCtrl = (HisModelBasedataEdit) this.getControl(PERFLEVEL);
        perfLevelCtrl.addBeforeF7SelectListener(this);
        HisModelBasedataEdit scoreSystemCtrl = (HisModelBasedataEdit) this.getControl(SCORESYSTEM);
        scoreSystemCtrl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化字段
        this.initFields();

        // initFields runs first so the record already carries the activity's values. A default
        // responsible-person calibration row is then added only when no process row exists.
        // renderProcEntryData later clears this row only when a workflow with nodes is found for
        // the group, so otherwise the default row stays.
        DynamicObjectCollection procEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(PROCENTRY);
        if(procEntryColl.isEmpty()){
            DynamicObject newProEntry = procEntryColl.addNew();
            newProEntry.set("calibtype", CalibTypeEnum.CALIBRATE.getValue());
            newProEntry.set("customname", ResManager.loadKDString("负责人校准","CalibGroupFormEdit_1","opmc-epa-formplugin"));
        }

    }

    /**
     * Rebuilds the distribution-rule rows from scratch. It clears the entry, resets the divide
     * type to percent and re-reads the selected rule. For every ratio row under each org
     * performance entry, it appends one row that holds the ratio row id and its two numbers. For
     * example, a rule with two org entries of three ratio rows each yields six rows. With no rule
     * selected, the entry is left empty but the divide type is still reset.
     */
    public void setDefaultNorDisData() {
        //获取分布规则子单据
        DynamicObjectCollection nordisRuleEntry = this.getModel().getDataEntity().getDynamicObjectCollection(NORDISRULEENTRY);
        //删除原有的分布规则
        nordisRuleEntry.clear();
        //设置分布依据的默认值（自定义百分比）
        this.getView().getModel().setValue("dividetype", CalibDivideTypeEnum.PERCENT.getValue());
        //获取分布规则值
        DynamicObject nordisRule = this.getView().getModel().getDataEntity().getDynamicObject("nordisrule");
        // This stays null when no rule is selected, which skips the whole rebuild. The cast
        // assumes the rule's primary key is a Long.
        Long nordisRuleId = null;
        if (nordisRule != null) {
            nordisRuleId = (Long) nordisRule.getPkValue();
        }

        if (nordisRuleId != null) {
            NordisRuleApplicationService nordisRuleApplicationService = new NordisRuleApplicationService();
            //查找分布规则
            DynamicObject norDisRule = nordisRuleApplicationService.queryRule(nordisRuleId);
            if(norDisRule != null) {
                //获取组织等级比例配置分录
                DynamicObjectCollection orgPerfEntry = norDisRule.getDynamicObjectCollection("orgperfentry");
                if(orgPerfEntry != null){
                    //循环：每次循环一个组织等级比例配置分录
                    for (DynamicObject orgPerf : orgPerfEntry){
                        if (orgPerf == null) {
                            continue;
                        }
                        //获取当前组织等级比例配置分录下的绩效等级比例分布规则分录
                        DynamicObjectCollection dynamicObjectCollection = orgPerf.getDynamicObjectCollection("ratioruleentry");
                        if (dynamicObjectCollection != null) {
                            //循环：每次循环一个绩效等级比例分布规则分录
                            for (DynamicObject ratioRule : dynamicObjectCollection){
                                if (ratioRule == null){
                                    continue;
                                }
                                // The source ratio row id is kept on each new row so the copied
                                // numbers stay linked to the rule row they came from.
                                long id = ratioRule.getLong("id");
                                //构建一个用于设置值的分布规则对象，并添加到单据中需要设置值的分布规则分录
                                DynamicObject nordisEntry = nordisRuleEntry.addNew();
                                nordisEntry.set("nordisruleentryid", id);
                                // numone and numtwo are read as strings and converted to
                                // BigDecimal. A blank value leaves the field unset rather than
                                // setting it to zero, and non-numeric text would make the
                                // BigDecimal constructor throw NumberFormatException.
                                String numOneStr = ratioRule.getString("numone");
                                if (!HRStringUtils.isBlank(numOneStr)) {
                                    nordisEntry.set("numone", new BigDecimal(numOneStr));
                                }
                                String numTwoStr = ratioRule.getString("numtwo");
                                if (!HRStringUtils.isBlank(numTwoStr)) {
                                    nordisEntry.set("numtwo", new BigDecimal(numTwoStr));
                                }
                            }
                        }
                    }
                }
            }
        }
        //获取界面单据，将更改后的分布规则分录赋值到单据中
        this.getModel().getDataEntity(true).set("nordisruleentry", nordisRuleEntry);
        // The grid refresh is needed because the collection was changed directly rather than
        // through setValue, so the rebuilt rows would not otherwise appear.
        this.getView().updateView("nordisruleentry");
    }

    /**
     * Copies the defining fields from the parent activity whose id arrives as the calibActivityId
     * custom parameter.
     */
    private void initFields() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取父单据的要设置的字段的值
        String calibActivityIdStr = (String)formShowParameter.getCustomParam("calibActivityId");
        // Long.parseLong throws NumberFormatException if the parameter is not a number. If no
        // activity exists for the id, nothing is copied.
        if(!HRStringUtils.isBlank(calibActivityIdStr)){
            long calibActivityId = Long.parseLong(calibActivityIdStr);
            CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
            DynamicObject calibActivity = calibActivityApplicationService.queryCalibActivityByPkValue(calibActivityId);
            if(calibActivity != null){
                //设置流程
                this.getView().getModel().setValue("calibactivity", calibActivityId);
                //设置校准对象
                this.getView().getModel().setValue("calibitem", calibActivity.get("calibitem"));
                //设置校准方式
                this.getView().getModel().setValue("calibway", calibActivity.get("calibway"));
                // 设置绩效等级
                this.getView().getModel().setValue("perflevel", calibActivity.get("perflevel"));
                //设置评分系统
                this.getView().getModel().setValue("scoresystem", calibActivity.get("scoresystem"));
                //设置分布规则
                this.getView().getModel().setValue("nordisrule", calibActivity.get("nordisrule"));
                //设置规模类型
                this.getView().getModel().setValue("scaletype", calibActivity.get("scaletype"));
                //设置组织范围
                this.getView().getModel().setValue("org", calibActivity.get("org"));
                //设置行政组织
                this.getView().getModel().setValue("adminorg", calibActivity.get("adminorg"));
                // 设置校准方式
                this.getView().getModel().setValue("calibway", calibActivity.get("calibway"));
                //设置年度
                this.getView().getModel().setValue("year", calibActivity.get("year"));
                // 前缀编号：流程编码 + 组织编码
                String prefixnum =calibActivity.getString("number")+ calibActivity.getString("org.number");
                // The prefix joins the activity number and its organisation number with no
                // separator; for example, an activity number A01 and an org number 1001 give
                // A011001.
                this.getView().getModel().setValue("prefixnum",prefixnum);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // For nordisrule the order matters. The rows are rebuilt first, then the performance
        // level, score system and control way are adjusted to the new rule, and only then is the
        // control way's visibility set from the now-current rule value.
        switch (name) {
            case NORDISRULE:
                //分布规则字段值变更时重设分布规则分录相关的信息
                this.setDefaultNorDisData();
                //当分布规则变更时，处理相关的分布规则事件
                this.nordisRuleChangeEvent(e);
                //处理强制控制方式的显示隐藏
                this.dealWayVisible();
                break;
            case CALIBWAY:
                this.calibWayValueListener();
                break;
            case PERFLEVEL: this.perfLevelChangeEvent(e); break;
            default: break;
        }
    }

    /**
     * 绩效等级变更事件
     * @param e 属性变更入参
     */
    private void perfLevelChangeEvent(PropertyChangedArgs e) {
        // This acts only when calibrating by score with no distribution rule, because when a rule
        // is set editEventByNordisRuleDy has already fixed both fields. Clearing the level
        // disables and clears the score system. If the level has score mapping with exactly one
        // mapping row, that row's score system is filled in. With no mapping, or zero or several
        // rows, the score system is cleared and left for the user to pick from the list filtered
        // by scoreSystemF7Filter.
        ChangeData[] changeSet = e.getChangeSet();
        if(changeSet != null) {
            ChangeData changeData = changeSet[0];
            String calibWay = this.getModel().getDataEntity(true).getString(CALIBWAY);
            DynamicObject nordisRule = this.getModel().getDataEntity(true).getDynamicObject(NORDISRULE);
            if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay) && nordisRule == null) {
                //判断新值是否为空
                DynamicObject perfLevel = (DynamicObject) changeData.getNewValue();
                if (perfLevel == null) {
                    //设置评分系统不可用
                    this.getView().setEnable(false, new String[]{SCORESYSTEM});
                    this.getModel().setValue(SCORESYSTEM,null);
                    this.getView().updateView(SCORESYSTEM);
                } else {
                    //设置评分系统可用
                    this.getView().setEnable(true,new String[]{SCORESYSTEM});
                    //获取绩效等级的启用评分映射
                    boolean isScoreMap = perfLevel.getBoolean("isscoremap");
                    if(isScoreMap) {
                        //若启用评分映射，获取绩效等级的评分映射分录
                        DynamicObjectCollection scoreMapEntryEntity = perfLevel.getDynamicObjectCollection("scoremapentryentity");
                        if (scoreMapEntryEntity != null && scoreMapEntryEntity.size() == 1) {
                            DynamicObject scoreMapEntry = scoreMapEntryEntity.get(0);
                            if (scoreMapEntry != null) {
                                //当评分映射分录只存在一行数据的时候，获取评分系统，并设置到模板的评分系统字段中
                                long scoreSysId = scoreMapEntry.getLong("scoresystem.id");
                                this.getModel().setValue(SCORESYSTEM, scoreSysId);
                                this.getView().updateView(SCORESYSTEM);
                            }
                        } else {
                            this.getModel().setValue(SCORESYSTEM, null);
                            this.getView().updateView(SCORESYSTEM);
                        }
                    } else {
                        this.getModel().setValue(SCORESYSTEM, null);
                        this.getView().updateView(SCORESYSTEM);
                    }
                }
            }
        }
    }

    /**
     * 分布规则变化事件
     * @param e 变更事件参数
     */
    public void nordisRuleChangeEvent(PropertyChangedArgs e) {
        // The new value of the first change is passed on even when it is null, so clearing the
        // rule takes the reset path in editEventByNordisRuleDy.
        ChangeData[] changeSet = e.getChangeSet();
        if(changeSet != null) {
            ChangeData changeData = changeSet[0];
            //判断新值是否为空
            if (changeData != null) {
                DynamicObject nordisRule = (DynamicObject) changeData.getNewValue();
                this.editEventByNordisRuleDy(nordisRule);
            }
        }
    }

    /**
     * 新增时根据分布规则动态对象设置强制控制方式是否必录，以及绩效等级，评分系统是否可用
     * @param  nordisRule 分布规则的动态对象
     */
    private void editEventByNordisRuleDyForNew(DynamicObject nordisRule) {
        //判断新值是否为空
        if (nordisRule != null) {
            // This differs from editEventByNordisRuleDy in that it only changes enablement and the
            // must-input flag and never writes values. As a result, the level and score system
            // copied from the activity in initFields survive when a new form is bound.
            ComboEdit dealwayControl = (ComboEdit) this.getControl(DEALWAY);
            dealwayControl.setMustInput(true);
            //不为空，设置绩效等级，评分系统不可用
            String calibWay = (String) getModel().getValue(CALIBWAY);
            if (CalibWayEnum.BY_LEVEL.getValue().equals(calibWay)) {
                //设置绩效等级不可用
                this.getView().setEnable(false, new String[]{PERFLEVEL});
            } else if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
                //设置绩效等级，评分系统不可用
                this.getView().setEnable(false, new String[]{PERFLEVEL, SCORESYSTEM});
            }
        } else {
            //设置绩效等级，评分系统可用
            this.getView().setEnable(true,new String[]{PERFLEVEL,SCORESYSTEM});
            //设置强制控制方式不是必录项
            ComboEdit dealwayControl = (ComboEdit) this.getControl(DEALWAY);
            dealwayControl.setMustInput(false);
        }
    }

    /**
     * 根据分布规则动态对象，设置绩效等级，评分系统，加强控制的值，设置绩效等级，评分系统是否可录
     * @param nordisRule 分布规则的动态对象
     */
    private void editEventByNordisRuleDy(DynamicObject nordisRule) {
        //判断新值是否为空
        if (nordisRule != null) {
            // With a rule set, the control way becomes required and the performance level is taken
            // from the rule's indperflevel. By level, the score system is cleared and only the
            // level is locked. By score, the score system also comes from the rule and both fields
            // are locked. If the calibration way is neither value, only the must-input flag
            // changes. Clearing the rule unlocks both fields, makes the control way optional and
            // resets it to not strict control.
            ComboEdit dealwayControl = (ComboEdit) this.getControl(DEALWAY);
            dealwayControl.setMustInput(true);
            //不为空，设置绩效等级，评分系统的值，设置绩效等级，评分系统不可用
            long perfLevelId = nordisRule.getLong("indperflevel.id");
            String calibWay = (String) getModel().getValue(CALIBWAY);
            if (CalibWayEnum.BY_LEVEL.getValue().equals(calibWay)) {
                //设置绩效等级的值
                this.getModel().setValue(PERFLEVEL, perfLevelId);
                this.getModel().setValue(SCORESYSTEM, null);
                this.getView().updateView(PERFLEVEL);
                this.getView().updateView(SCORESYSTEM);
                //设置绩效等级不可用
                this.getView().setEnable(false, new String[]{PERFLEVEL});
            } else if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
                //设置评分系统的值
                long scoreSystemId = nordisRule.getLong("scoresystem.id");
                this.getModel().setValue(SCORESYSTEM, scoreSystemId);
                //设置绩效等级的值
                this.getModel().setValue(PERFLEVEL, perfLevelId);
                this.getView().updateView(PERFLEVEL);
                this.getView().updateView(SCORESYSTEM);
                //设置绩效等级，评分系统不可用
                this.getView().setEnable(false,new String[]{PERFLEVEL, SCORESYSTEM});
            }
        } else {
            //设置绩效等级，评分系统可用
            this.getView().setEnable(true,new String[]{PERFLEVEL,SCORESYSTEM});
            //设置强制控制方式不是必录项
            ComboEdit dealwayControl = (ComboEdit) this.getControl(DEALWAY);
            dealwayControl.setMustInput(false);
            //设置控制方式为非严格控制
            this.getModel().setValue(DEALWAY, CalibDealWayEnum.NOT_STRICT_CONTROL.getValue());
            this.getView().updateView(DEALWAY);
        }
    }

    /**
     * 新增状态下数据已有主键时，切换为编辑状态
     * @param e 事件参数
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A zero key is treated like a missing one, so only a record with a real primary key
        // switches to EDIT. That switch sends afterBindData into its edit branch, which locks the
        // fields.
        Long pkValue = (Long) getModel().getDataEntity(true).getPkValue();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW == status &&  pkValue != null && pkValue != 0){
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * 新增时根据校准方式，处理绩效等级，评分系统字段显示隐藏相关的逻辑
     */
    public void calibWayValueListenerForNew() {
        //获取流程单据
        DynamicObject dataModel = this.getModel().getDataEntity(true);
        //当校准方式 == 按等级校准，隐藏评分系统
        String calibWay = dataModel.getString(CALIBWAY);
        // This mirrors calibWayValueListener but never clears values, so data copied from the
        // activity is kept. The score system is enabled only when a performance level is present
        // and there is no rule. When a rule is set, enablement is left to
        // editEventByNordisRuleDyForNew, which afterBindData calls right after this method.
        HisModelBasedataEdit perfLevelCtrl = (HisModelBasedataEdit) this.getControl(PERFLEVEL);
        HisModelBasedataEdit scoreSystem = (HisModelBasedataEdit) this.getControl(SCORESYSTEM);
        if (CalibWayEnum.BY_LEVEL.getValue().equals(calibWay)) {
            this.getView().setVisible(false, new String[]{SCORESYSTEM});
            //绩效等级必录，评分系统非必录
            perfLevelCtrl.setMustInput(true);
            scoreSystem.setMustInput(false);
        } else if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
            //绩效等级必录
            perfLevelCtrl.setMustInput(true);
            //显示评分系统并设为必录
            this.getView().setVisible(true, new String[]{SCORESYSTEM});
            scoreSystem.setMustInput(true);
            DynamicObject nordisRule = this.getModel().getDataEntity(true).getDynamicObject(NORDISRULE);
            DynamicObject perfLevelDy = this.getModel().getDataEntity(true).getDynamicObject(PERFLEVEL);
            if (perfLevelDy == null) {
                //设置评分系统不可用
                this.getView().setEnable(false, new String[]{SCORESYSTEM});
            } else if (nordisRule == null) {
                //设置评分系统可用
                this.getView().setEnable(true, new String[]{SCORESYSTEM});
            }
        }
    }


    /**
     * 当校准方式变更时，处理绩效等级，评分系统字段显示隐藏相关的逻辑
     */
    public void calibWayValueListener() {
        //获取流程单据
        DynamicObject dataModel = this.getModel().getDataEntity(true);
        //当校准方式 == 按等级校准，隐藏评分系统
        String calibWay = dataModel.getString(CALIBWAY);
        // By level, the score system is hidden, made optional and cleared. By score, the current
        // rule is kept only if it has isendeflevelrule set and a score system, and that score
        // system is copied across. Any other rule is cleared together with the level and score
        // system. For example, a rule flagged with score system id 5 keeps score system 5, while
        // the same rule with id 0 is cleared. With no rule, the level and score system are
        // cleared.
        HisModelBasedataEdit perfLevelCtrl = (HisModelBasedataEdit) this.getControl(PERFLEVEL);
        HisModelBasedataEdit scoreSystem = (HisModelBasedataEdit) this.getControl(SCORESYSTEM);
        if (CalibWayEnum.BY_LEVEL.getValue().equals(calibWay)) {
            this.getView().setVisible(false, new String[]{SCORESYSTEM});
            //绩效等级必录，评分系统非必录
            perfLevelCtrl.setMustInput(true);
            scoreSystem.setMustInput(false);
            this.getModel().setValue(SCORESYSTEM, null);
            this.getView().updateView(SCORESYSTEM);
        } else if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
            //绩效等级必录
            perfLevelCtrl.setMustInput(true);
            //显示评分系统并设为必录
            this.getView().setVisible(true, new String[]{SCORESYSTEM});
            scoreSystem.setMustInput(true);
            DynamicObject nordisRule = this.getModel().getDataEntity(true).getDynamicObject(NORDISRULE);
            if (nordisRule != null) {
                boolean isEndefLevelRule = nordisRule.getBoolean("isendeflevelrule");
                // This check matches norDisuleF7Filter, which offers only rules with
                // isendeflevelrule set when calibrating by score. A rule kept here therefore
                // remains one the picker would also allow.
                if (isEndefLevelRule) {
                    long scoreSysId = nordisRule.getLong("scoresystem.id");
                    if (scoreSysId == 0) {
                        this.getModel().setValue(NORDISRULE, null);
                        this.getModel().setValue(PERFLEVEL, null);
                        this.getModel().setValue(SCORESYSTEM, null);
                        this.getView().updateView(NORDISRULE);
                        this.getView().updateView(PERFLEVEL);
                        this.getView().updateView(SCORESYSTEM);
                    } else {
                        this.getModel().setValue(SCORESYSTEM, scoreSysId);
                        this.getView().updateView(SCORESYSTEM);
                    }
                } else {
                    this.getModel().setValue(NORDISRULE, null);
                    this.getModel().setValue(PERFLEVEL, null);
                    this.getModel().setValue(SCORESYSTEM, null);
                    this.getView().updateView(NORDISRULE);
                    this.getView().updateView(PERFLEVEL);
                    this.getView().updateView(SCORESYSTEM);
                }
            } else {
                this.getModel().setValue(PERFLEVEL, null);
                this.getModel().setValue(SCORESYSTEM, null);
                this.getView().updateView(PERFLEVEL);
                this.getView().updateView(SCORESYSTEM);
            }
            // perfLevelDy is read after the clears above, while nordisRule still holds the value
            // read before them. The enablement decision therefore compares the updated level with
            // the original rule.
            DynamicObject perfLevelDy = this.getModel().getDataEntity(true).getDynamicObject(PERFLEVEL);
            if (perfLevelDy == null) {
                //设置评分系统不可用
                this.getView().setEnable(false, new String[]{SCORESYSTEM});
            } else if (nordisRule == null) {
                //设置评分系统可用
                this.getView().setEnable(true, new String[]{SCORESYSTEM});
            }
        }
    }

    /**
     * For a new record, the order is: lock the activity, seed the distribution rows, apply the
     * calibration-way rules and then the rule-driven enablement. Edit records instead freeze their
     * defining fields. Both statuses then rebuild the process rows and set the control way's
     * visibility.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW == status){
            this.addMutexLock();
            this.setDefaultNorDisData();
            this.calibWayValueListenerForNew();
            //处理强制控制方式的值，是否可录属性
            DynamicObject nordisRule = this.getModel().getDataEntity(true).getDynamicObject(NORDISRULE);
            this.editEventByNordisRuleDyForNew(nordisRule);
        } else if (OperationStatus.EDIT == status){
            this.setVisibleAndEnable();
        }
        this.renderProcEntryData();
        this.dealWayVisible();
    }

    private void addMutexLock() {
        String isLocked = getView().getPageCache().get("isLocked");
        // The page-cache flag stops a repeated bind of the same page from asking for the lock
        // again once it is held.
        if(!"true".equals(isLocked)){
            // This needs the calibActivityId parameter and an existing activity. Unlike
            // initFields, a missing parameter makes Long.parseLong throw, and an unknown id leaves
            // calibActInfo null before its number is read.
            Long calibActId = calibactivityid();
            CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
            DynamicObject calibActInfo = calibActivityApplicationService.queryCalibActivityByPkValue(calibActId);
            String number = calibActInfo.getString("number");
            //id取管控单据ID和单据实体构建锁定信息
            String lockId = calibActId + "";
            getPageCache().put("id", lockId);
            MutexLockInfo lockInfo = new MutexLockInfo(lockId, number, "process_netctrl",
                    "epa_calibactivity", "modify", true, "default");
            //新增数据，进行互斥锁的判断
            DataMutex dataMutex = DataMutex.create();
            // require returns true when this page obtains the modify lock on the activity. The
            // outcome is stored as true or false so that releaseMutex frees only a lock this page
            // actually holds.
            boolean require = dataMutex.require(lockInfo);
            //互斥锁请求成功代表可以拿到锁
            if(!require){
                getView().getPageCache().put("isLocked", "false");
            }else {
                getView().getPageCache().put("isLocked", "true");
            }
        }
    }

    /**
     * 获取父单据的id
     * @return 父单据的id
     */
    private Long calibactivityid() {
        // The id comes from the same calibActivityId custom parameter that initFields reads,
        // parsed as a decimal long.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return Long.parseLong((String)formShowParameter.getCustomParam("calibActivityId"));
    }

    /**
     * 分布规则有值时，强制控制方式显示
     * 分布规则无值时，强制控制方式隐藏
     */
    private void dealWayVisible() {
        // The control way only matters when a distribution rule exists, so its visibility follows
        // the rule field's current model value.
        DynamicObject nordisRule = this.getModel().getDataEntity(true).getDynamicObject(NORDISRULE);
        if (nordisRule != null) {
            this.getView().setVisible(true, new String[]{DEALWAY});
        } else {
            this.getView().setVisible(false, new String[]{DEALWAY});
        }
    }

    /**
     * Records opened for edit keep their rule, item, way, score system, level, control way and
     * scale type fixed. The advanced panel is hidden, and process rows and their add and delete
     * buttons are available only while the data status equals TO_BE_CAILB.
     */
    private void setVisibleAndEnable() {
        this.getView().setVisible(Boolean.FALSE, new String[] {ADVANCESETPANELAP});
        this.getView().setEnable(Boolean.FALSE,new String[]{NORDISRULE,CALIBITEM,CALIBWAY,SCORESYSTEM,PERFLEVEL,DEALWAY,SCALETYPE});
        String dataStatus = this.getModel().getDataEntity().getString("datastatus");
        if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(dataStatus)) {
            this.getView().setEnable(Boolean.TRUE,new String[] {PROCENTRY});
            this.getView().setVisible(Boolean.TRUE, new String[] {ADDPROCENTRY,DELPROCENTRY});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {PROCENTRY});
            this.getView().setVisible(Boolean.FALSE, new String[] {ADDPROCENTRY,DELPROCENTRY});
        }
    }

    /**
     * The flows are fetched for the group's workflow id and looked up by the group's number, which
     * is the map key. Only when a flow with a node list is found are the process rows cleared and
     * rebuilt, one per non-null node in ascending sequence order. setDataChanged(false) then keeps
     * this rebuild from marking the record as modified.
     */
    public void renderProcEntryData() {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        //获取工作流id
        long workFlowId = dataEntity.getLong("workflow");
        List<Long> flowIds = new ArrayList<>(10);
        flowIds.add(workFlowId);
        CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
        //获取以编号为key的流程集合
        Map<String, CalibrationFlowBo> calibrationFlowMap = calibGroupApplicationService.getCalibrationFlows(flowIds);
        if (calibrationFlowMap != null){
            //获取编号
            String number = dataEntity.getString("number");
            CalibrationFlowBo calibrationFlowBo = calibrationFlowMap.get(number);
            if (calibrationFlowBo != null){
                //循环校准模板中的引用的工作流的节点信息
                List<CalibrationFlowNodeBo> nodeList = calibrationFlowBo.getNodeList();
                if (nodeList != null) {
                    nodeList.sort(new Comparator<CalibrationFlowNodeBo>() {
                        @Override
                        public int compare(CalibrationFlowNodeBo o1, CalibrationFlowNodeBo o2) {
                            //节点为空，返回0，不用排序
                            if (o1 == null || o2 == null) {
                                return 0;
                            }
                            // Ascending order by node sequence; for sequences 1 and 3 this returns
                            // -2, placing node 1 first. Null nodes compare as equal so they do not
                            // move others.
                            return o1.getNodeSeq() - o2.getNodeSeq();
                        }
                    });
                    // The handler map is built once for all nodes and looked up by user id, which
                    // avoids a query per node.
                    Map<Object, DynamicObject> userMap = CalibActivityUtils.getDealUserMap(nodeList);
                    //获取流程分录的集合，将之前的信息清空
                    DynamicObjectCollection procEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(PROCENTRY);
                    procEntryColl.clear();
                    //循环：每次循环一个工作流中的节点bo
                    for (CalibrationFlowNodeBo nodeBo : nodeList){
                        if (nodeBo == null){
                            continue;
                        }
                        //获取节点的自定义名称和处理人
                        String nodeName = nodeBo.getNodeName();
                        List<Long> userIdList = nodeBo.getUserIdList();
                        Long nodeTypeId = nodeBo.getNodeTypeId();
                        //在流程分录中添加一个关联流程的节点
                        DynamicObject procEntry = procEntryColl.addNew();
                        procEntry.set("customname", nodeName);
                        //默认校准类型为校准节点
                        procEntry.set("calibtype", CalibTypeEnum.CALIBRATE.getValue());
                        // Rows start as calibrate. Only an audit node type changes them to audit,
                        // so node types other than the two constants stay calibrate.
                        if (nodeTypeId != null ) {
                            if (NodeTypeConstants.CALIBRATION_CALIBRATE.longValue() == nodeTypeId.longValue()) {
                                //是校准节点，就设置校准操作
                                procEntry.set("calibtype", CalibTypeEnum.CALIBRATE.getValue());
                            } else if ( NodeTypeConstants.CALIBRATION_AUDIT.longValue() == nodeTypeId.longValue()) {
                                //是审批节点，就设置审批操作
                                procEntry.set("calibtype", CalibTypeEnum.AUDIT.getValue());
                            }
                        }
                        // Only the first handler of a node is kept. An id missing from the user
                        // map sets the handler to null.
                        if (userIdList != null && !userIdList.isEmpty()) {
                            //只取第一个处理人id设置处理人
                            procEntry.set("dealuser", userMap.get(userIdList.get(0)));
                        }
                    }
                    //设置为没有更改
                    this.getModel().setDataChanged(false);
                    this.getView().updateView(PROCENTRY);
                }
            }
        }
    }

    /**
     * 按钮执行前，设置流程分录是否有数据的变量值
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // On save, two string variables are passed to the operation: whether process rows exist,
        // as true or false, and an updateWorkFlow flag that is always true for this form.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "save":
                DynamicObjectCollection  procColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(PROCENTRY);
                String procEntryHasData = "false";
                if (procColl != null && !procColl.isEmpty()) {
                    procEntryHasData = "true";
                }
                op.getOption().setVariableValue("procEntryHasData", procEntryHasData);
                //param中设置一个更新流程的标识，为true表示要更新流程
                op.getOption().setVariableValue("updateWorkFlow", "true");
                break;
            default: break;
        }
    }

    /**
     * After a save, markFlagWhenSaved may close the page; otherwise the whole view is refreshed to
     * show the saved state.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                this.markFlagWhenSaved(afterDoOperationEventArgs);
                this.closeWhenFromListSaveSuccessAnd(afterDoOperationEventArgs);
                this.getView().updateView();
                break;
            default:break;
        }
    }

    /**
     * 只有保存成功并且是从列表上打开进行关闭页面
     * @param eventArgs 操作后事件参数
     */
    public void closeWhenFromListSaveSuccessAnd(AfterDoOperationEventArgs eventArgs) {
        // This acts only when the isFromList custom parameter is Boolean true and the operation
        // result reports success. It then shows the success message and closes the form.
        Boolean isFromList = (Boolean) this.getView().getFormShowParameter().getCustomParam("isFromList");
        if (isFromList != null && isFromList) {
            OperationResult operationResult = eventArgs.getOperationResult();
            boolean success = operationResult.isSuccess();
            if(success) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","CalibGroupFormEdit_0","opmc-epa-formplugin"));
                this.getView().close();
            }
        }
    }

    /**
     * The flag is put into the page cache before close is called, because closing runs
     * beforeClosed, which reads this flag to decide whether to tell the parent to refresh. It
     * applies only when the isFromCalibActivity parameter is Boolean true and the save succeeded.
     */
    private void markFlagWhenSaved(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        Boolean isFromCalibActivity = (Boolean) this.getView().getFormShowParameter().getCustomParam("isFromCalibActivity");
        if (isFromCalibActivity != null && isFromCalibActivity) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            boolean success = operationResult.isSuccess();
            if (success) {
                //缓存存保存成功的标识
                this.getPageCache().put("isSaveSuccess", "true");
                //关闭页面
                this.getView().close();
            }
        }
    }

    /**
     * 关闭界面之前
     * @param e 事件参数
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent receives refreshTree only after a successful save from the activity page.
        // Closing without saving returns no data.
        super.beforeClosed(e);
        String saveSuccess = this.getPageCache().get("isSaveSuccess");
        //保存成功的话，就返回刷新树
        if ("true".equals(saveSuccess)) {
            Map<String,Object> returnDataMap = new HashMap<>();
            returnDataMap.put("refreshTree", true);
            this.getView().returnDataToParent(returnDataMap);
        }
    }

    /**
     *  F7字段的过滤
     * @param beforeF7SelectEvent F7事件参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // setF7Filter removes list filters on ctrlstrategy and adds permission filters to the
        // custom filter list. For nordisrule the way filter is added first, but it survives
        // because only ctrlstrategy filters are removed. For the other two fields the removal runs
        // before the way filter is added.
        String fieldKey = ((Control) beforeF7SelectEvent.getSource()).getKey();
        switch (fieldKey){
            case "nordisrule":
                //分布规则字段过滤
                this.norDisuleF7Filter(beforeF7SelectEvent);
                //设置按照业务实体获取对应的基础资料并进行权限过滤
                this.setF7Filter(beforeF7SelectEvent,"pbs_nordisrule");
                break;
            case "perflevel":
                //设置按照业务实体获取对应的基础资料并进行权限过滤
                this.setF7Filter(beforeF7SelectEvent, "hbss_perflevel");
                //绩效等级过滤
                this.perfLevelF7Filter(beforeF7SelectEvent);
                break;
            case "scoresystem":
                //设置按照业务实体获取对应的基础资料并进行权限过滤
                this.setF7Filter(beforeF7SelectEvent, "hbss_scoresystem");
                //评分系统过滤
                this.scoreSystemF7Filter(beforeF7SelectEvent);
                break;
            default: break;
        }
    }

    /**
     * 评分系统过滤
     * @param beforeF7SelectEvent F7事件参数
     */
    private void scoreSystemF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // When calibrating by score with a level chosen, the picker is limited to the score
        // systems in that level's score mapping. Without a level, or by level, no extra
        // restriction is added.
        String calibWay = this.getModel().getDataEntity(true).getString(CALIBWAY);
        if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
            //校准方式为按评分过滤
            DynamicObject perfLevel = this.getModel().getDataEntity(true).getDynamicObject(PERFLEVEL);
            if (perfLevel != null) {
                CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
                //获取绩效等级的评分映射的评分系统id集合
                List<Long> scoreSysIdList = calibGroupApplicationService.getScoreSystemOfLevelMap(perfLevel.getLong("id"));
                QFilter filter = new QFilter("id", "in", scoreSysIdList);
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                if (listShowParameter == null) {
                    listShowParameter =new ListShowParameter();
                }
                listShowParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
    }

    /**
     * 绩效等级字段的过滤
     * @param beforeF7SelectEvent 参数
     */
    private void perfLevelF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // When calibrating by score, only performance levels with score mapping are offered. This
        // matches perfLevelChangeEvent, which reads isscoremap to fill the score system.
        String calibWay = this.getModel().getDataEntity(true).getString(CALIBWAY);
        if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
            //校准方式为按评分过滤
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("isscoremap", "=", "1");
            if (listShowParameter == null) {
                listShowParameter =new ListShowParameter();
            }
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     *  分布规则字段过滤
     * @param beforeF7SelectEvent F7事件参数
     */
    private void norDisuleF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // When calibrating by score, only rules with isendeflevelrule set and defaultlevelstyle
        // equal to 10 are offered. By level, the picker is not narrowed here.
        String calibWay = this.getView().getModel().getDataEntity(true).getString(CALIBWAY);
        if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
            //校准方式为按评分过滤
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("isendeflevelrule","=","1");
            filter.and(new QFilter("defaultlevelstyle","=","10"));
            if (listShowParameter == null) {
                listShowParameter =new ListShowParameter();
            }
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * F7字段过滤
     * @param beforeF7SelectEvent 参数
     */
    private void setF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, String entityId) {
        // This casts the show parameter to ListShowParameter, so the picker must be a list form.
        // Any existing ctrlstrategy filter is dropped and replaced by a basedata filter built from
        // the organisations the current user holds permission on.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.removeIf(filter -> "ctrlstrategy".equals(filter.getProperty()));

        String appId = DataValidateServiceHelper.getBizAppId("epa_calibactivity");
        // Permission organisations are resolved against the calibration activity entity and its
        // business app, using the permission item id passed here, for the current request's user.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(),
                appId,
                "epa_calibactivity",
                "47150e89000000ac"
        );
        // The filter limits the given basedata entity to data visible to the permitted
        // organisations.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityId, result.getHasPermOrgs(), true);
        beforeF7SelectEvent.getCustomQFilters().add(filter);
    }


    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        this.releaseMutex();
    }

    /**
     * 释放锁
     */
    private void releaseMutex() {
        // Only a page whose flag says it obtained the lock releases it, using the same activity
        // id, entity and modify operation as the require call.
        String isLocked = getView().getPageCache().get("isLocked");
        if("true".equals(isLocked)){
            Long calibActId = calibactivityid();
            //id取管控单据ID
            String lockId = calibActId + "";
            MutexHelper.release(  "epa_calibactivity","modify", lockId);
        }
    }
}
