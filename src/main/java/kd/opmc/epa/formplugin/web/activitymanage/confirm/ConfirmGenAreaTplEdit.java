/*
 * Builds the title and content of the evaluation-detail page for one indicator in the confirmation
 * stage. afterBindData reads the indicator id and config id from the form's custom parameters. It
 * then loads the indicator, its evaluation records and the normal config, and passes them to the
 * inherited title, record-info and indicator-info steps before applying custom styles. The title
 * shows the indicator name followed by its target score or weight, rounded as the custom
 * parameters say. The hidden-column set adds weight, target score and achievement result to the
 * base set.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * 确认-通常评估模板-总指标评估详情
 */
public class ConfirmGenAreaTplEdit extends ConfirmAreaTplBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        // Runs the base binding first, so the steps below work on a view that is already bound.
        super.afterBindData(e);
        // 指标id
        Long indicatorId = (Long) this.getView().getFormShowParameter().getCustomParam("indicatorId");
        // 1. 获取指标数据实体
        ActEvalObjDetailApplicationService EVAL_OBJ_SERVICE = new ActEvalObjDetailApplicationService();
        // The indicator and its records are both queried with the same id and the normal indicator
        // area, so the records shown belong to the indicator in the title.
        DynamicObject indicatorDy = EVAL_OBJ_SERVICE.queryIndicatorById(indicatorId, AreaRegEnum.NORM_INDCTR_AREA);
        // 2.获取评估记录实体
        DynamicObject[] evalRecords = EVAL_OBJ_SERVICE.queryEvalRecordByIndicator(indicatorId, AreaRegEnum.NORM_INDCTR_AREA);
        // 获取页签对应的配置实体
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        // 2.获取配置实体
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        // The config loaded from the confid parameter is shared by both the record-info and
        // indicator-info steps.
        DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
        // 3.页面展示
        // 3.1标签ap的展示
        setLableAp(indicatorDy);
        // 3.2评估记录信息的展示
        initEvalRecordInfo(evalRecords, conf);
        // 3.3指标信息的展示
        initIndicatorInfo(indicatorDy, conf);
        // 自定义样式处理
        customStyle();
    }

    /**
     * 设置labelap的文本
     *
     * @param indicatorDy
     */
    @Override
    protected void setLableAp(DynamicObject indicatorDy) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String scaleType = (String) formShowParameter.getCustomParam("scaletype");
        // numaccuracy must be a numeric string. Integer.parseInt throws NumberFormatException if
        // it is missing or not a number.
        Integer numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        String scoreOrWeight = "";
        String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");

        // Only the SUM and WEIGHT calc ways add a suffix; any other value leaves the title with
        // just the name. For example, weight 30 with numaccuracy 1 becomes "（30.0%）", rounded with
        // the mode ScalaTypeEnum maps scaletype to.
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = "（" + indicatorDy.getBigDecimal("indctrscore").setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "）";
        } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = "（" + indicatorDy.getBigDecimal("weight").setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "%）";
            // The weight suffix is dropped again when the score-display setting hides weight.
            if (this.isWeightNotDisplay()) {
                scoreOrWeight = "";
            }
        }
        // {0} is the indicator name and {1} the suffix, so a name of Sales with weight 30.0 gives
        // "Sales（30.0%）的评估详情".
        String forTitle = ResManager.loadKDString("{0}{1}的评估详情", "ConfirmGenAreaTplEdit_0", "opmc-epa-formplugin",
                new Object[]{indicatorDy.getString("indctrname"), scoreOrWeight});
        getView().setFormTitle(new LocaleString(forTitle));
    }

    protected boolean isWeightNotDisplay() {
        // Weight is hidden only when its entry is exactly not_display; any other value, or no
        // entry, keeps it shown.
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        return "not_display".equals(scoreShowMap.get("weight"));
    }

    @Override
    protected Set<String> setHiddenColFieldSet() {
        // Adds to the set returned by the base method and returns that same set.
        Set<String> result = super.setHiddenColFieldSet();
        result.add("weight");// 权重
        result.add("indctrscore");// 指标目标分
        result.add("qualityres");// 指标达成结果
        return result;
    }
}
