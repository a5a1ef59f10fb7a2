/*
 * Lets a user overwrite the summary score and level of a batch of evaluation objects and writes
 * the edits back. When the form is created, it loads the activity's summary settings into the page
 * cache: accuracy, rounding type, score bounds, the level-mapping flag and a two-way map between
 * level keys and sequences. It then fills the entry grid from the evaluation object ids passed by
 * the parent. Score edits are rounded, range-checked and, when mapping is on, used to recalculate
 * the level. The confirm operation is validated in beforeDoOperation and saved in
 * afterDoOperation, which logs the change, stores rows still awaiting summary and returns a count
 * to the parent view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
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
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 *
 * 绩效汇总结果修改
 *
 */
public class  MpResultModifyPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, ItemClickListener {
    /**
     * Entry grid key; each row holds one evaluation object with its file, person, score, level and
     * reason.
     */
    private static final String ASSESS_OBJECT_ENTRY_ENTITY = "assessobjectentryentity";
    /**
     * Page-cache key holding "1" when a level must be filled on confirm and "0" when the level
     * field is hidden; set by setScoreAndLevelStyle and read by checkScore.
     */
    static final String LEVEL_MUST = "levelMust";
    static final String SCORE_FIELD = "scorefield";
    static final String LEVEL_FIELD = "levelfield";
    /**
     * Operation key of the confirm button; beforeDoOperation and afterDoOperation act only on this
     * key.
     */
    static final String COMFIRM_BTN = "comfirm";
    static final String MP_SOP_GEN_WAY = "mpsopgenway";
    /**
     * Page-cache key holding "1" when scores map to levels; written by isScoreMappingLeval and
     * read by propertyChanged.
     */
    static final String IS_MAPPING = "isMappinng";
    static final String SUM_PERF_LEVEL_ID = "sumPerfLevelId";
    static final String SCORE_SYSTEM_ID = "scoreSystemId";
    /**
     * Page-cache keys for the activity's summary settings, filled in afterCreateNewData and read
     * when rounding scores and showing bounds.
     */
    static final String NUM_ACCURACY = "numaccuracy";
    static final String SCALE_TYPE = "scaletype";
    static final String MAX_SCORE = "maxscore";
    static final String MIN_SCORE = "minscore";
    static final String EVALOBJ = "evalobj";
    static final String PERSON = "person";
    static final String PERFFILE_ID = "perffile.id";
    static final String PERSON_ID = "person.id";

    /**
     * Configures the score column editor from the cached accuracy, falling back to "2" when
     * nothing was cached, for example when no activity was passed and afterCreateNewData returned
     * early.
     */
    @Override
    public void afterBindData(EventObject evt) {

        String numAccuracy = this.getView().getPageCache().get(NUM_ACCURACY);
        if(HRStringUtils.isEmpty(numAccuracy)) {
            numAccuracy = "2";
        }
        Integer numAccuracyInt = Integer.parseInt(numAccuracy);
        ClientViewProxy viewProxy = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // The accuracy is passed as "sc" unchanged.
        viewProxy.invokeControlMethod(ASSESS_OBJECT_ENTRY_ENTITY, "setColEditorProp", new Object[]{SCORE_FIELD, "sc", numAccuracyInt});
        // "pc" is always the accuracy plus 13, so accuracy 2 sends 2 and 15.
        viewProxy.invokeControlMethod(ASSESS_OBJECT_ENTRY_ENTITY, "setColEditorProp", new Object[]{SCORE_FIELD, "pc", numAccuracyInt+13});
    }

