/*
 * Lets a user re-enter the performance evaluation score and level for a batch of evaluated objects
 * in one activity, then write them back. afterCreateNewData resolves the activity's assessment
 * form and stores the score range, decimal precision, rounding type, level-mapping flags and a
 * two-way level id/sequence table in the page cache. It then configures the score and level
 * controls and fills the entry grid. propertyChanged rounds and range-checks each typed score, and
 * beforeDoOperation validates every row on "comfirm". afterDoOperation writes the accepted rows
 * and reports the result to the parent view. The page cache is the only state shared between these
 * events, so the later steps rely on afterCreateNewData having run first.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-instance state besides the entry key constant; everything that must survive between
 * events is kept as strings in the page cache.
 */
public class EvalModifyEvalResultPlugIn extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, ItemClickListener {

    /**
     * 被评估人集合
     */
    private static final String ASSESS_OBJECT_ENTRY_ENTITY = "assessobjectentryentity";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the "comfirm" operation key is intercepted here; every other operation passes
        // through without checks.
        FormOperate source = (FormOperate) args.getSource();
        switch (source.getOperateKey()) {
            case "comfirm":
                this.checkAssessObjectForSave(args);
                break;
        }
    }

    /**
     * 校验被评估人数据、活动权限及得分
     *
     * @param args
     */
    private void checkAssessObjectForSave(final BeforeDoOperationEventArgs args) {
        // Cancelling the args stops the confirm operation. The empty case does not return, so the
        // permission check still runs, and checkScore over an empty collection adds no messages.
        DynamicObjectCollection assessObject = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(assessObject)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可保存的数据，请添加数据。", "EvalModifyEvalResultPlugIn_0", "opmc-epa-formplugin"));
            args.setCancel(true);
        }
        // The outcome of EvalObjUtils.checkActivityPermission alone decides whether to cancel;
        // this method shows no message of its own for it.
        boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
        if (!actPerm) {
            args.setCancel(true);
            return;
        }
        if (!this.checkScore(assessObject)) {
            args.setCancel(true);
            return;
        }
    }
    /**
     * 校验得分是否符合要求
     *
     * @param assessObjectColl
     */
    private boolean checkScore(DynamicObjectCollection assessObjectColl) {
        // Collects at most one message per row, because each failed check continues to the next
        // row, and shows them all in one error notification joined by CRLF. Checks run in the
        // order score present, score in range, level present.
        IPageCache pageCache = this.getView().getPageCache();
        String maxscore = pageCache.get("maxscore");
        // A missing cache entry becomes zero, so with no range cached only a score of exactly 0
        // passes. The range is inclusive and compareTo ignores scale: with min "0" and max "100",
        // 100.00 passes and 100.5 fails.
        BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? BigDecimal.ZERO : new BigDecimal(maxscore);
        String minscore = pageCache.get("minscore");
        BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? BigDecimal.ZERO : new BigDecimal(minscore);
        List<String> objMsgList = new ArrayList<>();
        // "1" is written by setScoreAndLevelStyle only while the level field is visible and
        // required; "0" turns the level check below off.
        String levalMust = pageCache.get("levelMust");
        for (DynamicObject objEntry : assessObjectColl) {
            BigDecimal score = objEntry.getBigDecimal("scorefield");
            if (null == score) {
                String objMsg = ResManager.loadKDString("请填写“{0}”（{1}）的“绩效评估得分”。",
                        "EvalModifyEvalResultPlugIn_1", "opmc-epa-formplugin", new Object[]{objEntry.getString("perffile.name"), objEntry.getString("perffile.billno"), minscoreBig.stripTrailingZeros().toPlainString(), maxscoreBig.stripTrailingZeros().toPlainString()});
                objMsgList.add(objMsg);
                continue;
            }
            if (!((score.compareTo(minscoreBig) >= 0) && (score.compareTo(maxscoreBig) <= 0))) {
                String objMsg = ResManager.loadKDString("{0}（{1}）：“绩效评估得分”已超出评估表评分限制范围：{2}~{3}。",
                        "EvalModifyEvalResultPlugIn_2", "opmc-epa-formplugin", new Object[]{objEntry.getString("perffile.name"), objEntry.getString("perffile.billno"), minscoreBig.stripTrailingZeros().toPlainString(), maxscoreBig.stripTrailingZeros().toPlainString()});
                objMsgList.add(objMsg);
                continue;
            }
            // The level is demanded only when this global parameter is on and levelMust is "1"; a
            // row with a valid score and an empty level otherwise passes.
            boolean isValidateLevel = EvalObjUtils.requireLevelAndScoreParam("isValidateLevel");
            String level = objEntry.getString("levelfield");
            if (isValidateLevel && HRStringUtils.equals(levalMust, "1") && HRStringUtils.isEmpty(level)) {
                String objMsg = ResManager.loadKDString("请填写“{0}”（{1}）的“绩效评估等级”。", "EvalModifyEvalResultPlugIn_3", "opmc-epa-formplugin",
                        new Object[]{objEntry.getString("perffile.name"), objEntry.getString("perffile.billno")});
                objMsgList.add(objMsg);
                continue;
            }
        }
        if (objMsgList.size() > 0) {
            String checkMsg = String.join("\r\n", objMsgList);
            this.getView().showErrorNotification(checkMsg);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Runs the save only for "comfirm", after beforeDoOperation has let it through.
        FormOperate source = (FormOperate) args.getSource();
        switch (source.getOperateKey()) {
            case "comfirm":
                this.saveAssessObjUptData(args);
                break;
        }
    }

    /**
     * 保存被评估人数据
     *
     * @param args
     */
    private void saveAssessObjUptData(AfterDoOperationEventArgs args) {
        //被评估人
        DynamicObjectCollection assessObjectColl = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
        // Failure texts are filled in by dealPartEvalBackResultData, which returns the number of
        // rejected rows; zero means every row was saved.
        List<String> failMessage = new ArrayList<>(16);
        int notSuitCount = dealPartEvalBackResultData(assessObjectColl, args, failMessage);
        if (notSuitCount == 0) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("修改成功", "EvalModifyEvalResultPlugIn_4", "opmc-epa-formplugin"));
        } else {
            //messageTitle=“总数：{0}，启动成功：{1}，失败：{2}。”
            String title = MessageFormat.format(ResManager.loadKDString("总数：{0}，启动成功：{1}，失败：{2}。", "EvalModifyEvalResultPlugIn_5", "opmc-epa-business"), assessObjectColl.size(), assessObjectColl.size() - notSuitCount, notSuitCount);
            // The tuple only pairs title and body for the showMessage call on the parent view.
            Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
            this.getView().getParentView().showMessage(String.valueOf(message.item1), String.valueOf(message.item2), MessageTypes.Default);
        }
    }

    /**
     * 处理部分打回数据
     *
     * @param assessObjectColl 打回评估结果实例信息
     * @param args
     * @param failMessage      失败消息列表
     * @return 未符合修改条件的被评估人数量
     */
    private int dealPartEvalBackResultData(DynamicObjectCollection assessObjectColl, AfterDoOperationEventArgs args, List<String> failMessage) {
        //活动ID
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // The activity id comes from the custom parameter "activity" set by the opening view; the
        // loaded activity node feeds reqFormScoreAndLevel.
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        DynamicObject activityDy = activityEntityService.queryActivityPAssessNode(activityId);
        // Supplies the "scoreSystem" and "sumPerfLevel" values that are copied onto each saved
        // object as fsopscoresystem and floplevel.
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activityDy);
        List<Long> essessObjIdList = assessObjectColl.stream().map(assessObj -> assessObj.getLong("evalobj.id")).collect(Collectors.toList());
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        // Loads only the listed fields; every field read or written on evalObj below comes from
        // this list, so a new field must be added here too.
        Map<Long, DynamicObject> evalObjDyMap = evaluationObjectDomainService.queryEvalObjWithIdList("id,activity.id,perforg.id,assessyear,assessperiod,evalfinishtype,sop,lop,msoac,mloac,sopsource,fsop,flop,fsopsource,assessstaus,ressyncstatus,person.name,person.number,assessnode.id,nodestatus,modifier,modifytime,perffile.sourcevid,perffilev,fsopscoresystem,floplevel", essessObjIdList);
        //被评估人总数
        int allSize = assessObjectColl.size();
        //成功的被评估人数量
        int successSize = allSize;
        Date date = new Date();
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        ProcessExecuteApplicationService processExecuteApplicationService = new ProcessExecuteApplicationService();
        // item1 tells whether the evaluation node is the activity's last node; it decides which of
        // the two eligibility rules below applies.
        Tuple<Boolean, Boolean> booleanBooleanTuple = processExecuteApplicationService.queryIsLastNodeNActEnd(activityId, AssessNodeStatusEnum.EVALUATED);
        boolean lastNodeFlag = booleanBooleanTuple.item1;
        //存储被打回的评估人id分别对应备注（被打回原因）
        Map<Long, Object> reasonMap = assessObjectColl.stream().collect(HashMap::new, (map, assColl) -> map.put(assColl.getLong("evalobj.id"), assColl.get("reason")), HashMap::putAll);
        // reasonMap, built just above, keys each row's reason by evaluation object id; an empty
        // reason is kept as null and a later row with the same id wins. It is passed whole
        // to the score-record save, rejected rows included.
        for (int index = 0; index < allSize; index++) {
            DynamicObject entryDy = (DynamicObject) assessObjectColl.get(index);
            DynamicObject evalObj = evalObjDyMap.get(entryDy.getLong("evalobj.id"));

            // An object is editable either when the activity ends at this node and the object is
            // already EVALUATED but not archived, or otherwise when it sits on the EVAL_PROCESS
            // node with node status EVALUATED and assess status HAVE_IN_HAND.
            boolean evalCompletedLastNode = lastNodeFlag && HRStringUtils.equals(evalObj.getString("assessstaus"), AssessNodeStatusEnum.EVALUATED.getStatus());
            if (evalCompletedLastNode && HRStringUtils.equals(evalObj.getString("ressyncstatus"), ResSyncStatusEnum.ARCHIVED.getCode())) {
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0} ({1}) ：绩效结果已归档，不支持修改。", "EvalModifyEvalResultPlugIn_6", "opmc-epa-business"), evalObj.getString("person.name"), evalObj.getString("person.number")));
                // Each rejection lowers successSize, so allSize - successSize at the end is the
                // rejected count.
                successSize--;
                continue;
            }

            if (!evalCompletedLastNode && !(evalObj.getLong("assessnode.id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId()
                    && HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.EVALUATED.getStatus())
                    && HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus()))) {
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0} ({1}) ：绩效流程进度已不在“绩效评估-已完成”。", "EvalModifyEvalResultPlugIn_7", "opmc-epa-business"),
                        evalObj.getString("person.name"), evalObj.getString("person.number")));
                successSize--;
                continue;
            }
            BigDecimal score = entryDy.getBigDecimal("scorefield");
            // levelfield holds the level primary key, because combo values are pks; the "levelID"
            // lookup turns it into the level sequence, which is what is stored. Example: pk 123
            // with seq 2 stores "2".
            String levelId = entryDy.getString("levelfield");
            String level = this.getLevel2PageCache(levelId, Boolean.TRUE);
            // The same score and level are written to the manual (MSOAC/MLOAC), process (SOP/LOP)
            // and final (FSOP/FLOP) slots. The two source fields record the chain final from SOP
            // and SOP from MSOAC.
            evalObj.set(AssessScoreAbbrEnum.MSOAC.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.MLOAC.getCode(), level);
            evalObj.set(AssessScoreAbbrEnum.SOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.LOP.getCode(), level);
            evalObj.set("sopsource", AssessScoreAbbrEnum.MSOAC.getCode());
            evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
            evalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
            evalObj.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
            evalObj.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
            evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));

            // The current user is fetched per row but is the same for all, and every row shares
            // the single date taken before the loop as its modify time.
            long userId = UserServiceHelper.getCurrentUserId();
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", date);
            //业务数据校验通过数据加入到各自的集合中
            dyColl.add(evalObj);
        }
        // Only accepted rows are in dyColl; the score records are saved before the evaluation
        // objects themselves.
        ObjsetScoreRecordDomainService objsetScoreRecordEntityService = new ObjsetScoreRecordDomainService();
        objsetScoreRecordEntityService.saveEntityByEval(dyColl, reasonMap, AssessNodeStatusEnum.EVALUATED.getNodeId());
        evaluationObjectDomainService.saveEvaluationObjectColl(dyColl);
        return allSize - successSize;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IPageCache pageCache = this.getView().getPageCache();
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is examined, so one changed cell per event is
        // assumed.
        ChangeData changeData = e.getChangeSet()[0];
        if ("scorefield".equals(propertyName)) {
            BigDecimal score = (BigDecimal) changeData.getNewValue();
            if(null == score){
                return;
            }
            String numaccuracy = pageCache.get("numaccuracy");
            String scaletype = pageCache.get("scaletype");
            if (StringUtils.isNotEmpty(numaccuracy)) {
                // Rounds to the form's decimal places by scaletype: "10" rounds up, "20" rounds
                // down, anything else half-up. With 1 place, 85.67 becomes 85.7, 85.6 and 85.7
                // respectively, and 85.65 half-up becomes 85.7.
                score = score.setScale(Integer.parseInt(numaccuracy), StringUtils.equals(scaletype, "10") ? BigDecimal.ROUND_UP
                        : StringUtils.equals(scaletype, "20") ? BigDecimal.ROUND_DOWN : BigDecimal.ROUND_HALF_UP);
            }
            // On an out-of-range score the method returns before writing back, so the cell keeps
            // the value as typed.
            boolean validateFlage = this.valiateScoreByScoreRange(score, changeData);
            if (!validateFlage) {
                return;
            }
            String levalMust = pageCache.get("levelMust");
            String isMappinng = pageCache.get("isMappinng");
            boolean isConvertLevelByScore = EvalObjUtils.requireLevelAndScoreParam("isConvertLevelByScore");
            // A level is filled from the score only when the form maps scores to levels, the
            // global conversion parameter is on and the level field is required. The lookup uses
            // the raw new value from the change set, not the rounded score.
            if ("1".equals(isMappinng) && isConvertLevelByScore && HRStringUtils.equals(levalMust, "1")) {
                AssessFormDomainService assessFormDomainService = new AssessFormDomainService();
                String levelPk = assessFormDomainService.requireLevelPk(Long.parseLong(pageCache.get("assessFormId")), (BigDecimal) e.getChangeSet()[0].getNewValue());
                this.getView().getModel().setValue("levelfield", levelPk, changeData.getRowIndex());
            }
            // Writes the rounded score back into the same row so the grid shows the form's
            // precision.
            this.getView().getModel().setValue("scorefield", score, changeData.getRowIndex());
        }
    }

    private boolean valiateScoreByScoreRange(BigDecimal score, ChangeData changeData) {
        // Applies the same inclusive range and zero defaults as checkScore, but for one value and
        // with a single error notification.
        IPageCache pageCache = this.getView().getPageCache();
        String maxscore = pageCache.get("maxscore");
        BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? BigDecimal.ZERO : new BigDecimal(maxscore);
        String minscore = pageCache.get("minscore");
        BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? BigDecimal.ZERO : new BigDecimal(minscore);
        if (!((score.compareTo(minscoreBig) >= 0) && (score.compareTo(maxscoreBig) <= 0))) {
            this.getView().showErrorNotification(ResManager.loadKDString("“绩效评估得分”已超出评估表评分限制范围：{0}~{1}。", "EvalModifyEvalResultPlugIn_8", "opmc-epa-formplugin",
                    new Object[]{minscoreBig.stripTrailingZeros().toPlainString(), maxscoreBig.stripTrailingZeros().toPlainString()}));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // Without an "activity" parameter nothing is cached, so later checks see a 0~0 range and
        // no level settings.
        super.afterCreateNewData(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long activityId = (Long) parameter.getCustomParam("activity");
        if (Objects.isNull(activityId)) {
            return;
        }
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        DynamicObject atcivityDy = activityEntityService.queryAssessFormByActivity(activityId);
        if (Objects.isNull(atcivityDy)) {
            this.setDefualtScoreRange();
            return;
        }
        // A zero form id means the activity has no form of its own, so the form is taken from its
        // execute scheme's assessform_id.
        long assessFormId = atcivityDy.getLong("assessform.id");
        if (assessFormId == 0L) {
            ExecuteSchemeEntityService executeSchemeEntity = new ExecuteSchemeEntityService();
            DynamicObject executeSchemeDy = executeSchemeEntity.queryOne(atcivityDy.get("executescheme_id"));
            assessFormId = executeSchemeDy.getLong("assessform_id");
        }
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject assessForm = assessFormEntityService.queryAssessFormByPk(assessFormId);
        if (Objects.isNull(assessForm)) {
            this.setDefualtScoreRange();
            return;
        }
        // Order matters: setScoreAndLevelStyle fills the level cache and builderEntryData reads it
        // and the cached precision, so entry rows must be built last.
        this.isScoreMappingLeval(assessFormId);
        this.setScoreRange2PageCache(assessForm);
        this.setScoreAndLevelStyle(assessForm);
        this.builderEntryData();
    }

    /**
     * 填充分录数据
     */
    private void builderEntryData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The evaluation object ids come from the custom parameter "evalObjectIds"; an empty or
        // absent list leaves the grid empty.
        List<Long> evalObjectIds = (List<Long>) parameter.getCustomParams().get("evalObjectIds");
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjDyArr = evaluationObjectDomainService.queryEvalObjWithScoreById(evalObjectIds);
        if (CollectionUtils.isEmpty(evalObjectIds)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created in init mode between beginInit and endInit, then updateView refreshes
        // the grid so the new rows are shown.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // Field order here must match the value order in addRow below; group takes assgroup.id and
        // empposorgrel takes empposrel.id.
        setter.addField("evalobj", new Object[0]);
        setter.addField("perffile", new Object[0]);
        setter.addField("group", new Object[0]);
        setter.addField("person", new Object[0]);
        setter.addField("empposorgrel", new Object[0]);
        setter.addField("employee", new Object[0]);
        setter.addField("scorefield", new Object[0]);
        setter.addField("levelfield", new Object[0]);
        IPageCache pageCache = this.getView().getPageCache();
        String numaccuracy = pageCache.get("numaccuracy");
        String scaletype = pageCache.get("scaletype");
        boolean isInitLevel = EvalObjUtils.requireLevelAndScoreParam("isInitLevel");
        for (DynamicObject evalObj : evalObjDyArr) {
            // LOP holds a level sequence; the "levelseq" lookup turns it back into the level pk
            // used as the combo value, the inverse of the save path. Example: seq "2" gives "123".
            // With isInitLevel off the level starts blank.
            String level = this.getLevel2PageCache(evalObj.getString(AssessScoreAbbrEnum.LOP.getCode()), Boolean.FALSE);
            if (!isInitLevel) {
                level = "";
            }
            // The stored SOP is rounded with the same rule as propertyChanged, so initial values
            // already match the form precision.
            BigDecimal score = evalObj.getBigDecimal(AssessScoreAbbrEnum.SOP.getCode());
            if (StringUtils.isNotEmpty(numaccuracy)) {
                score = score.setScale(Integer.parseInt(numaccuracy), StringUtils.equals(scaletype, "10") ? BigDecimal.ROUND_UP
                        : StringUtils.equals(scaletype, "20") ? BigDecimal.ROUND_DOWN : BigDecimal.ROUND_HALF_UP);
            }
            setter.addRow(new Object[]{
                    evalObj.getLong("id"),
                    evalObj.getLong("perffile.id"),
                    evalObj.getLong("assgroup.id"),
                    evalObj.getLong("person.id"),
                    evalObj.getLong("empposrel.id"),
                    evalObj.getLong("employee.id"),
                    score, level
            });
        }
        model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);
        model.endInit();
        this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
    }

    /**
     * 配置得分、等级样式
     *
     * @param assessForm 评估表
     */
    private void setScoreAndLevelStyle(DynamicObject assessForm) {
        // Both fields start mandatory with levelMust "1"; the branch below undoes this for the
        // level field when no level scheme applies.
        DecimalEdit decimalEdit = this.getControl("scorefield");
        decimalEdit.setMustInput(true);
        IPageCache pageCache = this.getView().getPageCache();
        FieldEdit combofield = this.getControl("levelfield");
        combofield.setMustInput(true);
        pageCache.put("levelMust", "1");
        DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
        boolean isVisibleLevel = EvalObjUtils.requireLevelAndScoreParam("isVisibleLevel");
        // When the form has no summary level scheme or the global parameter hides levels, the
        // level field is hidden and optional, and levelMust "0" disables level checks and
        // score-to-level conversion.
        if (Objects.isNull(sumperflevel) || !isVisibleLevel) {
            this.getView().setVisible(Boolean.FALSE, "levelfield");
            combofield.setMustInput(false);
            pageCache.put("levelMust", "0");
            return;
        }
        PerfLevelEntityService perfLevelEntity = new PerfLevelEntityService();
        DynamicObject sumPerfLevel = perfLevelEntity.loadSingle(sumperflevel.getPkValue());
        genaratePerfLevelSelect(sumPerfLevel);
    }

    /**
     * 等级生成
     *
     * @param sumPerfLevel
     */
    private void genaratePerfLevelSelect(DynamicObject sumPerfLevel) {
        // Builds one combo item per level entry, with id and value both set to the entry pk and
        // caption to levelname. An empty scheme leaves the combo and level cache untouched while
        // levelMust stays "1".
        DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return;
        }
        List<ComboItem> combos = new ArrayList<>(10);
        for (DynamicObject entry : entryentity) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(entry.getPkValue()));
            item.setCaption(new LocaleString(entry.getString("levelname")));
            item.setValue(String.valueOf(entry.getPkValue()));
            combos.add(item);
            this.setLevel2PageCache(entry);
        }
        ComboEdit comboEdit = this.getControl("levelfield");
        comboEdit.setComboItems(combos);
    }

    /**
     * 等级数据存缓存
     *
     * @param entry
     */
    private void setLevel2PageCache(DynamicObject entry) {
        // Stores a two-way table: "levelID"+pk gives the sequence and "levelseq"+seq gives the pk.
        // Example: pk 123, seq 2 stores "levelID123"="2" and "levelseq2"="123". Both args are
        // strings, so MessageFormat only concatenates and adds no digit grouping; a repeated seq
        // keeps the last entry's pk.
        IPageCache pageCache = this.getView().getPageCache();
        //存 key=等级ID ， value=等级序列
        pageCache.put(MessageFormat.format("{0}{1}", "levelID", String.valueOf(entry.getPkValue())), entry.getString("seq"));
        //存 key=等级序列 ， value=等级ID
        pageCache.put(MessageFormat.format("{0}{1}", "levelseq", entry.getString("seq")), String.valueOf(entry.getPkValue()));
    }

    /**
     * 取缓存中等级数据
     *
     * @param level 如果level的搜索方式为等级ID则是获取等级序列
     *              如果level的搜索方式为等级序列则是获取等级id
     *              原因在于缓存中有两份等级信息，一部分存储的key=等级ID  value=值序列，另一部分存储的key=值序列  value=等级id
     * @param type  取缓存中等级数据的搜索方式
     * @return
     */
    private String getLevel2PageCache(String level, boolean type) {
        // type true looks up by level pk and returns the sequence; false looks up by sequence and
        // returns the pk. An uncached key returns null.
        IPageCache pageCache = this.getView().getPageCache();
        String levelData = pageCache.get(MessageFormat.format("{0}{1}", (type ? "levelID" : "levelseq"), level));
        return levelData;
    }

    /**
     * 是否分数映射等级
     *
     * @param assessFormId
     */
    private void isScoreMappingLeval(Long assessFormId) {
        // Caches "1" or "0"; propertyChanged reads it to decide whether to derive the level from
        // the score.
        IPageCache pageCache = this.getView().getPageCache();
        AssessFormDomainService assessFormDomainService = new AssessFormDomainService();
        boolean isMappinng = assessFormDomainService.isScoreMappingLeval(assessFormId);
        pageCache.put("isMappinng", isMappinng ? "1" : "0");
    }

    /**
     * 方案 评分范围存缓存
     *
     * @param assessForm
     */
    private void setScoreRange2PageCache(DynamicObject assessForm) {
        IPageCache pageCache = this.getView().getPageCache();
        String numaccuracy = assessForm.getString("numaccuracy");
        // Precision, rounding type and the limit flag are cached before any early return, so they
        // are present even when the range falls back to defaults.
        pageCache.put("numaccuracy", numaccuracy);
        String scaletype = assessForm.getString("scaletype");
        pageCache.put("scaletype", scaletype);
        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        //上下限标识
        String evaSumLimit = assessForm.getString("evasumlimit");
        String limitmaxscore = assessForm.getString("limitmaxscore");
        String limitminscore = assessForm.getString("limitminscore");
        pageCache.put("evaSumLimit", evaSumLimit);
        // With neither a limit flag nor a score system the range becomes 0~0, and assessFormId,
        // the extension point and the range labels are all skipped.
        if (HRStringUtils.isEmpty(evaSumLimit) && Objects.isNull(scoresystem)) {
            this.setDefualtScoreRange();
            return;
        }
        // Cached only past the early return; propertyChanged parses it when deriving a level.
        pageCache.put("assessFormId", assessForm.getPkValue().toString());

        // An empty flag or SUM_LIMIT takes the score system's range, APPOINT_SUM_LIMIT takes the
        // form's own limit fields, and NOT_LIMIT widens the score system range by a plus/minus
        // area config.
        if (HRStringUtils.isEmpty(evaSumLimit) || HRStringUtils.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT.getValue())) {
            pageCache.put("maxscore", scoresystem.getString("maxscore"));
            pageCache.put("minscore", scoresystem.getString("minscore"));
        } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
            pageCache.put("maxscore", limitmaxscore);
            pageCache.put("minscore", limitminscore);
        } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.NOT_LIMIT.getValue())) {
            DynamicObjectCollection areaEntry = assessForm.getDynamicObjectCollection("areaconfentry");
            // Picks the area entries whose area type is the plus/minus area; only the first
            // match's config is used.
            List<DynamicObject> plusMinusList = areaEntry.stream().filter(entry -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(entry.getDynamicObject("areareg").getPkValue())).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(plusMinusList)){
                Long areaConf = plusMinusList.get(0).getLong("areaconf");
                AssessRuleApplicationService assessRuleAppService = new AssessRuleApplicationService();
                DynamicObject plusMinusConfigDy = assessRuleAppService.queryPlusMinusConfigByPk(areaConf);
                // Both limits are added, so a negative minuslimit lowers the minimum. Example:
                // system 0~100 with pluslimit 10 and minuslimit -5 gives -5~110.
                BigDecimal maxScore = scoresystem.getBigDecimal("maxscore").add(plusMinusConfigDy.getBigDecimal("pluslimit"));
                BigDecimal minScore = scoresystem.getBigDecimal("minscore").add(plusMinusConfigDy.getBigDecimal("minuslimit"));
                pageCache.put("maxscore", maxScore.toString());
                pageCache.put("minscore", minScore.toString());
            }else{
                pageCache.put("maxscore", scoresystem.getString("maxscore"));
                pageCache.put("minscore", scoresystem.getString("minscore"));
            }
        } else {
            // An unknown limit flag falls back to the 0~0 range.
            this.setDefualtScoreRange();
        }
        ObjEvaluationUtils.ExtPointSetScope(assessForm, this.getView());
        // Runs after ExtPointSetScope, so the labels show whatever range is in the cache at that
        // point.
        this.initScoreRange();
    }

    /**
     * 初始化得分范围底部展示数字
     */
    private void initScoreRange() {
        IPageCache pageCache = this.getView().getPageCache();
        // Missing entries show as 0, matching the zero defaults used in validation.
        BigDecimal minscore = pageCache.get("minscore") == null ? BigDecimal.ZERO : new BigDecimal(pageCache.get("minscore"));
        BigDecimal maxscore = pageCache.get("maxscore") == null ? BigDecimal.ZERO : new BigDecimal(pageCache.get("maxscore"));

        Label totalnumlap = this.getControl("minlab");
        totalnumlap.setText(this.setNull2Zero(minscore));

        Label sucessnumlab = this.getControl("maxlab");
        sucessnumlab.setText(this.setNull2Zero(maxscore));
    }

    private String setNull2Zero(BigDecimal num) {
        // Drops trailing zeros and avoids exponent notation, e.g. 85.50 shows as 85.5 and 1E+2 as
        // 100.
        return num.stripTrailingZeros().toPlainString();
    }

    /**
     * 设置得分范围缺省值
     */
    private void setDefualtScoreRange() {
        // A 0~0 range means only a score of exactly 0 passes validation.
        this.getView().getPageCache().put("maxscore", "0");
        this.getView().getPageCache().put("minscore", "0");
    }


}
