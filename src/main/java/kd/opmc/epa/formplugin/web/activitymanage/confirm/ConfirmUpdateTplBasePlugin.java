/*
 * Abstract base for dialogs that edit an evaluation object's score and performance level. On
 * creation it caches the activity's score settings, fills the level dropdown from the level scheme
 * in "cfloplevel.id", and loads the incoming score and level sequence. Each score edit is checked
 * against the allowed range and, when a level scheme and score system are both set, recalculates
 * the level. Before any operation it runs a permission check and then the subclass's validate().
 * Closing is routed through ListUtils.beforeClosed with this plugin as the confirm callback, so
 * confirmCallBack decides whether the dialog really closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改得分、等级页面基类
 */
public abstract class ConfirmUpdateTplBasePlugin extends AbstractBasePlugIn implements IConfirmCallBack {
    /**
     * The style step runs first, so the level dropdown already has its items when
     * initScoreAndLevel sets the incoming sequence.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置页面等级字段相关样式
        initScoreAndLevelStyle();
        //设置等级字段
        initScoreAndLevel();
    }

    /**
     * The lookup map is keyed by level scheme id and holds level sequence to level name. Each
     * dropdown item uses the sequence as both id and value and the name as caption, so levelfield
     * stores a sequence string. With no scheme (null or "0") the level field is hidden. If the
     * scheme has no entries, the dropdown is left as is and is not made mandatory.
     */
    protected void initScoreAndLevelStyle() {
        //缓存得分等级后续使用
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ScoreAndLevelUtils.cacheScoreConfig(this.getView(), activityId);
        Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelNameMap = ScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "levelname");
        String perfLevelId = (String) this.getView().getFormShowParameter().getCustomParam("cfloplevel.id");
        if (perfLevelId == null || HRStringUtils.equals(perfLevelId, "0")) {
            this.getView().setVisible(Boolean.FALSE, "levelfield");
        } else {
            Map<String, String> levelMap = perfLevelIdLevelSeqLevelNameMap.get(Long.valueOf(perfLevelId));
            if (!HRMapUtils.isEmpty(levelMap)) {
                List<ComboItem> combos = new ArrayList<>(10);
                for (Map.Entry<String, String> seqLevelNameEntry : levelMap.entrySet()) {
                    ComboItem item = new ComboItem();
                    item.setId(seqLevelNameEntry.getKey());
                    item.setCaption(new LocaleString(seqLevelNameEntry.getValue()));
                    item.setValue(seqLevelNameEntry.getKey());
                    combos.add(item);
                }
                ComboEdit comboEdit = this.getControl("levelfield");
                comboEdit.setComboItems(combos);
                comboEdit.setMustInput(true);
            }
        }
    }

    /**
     * "sscoreisnull" = TRUE forces an empty score even when "sscore" has a value. This lets a real
     * score of zero be told apart from no score.
     */
    protected void initScoreAndLevel() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        BigDecimal sscore = (BigDecimal) formShowParameter.getCustomParam("sscore");
        Boolean sscoreIsNull = (Boolean) formShowParameter.getCustomParam("sscoreisnull");
        if (sscoreIsNull != null && sscoreIsNull.equals(Boolean.TRUE)) {
            this.getModel().setValue("scorefield", null);
        } else {
            this.getModel().setValue("scorefield", sscore);
        }

        String levelSeq = (String) formShowParameter.getCustomParam("levelSeq");
        this.getModel().setValue("levelfield", levelSeq);
    }

    /**
     * Marking the model as changed makes ListUtils.beforeClosed see unsaved edits and show its
     * confirmation box.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        //得分修改后设置等级
        if ("scorefield".equals(propertyName)) {
            this.scoreFieldChangeHandle(e);
            // 设置主页面数据为变更状态 以能展示弹框
            this.getModel().setDataChanged(true);
        }
    }

    /**
     * Clearing the score returns here without touching the level. This includes the reset to null
     * made below for an out-of-range value.
     */
    private void scoreFieldChangeHandle(PropertyChangedArgs e){
        // 分数改变
        BigDecimal newScore = (BigDecimal) e.getChangeSet()[0].getNewValue();
        if (newScore == null) {
            return;
        }
        // The range comes from the "maxscore" and "minscore" page-cache entries. When an entry is
        // empty, the default constants are used.
        String maxscore = (String) this.getPageCache().get("maxscore");
        String minscore = (String) this.getPageCache().get("minscore");
        BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? PerformSummaryConstants.MAX_SCORE_BIG : new BigDecimal(maxscore);
        BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? PerformSummaryConstants.MIN_SCORE_BIG : new BigDecimal(minscore);
        String cfSopSource = (String) this.getView().getFormShowParameter().getCustomParam("cfsopsource");
        if (HRStringUtils.equalsIgnoreCase(cfSopSource, AssessScoreAbbrEnum.MPSOP.getCode()) || HRStringUtils.equalsIgnoreCase(cfSopSource, AssessScoreAbbrEnum.CSOP.getCode())) {
            // 这两种得分来源使用默认分数范围
            maxscoreBig = PerformSummaryConstants.MAX_SCORE_BIG;
            minscoreBig = PerformSummaryConstants.MIN_SCORE_BIG;
        }
        // Both bounds are inclusive. With min 0 and max 100, a score of 100 is accepted and 100.5
        // is cleared. The tip then reads "0~100", because stripTrailingZeros drops a trailing
        // ".00".
        if (newScore.compareTo(minscoreBig) >= 0 && newScore.compareTo(maxscoreBig) <= 0) {
            // 设置等级字段
            String actPerfLevelId = (String) this.getView().getFormShowParameter().getCustomParam("cfloplevel.id");
            String actScoreSystemId = (String) this.getView().getFormShowParameter().getCustomParam("cfsopscoresystem.id");
            // The level is recalculated only when both the level scheme id and the score system id
            // are set and not "0". Otherwise a manually chosen level stays.
            if ((actPerfLevelId != null && !HRStringUtils.equals(actPerfLevelId, "0")) && (actScoreSystemId != null && !HRStringUtils.equals(actScoreSystemId, "0"))) {
                String levelSeq = ScoreAndLevelUtils.calculateLevel(Long.valueOf(actScoreSystemId), Long.valueOf(actPerfLevelId), newScore);
                this.getModel().setValue("levelfield", levelSeq);
            }
        } else {
            this.getModel().setValue("scorefield", null);
            this.getView().showFieldTip(new FieldTip(FieldTip.FieldTipType.Error, "scorefield",
                    ResManager.loadKDString("已超出评分限制最低/最高分范围：{0}~{1}。", "ConfirmUpdateTplBasePlugin_0", "opmc-epa-formplugin", minscoreBig.stripTrailingZeros().toPlainString(), maxscoreBig.stripTrailingZeros().toPlainString())));

        }
    }

    /**
     * The permission check runs before the subclass validation and shows an error notification. A
     * validation message is shown as a tip. Either one cancels the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String resultMsg = ListUtils.permCheck();
        if (!HRStringUtils.isEmpty(resultMsg)) {
            this.getView().showErrorNotification(resultMsg);
            args.setCancel(true);
            return;
        }

        String validateMsg = this.validate();
        if (!HRStringUtils.isEmpty(validateMsg)) {
            this.getView().showTipNotification(validateMsg);
            args.setCancel(true);
            return;
        }
    }

    /**
     * Called by subclasses after beforeDoOperation. It requires a level only when a level scheme
     * is set, and it names the field by the caller-supplied levelKey in the error text.
     */
    protected void mustInputValidate(BeforeDoOperationEventArgs args, String levelKey) {
        StringBuilder errorMsg = new StringBuilder();
        String level = (String) this.getModel().getValue("levelfield");
        String perfLevelId = (String) this.getView().getFormShowParameter().getCustomParam("cfloplevel.id");
        if ((perfLevelId != null && !HRStringUtils.equals(perfLevelId, "0"))) {
            if (HRStringUtils.isEmpty(level)) {
                if (errorMsg.length() != 0) {
                    errorMsg.append("、");
                }
                errorMsg.append(levelKey);
            }
        }
        if (errorMsg.length() > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请填写“{0}”。", "ConfirmUpdateTplBasePlugin_1", "opmc-epa-formplugin", errorMsg.toString()));
        }
    }

    /**
     * Returns a message to show and cancel the operation, or an empty or null value to let it go
     * ahead.
     */
    protected abstract String validate();

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        ListUtils.beforeClosed(e, getView(), this, true);
    }

    /**
     * The changed flag must be cleared before close(), otherwise closing would trigger the
     * unsaved-changes prompt again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 确认后清除变更状态并关闭页面
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }
}