    /**
     * Only the confirm operation is validated here; cancelling args stops it, and the write itself
     * is done later in afterDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey) {
            case COMFIRM_BTN:
                checkAssessObjectForSave(args);
                break;
            default:
                break;
        }
    }
    /**
     * Runs three gates in order: an empty grid, the activity permission check and the per-row
     * score checks; any failure cancels the operation.
     */
    private void checkAssessObjectForSave(BeforeDoOperationEventArgs args){
        DynamicObjectCollection assessObject = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
        if(CollectionUtils.isEmpty(assessObject)){
            this.getView().showTipNotification(ResManager.loadKDString("没有可保存的数据，请添加数据。","MpResultModifyPlugin_0","opmc-epa-formplugin"));
            // The method goes on after this; checkScore collects no messages for an empty
            // collection, so only this tip comes from the grid checks.
            args.setCancel(true);
        }
        //操作权限校验
        boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
        // A permission failure returns before the row checks, so no per-row messages are shown.
        if(!actPerm){
            args.setCancel(true);
            return;
        }
        Boolean checkScore = checkScore(assessObject);
        if(!checkScore) {
            args.setCancel(true);
        }
    }
    /**
     * Gathers one message per problem across all rows and shows them together, so every bad row is
     * reported at once; returns false if any message was collected.
     */
    private boolean checkScore(DynamicObjectCollection assessObjectColl){
        IPageCache pageCache = this.getView().getPageCache();
        BigDecimal maxscoreBig =PerformSummaryConstants.MAX_SCORE_BIG;
        List<String> objMsgList = new ArrayList<>(10);
        String levalMust = pageCache.get(LEVEL_MUST);
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        for (DynamicObject objEntry : assessObjectColl) {
            BigDecimal score = objEntry.getBigDecimal(SCORE_FIELD);
            //汇总得分未填写
            if(null ==score ){
                String objMsg = ResManager.loadKDString("请填写“{0}”（{1}）的汇总得分。", "MpResultModifyPlugin_1", "opmc-epa-formplugin",
                        objEntry.getString("perffile.name"), objEntry.getString("perffile.billno"));
                objMsgList.add(objMsg);
                continue;
            }
              //汇总得分校验
            if(!PERF_SUM_RESULT_DOMAIN_SERVICE.validMpSop(score)){
                String objMsg = ResManager.loadKDString("{0}（{1}）：“汇总得分”已超出分数范围：{2}~{3}。", "MpResultModifyPlugin_2", "opmc-epa-formplugin",
                        objEntry.getString("perffile.name"),
                        objEntry.getString("perffile.billno"),
                        PerformSummaryConstants.MIN_SCORE_BIG.toPlainString(),
                        PerformSummaryConstants.MAX_SCORE_BIG.toPlainString());
                objMsgList.add(objMsg);
                continue;
            }
            String level = objEntry.getString(LEVEL_FIELD);
            // A level is required only when LEVEL_MUST is "1", that is, when a summary level is
            // configured; a row can collect both a level message and a reason message.
            if (HRStringUtils.equals(levalMust,"1")&&HRStringUtils.isEmpty(level)) {
                String objMsg = ResManager.loadKDString("请填写“{0}”（{1}） 的汇总等级。", "MpResultModifyPlugin_3", "opmc-epa-formplugin",
                        objEntry.getString("perffile.name"), objEntry.getString("perffile.billno"));
                objMsgList.add(objMsg);
            }
            // 修改原因字段超出限定范围校验
            String reason = objEntry.getString("reason");
            // A reason of 256 or more characters is rejected; an empty or null reason passes.
            if (StringUtils.isNotEmpty(reason) && reason.length() > 255) {
                String objMsg = ResManager.loadKDString("字段“修改原因”输入长度超出限定范围:0~255。", "MpResultModifyPlugin_8", "opmc-epa-formplugin");
                objMsgList.add(objMsg);
            }
        }
        if (objMsgList.size()>0) {
            // CRLF puts each message on its own line within one notification.
            String checkMsg = String.join("\r\n",objMsgList);
            this.getView().showErrorNotification(checkMsg);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * After confirm, saves the rows and hands the resulting count to the parent through
     * returnDataToParent.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey) {
            case COMFIRM_BTN:
                int successCount = this.saveAssessObjUptData(args);
                this.getView().returnDataToParent(successCount);
                break;
            default:
                break;
        }
    }
    /**
     * Reports the outcome in one of three ways: everything succeeded, the single row failed, or a
     * summary covering several rows.
     */
    private int saveAssessObjUptData(AfterDoOperationEventArgs args){
        DynamicObjectCollection assessObjectColl = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
        List<String> failMessageList = this.dealPartEvalBackResultData(assessObjectColl,args);
        int totalCount = assessObjectColl.size();
        int failCount = failMessageList.size();
        // With no failures, the success tip is shown on the parent, and sendFormAction pushes it
        // to the parent's client.
        if(failCount <1){
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功", "MpResultModifyPlugin_4", "opmc-epa-formplugin"));
            this.getView().sendFormAction(this.getView().getParentView());
        }else if(totalCount ==1 ){
            this.getView().getParentView().showErrorNotification(failMessageList.get(0));
            this.getView().sendFormAction(this.getView().getParentView());
        }else{
            // Five rows with two failures give totals 5, 3 and 2, shown in this view with each
            // failure on its own line.
            String title = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。", "MpResultModifyPlugin_5", "opmc-epa-formplugin",totalCount,totalCount -failCount,failCount);
            this.getView().showMessage(title,String.join("\n",failMessageList), MessageTypes.Default);
        }
        IPageCache pageCache = getView().getPageCache();
        String isRefreshList = pageCache.get("isRefreshList");
        //是否需要刷新列表标记
        if ("1".equals(isRefreshList)) {
            return 1;
        }
        return (totalCount -failCount);
    }

