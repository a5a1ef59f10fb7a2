/*
 * Backs the "modify result" dialog opened from result confirmation, where a user edits the
 * current-period confirmed score and level and the annual level of one evaluation object. The
 * form's setup hooks fill the level drop-down from the evaluation-process level scheme, then show
 * or hide the fields for the chosen modification types. Later edits re-run that visibility logic
 * or derive the level from the score. Each operation first checks required fields, then rechecks
 * the object's status against the store. A successful confirm hands the edited values back to the
 * opening page as a JSON object. The page-cache flag "lopPerfLevelIsNotNull" set during setup is
 * read again by both the visibility logic and the required-field check, so setup must run first.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 结果确认-修改结果
 */
public class ConfirmUptResultYearMpPlugin extends ConfirmUpdateTplBasePlugin {
    @Override
    protected void initScoreAndLevelStyle() {
        // The base styling runs first; this override only adds the level drop-down and the
        // required marks on top of it.
        super.initScoreAndLevelStyle();
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        // Only the first level scheme found for the evaluation-process node of this activity is
        // used, even if several are returned.
        List<DynamicObject> assessFormPerfLevelDyns = ScoreAndLevelUtils
                .getPerfLevelByNodeIdAndActivityId(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), activityId);
        if(CollectionUtils.isNotEmpty(assessFormPerfLevelDyns)){
            DynamicObject assessFormPerfLevelDyn = assessFormPerfLevelDyns.get(0);
            Map<String, String> sopLevelSeqNameMap = ScoreAndLevelUtils.getLevelMapByPerfLevelDyn(assessFormPerfLevelDyn, "seq", "levelname");
            if (!HRMapUtils.isEmpty(sopLevelSeqNameMap)) {
                // Each option's id and value are both the sequence key, so the "lop" field stores
                // a sequence such as "2" and not the level name.
                List<ComboItem> combos = new ArrayList<>(10);
                for (Map.Entry<String, String> seqLevelNameEntry : sopLevelSeqNameMap.entrySet()) {
                    ComboItem item = new ComboItem();
                    item.setId(seqLevelNameEntry.getKey());
                    item.setCaption(new LocaleString(seqLevelNameEntry.getValue()));
                    item.setValue(seqLevelNameEntry.getKey());
                    combos.add(item);
                }
                ComboEdit comboEdit = (ComboEdit) getControl("lop");
                comboEdit.setComboItems(combos);
                comboEdit.setMustInput(true);
            }
            // The flag is set whenever a scheme exists, even if its map was empty and no options
            // were built; later code treats it as "the level field is in use".
            getView().getPageCache().put("lopPerfLevelIsNotNull", "true");
        }else{
            // With no level scheme the level field stays hidden and the flag is never set, so the
            // required check in mustInputValidate skips the level.
            getView().setVisible(Boolean.FALSE, "lop");
        }
        // The score field is marked required whether or not a level scheme exists; the null check
        // covers forms without that control.
        FieldEdit sop = (FieldEdit) getControl("sop");
        if (sop != null) {
            sop.setMustInput(true);
        }
    }

    @Override
    protected void initScoreAndLevel(){
        super.initScoreAndLevel();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Score and level arrive as custom parameters from the opening page and are copied into
        // the model unchanged, with no range check here.
        BigDecimal sop = (BigDecimal) formShowParameter.getCustomParam("sop");
        getModel().setValue("sop", sop);
        String lop = (String) formShowParameter.getCustomParam("lop");
        getModel().setValue("lop", lop);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both the title and the localized string use resource keys scoped to this dialog.
        LocaleString forTitle = ResManager.getLocaleString(ResManager.loadKDString("修改结果","ConfirmUptResultYearMpPlugin_0",
                "opmc-epa-formplugin",new Object[0]),"ConfirmUptResultPlugin_0","opmc-epa-formplugin");
        getView().setFormTitle(forTitle);

        //根据修改类型控件页面的显示与隐藏
        this.modtypeChangeHandle(this.getModel().getDataEntity().getString("modtype"));
    }

    /**
     * The modification type is a comma-separated set of codes: "1" edits the current-period
     * confirmed score and level, and "2" edits the annual result. For example, "1,2" shows both
     * groups, and "2" hides "sop" and "lop".
     */
    private void modtypeChangeHandle(String newValue) {
        // With no type selected, all four editable fields are hidden and an error is shown,
        // because at least one type must remain.
        if (HRStringUtils.isEmpty(newValue)) {
            String msg = ResManager.loadKDString("至少保留一个修改结果项。","ConfirmUptResultYearMpPlugin_1",
                    "opmc-epa-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            getView().setVisible(Boolean.FALSE,"lop","sop","levelfield","scorefield");
            return;
        }
        String[] split = newValue.split(",");
        // A set is used so the code only tests which codes are present; order and repeats in the
        // string do not matter.
        Set<String> modeTypeSet = Arrays.stream(split).collect(Collectors.toSet());

        //修改本周期确认结果
        if (modeTypeSet.contains("1")) {
            getView().setVisible(Boolean.TRUE, "sop");
            // The level field is shown only if setup found a level scheme; otherwise it stays
            // hidden even for type "1".
            if (HRStringUtils.equals((String) getView().getPageCache().get("lopPerfLevelIsNotNull"), "true")) {
                getView().setVisible(Boolean.TRUE, "lop");
            }
        }else{
            getView().setVisible(Boolean.FALSE, "lop", "sop");
        }
        //修改年度得分
        if(modeTypeSet.contains("2")){
            getView().setVisible(Boolean.TRUE, "scorefield");
            // The annual level is offered only when the opening page passed a level id other than
            // null or "0". The annual score field is shown for type "2" either way.
            String perfLevelId = (String) getView().getFormShowParameter().getCustomParam("cfloplevel.id");
            if(null != perfLevelId && !HRStringUtils.equals(perfLevelId, "0")){
                getView().setVisible(Boolean.TRUE, "levelfield");
            }
        }else{
            getView().setVisible(Boolean.FALSE, "levelfield","scorefield");
        }
    }

    /**
     * Keeps the score within the assessment form's limits and derives the level from it.
     */
    private void sopChangeHandle(PropertyChangedArgs e) {
        BigDecimal newScore = (BigDecimal)e.getChangeSet()[0].getNewValue();
        // A cleared score, including the one this method sets below, needs no range check or level
        // lookup.
        if(null == newScore){
            return;
        }
        String maxscore = (String) getPageCache().get("maxscore");
        String minscore = (String) getPageCache().get("minscore");
        // Bounds come from the page cache as strings; when a bound is missing or empty, the
        // matching constant from PerformSummaryConstants is used instead.
        BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? PerformSummaryConstants.MAX_SCORE_BIG :new BigDecimal(maxscore);
        BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? PerformSummaryConstants.MIN_SCORE_BIG:new BigDecimal(minscore);
        // Both bounds are inclusive, so a score equal to the minimum or maximum is accepted.
        if(newScore.compareTo(minscoreBig) >= 0
                && newScore.compareTo(maxscoreBig) <= 0){
            String assessFormId = (String)getPageCache().get("assessFormId");
            // The level sequence is computed from the cached assessment form id and written to
            // "lop", overwriting any level the user picked.
            String lopSeq = BizScoreAndLevelUtils.calculateLevel(Long.valueOf(assessFormId),newScore);
            getModel().setValue("lop",lopSeq);
        }else{
            // An out-of-range score is cleared rather than kept. The tip shows the bounds without
            // trailing zeros, so a maximum of 100.00 is shown as "100".
            getModel().setValue("sop",null);
            getView().showFieldTip(new FieldTip(FieldTip.FieldTipType.Error,
                    "sop", ResManager.loadKDString("已超出评估表评分限制范围：{0}~{1}。", "ConfirmUptResultYearMpPlugin_2",
                    "opmc-epa-formplugin", new Object[]{
                    minscoreBig.stripTrailingZeros().toPlainString(),
                    maxscoreBig.stripTrailingZeros().toPlainString()})));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        //修改类型
        if ("modtype".equals(propertyName)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            this.modtypeChangeHandle(newValue);
            // Both handled fields mark the model as changed after their handler runs, including
            // when the score was just cleared.
            this.getModel().setDataChanged(true);
        } else if ("sop".equals(propertyName)) {
            this.sopChangeHandle(e);
            this.getModel().setDataChanged(true);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Runs the required-field check before every operation, not only confirm; the level key
        // argument is not used by the override below.
        this.mustInputValidate(args,null);
    }

    @Override
    protected void mustInputValidate(BeforeDoOperationEventArgs args,String levelKey) {
        // Missing field labels are collected here and joined with "、", so a single notification
        // lists everything missing.
        StringBuilder errorMsg = new StringBuilder();
        String modType = getModel().getDataEntity().getString("modtype");
        // An empty type cancels the operation at once with the same message that
        // modtypeChangeHandle shows.
        if (HRStringUtils.isEmpty(modType)) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("至少保留一个修改结果项。","ConfirmUptResultYearMpPlugin_1",
                    "opmc-epa-formplugin",new Object[0]);
            getView().showErrorNotification(msg);
            return;
        }

        String[] split = modType.split(",");
        Set<String> modeTypeSet = Arrays.stream(split).collect(Collectors.toSet());
        //修改本周期确认结果 1
        if(modeTypeSet.contains("1")){
            BigDecimal sop = (BigDecimal) getModel().getValue("sop");
            if (sop == null) {
                if (errorMsg.length() != 0) {
                    errorMsg.append("、");
                }
                errorMsg.append(ResManager.loadKDString("“本周期确认得分”","ConfirmUptResultYearMpPlugin_3",
                        "opmc-epa-formplugin",new Object[0]));
            }
            String lop = (String) getModel().getValue("lop");
            // The confirmed level is required only when setup set the level-scheme flag, matching
            // the field's visibility.
            if (HRStringUtils.equals((String) getView().getPageCache().get("lopPerfLevelIsNotNull"), "true")
                    && HRStringUtils.isEmpty(lop)) {
                if (errorMsg.length() != 0) {
                    errorMsg.append("、");
                }
                errorMsg.append(ResManager.loadKDString("“本周期确认等级”",
                        "ConfirmUptResultYearMpPlugin_4","opmc-epa-formplugin", new Object[0]));
            }
        }
        //修改年度得分 2
        if(modeTypeSet.contains("2")){
            //是否必填
            String level = (String) getModel().getValue("levelfield");
            String perfLevelId = (String) getView().getFormShowParameter().getCustomParam("cfloplevel.id");
            // For type "2", only the annual level is checked, and only under the same level-id
            // condition that shows the field. For example, with types "1,2", an empty score and
            // level id "5" with no level, both labels are listed.
            if(null != perfLevelId && !HRStringUtils.equals(perfLevelId, "0") && HRStringUtils.isEmpty(level)){
                if (errorMsg.length() != 0) {
                    errorMsg.append("、");
                }
                errorMsg.append(ResManager.loadKDString("“年度确认等级”",
                        "ConfirmUptResultYearMpPlugin_5","opmc-epa-formplugin", new Object[0]));
            }
        }

        // The operation is cancelled only when at least one label was collected.
        if (errorMsg.length() > 0) {
            args.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("请填写“{0}”。","ConfirmUptResultYearMpPlugin_6",
                    "opmc-epa-formplugin", new Object[]{errorMsg.toString()}));
        }
    }

    @Override
    protected String validate(){
        // The evaluation object is reloaded from the store, so the status check reflects changes
        // made after this dialog opened.
        Long evalObjId = (Long) getView().getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService()
                .queryEvalObjWithScoreById(Collections.singletonList(evalObjId));
        DynamicObject evalObj = evalObjs[0];
        // A non-null return is a message describing why the change is refused; null means all
        // checks passed.
        if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmUptResultYearMpPlugin_7",
                    "opmc-epa-formplugin", new Object[0]);
        } else if (!AssessNodeStatusEnum.TO_BE_APPEAL.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("状态为“不认同”的数据才能修改绩效结果。", "ConfirmUptResultYearMpPlugin_8",
                    "opmc-epa-formplugin", new Object[0]);
        }

        // 员工系统账号停用校验
        Long personId = evalObj.getLong("person.id");
        Map<Long, Long> personIdUserIdMap = ListUtils.getBosUserIdsByPersonIds(Collections.singletonList(personId));
        Long userId = personIdUserIdMap.get(personId);
        // A disabled system account blocks the change only outside a workflow. The same message is
        // shown as a tip and also returned.
        if (!ListUtils.queryUserIsEnable(userId)&&!ListUtils.isWorkFlow()) {
            getView().showTipNotification(
                    ResManager.loadKDString("员工的系统账号已禁用。", "ConfirmUptResultYearMpPlugin_9",
                    "opmc-epa-formplugin",new Object[0]));
            return ResManager.loadKDString("员工的系统账号已禁用。","ConfirmUptResultYearMpPlugin_9",
                    "opmc-epa-formplugin",new Object[0]);
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        boolean success = args.getOperationResult().isSuccess();
        if (success) {
            String operateKey = args.getOperateKey();
            // Only a successful "confirm" returns data to the parent page. Any successful
            // operation clears the changed flag.
            if ("confirm".equals(operateKey)) {
                returnData2ParentPage();
            }
            this.getModel().setDataChanged(false);
        }
    }

    private void returnData2ParentPage() {
        // 修改类型
        String modType = (String) getModel().getValue("modtype");
        // 本周期确认得分
        BigDecimal sop = (BigDecimal) getModel().getValue("sop");
        // 本周期确认等级
        String lop = (String) getModel().getValue("lop");
        //年度得分
        BigDecimal score = (BigDecimal) getModel().getValue("scorefield");
        //年度等级
        String level = (String) getModel().getValue("levelfield");
        //修改原因
        Object reason = getModel().getValue("reason");
        JSONObject resultData = new JSONObject();
        // The marker key lets the parent page tell this dialog's result apart from others. All
        // fields are sent as read, including nulls for fields the chosen types leave hidden.
        resultData.put("fromConfirmUptResultYearMpPlugin", "true");
        resultData.put("modType", modType);
        resultData.put("sop", sop);
        resultData.put("lop", lop);
        resultData.put("score",score);
        resultData.put("level",level);
        resultData.put("reason", reason);
        getView().returnDataToParent(resultData);
    }
}
