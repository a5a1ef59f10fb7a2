/*
 * Backs a sub-page form where a reviewer enters an overall score ("ose"), a level ("ole") and an
 * evaluation ("eval") for one activity evaluation object under a workflow task. New data is seeded
 * from the show parameters. After binding, the form may pre-fill "ole" and "eval" from the
 * previous role's record. It then sets the title, the per-field visibility and editability, the
 * "ose" precision and the "ole" options. Each field change re-checks the task status, then clamps
 * or saves the value, processes the task and refreshes the parent view. The methods share nothing
 * but the model, the view and the parent's page cache, and each one creates its own application
 * service.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * @Description: 绩效活动对象总评——绩效活动对象表单插件
 */

public class EvalOverallDetailEdit  extends HRDataBaseEdit {

    /**
     * Fallback number of decimals for "ose", used when the assessment form's numaccuracy is empty.
     */
    private static final int SCALE_2 = 2;
    // 动态加载页面标题
    private static final String TITLE = "title";

    /**
     * Custom parameter keys that afterCreateNewData copies into model fields of the same name.
     */
    private static final String[] INIT_FIELDS = {"actevalobj", "assessyear", "assessperiod", "activity", "perforg", "flowrunode", "flowrurole","flowrutask", "flowruproc"};

    /**
     * Seeds a new record from the opener's parameters so the summary belongs to the right
     * evaluation object, period, organisation and workflow task.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        for (String initField : INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            // Only parameters the opener actually passed overwrite a field, so a missing key
            // leaves that field's default in place.
            if (fieldValue != null) {
                this.getModel().setValue(initField, fieldValue);
            }
        }
    }

    /**
     * Runs once the data is bound, before the user edits anything, so values set here are not
     * treated as user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置隐藏字段
        this.getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap111"});
        // 待处理或新建的已退回任务，带入上一角色节点的总评结论
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // Every later step reads this task's status, so the task looked up by the "flowrutask"
        // parameter is needed before any pre-fill decision.
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        String taskStatus = taskObj == null ? null : taskObj.getString("taskstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        // Pre-fills when the task is waiting, or when it was returned and the record is still
        // unsaved (id 0). A returned task whose record already has an id, for example 123, keeps
        // its saved values.
        if(FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus) || (id.equals(0L) && FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) ){
           DynamicObject sumAreaObjOfLevel = APP_SERVICE.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
            if (sumAreaObjOfLevel != null){
                // Wrapping the pre-fill in beginInit/endInit marks it as initialisation rather
                // than a user edit, so propertyChanged, which saves and processes the task, is not
                // meant to run for it.
                this.getModel().beginInit();
                this.getModel().setValue("ole",sumAreaObjOfLevel.get("ole"));
                // Each pre-filled field gets its own updateView call so the control shows the
                // value set during init.
                this.getView().updateView("ole");
                this.getModel().setValue("eval",sumAreaObjOfLevel.getString("eval"));
                this.getView().updateView("eval");
                this.getModel().endInit();
            }
        }
        // Title, field rules and combo items are all keyed by the task, so this whole setup is
        // skipped when no task id was passed.
        if (taskId != null) {
            setTitle();
            setFieldInfo(taskId);
            setOleComboItems(taskId);
        }
    }

    /**
     * Each user edit is treated as a save. The task status is checked first, then the edited value
     * is persisted, the task is processed and the parent view is told to refresh.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, which gives the old and new values of
        // the single field edited.
        ChangeData changeData = e.getChangeSet()[0];
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        // When the task no longer exists, the parent drops its "subPageOp" flag and runs
        // "refresh_entry", and nothing is saved.
        if(taskObj == null){
            IFormView parentView = this.getView().getParentView();
            parentView.getPageCache().remove("subPageOp");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            parentView.invokeOperation("refresh_entry",option);
            this.getView().sendFormAction(parentView);
            return;
        }
        String taskStatus = taskObj.getString("taskstatus");
        // An expired task is handled exactly like a missing one: the parent refreshes its entry
        // and the edit is not persisted.
        if(FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)){
            IFormView parentView = this.getView().getParentView();
            parentView.getPageCache().remove("subPageOp");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            parentView.invokeOperation("refresh_entry",option);
            this.getView().sendFormAction(parentView);
            return;
        }
        // For a returned or processed task the edit stays only in the form model: an error is
        // shown and neither save nor processTask runs.
        if(FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)){
            this.getView().showErrorNotification(ResManager.loadKDString("任务已退回。", "EvalOverallDetailEdit_0", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        if(FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)){
            this.getView().showErrorNotification(ResManager.loadKDString("任务已评估完成。", "EvalOverallDetailEdit_1", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject evalSumObj = this.getModel().getDataEntity();
        // Only "ose", "ole" and "eval" are persisted here. Any other property falls through to the
        // default case without a save, but still reaches processTask and the parent refresh.
        switch (name) {
            case "ose": {
                // 计算总评等级
                BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
                // A false result means the score was clamped to its range. Returning here skips
                // task processing and the parent refresh for that edit.
                boolean isNotOverMark = calOle(taskId, actEvalObjId, newValue,oldValue,evalSumObj);
                if(!isNotOverMark) return;
                break;
            }
            case "ole":
            case "eval":
                // 手动编辑评估等级、总体评估时，直接保存总评汇总信息DB
                APP_SERVICE.saveSumObj(evalSumObj);
                break;
            default:
                break;
        }
        // 处理任务
        APP_SERVICE.processTask(Collections.singletonList(taskId));
        // The parent receives the task id plus the current "ose" and "ole" as strings. Setting
        // "subPageOp" to "true" here, while the early exits remove it, lets the parent tell this
        // save-driven refresh apart.
        OperateOption option = OperateOption.create();
        option.setVariableValue("flowrutask",taskId.toString());
        option.setVariableValue("ose",evalSumObj.getString("ose"));
        option.setVariableValue("ole",evalSumObj.getString("ole"));
        option.setVariableValue("ishasright", "true");
        IFormView parentView = this.getView().getParentView();
        parentView.getPageCache().put("subPageOp","true");
        parentView.invokeOperation("refresh",option);
        // The operation was invoked on the parent from this view, so the parent's resulting
        // actions are sent along with this response.
        this.getView().sendFormAction(parentView);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EvalOverallDetailEdit_2", "opmc-epa-formplugin", new Object[0]));
    }

    // 设置页面标题
    private void setTitle() {
        // The evaluated person's name comes from the object's "perffile.name" and fills
        // placeholder {0} of the localized title text.
        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        String name = actEvalObj.getString("perffile.name");
        String title = ResManager.loadKDString("请填写您对“{0}”的绩效总评估。", "EvalOverallDetailEdit_3", "opmc-epa-formplugin", new Object[]{name});
        Label titleAp = this.getControl(TITLE);
        titleAp.setText(title);
        this.getView().updateView(TITLE);
    }
    // 设置字段属性
    private void setFieldInfo(Long taskId) {
        // The VIEW status overrides the configured modify flag and makes each displayed field
        // read-only.
        FormShowParameter parameter = getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // Each of "ose", "ole" and "eval" maps to the flags fielddisplayitem, fieldmustinputitem
        // and fieldmodifyitem. sumConfigMap supplies that field's custom caption under
        // fieldcustname.
        Map<String, Object> permissionMap = APP_SERVICE.querySumPermMap(taskId);
        Map<String, Boolean> oseMap = (Map<String, Boolean>) permissionMap.get("ose");
        Map<String, Boolean> oleMap = (Map<String, Boolean>) permissionMap.get("ole");
        Map<String, Boolean> evalMap = (Map<String, Boolean>) permissionMap.get("eval");
        Map<String, DynamicObject> sumConfigMap = APP_SERVICE.querySumConfigByTaskId(taskId);
        // 绩效总评
        if (oseMap == null || oseMap.isEmpty()) {
            getView().setVisible(Boolean.FALSE, new String[]{"ose"});
        } else {
            Boolean oseDisplayItem = oseMap.get("fielddisplayitem");
            Boolean oseMustInput = oseMap.get("fieldmustinputitem");
            Boolean oseModifyItem = oseMap.get("fieldmodifyitem");
            // A displayed field takes its caption and must-input flag from configuration, and its
            // editability from fieldmodifyitem unless the form is in VIEW status.
            if (oseDisplayItem) {
                FieldEdit oseField = this.getControl("ose");
                DynamicObject oseObj = sumConfigMap.get("ose");
                String oseCustName = oseObj.getString("fieldcustname");
                oseField.setCaption(new LocaleString(oseCustName));
                oseField.setMustInput(oseMustInput);
                if(status.equals(OperationStatus.VIEW)) {
                    getView().setEnable(Boolean.FALSE, new String[]{"ose"});
                } else {
                    getView().setEnable(oseModifyItem, new String[]{"ose"});
                }
                getView().setVisible(oseDisplayItem, new String[]{"ose"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"ose"});
            }
        }
        // 绩效级别
        if (oleMap == null || oleMap.isEmpty()) {
            getView().setVisible(Boolean.FALSE, new String[]{"ole"});
        } else {
            Boolean oleDisplayItem = oleMap.get("fielddisplayitem");
            Boolean oleMustInput = oleMap.get("fieldmustinputitem");
            Boolean oleModifyItem = oleMap.get("fieldmodifyitem");
            if (oleDisplayItem) {
                FieldEdit oleField = this.getControl("ole");
                DynamicObject oleObj = sumConfigMap.get("ole");
                String oleCustName = oleObj.getString("fieldcustname");
                oleField.setCaption(new LocaleString(oleCustName));
                oleField.setMustInput(oleMustInput);
                if(status.equals(OperationStatus.VIEW)) {
                    getView().setEnable(Boolean.FALSE, new String[]{"ole"});
                } else {
                    getView().setEnable(oleModifyItem, new String[]{"ole"});
                }
                getView().setVisible(oleDisplayItem, new String[]{"ole"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"ole"});
            }
        }
        // 总体评估
        if (evalMap == null || evalMap.isEmpty()) {
            getView().setVisible(Boolean.FALSE, new String[]{"eval"});
        } else {
            Boolean evalDisplayItem = evalMap.get("fielddisplayitem");
            Boolean evalMustInput = evalMap.get("fieldmustinputitem");
            Boolean evalModifyItem = evalMap.get("fieldmodifyitem");
            if (evalDisplayItem) {
                FieldEdit evalField = this.getControl("eval");
                DynamicObject evalObj = sumConfigMap.get("eval");
                String evalCustName = evalObj.getString("fieldcustname");
                evalField.setCaption(new LocaleString(evalCustName));
                evalField.setMustInput(evalMustInput);
                if(status.equals(OperationStatus.VIEW)) {
                    getView().setEnable(Boolean.FALSE, new String[]{"eval"});
                } else {
                    getView().setEnable(evalModifyItem, new String[]{"eval"});
                }
                getView().setVisible(evalDisplayItem, new String[]{"eval"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"eval"});
            }
        }

    }
    // 设置总评精度及绩效级别下拉选项
    private void setOleComboItems(Long taskId) {
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // The precision comes from the task's assessment form. For example, a numaccuracy of 3 is
        // passed as "sc" in the "ose" control metadata instead of the fallback 2.
        int numaccuracy = assessForm.getInt("numaccuracy");
        if(HRObjectUtils.isEmpty(numaccuracy)){
            numaccuracy = SCALE_2;
        }
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        itemMap.put("sc",numaccuracy);
        fieldMap.put("item",itemMap);
        this.getView().updateControlMetadata("ose",fieldMap);

        // The "ole" drop-down is limited to the levels of the form's summary performance-level
        // rule ("sumperflevel.id").
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"));
        ComboEdit comboEdit = this.getControl("ole");
        comboEdit.setComboItems(perfLevelItems);
    }
    // 根据评分计算绩效级别
    private boolean calOle(Long taskId, Long actEvalObjId, BigDecimal newValue,BigDecimal oldValue, DynamicObject evalSumObj) {
        // Returns false after clamping an out-of-range score. Otherwise it may recompute "ole",
        // saves the summary and returns true.
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // 取出绩效考核表单
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // 处理编辑总评数值超出可取范围
        Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");
        // With a range of 0~100, an entry of -5 shows a tip and sets "ose" to 0. It returns before
        // any level calculation or save.
        if(newValue!=null && newValue.compareTo(minScore)<0){
            this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "EvalOverallDetailEdit_4", "opmc-epa-formplugin", new Object[]{minScore,maxScore,minScore}));
            evalSumObj.set("ose",minScore);
            getView().updateView("ose");
            return false;
        }
        try {
            // The upper bound is handled the same way: with a maximum of 100, an entry of 120
            // becomes 100 and false is returned.
            if(newValue!=null && newValue.compareTo(maxScore)>0){
                this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "EvalOverallDetailEdit_4", "opmc-epa-formplugin", new Object[]{minScore,maxScore,maxScore}));
                evalSumObj.set("ose",maxScore);
                getView().updateView("ose");
                return false;
            }
        } catch (Exception ex){
            // When this check throws, the error is only logged, and processing continues to the
            // level calculation and the save.
            OpmcLogUtils.error("EvalOverallDetailEdit.calOle",ex);
        }
        // 置空时不触发绩效级别计算
        if(newValue!=null){
            // 查询绩效级别自动计算开关
            NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
            // The level is derived from the score only when the node role configuration turns on
            // automatic grade computation; otherwise a manually chosen "ole" stays as it is.
            Boolean isgradecompute = roleConfig.getIsgradecompute();
            if(isgradecompute.equals(Boolean.TRUE)){
                // 计算绩效级别
                Long assessFormId = assessForm.getLong("id");
                // The score is read back from the model's data entity, the same object as
                // evalSumObj, so it is the newly entered value. A null result leaves "ole"
                // unchanged.
                String ole = APP_SERVICE.calculateLevel(assessFormId, getModel().getDataEntity().getBigDecimal("ose"));
                if(ole != null){
                    evalSumObj.set("ole",ole);
                    getView().updateView("ole");
                }
            }
        }
        // 保存总评汇总信息
        APP_SERVICE.saveSumObj(evalSumObj);
        // True tells propertyChanged that an in-range score was saved, so it goes on to process
        // the task and refresh the parent.
        return true;
    }
}