    /**
     * 部分评估主体 更新
     * @param assessObjectColl
     * @param args
     */
    private List<String> dealPartEvalBackResultData(DynamicObjectCollection assessObjectColl, AfterDoOperationEventArgs args) {
        // Loads the stored evaluation object for every row and updates those still awaiting
        // summary; returns one message per skipped row. No evaluation object may appear twice in
        // the grid, because both maps here use Collectors.toMap, which throws on duplicate keys.
        List<Long> essessObjIdList = assessObjectColl.stream()
                .map(assessObj -> assessObj.getLong(EVALOBJ+".id"))
                .collect(Collectors.toList());
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        DynamicObject[] evaObjs = PERF_SUM_RESULT_DOMAIN_SERVICE.queryEvalObjWithMpResultById(essessObjIdList);
        Map<Long, DynamicObject> evalObjDyMap = Arrays.stream(evaObjs).collect(Collectors.toMap(dy-> dy.getLong("id"), dy->dy));
        int allSize = assessObjectColl.size();
        // One timestamp taken before the loop gives every row saved together the same modifytime.
        Date date = new Date();//操作时间 当前时间
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // Reasons are keyed by evaluation object id and passed with the saved objects to the
        // modification log.
        Map<Long,Object> reasonMap = assessObjectColl.stream().collect(Collectors.toMap(assCollKey->assCollKey.getLong(EVALOBJ+".id"),assCollVal->assCollVal.get("reason")));
        long userId = UserServiceHelper.getCurrentUserId();
        List<String> failMessage = new ArrayList<>(10);
        // nodeindex comes from the show parameters and is passed unchanged to
        // checkEvaObjNotInToBeMP.
        Integer nodeIndex = (Integer)this.getView().getFormShowParameter().getCustomParam("nodeindex");
        // 设置缓存的值
        IPageCache pageCache = this.getView().getPageCache();
        // Reset to "0" before the loop, so a "1" from an earlier confirm on this page cannot
        // change saveAssessObjUptData's return value.
        pageCache.put("isRefreshList", "0");
        ActivityEvaluationObjectDomainService  EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();

        for(int index =0; index<allSize;index++){
            DynamicObject entryDy = assessObjectColl.get(index);
            DynamicObject evalObj = evalObjDyMap.get(entryDy.getLong(EVALOBJ+".id"));
            //校验评估对象是否仍在待汇总列表中
            if (PERF_SUM_RESULT_DOMAIN_SERVICE.checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                failMessage.add(ResManager.loadKDString("{0}（{1}）： “结果汇总>待汇总”列表找不到该数据，操作失败。", "MpResultModifyPlugin_6", "opmc-epa-business",evalObj.getString("perffile.name"),evalObj.getString("perffile.billno")));
                // 设置缓存的值
                pageCache.put("isRefreshList", "1");
                continue;
            }
            BigDecimal score =entryDy.getBigDecimal(SCORE_FIELD);
            //把等级序号存到evalObj中
            String levelId = entryDy.getString(LEVEL_FIELD);
            // The combo value is a level key, but the evaluation object stores the level's
            // sequence, so the key is translated through the "levelID" cache entry: key 1001 with
            // seq 2 gives "2". When no level was chosen, no cached entry matches.
            String level = getLevel2PageCache(levelId, true);
            evalObj.set(AssessScoreAbbrEnum.MPSOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.MPLOP.getCode(),level);
            // Marks the score as produced by result modification.
            evalObj.set(MP_SOP_GEN_WAY, MpSopGenWayEnum.RESULT_MODIFY.getCode());
            //修改人
            evalObj.set("modifier", userId);
            //修改时间
            evalObj.set("modifytime",date);
            dyColl.add(evalObj);
        }
        //部分评估主体 更新 校验通过的数据
        if(dyColl.size()>0){
            PERF_SUM_RESULT_DOMAIN_SERVICE.addMpResultModifyLog(dyColl,reasonMap,MpSopGenWayEnum.RESULT_MODIFY);
            EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObjectColl(dyColl);
        }
        return failMessage;
    }

