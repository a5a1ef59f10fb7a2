/*
 * Drives a batch-evaluation dialog that collects one overall score (ose), level (ole) and comment
 * (eval), then hands them back to the opening form. After binding, the first id in the taskIdList
 * custom parameter decides which fields are shown, captioned, editable and required. It also sets
 * the score's decimal places and fills the level dropdown. A score change clamps the value to the
 * allowed range and, when the node role config enables grade computation, derives the level from
 * it. Confirm re-checks the required fields and only then returns the three values to the parent
 * and closes the dialog.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * 综合评价-批量评定
 */
public class EvaluateOverallBatchEvalEdit extends HRDataBaseEdit {
    /**
     * Key of the button whose click validates the entered values and returns them.
     */
    private static final String CONFIRM = "confirm";
    /**
     * Number of decimal places the score field falls back to when the assessment form supplies
     * none.
     */
    private static final int SCALE_2 = 2;
    private static final String OSEAP = "oseap";
    /**
     * Keys of the containers that are hidden as a whole when the level or the comment is not
     * configured or not displayed.
     */
    private static final String OLEAP = "oleap";
    private static final String EVALAP = "evalap";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives the confirm button event.
        this.addClickListeners(CONFIRM);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The parent passes the task ids as a JSON array string, and only the first id is used to
        // configure the dialog for the whole batch.
        String taskIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("taskIdList");
        List<Long> taskIdList = JSON.parseObject(taskIdListStr, List.class);
        if (!taskIdList.isEmpty()) {
            Long taskId = taskIdList.get(0);
            // setFieldInfo applies captions, visibility and access, while setOleComboItems sets
            // the score precision and the level choices.
            this.setFieldInfo(taskId);
            this.setOleComboItems(taskId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        // 如果总评分字段有变化
        if (HRStringUtils.equals("ose", name)) {
            // 总评分的变化值
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            BigDecimal oldValue = (BigDecimal) e.getChangeSet()[0].getOldValue();
            String taskIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("taskIdList");
            // Like the task ids, the evaluated-object ids arrive as a JSON string, and only the
            // first one supplies the score range.
            String actEvalObjIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("actEvalObjIdList");
            List<Long> taskIdList = JSON.parseObject(taskIdListStr, List.class);
            List<Long> actEvalObjIdList = JSON.parseObject(actEvalObjIdListStr, List.class);
            // Both lists must be non-empty; otherwise a score change neither clamps the value nor
            // recalculates the level.
            if (!taskIdList.isEmpty() && !actEvalObjIdList.isEmpty()) {
                Long taskId = taskIdList.get(0);
                Long actEvalObjId = actEvalObjIdList.get(0);
                this.calOle(taskId, actEvalObjId, newValue, oldValue);
            }

        }
    }

    private void setFieldInfo(Long taskId) {
        // 获取总评权限
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // The permission map holds one flag map per field under ose, ole and eval, each read here
        // by fieldmodifyitem, fieldmustinputitem and fielddisplayitem.
        Map<String, Object> permissionMap = APP_SERVICE.querySumPermMap(taskId);
        Map<String, Boolean> oseMap = (Map<String, Boolean>) permissionMap.get("ose");
        Map<String, Boolean> oleMap = (Map<String, Boolean>) permissionMap.get("ole");
        Map<String, Boolean> evalMap = (Map<String, Boolean>) permissionMap.get("eval");

        // 获取总评自定义名称
        Map<String, DynamicObject> sumConfigMap = APP_SERVICE.querySumConfigByTaskId(taskId);

        // 处理总评分的自定义名称以及特殊属性
        FieldEdit oseField = (FieldEdit) this.getControl("ose");
        // The score field is always shown, so its caption, enablement and required flag are
        // applied unconditionally; only the level and the comment can be hidden.
        String oseCustName = sumConfigMap.get("ose").getString("fieldcustname");
        oseField.setCaption(new LocaleString(oseCustName));

        Boolean oseModifyitem = oseMap.get("fieldmodifyitem");
        this.getView().setEnable(oseModifyitem, "ose");

        Boolean oseMustInput = oseMap.get("fieldmustinputitem");
        oseField.setMustInput(oseMustInput);

        // A missing or empty level flag map, or a false display flag, hides the whole OLEAP
        // container rather than just the field.
        if (oleMap != null && !oleMap.isEmpty()) {
            // 不为空说明有总评定配置
            Boolean oleDisplayItem = oleMap.get("fielddisplayitem");
            Boolean oleMustInput = oleMap.get("fieldmustinputitem");
            Boolean oleModifyitem = oleMap.get("fieldmodifyitem");
            if (oleDisplayItem) {
                FieldEdit oleField = (FieldEdit) this.getControl("ole");
                // 处理评定的自定义名称以及特殊属性
                DynamicObject oleObj = sumConfigMap.get("ole");
                String oleCustName = oleObj.getString("fieldcustname");
                oleField.setCaption(new LocaleString(oleCustName));

                this.getView().setEnable(oleModifyitem, "ole");

                oleField.setMustInput(oleMustInput);
            } else {
                this.getView().setVisible(Boolean.FALSE, OLEAP);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, OLEAP);
        }

        if (evalMap != null && !evalMap.isEmpty()) {
            // 不为空说明有评语配置
            Boolean evalDisplayItem = evalMap.get("fielddisplayitem");
            Boolean evalMustInput = evalMap.get("fieldmustinputitem");
            Boolean evalModifyitem = evalMap.get("fieldmodifyitem");

            if (evalDisplayItem) {
                FieldEdit evalField = (FieldEdit) this.getControl("eval");
                // 处理评语的自定义名称以及特殊属性
                DynamicObject evalObj = sumConfigMap.get("eval");
                String evalCustName = evalObj.getString("fieldcustname");
                evalField.setCaption(new LocaleString(evalCustName));

                this.getView().setEnable(evalModifyitem, "eval");

                // Unlike the score and level fields, the comment's required flag is applied only
                // when the flag is present.
                if (evalMustInput != null) {
                    evalField.setMustInput(evalMustInput);
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, EVALAP);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, EVALAP);
        }
    }

    private void calOle(Long taskId, Long actEvalObjId, BigDecimal newValue, BigDecimal oldValue) {
        // 根据task获取
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // 当前的总评考核表
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // 总评的分数范围
        Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
        // 得到总评的最大分与最小分
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");
        // Example: with a range of 0~100, entering -5 shows the tip naming 0~100 and resets the
        // score to 0.
        if (newValue != null && newValue.compareTo(minScore) < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。",
                    "EvaluateOverallBatchEvalEdit_0", "opmc-epa-formplugin", minScore, maxScore, minScore));
            this.getModel().setValue("ose", minScore);
        }
        // 如果新的评分比最大分还大
        if (newValue != null && newValue.compareTo(maxScore) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。",
                    "EvaluateOverallBatchEvalEdit_1", "opmc-epa-formplugin", minScore, maxScore, maxScore));
            this.getModel().setValue("ose", maxScore);
        }
        // 重新计算评定
        if (newValue != null) {
            // 查询节点角色配置
            NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
            // 查看节点角色配置中的计算评等是否打开
            Boolean isgradecompute = roleConfig.getIsgradecompute();
            // 如果计算评等打开
            if (isgradecompute.equals(Boolean.TRUE)) {
                // 参数 考核表id/考核表等级引用，总评成绩
                Long assessFormId = assessForm.getLong("id");
                // The level is computed from the score now held in the data entity, that is after
                // any clamp above, so entering 120 with a range of 0~100 grades 100, not 120.
                String ole = APP_SERVICE.calculateLevel(assessFormId, this.getModel().getDataEntity().getBigDecimal("ose"));
                // A null level leaves the current level choice untouched.
                if (ole != null) {
                    this.getModel().setValue("ole", ole);
                }
            }
        }
    }

    private void setOleComboItems(Long taskId) {
        // 根据taskId查询当前的评价表
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // 获取小数点位数
        int numaccuracy = assessForm.getInt("numaccuracy");
        // When the utility reports the form's precision as empty, the score falls back to two
        // decimal places.
        if (HRObjectUtils.isEmpty(numaccuracy)) {
            numaccuracy = SCALE_2;
        }
        // 小数点位数
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        // Sets the sc property of the ose control's item metadata to the form's precision, e.g. a
        // numaccuracy of 1 gives the score one decimal place.
        itemMap.put("sc", numaccuracy);
        fieldMap.put("item", itemMap);
        this.getView().updateControlMetadata("ose", fieldMap);

        // The level choices come from the rule that the form's sumperflevel reference points to.
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"));
        ComboEdit comboEdit = (ComboEdit) this.getControl("ole");
        comboEdit.setComboItems(perfLevelItems);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The task ids are parsed before the key check, so every click reads this parameter.
        String taskIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("taskIdList");
        List<Long> taskIdList = JSON.parseObject(taskIdListStr, List.class);
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        if (StringUtils.equals(key, CONFIRM)) {
            // 获取总评分
            BigDecimal ose = (BigDecimal) this.getModel().getValue("ose");
            String ole = (String) this.getModel().getValue("ole");
            // All three values are read before validation; eval is an OrmLocaleValue, and only its
            // current-locale text is checked and returned.
            String eval = ((OrmLocaleValue) this.getModel().getValue("eval")).getLocaleValue();
            if (taskIdList.isEmpty()) {
                return;
            } else {
                Long taskId = taskIdList.get(0);
                // 获取总评自定义名称
                Map<String, DynamicObject> sumConfigMap = APP_SERVICE.querySumConfigByTaskId(taskId);
                // 获取必填
                Map<String, Boolean> mustInputMap = APP_SERVICE.querySumMustInputMap(taskId);

                // 总评分自定义名称
                String oseCustName = sumConfigMap.get("ose").getString("fieldcustname");
                // 总评分必填
                Boolean oseMustInput = mustInputMap.get("ose");
                List<String> mustInputErrorList = new ArrayList<>(10);
                // 获取考核表
                DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
                EvalWayEnum evalWay = EvalWayEnum.getEvalWay(assessForm.getString("evalway"));
                // 如果“评定方式”为“分数评定”或者总评分必填
                if ((evalWay == EvalWayEnum.SCORE || (oseMustInput != null && oseMustInput)) && HRObjectUtils.isEmpty(ose)) {
                    mustInputErrorList.add(oseCustName);
                }

                // 总评评定自定义名称
                DynamicObject oleObj = sumConfigMap.get("ole");
                String oleCustName = "";
                Boolean oleMustInput = false;
                // 总评等级配置可能为空
                if (oleObj != null) {
                    // The level check runs only when the task has a level config; without one the
                    // level is never required.
                    oleCustName = sumConfigMap.get("ole").getString("fieldcustname");
                    oleMustInput = mustInputMap.get("ole");
                    if (oleMustInput != null && oleMustInput && HRStringUtils.isEmpty(ole)) {
                        mustInputErrorList.add(oleCustName);
                    }
                }

                // 总评评语自定义名称
                DynamicObject evalObj = sumConfigMap.get("eval");
                String evalCustName = evalObj == null ? "" : evalObj.getString("fieldcustname");
                // 总评评语必填
                Boolean evalMustInput = mustInputMap.get("eval");
                // A null flag counts as not required.
                if (evalObj != null && evalMustInput != null && evalMustInput && HRStringUtils.isEmpty(eval)) {
                    mustInputErrorList.add(evalCustName);
                }

                // Each error count has its own message; e.g. a missing score and comment give one
                // tip naming both, in score, level, comment order. With no errors, control falls
                // through to return the data.
                if (mustInputErrorList.size() == 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“{0}”。",
                            "EvaluateOverallBatchEvalEdit_2", "opmc-epa-formplugin", mustInputErrorList.get(0)));
                    return;
                } else if (mustInputErrorList.size() == 2) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“{0}”、“{1}”。",
                            "EvaluateOverallBatchEvalEdit_3", "opmc-epa-formplugin", mustInputErrorList.get(0), mustInputErrorList.get(1)));
                    return;
                } else if (mustInputErrorList.size() == 3) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“{0}”、“{1}”、“{2}”。",
                            "EvaluateOverallBatchEvalEdit_4", "opmc-epa-formplugin", mustInputErrorList.get(0), mustInputErrorList.get(1), mustInputErrorList.get(2)));
                    return;
                }

                // 返回参数
                Map<String, Object> returnData = new HashMap<>(16);
                // The parent receives the raw values under ose, ole and eval, and unset ones may
                // be null or empty.
                returnData.put("ose", ose);
                returnData.put("ole", ole);
                returnData.put("eval", eval);
                this.getView().returnDataToParent(returnData);
                // The dialog closes only after a successful return; every early return above keeps
                // it open for correction.
                this.getView().close();
            }

        }
    }
}
