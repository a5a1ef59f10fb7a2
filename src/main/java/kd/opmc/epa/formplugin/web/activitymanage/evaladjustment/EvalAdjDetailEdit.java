/*
 * Drives a form where one evaluation object's total score, grade and adjustment explanation are
 * adjusted inside a workflow task. A new record is seeded from parameters passed by the parent
 * page. When the task is waiting, or the record is unsaved and the task was returned, the base
 * score, grade and explanation are reloaded from the service. The view is then configured: title,
 * decimal scale, field permissions, grade choices and score styling. Each later edit re-checks the
 * task status, then recalculates, saves and calls processTask. Some edits also ask the parent view
 * to refresh. State that spans events lives in the page cache: the noNeedSave marker and the score
 * range for each assessment form.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationIsNeedCheckServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationUpdateOseServiceImpl;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * Expects the custom parameters "flowrutask" and "actevalobj" in the form show parameter; almost
 * every path casts them to Long and uses them to query the task and the evaluation object.
 */
public class EvalAdjDetailEdit extends HRDataBaseEdit {

    /**
     * Decimal scale used for atv, batcs and atcs when the assessment form's numaccuracy is
     * reported empty.
     */
    private static final int SCALE_2 = 2;
    private static final String TITLE = "title";
    private static final String ATCSCONTAINER = "atcscontainer";
    /**
     * Each name is both a custom parameter key and a model field, so the value passed by the
     * parent page lands in the field of the same name.
     */
    private static final String[] INIT_FIELDS = {"actevalobj", "assessyear", "assessperiod", "activity", "perforg",
            "flowrunode", "flowrurole", "flowrutask", "flowruproc"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Only non-null parameters are copied, so fields whose parameter is absent keep their
        // model defaults.
        for (String initField : INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            if (fieldValue != null) {
                this.getModel().setValue(initField, fieldValue);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap111"});
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The cast requires the parameter to hold a Long; any other type raises ClassCastException
        // here.
        Long taskId = (Long) parameter.getCustomParam("flowrutask");
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        // 查询不到此任务说明对应的任务被删除，刷新父表单
        if (taskId != null && taskObj == null) {
            refreshParentForRemovedTask();
            return;
        }
        // Everything below, including all view configuration, runs only when a task id was passed.
        if (taskId != null) {
            Long actEvalObjId = (Long) parameter.getCustomParam("actevalobj");
            String taskStatus = taskObj.getString("taskstatus");
            Long id = this.getModel().getDataEntity().getLong("id");
            // Live values are pulled from the evaluation object for a waiting task, or for a
            // returned task whose record has not been saved yet (id 0); otherwise the stored
            // record is shown as saved.
            if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)
                    || (id.equals(0L) && FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus))) {
                DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
                BigDecimal batcs = actEvalObj.getBigDecimal("atcs");
                // Values set between beginInit and endInit do not fire propertyChanged, so loading
                // does not trigger recalculation, saving or processTask.
                this.getModel().beginInit();
                this.getModel().setValue("batcs", batcs);
                this.getView().updateView("batcs");
                BigDecimal atv = this.getModel().getDataEntity().getBigDecimal("atv");
                // Initial total is base plus adjustment, e.g. batcs 80 and atv 5 give atcs 85;
                // unlike calAtcsAndAtcl, no range clamp or extension is applied here.
                BigDecimal atcs = batcs.add(atv);
                this.getModel().setValue("atcs", atcs);
                this.getView().updateView("atcs");
                String atcl = actEvalObj.getString("atcl");
                this.getModel().setValue("atcl", atcl);
                this.getView().updateView("atcl");
                // Both the adjusted grade and the base grade start from the object's current
                // grade, so they are equal until an edit.
                this.getModel().setValue("batcl", atcl);
                this.getView().updateView("batcl");
                // 获取考评单对象上一次同角色工作流节点 最新 评估结果
                DynamicObject lastSubmitSumRecord = APP_SERVICE.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
                boolean isrollbacked = taskObj.getBoolean("isrollbacked");
                // 存在上一次评估记录时带出调整说明，被退回的任务取原调整说明
                if (null != lastSubmitSumRecord) {
                    // A rolled-back task reuses the previous record's ins text, while a normal
                    // task seeds ins from the previous record's eval text.
                    if (isrollbacked){
                        this.getModel().setValue("ins", lastSubmitSumRecord.getString("ins"));
                    }else {
                        this.getModel().setValue("ins", lastSubmitSumRecord.getString("eval"));
                    }
                    this.getView().updateView("ins");
                }
                this.getModel().endInit();
                // propertyChanged reads this marker to decide whether to show the save-success
                // notice.
                this.getPageCache().put("noNeedSave", "true");
            }
            // These run for every task status, so processed or expired tasks opened for viewing
            // still get their title, permissions, grade options and styling.
            setTitle();
            setFieldInfo(taskId);
            setAtclComboItems(taskId);
            setAtcsColor();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];

        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        // The task is reloaded on every change, so a status changed elsewhere after the form
        // opened is caught before anything is saved.
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        // 查询不到此任务说明对应的任务被删除，刷新父表单
        if (taskObj == null) {
            refreshParentForRemovedTask();
            return;
        }
        // 任务过期
        String taskStatus = taskObj.getString("taskstatus");
        // An expired task gets the same parent refresh and is also not saved.
        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
            // 刷新父表单
            IFormView parentView = this.getView().getParentView();
            parentView.getPageCache().remove("subPageOp");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            parentView.invokeOperation("refresh_entry", option);
            this.getView().sendFormAction(parentView);
            return;
        }
        // 任务已退回
        if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已退回。",
                    "EvalAdjDetailEdit_0", "opmc-epa-formplugin"));
            return;
        }
        // 任务已经处理，不允许再调整
        if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已评估。",
                    "EvalAdjDetailEdit_1", "opmc-epa-formplugin"));
            return;
        }

        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject evalAdjObj = this.getModel().getDataEntity();
        Map<String, Object> bgStyle = new HashMap<>(16);
        Map<String, Object> fcStyle = new HashMap<>(16);
        switch (name) {
            case "batcs":
            case "atv":
                BigDecimal atvNewValue = HRStringUtils.equals(name, "atv") ?
                        (BigDecimal) changeData.getNewValue() : evalAdjObj.getBigDecimal("atv");
                BigDecimal atvOldValue = (BigDecimal) changeData.getOldValue();
                // For atv, the changed value is checked and applied. For batcs, the current atv is
                // reapplied to the new base, so atcs becomes new base plus existing adjustment.
                boolean isNotOverMark = HRStringUtils.equals(name, "atv") ?
                        calAtcsAndAtcl(taskId, actEvalObjId, atvNewValue, atvOldValue, evalAdjObj) :
                        calAtcsAndAtcl(taskId, actEvalObjId, evalAdjObj.getBigDecimal("atv"), BigDecimal.ZERO, evalAdjObj);
                // An adjustment outside the configured limits stops here, skipping styling,
                // processTask and the parent refresh.
                if (!isNotOverMark) {
                    return;
                }
                // The sign of the new value selects one of three style pairs: a background for the
                // container and a font colour for atcs. setAtcsColor uses the same rule at load
                // time.
                if (BigDecimal.ZERO.compareTo(atvNewValue) < 0) {
                    bgStyle.put("bc", "#e4fde6");
                    fcStyle.put("fc", "#19994d");
                } else if (BigDecimal.ZERO.compareTo(atvNewValue) > 0) {
                    bgStyle.put("bc", "#ffedee");
                    fcStyle.put("fc", "#d80c1e");
                } else {
                    bgStyle.put("bc", "#f5f5f5");
                    fcStyle.put("fc", "#666666");
                }
                this.getView().updateControlMetadata(ATCSCONTAINER, bgStyle);
                this.getView().updateControlMetadata("atcs", fcStyle);
                break;
            case "atcl":
                // A grade change is saved directly without recalculating the score.
                APP_SERVICE.saveEvalAdjObj(evalAdjObj);
                break;
            case "ins":
                // ins is multi-language, so every locale's text in the new collection is checked.
                LocaleDynamicObjectCollection inscols = (LocaleDynamicObjectCollection) changeData.getNewValue();
                DynamicObjectType newDt = inscols.getDynamicObjectType();
                boolean invalidFlag = Boolean.FALSE;
                for (int i = 0; i < inscols.size(); i++) {
                    DynamicObject newObj = (DynamicObject) inscols.get(i);
                    String newVal = (String) newDt.getProperty(e.getProperty().getName()).getValue(newObj);
                    // If any locale holds more than 2000 characters, all locales are cleared to an
                    // empty LocaleString and the method returns without saving or calling
                    // processTask.
                    if (newVal.length() > 2000) {
                        invalidFlag = Boolean.TRUE;
                        break;
                    }
                }
                if (invalidFlag) {
                    this.getView().getModel().setValue("ins", new LocaleString(""));
                    this.getView().showTipNotification(ResManager.loadKDString("字段“调整说明”输入长度超出限定范围：0~2000。",
                            "EvalAdjDetailEdit_2", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
                APP_SERVICE.saveEvalAdjObj(evalAdjObj);
                break;
            default:
                break;
        }
        // Reached for batcs, atv, atcl and ins after a successful save, and also for any other
        // property through the default branch.
        APP_SERVICE.processTask(Collections.singletonList(taskId));
        // Only atv and atcl changes refresh the parent, passing the task id and the new atcs and
        // atcl. subPageOp is set to true here, whereas the missing-task and expired paths remove
        // it.
        if (HRStringUtils.equals("atv", name) || HRStringUtils.equals("atcl", name)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("flowrutask", taskId.toString());
            option.setVariableValue("atcs", evalAdjObj.getString("atcs"));
            option.setVariableValue("atcl", evalAdjObj.getString("atcl"));
            option.setVariableValue("ishasright", "true");
            IFormView parentView = this.getView().getParentView();
            parentView.getPageCache().put("subPageOp", "true");
            parentView.invokeOperation("refresh", option);
            this.getView().sendFormAction(parentView);
        }
        String noNeedSave = getPageCache().get("noNeedSave");
        // The success notice appears only when afterBindData stored the noNeedSave marker during
        // the initial load.
        if (HRStringUtils.isNotEmpty(noNeedSave)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EvalAdjDetailEdit_3",
                    "opmc-epa-formplugin"));
        } else {
            this.getPageCache().remove("noNeedSave");
        }
    }



    /**
     * 设置标题文字
     */
    private void setTitle() {
        Long actEvalObjId = (Long) getView().getFormShowParameter().getCustomParam("actevalobj");
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        // The evaluated person's name from perffile.name fills the {0} placeholder of the
        // localized title.
        String name = actEvalObj.getString("perffile.name");
        String title = ResManager.loadKDString("请您填写“{0}”的绩效总评估。", "EvalAdjDetailEdit_4", "opmc-epa-formplugin",
                name);
        Label titleAp = getControl(TITLE);
        titleAp.setText(title);
        this.getView().updateView(TITLE);

    }

    /**
     * 设置“调整值”“调整后总分”小数位数，以及各字段的必填、可见、可编辑状态
     */
    private void setFieldInfo(Long taskId){
        FormShowParameter parameter = getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // VIEW status disables atv regardless of the permission configuration below.
        if(status.equals(OperationStatus.VIEW)){
            this.getView().setEnable(Boolean.FALSE, new String[]{"atv"});
        }
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        int numaccuracy = assessForm.getInt("numaccuracy");
        // Falls back to SCALE_2 when HRObjectUtils.isEmpty reports the form's numaccuracy as
        // empty.
        if (HRObjectUtils.isEmpty(numaccuracy)) {
             numaccuracy = SCALE_2;
        }
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        // The "sc" entry inside "item" metadata sets the field's decimal scale.
        itemMap.put("sc", numaccuracy);
        fieldMap.put("item", itemMap);

        //获取配置
        Map<String,Object> permissionMap = APP_SERVICE.queryAdjPermMap(taskId);
        Map<String,Boolean> atvMap = (Map<String,Boolean>)permissionMap.get("adjustscore");
        Map<String,Boolean> atclMap = (Map<String,Boolean>)permissionMap.get("adjustrank");
        Map<String,Boolean> insMap = (Map<String,Boolean>)permissionMap.get("adjustdesc");
        //调整值——设置小数位数、是否必填
        if(atvMap!=null && !atvMap.isEmpty()){
            FieldEdit atvField = getControl("atv");
            Boolean oseMustInput = atvMap.get("fieldmustinputitem");
            atvField.setMustInput(oseMustInput);
            if (status.equals(OperationStatus.VIEW)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"atv"});
            }
            this.getView().updateControlMetadata("atv", fieldMap);
            this.getView().updateControlMetadata("batcs", fieldMap);
            this.getView().updateControlMetadata("atcs", fieldMap);
        }
        //调整后等级
        if(atclMap!=null && !atclMap.isEmpty()){
            Boolean atclDisplayItem = atclMap.get("fielddisplayitem");
            Boolean atclMustInput = atclMap.get("fieldmustinputitem");
            Boolean evalModifyItem = atclMap.get("fieldmodifyitem");
            // When shown, the grade and its panel are editable only outside VIEW and then per
            // fieldmodifyitem. Missing or empty configuration hides both.
            if(atclDisplayItem){
                //显示
                FieldEdit atclField = getControl("atcl");
                atclField.setMustInput(atclMustInput);
                if(status.equals(OperationStatus.VIEW)){
                    this.getView().setEnable(Boolean.FALSE, new String[]{"atcl","atclpanel"});
                }else{
                    this.getView().setEnable(evalModifyItem, new String[]{"atcl","atclpanel"});
                }
                this.getView().setVisible(atclDisplayItem, new String[]{"atcl","atclpanel"});
            }else{
                //不显示
                this.getView().setVisible(Boolean.FALSE, new String[]{"atcl","atclpanel"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"atcl","atclpanel"});
        }
        //调整说明
        if(insMap!=null && !insMap.isEmpty()){
            Boolean evalDisplayItem = insMap.get("fielddisplayitem");
            Boolean evalMustInput = insMap.get("fieldmustinputitem");
            Boolean evalModifyItem = insMap.get("fieldmodifyitem");
            // The explanation follows the same display and edit rules as the grade. Must-input is
            // applied only when the flag is present, and there is no panel to toggle.
            if(evalDisplayItem){
                //显示
                FieldEdit evalField = getControl("ins");
                if(evalMustInput!=null){
                    evalField.setMustInput(evalMustInput);
                }
                if(status.equals(OperationStatus.VIEW)){
                    this.getView().setEnable(Boolean.FALSE, new String[]{"ins"});
                }else{
                    this.getView().setEnable(evalModifyItem, new String[]{"ins"});
                }
                this.getView().setVisible(evalDisplayItem, new String[]{"ins"});
            }else{
                //不显示
                this.getView().setVisible(Boolean.FALSE, new String[]{"ins"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"ins"});
        }

    }

    /**
     * 设置绩效等级数据项
     */
    private void setAtclComboItems(Long taskId){
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();

        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // Repeats the scale lookup of setFieldInfo so atv gets the scale even when no adjustscore
        // permission exists.
        int numaccuracy = assessForm.getInt("numaccuracy");
        if (HRObjectUtils.isEmpty(numaccuracy)) {
             numaccuracy = SCALE_2;
        }
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        itemMap.put("sc", numaccuracy);
        fieldMap.put("item", itemMap);
        this.getView().updateControlMetadata("atv", fieldMap);
        // The grade choices come from the level rule referenced by the assessment form's
        // sumperflevel and replace any options already on atcl.
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"));
        ComboEdit comboEdit = getControl("atcl");
        comboEdit.setComboItems(perfLevelItems);
    }

    /**
     * 计算总评分和绩效等级
     */
    private boolean calAtcsAndAtcl(Long taskId, Long actEvalObjId, BigDecimal atvNewValue, BigDecimal atvOldValue, DynamicObject evalAdjObj){

        // Returns false only when the adjustment is outside the configured limits. In that case
        // atv on the entity is reset to zero without a view update, and nothing is saved.
        DynamicObject viewModel = getModel().getDataEntity();

        BigDecimal batcsValue = viewModel.getBigDecimal("batcs");
        viewModel.getBigDecimal("atcs");

        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        // An empty adjustment leaves everything unchanged but returns true, so the caller still
        // styles the score and calls processTask.
        if (HRObjectUtils.isEmpty(atvNewValue)) {
            return true;
        }
        DynamicObject defnodeObj = APP_SERVICE.queryAdjustScoreByTaskId(taskId);
        BigDecimal adjusetscorelowerlimit = defnodeObj.getBigDecimal("adjusetscorelowerlimit");
        BigDecimal adjustscoreuplimit = defnodeObj.getBigDecimal("adjustscoreuplimit");
        // Both limits are inclusive: with limits -10 and 10, an adjustment of 10 is accepted and
        // 10.5 is rejected.
        if (atvNewValue.compareTo(adjusetscorelowerlimit) >= 0 && atvNewValue.compareTo(adjustscoreuplimit) <= 0) {
            //atcs = batcs + atv
            BigDecimal atcs = batcsValue.add(atvNewValue);
            DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
            Long assessFormId = assessForm.getLong("id");
            BigDecimal maxScore;
            BigDecimal minScore;
            // The score range is cached per assessment form id in the page cache as strings. It is
            // fetched only when the max entry is missing and cached only when both bounds are
            // non-null, so a missing range is queried again on every edit.
            String minScoreStr = getPageCache().get(assessFormId + "_min");
            String maxScoreStr = getPageCache().get(assessFormId + "_max");
            if (HRStringUtils.isEmpty(maxScoreStr)) {
                Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
                maxScore = scoreRangeMap.get("maxscore");
                minScore = scoreRangeMap.get("minscore");
                if (maxScore != null && minScore != null) {
                    getPageCache().put(assessFormId + "_max", String.valueOf(maxScore));
                    getPageCache().put(assessFormId + "_min", String.valueOf(minScore));
                }
            } else {
                minScore = new BigDecimal(minScoreStr);
                maxScore = new BigDecimal(maxScoreStr);
            }

            Boolean isNeedCheckOse = true;
            ISumAreaEvaluationIsNeedCheckOseService iCheckService = new SumAreaEvaluationIsNeedCheckServiceImpl();
            HRPluginProxy<ISumAreaEvaluationIsNeedCheckOseService> hrCheckPluginProxy = HRPlugInProxyFactory.create(iCheckService,
                    ISumAreaEvaluationIsNeedCheckOseService.class,
                    "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService#isNeedCheckOse", null);
            // Extensions may replace the default decision to check the range; only the first
            // returned value is used.
            List<Boolean> result = hrCheckPluginProxy.callReplaceIfPresent(service -> service.isNeedCheckOse(this.getView()));
            if(result != null && result.size() > 0){
                isNeedCheckOse = result.get(0);
            }
            // Clamps the total to the range with a notice, e.g. min 0, max 100, batcs 95 and atv 8
            // give 103, which becomes 100. The adjustment itself keeps its value of 8.
            if (isNeedCheckOse && null != maxScore && null != minScore) {
                if (atcs.compareTo(minScore) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。",
                                    "EvalAdjDetailEdit_6", "opmc-epa-formplugin", minScore, maxScore, minScore));
                    evalAdjObj.set("atcs", minScore);
                    atcs = minScore;
                    this.getView().updateView("atcs");
                }
                if (atcs.compareTo(maxScore) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。",
                                    "EvalAdjDetailEdit_6", "opmc-epa-formplugin", minScore, maxScore, maxScore));
                    evalAdjObj.set("atcs", maxScore);
                    atcs = maxScore;
                    this.getView().updateView("atcs");
                }
            }

            //扩展点可替换计算后的最终总评分
            ISumAreaEvaluationUpdateOseService iService = new SumAreaEvaluationUpdateOseServiceImpl();
            HRPluginProxy<ISumAreaEvaluationUpdateOseService> hrPluginProxy = HRPlugInProxyFactory.create(iService,
                    ISumAreaEvaluationUpdateOseService.class,
                    "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService#updateOse", null);
            // The lambda needs an effectively final copy of the clamped score.
            BigDecimal finalTotalScoreVal = atcs;
            // An extension may replace the final score. Its returned value is stored as is,
            // without being clamped again.
            List<BigDecimal> ret = hrPluginProxy.callReplaceIfPresent(service -> service.updateOse(this.getView(),finalTotalScoreVal));
            if(ret != null && ret.size() > 0){
                atcs = ret.get(0);
            }
            evalAdjObj.set("atcs", atcs);
            this.getView().updateView("atcs");
            // 根据总评分分级，并更新“调整后等级”的值
            String actl =APP_SERVICE.calculateLevel(assessFormId, atcs);
            if(actl != null){
                //如果返回null，不修改值
                evalAdjObj.set("atcl", actl);
                this.getView().updateView("atcl");
            }
            // Saves the recalculated atcs and atcl together with the adjustment the model already
            // holds.
            APP_SERVICE.saveEvalAdjObj(evalAdjObj);
            return true;
        } else {
            // The notice shows the inclusive limits from the task's node definition.
            this.getView().showTipNotification(ResManager.loadKDString("调整值已超出可评分范围：{0}~{1}。",
                    "EvalAdjDetailEdit_5", "opmc-epa-formplugin", adjusetscorelowerlimit, adjustscoreuplimit));
            evalAdjObj.set("atv", BigDecimal.ZERO);
            return false;
        }
    }

    /**
     * 根据调整值的正负数显示总评分的颜色、背景色
     */
    private void setAtcsColor(){
        // Applies the same sign-based styling as propertyChanged to the loaded adjustment:
        // positive, negative and zero values each get their own container background and score
        // font colour.
        BigDecimal atv = this.getModel().getDataEntity().getBigDecimal("atv");
        Map<String, Object> bgStyle = new HashMap<>();
        Map<String, Object> fcStyle = new HashMap<>();
        if (BigDecimal.ZERO.compareTo(atv) < 0) {
            bgStyle.put("bc", "#e4fde6");
            fcStyle.put("fc", "#19994d");
        } else if (BigDecimal.ZERO.compareTo(atv) > 0) {
            bgStyle.put("bc", "#ffedee");
            fcStyle.put("fc", "#d80c1e");
        } else {
            bgStyle.put("bc", "#f5f5f5");
            fcStyle.put("fc", "#666666");
        }
        this.getView().updateControlMetadata(ATCSCONTAINER, bgStyle);
        this.getView().updateControlMetadata("atcs", fcStyle);
    }

    /**
     * The task is gone: the parent's subPageOp flag is cleared, and the parent runs refresh_entry
     * with ishasright set. sendFormAction then pushes the parent's updates to the client. Nothing
     * is saved.
     */
    private void refreshParentForRemovedTask() {
        IFormView parentView = this.getView().getParentView();
        parentView.getPageCache().remove("subPageOp");
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        parentView.invokeOperation("refresh_entry", option);
        this.getView().sendFormAction(parentView);
    }
}