    /**
     * Reacts only to score edits, and only to the first change in the set. It rounds the new
     * score, rejects it when out of range, recalculates the level when mapping is on, then writes
     * the rounded score back to the same row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IPageCache pageCache = this.getView().getPageCache();
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if(SCORE_FIELD.equals(propertyName)){
            BigDecimal score = (BigDecimal) changeData.getNewValue();
            if(null==score){
                return;
            }
            //当前分数按照分数精度进行显示 ，非公式得来
            score =this.getMpSopByScale(score);
            //分数范围校验
            boolean validateFlage = valiateScoreByScoreRange(score,changeData);
            // An out-of-range score gets an error tip and stays as typed: unrounded, with its
            // level untouched.
            if(!validateFlage){return;}
            String isMappinng = pageCache.get(IS_MAPPING);
            if("1".equals(isMappinng)){
                PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
                // The level is calculated from the value as entered, before rounding, using the
                // level and score-system ids cached by isScoreMappingLeval.
                String levelPk = PERF_SUM_RESULT_DOMAIN_SERVICE.calcLevelByScore(Long.parseLong(pageCache.get(SUM_PERF_LEVEL_ID)), Long.parseLong(pageCache.get(SCORE_SYSTEM_ID)), (BigDecimal) e.getChangeSet()[0].getNewValue());
                this.getView().getModel().setValue(LEVEL_FIELD, levelPk,changeData.getRowIndex());
            }
            // Writes back the rounded score: 85.456 at accuracy 2 with half-up becomes 85.46. If
            // this raises the change again, the value is already at scale and does not change
            // further.
            this.getView().getModel().setValue(SCORE_FIELD, score,changeData.getRowIndex());
        }
    }
    /**
     * Delegates the range check to validMpSop and shows the constant bounds on failure; the model
     * is never touched here.
     */
    private boolean valiateScoreByScoreRange(BigDecimal score, ChangeData changeData) {
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        if(PERF_SUM_RESULT_DOMAIN_SERVICE.validMpSop(score)){
            return Boolean.TRUE;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("汇总得分已超出分数限制范围：{0}~{1}。", "MpResultModifyPlugin_7", "opmc-epa-formplugin",PerformSummaryConstants.MIN_SCORE_BIG.toPlainString(),PerformSummaryConstants.MAX_SCORE_BIG.toPlainString()));
        return Boolean.FALSE;
    }
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
    /**
     * With no "activity" parameter nothing is loaded, leaving the grid empty and the cache unset.
     * Otherwise order matters: initScoreRange reads the bounds cached just before it, and
     * builderEntryData needs the level map cached by setScoreAndLevelStyle to translate stored
     * sequences and round scores.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long activityId =  (Long) parameter.getCustomParam("activity");
        if (Objects.isNull(activityId)) {
            return ;
        }
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        PerfSumResultSetBo perfSumResultSetBo = PERF_SUM_RESULT_DOMAIN_SERVICE.getPerfSumDataDealSetByActivityId(activityId, false);
        IPageCache pageCache = this.getView().getPageCache();
        // Settings are cached as strings; NUM_ACCURACY and SCALE_TYPE drive getMpSopByScale, and
        // NUM_ACCURACY also drives afterBindData.
        pageCache.put(NUM_ACCURACY, perfSumResultSetBo.getNumAccuracy());
        pageCache.put(SCALE_TYPE,perfSumResultSetBo.getScaleType());
        pageCache.put(MAX_SCORE, perfSumResultSetBo.getMaxScore());
        pageCache.put(MIN_SCORE, perfSumResultSetBo.getMinScore());
        //初始化 分数区间
        this.initScoreRange();
        Long perfLevelId = perfSumResultSetBo.getPerfLevelId();
        Long scoreSystemId = perfSumResultSetBo.getScoreSystemId();

        //设置分数和等级 风格
        setScoreAndLevelStyle(perfLevelId);
        //设置分数映射等级
        isScoreMappingLeval(scoreSystemId, perfLevelId);
        builderEntryData();
    }
    /**
     * Fills the grid in one batch from the evaluation object ids passed by the parent; a null or
     * empty list leaves the grid empty.
     */
    private void builderEntryData(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Long> evalObjectIds = (List<Long>) parameter.getCustomParams().get("evalObjectIds");
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        DynamicObject[] evalObjDyArr =PERF_SUM_RESULT_DOMAIN_SERVICE.queryEvalObjWithMpResultById(evalObjectIds);
        if(CollectionUtils.isEmpty(evalObjectIds)){return;}
        //构造结果集
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // beginInit and endInit bracket the batch creation; updateView then refreshes the grid on
        // the client.
        model.beginInit();
        // The field order added here must match the value order in each addRow array.
        TableValueSetter setter = new TableValueSetter();
        setter.addField(EVALOBJ);
        setter.addField("perffile");
        setter.addField(PERSON);
        setter.addField(SCORE_FIELD);
        setter.addField(LEVEL_FIELD);
        for(DynamicObject evalObj: evalObjDyArr){
            // The stored level is a sequence; the "levelseq" cache turns it back into the level
            // key used as the combo value.
            String level = getLevel2PageCache(evalObj.getString(AssessScoreAbbrEnum.MPLOP.getCode()), false);
            String mpsopgenway = evalObj.getString(MP_SOP_GEN_WAY);
            BigDecimal mpsopBig = null;
            // A score is shown only when a generation way is recorded; other rows start blank, so
            // the user must fill a score before confirming.
            if(!HRStringUtils.isEmpty(mpsopgenway)){
                mpsopBig = evalObj.getBigDecimal(AssessScoreAbbrEnum.MPSOP.getCode());
                //当前分数按照分数精度进行显示 ，非公式得来
                mpsopBig =this.getMpSopByScale(mpsopBig);
            }
            setter.addRow(new Object[]{evalObj.getLong("id"),evalObj.getLong(PERFFILE_ID),evalObj.getLong(PERSON_ID),mpsopBig,level});
        }
        model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY,setter);
        model.endInit();
        this.getView().updateView("assessobjectentryentity");
    }

    /**
    *  @description        设置分数和等级 样式
    *  @param              sumperflevelId
    */
    private void setScoreAndLevelStyle(Long sumperflevelId) {
        // Score and level start as required, with LEVEL_MUST "1"; a null or zero sumperflevelId
        // hides the level field and drops the level requirement.
        DecimalEdit decimalEdit = this.getControl(SCORE_FIELD);
        decimalEdit.setMustInput(true);
        IPageCache pageCache = this.getView().getPageCache();
        FieldEdit combofield = this.getControl(LEVEL_FIELD);
        combofield.setMustInput(true);
        pageCache.put(LEVEL_MUST, "1");
        //未配置汇总等级时隐藏等级字段
        if (null == sumperflevelId || 0==sumperflevelId ) {
            this.getView().setVisible(Boolean.FALSE, LEVEL_FIELD);
            combofield.setMustInput(false);
            pageCache.put(LEVEL_MUST, "0");
            return;
        }
         // Otherwise the level's entries become the combo options.
         PerfLevelEntityService PERF_LEVEL_ENTITY = new PerfLevelEntityService();
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumperflevelId);
        genaratePerfLevelSelect(sumPerfLevel);
    }

    /**
     * Builds one combo option per level entry, using the entry key as both id and value and
     * levelname as caption, and caches each key/seq pair. An empty entry list leaves the combo
     * unset and caches no pairs, so later level lookups find nothing.
     */
    private void genaratePerfLevelSelect(DynamicObject sumPerfLevel){
        DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(entryentity)){
            return;
        }
        List<ComboItem> combos = new ArrayList<>(10);
        for (DynamicObject entry : entryentity) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(entry.getPkValue()));
            item.setCaption(new LocaleString(entry.getString("levelname")));
            item.setValue(String.valueOf(entry.getPkValue()));
            combos.add(item);
            //缓存等级主键与序号的对应关系
            setLevel2PageCache(entry);
        }
        ComboEdit comboEdit = this.getControl(LEVEL_FIELD);
        comboEdit.setComboItems(combos);
    }
    /**
     * Caches the mapping both ways: key 1001 with seq "2" stores "levelID1001"→"2" and
     * "levelseq2"→"1001".
     */
    private void setLevel2PageCache(DynamicObject entry) {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put(MessageFormat.format("{0}{1}", "levelID", String.valueOf(entry.getPkValue())), entry.getString("seq"));
        pageCache.put(MessageFormat.format("{0}{1}", "levelseq", entry.getString("seq")), String.valueOf(entry.getPkValue()));
    }
    /**
     * type true looks up a key to get its seq, and false looks up a seq to get its key; the cache
     * key is built the same way as in setLevel2PageCache.
     */
    private String getLevel2PageCache(String level,boolean type){
        IPageCache pageCache = this.getView().getPageCache();
        String levelData = pageCache.get(MessageFormat.format("{0}{1}", type?"levelID":"levelseq", level));
        return levelData;
    }

    /**
     * @description 判断 分数是否映射等级，结果放入页面缓存
     * @param scoreSystemId
     * @param sumPerfLevelId
     */
    private void isScoreMappingLeval(Long scoreSystemId, Long sumPerfLevelId) {
        // Caches the mapping flag and both ids as strings; a null id is stored as "null".
        // propertyChanged parses the ids only when the flag is "1".
        IPageCache pageCache = this.getView().getPageCache();
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        boolean isMappinng = PERF_SUM_RESULT_DOMAIN_SERVICE.isScoreMappingLeval(scoreSystemId, sumPerfLevelId);
        pageCache.put(SCORE_SYSTEM_ID, String.valueOf(scoreSystemId));
        pageCache.put(SUM_PERF_LEVEL_ID, String.valueOf(sumPerfLevelId));
        pageCache.put(IS_MAPPING, isMappinng ?"1":"0");
    }
    /**
     * Shows the cached min and max bounds on the minlab and maxlab labels; both must already be
     * cached by afterCreateNewData.
     */
    private void initScoreRange() {
        IPageCache pageCache = this.getView().getPageCache();
        BigDecimal minscore =new BigDecimal(pageCache.get(MIN_SCORE));
        BigDecimal maxscore = new BigDecimal(pageCache.get(MAX_SCORE));
        Label totalnumlap = this.getControl("minlab");
        totalnumlap.setText(setNull2Zero(minscore));
        Label sucessnumlab = this.getControl("maxlab");
        sucessnumlab.setText(setNull2Zero(maxscore));
    }
    /**
     * Drops trailing zeros in plain notation: 100.00 becomes "100" and 60.50 becomes "60.5".
     */
    private String setNull2Zero(BigDecimal num){
        return  num.stripTrailingZeros().toPlainString();
    }


    /**
     * @description 当前分数按照分数精度进行显示
     * 方法最终返回的分数结果是会进行截取的精度的
     * @param score
     * @return java.math.BigDecimal
     */
    private BigDecimal getMpSopByScale(BigDecimal score) {
        // Returns null for null, and the score unchanged when no accuracy is cached.
        if (score == null) {
            return null;
        }
        IPageCache pageCache = this.getView().getPageCache();
        String numaccuracy = pageCache.get(NUM_ACCURACY);
        String scaletype = pageCache.get(SCALE_TYPE);
        if(StringUtils.isNotEmpty(numaccuracy)){
             // The int is a BigDecimal rounding mode: "10" uses 0 (ROUND_UP), "20" uses 1
             // (ROUND_DOWN) and anything else uses 4 (ROUND_HALF_UP). At accuracy 2, 85.454
             // becomes 85.46, 85.45 and 85.45 respectively.
             score = score.setScale(Integer.parseInt(numaccuracy), StringUtils.equals(scaletype,"10") ? 0:StringUtils.equals(scaletype,"20")?1:4);
        }
        return score;
    }
}
