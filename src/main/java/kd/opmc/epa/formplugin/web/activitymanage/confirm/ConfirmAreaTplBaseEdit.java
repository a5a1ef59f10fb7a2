/*
 * Base of the evaluation-detail dialogs of the result confirmation (one indicator, or the overall
 * evaluation). It fills the evaluation records and the indicator panel through EvalResultViewUtils
 * and works out, from the permission map the confirm page passes (permMap), which fields the
 * current user may not see, how scores and comments are shown and whether earlier evaluators stay
 * anonymous. customStyle hides the columns of setHiddenColFieldSet.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.enums.evaloverall.ProcPermAnonymityEnum;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

public class ConfirmAreaTplBaseEdit extends HRDataBaseEdit {

    /**
     * 标题：指标的评估详情
     */
    protected void setLableAp(DynamicObject indicatorDy) {
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}的评估详情", "ConfirmAreaTplBaseEdit_0",
                "opmc-epa-formplugin", new Object[]{indicatorDy.getString("indctrname")})));
    }

    protected void initEvalRecordInfo(DynamicObject[] evalRecords, DynamicObject conf) {
        EvalResultViewUtils.initEvalRecordInfo(evalRecords, conf, this.getView());
    }

    protected void initIndicatorInfo(DynamicObject indicatorDy, DynamicObject conf) {
        EvalResultViewUtils.initIndicatorInfo(indicatorDy, conf, this.getView());
    }

    /**
     * 隐藏不展示的列
     */
    protected void customStyle() {
        Set<String> hiddenFields = setHiddenColFieldSet();
        if (!hiddenFields.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, hiddenFields.toArray(new String[0]));
        }
    }

    /**
     * 不展示的列：当前登录人无权查看的字段，子类可追加
     */
    protected Set<String> setHiddenColFieldSet() {
        return getNotShowFieldSet();
    }

    protected Set<String> getNotShowFieldSet() {
        Set<String> notShowFieldSet = permissionNotShowSet();
        return notShowFieldSet == null ? new HashSet<>(16) : new HashSet<>(notShowFieldSet);
    }

    /**
     * 当前登录人在本区域（confid）无权查看的字段
     */
    protected Set<String> permissionNotShowSet() {
        return ListUtils.getShowAreaNotShowFieldSet(this.getView(),
                (Long) this.getView().getFormShowParameter().getCustomParam("confid"));
    }

    /**
     * @return true评语只显示最后一项
     */
    protected boolean isEvalapShowLast() {
        return "show_last".equals(ListUtils.getScoreShowMap(this.getView()).get("comment"));
    }

    /**
     * @return true评分只显示结果
     */
    protected boolean isOseapShowResult() {
        return "show_result".equals(ListUtils.getScoreShowMap(this.getView()).get("sum"));
    }

    /**
     * @return true评估人匿名显示
     */
    protected boolean isAnonymous() {
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        return scoreShowMap.containsValue(ProcPermAnonymityEnum.ANONYMOUS.getCode());
    }
}
