/*
 * Lets a user enter calibrated scores and levels for a set of evaluation objects, then writes them
 * back as both the calibration result and the final result. On creation, afterCreateNewData
 * resolves the activity's score system and summary performance level. It stores the allowed score
 * range, a mapping flag and the level pk/seq lookups in the page cache, fills the level combo and
 * loads one grid row per evaluation object. Editing a score checks it against the cached range
 * and, when a score-to-level mapping exists, fills in that row's level. The "comfirm" operation is
 * validated in beforeDoOperation; afterwards each row still calibrating and not blocked by a
 * calibration group is copied onto its evaluation object, pushed to the calibration group results
 * and saved, and a summary is shown on the parent view. Every later step reads what
 * afterCreateNewData put in the page cache, so that setup must run first.
 */
package kd.opmc.epa.formplugin.web.activitymanage.perfcalibration;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupObjOCResultBo;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 录入校准结果
 */
public class PerfCalibratingInputResultPlugIn extends HRDataBaseEdit
    implements BeforeF7SelectListener, AfterF7SelectListener ,ItemClickListener {

  private static final Log LOG = LogFactory.getLog(PerfCalibratingInputResultPlugIn.class);

  /**
   * Key of the grid that holds one row per evaluation object; builderEntryData fills it, and both
   * the validation and the write-back read it.
   */
  private static final String ASSESS_OBJECT_ENTRY_ENTITY = "assessobjectentryentity";

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // Only the "comfirm" operation key is validated here; every other operation passes through
    // unchanged.
    FormOperate source = (FormOperate) args.getSource();
    switch (source.getOperateKey()) {
      case "comfirm":
        checkAssessObjectForSave(args);
        break;
      default:
        break;
    }
  }

  /**
   * 数据校验：如果不包含关键子段，那么保存有异常
   */
  private void checkAssessObjectForSave(BeforeDoOperationEventArgs args) {


    // Checks run in order: empty grid, activity permission, then score range. An empty grid sets
    // cancel but the later checks still run; checkScore then finds no rows and adds no messages.
    DynamicObjectCollection assessObject = getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
    if (CollectionUtils.isEmpty(assessObject)) {
      getView()
          .showTipNotification(ResManager.loadKDString("没有需要保存的数据，请添加数据", "PerfCalibratingInputResultPlugIn_0", "opmc-epa-formplugin", new Object[0]));
      args.setCancel(true);
    }

    // 校验活动状态以及人员活动状态
    boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
    if (!actPerm) {
      args.setCancel(true);
      return;
    }

    // 原始得分校验
    if(!checkScore(assessObject)){
      args.setCancel(true);
      return;
    }

  }

  /**
   * Collects one message per row whose non-null score lies outside the cached minscore..maxscore
   * range, both ends inclusive, and shows them all together. A blank score passes. Missing cache
   * entries fall back to zero, which narrows the range to 0..0. With the defaults -10000..10000, a
   * score of 10500 yields a message naming that row's file and the range -10000~10000.
   */
  private boolean checkScore(DynamicObjectCollection assessObjectColl) {
    IPageCache pageCache = getView().getPageCache();
    String maxscore = pageCache.get("maxscore");
    BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? BigDecimal.ZERO : new BigDecimal(maxscore);
    String minscore = pageCache.get("minscore");
    BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? BigDecimal.ZERO : new BigDecimal(minscore);
    List<String> objMsgList = new ArrayList<>();
    for (DynamicObject objEntry : assessObjectColl) {
      BigDecimal score = objEntry.getBigDecimal("scorefield");
      if(null == score || (score.compareTo(minscoreBig) >= 0 && score.compareTo(maxscoreBig) <= 0)) {
        continue;
      }
      String objMsg = ResManager.loadKDString("{0}（{1}）的“原始得分”已超出可评分范围：{2}~{3}。","PerfCalibratingInputResultPlugIn_2","opmc-epa-formplugin",
          new Object[]{objEntry.getString("perffile.name"),objEntry.getString("perffile.billno"),
              minscoreBig.stripTrailingZeros().toPlainString(),maxscoreBig.stripTrailingZeros().toPlainString()});
      objMsgList.add(objMsg);
    }
    if (objMsgList.size() > 0) {
      String checkMsg = String.join("\r\n", objMsgList);
      getView().showErrorNotification(checkMsg);
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    // Write-back runs only after the operation and uses the same operation key as
    // beforeDoOperation.
    FormOperate source = (FormOperate) args.getSource();
    switch (source.getOperateKey()) {
      case "comfirm":
        saveAssessObjUptData(args);
        break;
      default:
        break;
    }
  }
  /**
   * 保存
   */
  private void saveAssessObjUptData(AfterDoOperationEventArgs args) {

    // The failure count and the failure texts both come from dealPartEvalBackResultData, and the
    // outcome is shown on the parent view. Example: 5 rows with 2 rejected gives a title with
    // total 5, success 3 and failed 2, followed by the two reasons, one per line.
    DynamicObjectCollection assessObjectColl = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
    List<String> failMessage = new ArrayList<>(16);
    int notSuitCount = dealPartEvalBackResultData(assessObjectColl, args, failMessage);
    if (notSuitCount == 0) {
      this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("全部录入成功","PerfCalibratingInputResultPlugIn_4","opmc-epa-formplugin", new Object[0]));
    } else {
      String title =
          MessageFormat.format(ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条", "PerfCalibratingInputResultPlugIn_5", "opmc-epa-business", new Object[]{}),
              assessObjectColl.size(), assessObjectColl.size() - notSuitCount,
              notSuitCount);
      Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
      this.getView().getParentView().showMessage(String.valueOf(message.item1), String.valueOf(message.item2),
          MessageTypes.Default);
    }
  }
  /**
   * 处理 部分评估结果回写
   */
  private int dealPartEvalBackResultData(DynamicObjectCollection assessObjectColl,
      AfterDoOperationEventArgs args, List<String> failMessage) {

    // The activity, score system and summary level are queried again at save time rather than read
    // from the page cache. The evaluation objects are reloaded by id, so the status checks use
    // current stored data, not the grid.
    FormShowParameter parameter = this.getView().getFormShowParameter();
    Long activityId = (Long) parameter.getCustomParam("activity");
    // 校验参加绩效校准评估对象 是否能录入校准的评估结果
    DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
    Map<String, Long> scoreAndLevelMap = new PerfCalibrationDomainService().reqPerfSumScoreAndLevel(activityDy);
    List<Long> essessObjIdList = assessObjectColl.stream().map(assessObj -> assessObj.getLong("evalobj.id"))
        .collect(Collectors.toList());
    Map<Long, DynamicObject> evalObjDyMap = new ActivityEvaluationObjectDomainService()
        .queryEvalObjWithIdList("id,activity.id,perforg.id,assessyear,assessperiod,ocsop,oclop,ocsopsource,ocsopisnull,ocsopscoresystem,ocsoplevel,fsop,flop,fsopisnull,fsopsource,assessstaus,ressyncstatus,person.name,person.number,assessnode.id,nodestatus,modifier,modifytime,perffile.sourcevid,perffilev,fsopscoresystem,floplevel",
            essessObjIdList);
    // Calibration-group participation rows keyed by evaluation object id; isCanInputReulst reads
    // them.
    Map<Long, List<DynamicObject>> perfCaliDataMap =
        new PerfCalibrationDomainService().queryTakePartInPerfCaliData(essessObjIdList);
    // 选中数据总数
    int allSize = assessObjectColl.size();
    // successSize starts at the total and drops by one per rejected row, so allSize - successSize
    // returned below is the rejected count.
    int successSize = allSize;
    Date date = new Date();
    long userId = UserServiceHelper.getCurrentUserId();
    DynamicObjectCollection dyColl = new DynamicObjectCollection();
      // 数据回写至评估计划-绩效评估对象
    for (int index = 0; index < allSize; index++) {
      DynamicObject entryDy = assessObjectColl.get(index);
      Long evalObjId = entryDy.getLong("evalobj.id");
      DynamicObject evalObj = evalObjDyMap.get(evalObjId);
      // A row is rejected unless its evaluation object is still at the performance calibration
      // node, its node status is calibrating and its assess status is in progress. Rejected rows
      // never reach dyColl, so they are neither saved nor sent to the calibration group.
      if (evalObj.getLong("assessnode.id") != NodeTabMapEnum.PERF_CALIBRATION.getNodeId()
          || !HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.CALIBRATING.getStatus())
          || !HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus())) {
        failMessage.add(MessageFormat.format(ResManager.loadKDString("{0} ({1}) : 评估对象已不在校准中列表。","PerfCalibratingInputResultPlugIn_6","opmc-epa-business",new Object[]{}), evalObj.getString("person.name"), evalObj.getString("person.number")));
        successSize--;
        continue;
      }
      boolean isCanInputReulst = isCanInputReulst(perfCaliDataMap, evalObjId);
      if(!isCanInputReulst){
        failMessage.add(MessageFormat.format(ResManager.loadKDString("{0} ({1}) : 已在校准组进行或完成校准，不支持对录入结果。","PerfCalibratingInputResultPlugIn_7","opmc-epa-business",new Object[]{}), evalObj.getString("person.name"), evalObj.getString("person.number")));
        successSize--;
        continue;
      }
      BigDecimal score = entryDy.getBigDecimal("scorefield");
      // 录入结果的校准绩效分是否为空
      boolean scoreIsNull = null == score ? Boolean.TRUE : Boolean.FALSE;
      // levelfield holds a level row pk, which is the combo value. The levelID cache maps that pk
      // to the level's seq, so oclop and flop store the seq, not the pk. builderEntryData relies
      // on this when it maps seqs back to pks.
      String levelId = entryDy.getString("levelfield");
      String level = getLevel2PageCache(levelId, Boolean.TRUE);
      // 校准结果
      evalObj.set("ocsop", score);
      evalObj.set("oclop", level);
      // The same score, level, null flag, score system and summary level are written twice: once
      // as the calibration result with source "input", and once as the final result with source
      // "csop".
      evalObj.set("ocsopsource", "input");
      evalObj.set("ocsopisnull", scoreIsNull);
      evalObj.set("ocsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
      evalObj.set("ocsoplevel", scoreAndLevelMap.get("sumPerfLevel"));
      // 绩效评估结果
      evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
      evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
      evalObj.set("fsopsource", "csop");
      evalObj.set("fsopisnull", scoreIsNull);
      evalObj.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
      evalObj.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
      // perffilev is set to the performance file's source version at the moment the result is
      // written.
      evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));
      evalObj.set("modifier", userId);
      evalObj.set("modifytime", date);

      // Only accepted rows are collected. The single date and user id taken before the loop give
      // every saved row the same modifier and modify time.
      dyColl.add(evalObj);
    }
    // 更新校准组对象最终得分
    updateCalibrationActData(dyColl);
    // Calibration group results are updated from dyColl before the evaluation objects themselves
    // are saved; both use the values set in the loop.
    new ActivityEvaluationObjectDomainService().saveEvaluationObjectColl(dyColl);
    return allSize - successSize;
  }

  /**
   * Copies each accepted evaluation object's id, calibration score, level seq, null flag, score
   * system id and summary level id into a CalibGroupObjOCResultBo. The whole list goes to
   * CalibGroupObjDomainService in one call. An empty collection returns early, so nothing is sent
   * when every row was rejected.
   */
  private void updateCalibrationActData(DynamicObjectCollection dyColl) {

    if(CollectionUtils.isEmpty(dyColl)){
      return;
    }
    List<CalibGroupObjOCResultBo> calibGroupObjOCResultList = Lists.newArrayListWithExpectedSize(10);
    for (DynamicObject evalObjInfo : dyColl) {
      CalibGroupObjOCResultBo calibGroupObjOCResultBo = new CalibGroupObjOCResultBo();
      calibGroupObjOCResultBo.setEvaObjId(evalObjInfo.getLong("id"));
      calibGroupObjOCResultBo.setOcsop(evalObjInfo.getBigDecimal("ocsop"));
      calibGroupObjOCResultBo.setOclop(evalObjInfo.getString("oclop"));
      calibGroupObjOCResultBo.setOcsopIsNull(evalObjInfo.getBoolean("ocsopisnull"));
      calibGroupObjOCResultBo.setOcsopScoreSystemId(evalObjInfo.getLong("ocsopscoresystem"));
      calibGroupObjOCResultBo.setOcsopLevelId(evalObjInfo.getLong("ocsoplevel"));
      calibGroupObjOCResultList.add(calibGroupObjOCResultBo);
    }
    CalibGroupObjDomainService calibDomain = new CalibGroupObjDomainService();
    calibDomain.updateCalibOCResult(calibGroupObjOCResultList);

  }
  /**
   * Allows input when there is no calibration-group data at all, or none for this evaluation
   * object. Otherwise any row whose calibration group data status is "20" or "30" blocks input,
   * and the caller then reports the object as already in or done with a calibration group.
   */
  public boolean isCanInputReulst(Map<Long, List<DynamicObject>> perfCaliDataMap,Long evalObjId){

    if(MapUtils.isEmpty(perfCaliDataMap)|| CollectionUtils.isEmpty(perfCaliDataMap.get(evalObjId))){
      return Boolean.TRUE;
    }
    List<DynamicObject> perfCaliDataList = perfCaliDataMap.get(evalObjId);
    for(DynamicObject perCaliData:perfCaliDataList){
      String dataStatus = perCaliData.getString("calibgroup.datastatus");
      if(HRStringUtils.equals(dataStatus,"20") || HRStringUtils.equals(dataStatus,"30")){
        return Boolean.FALSE;
      }
    }
    return Boolean.TRUE;
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    IPageCache pageCache = this.getView().getPageCache();
    final String propertyName = e.getProperty().getName();
    // Only the first entry of the change set is examined, so only that entry's row is validated
    // and given a level.
    final ChangeData changeData = e.getChangeSet()[0];

    if ("scorefield".equals(propertyName)) {
      // Clearing a score returns without touching levelfield, so the row keeps its previous level.
      BigDecimal score = (BigDecimal) changeData.getNewValue();
      if(null == score){
        return;
      }
      // 校验分数范围，有评分等级映射时按分数带出等级
      boolean validateFlage = valiateScoreByScoreRange(score,changeData);
      // An out-of-range score stays in the row. The error is shown now, and checkScore blocks the
      // save later.
      if(!validateFlage){
        return;
      }
      String isMappinng = pageCache.get("isMappinng");
      // With a mapping, the level is always overwritten from the score. requireLevelPk returns an
      // empty string when nothing matches, which clears the row's level.
      if ("1".equals(isMappinng)) {
        String levelPk = requireLevelPk(score);
        this.getView().getModel().setValue("levelfield", levelPk, changeData.getRowIndex());
      }
    }
  }

  /**
   * 根据分数去找到分数映射到的等级
   */
  private String requireLevelPk(BigDecimal score) {
    // Reads the ids that isScoreMappingLeval cached; without them no level can be derived and an
    // empty string is returned.
    IPageCache pageCache = getView().getPageCache();
    String sumPerfLevelStr = pageCache.get("sumPerfLevel");
    String scoreSystemStr = pageCache.get("scoreSystem");
    if (HRStringUtils.isEmpty(sumPerfLevelStr) || HRStringUtils.isEmpty(scoreSystemStr)) {
      return "";
    }
    Long sumPerfLevelId = Long.parseLong(sumPerfLevelStr);
    Long scoreSystemId = Long.parseLong(scoreSystemStr);
    // 绩效综合等级
    DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
    // 评分等级映射
    DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
    // 找到当前评分体系的评分等级映射
    DynamicObject scoreMapDy = scoreMapEntry.stream()
        .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId)
        .findFirst().orElse(null);
    if (scoreMapDy == null) {
      LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]",
          scoreSystemId, sumPerfLevelId);
      return "";
    }
    String levelScoreMap = scoreMapDy.getString("levelscoremap");
    // A level score map value of "20" is logged as unsupported and yields no level; any other
    // value goes on to the range entries.
    if (HRStringUtils.equals(levelScoreMap, "20")) {
      LOG.error("Mapping by default is not supported");
      return "";
    }
    // Sub entries are tried in order, and the first whose two bounds both hold wins. A bound that
    // is null or exactly zero is skipped and counts as open. Operation "10" compares strictly,
    // "20" inclusively, and any other value leaves that side true. Example: min 80 with "20" and
    // max 90 with "10" accepts 80 and 85 but not 90.
    DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
    for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
      BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
      String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
      String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
      BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
      boolean maxCompare = true;
      if (maxScore != null  && maxScore.compareTo(BigDecimal.ZERO) != 0) {
        if (HRStringUtils.equals(scoreMaxOperation, "10")) {
          maxCompare = maxScore.compareTo(score) > 0;
        } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
          maxCompare = maxScore.compareTo(score) >= 0;
        }
      }
      boolean minCompare = true;
      if (minScore != null  && minScore.compareTo(BigDecimal.ZERO) != 0) {
        if (HRStringUtils.equals(scoreMinOperation, "10")) {
          minCompare = score.compareTo(minScore) > 0;
        } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
          minCompare = score.compareTo(minScore) >= 0;
        }
      }
      if (maxCompare && minCompare) {
        DynamicObjectCollection perfLevelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
        // The sub entry's seq is 1-based and indexes the level's entryentity, so seq 2 returns the
        // pk of the second level row; this relies on both lists being in the same order.
        return String.valueOf(perfLevelEntry.get(scoreLevelMap.getInt("seq") - 1).getPkValue());
      }
    }
    return "";
  }

  /**
   *校验输入分数 范围
   */
  private boolean valiateScoreByScoreRange(BigDecimal score,final ChangeData changeData) {
    // Uses the same inclusive range and zero fallback as checkScore, but for one edited value, and
    // shows a single error.
    IPageCache pageCache = this.getView().getPageCache();
    String maxscore = pageCache.get("maxscore");
    BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? BigDecimal.ZERO : new BigDecimal(maxscore);
    String minscore = pageCache.get("minscore");
    BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? BigDecimal.ZERO : new BigDecimal(minscore);
      if(score.compareTo(minscoreBig) >= 0 && score.compareTo(maxscoreBig) <= 0){
        return Boolean.TRUE;
      }
      getView().showErrorNotification(ResManager.loadKDString("“原始得分”已超出可评分范围：{0}~{1}。","PerfCalibratingInputResultPlugIn_8","opmc-epa-formplugin", minscoreBig.stripTrailingZeros().toPlainString(),maxscoreBig.stripTrailingZeros().toPlainString()));
      return Boolean.FALSE;
  }

  @Override
  public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
  }

  @Override
  public void afterCreateNewData(EventObject evt) {
    super.afterCreateNewData(evt);

    FormShowParameter parameter = this.getView().getFormShowParameter();
    Long activityId = (Long) parameter.getCustomParam("activity");

    // Without an activity id nothing is cached or loaded: no range, no mapping flag and no rows.
    // checkScore then treats the range as 0..0.
    if(Objects.isNull(activityId)){
      return;
    }
    DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
    // A missing activity still gets the default -10000..10000 range, but no labels, levels or
    // rows.
    if(Objects.isNull(activityDy)){
      setDefualtScoreRange();
      return;
    }
    Map<String, Long> scoreAndLevelMap = new PerfCalibrationDomainService().reqPerfSumScoreAndLevel(activityDy);
    Long sumPerfLevelId = scoreAndLevelMap.get("sumPerfLevel");
    Long scoreSystemId = scoreAndLevelMap.get("scoreSystem");
    // A missing summary level id gives a null level, which leaves the mapping flag at "0" and
    // hides the level column.
    DynamicObject sumPerfLevel = null == sumPerfLevelId ? null : new PerfLevelEntityService()
        .loadSingle(sumPerfLevelId);
    // Order matters: setScoreAndLevelStyle fills the levelseq cache that builderEntryData needs to
    // turn stored level seqs back into combo pks.
    isScoreMappingLeval(scoreSystemId,sumPerfLevel);
    setScoreRange2PageCache();
    setScoreAndLevelStyle(sumPerfLevel);
    builderEntryData();
  }

  private void builderEntryData() {

    FormShowParameter parameter = this.getView().getFormShowParameter();
    List<Long> evalObjectIds = (List<Long>) parameter.getCustomParams().get("evalObjectIds");
    DynamicObject[] evalObjDyArr = new ActivityEvaluationObjectDomainService().queryEvalObjWithCalibratById(evalObjectIds);
    if(CollectionUtils.isEmpty(evalObjectIds)){
      return;
    }
    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    // All rows are added in one batch between beginInit and endInit, and the grid is then
    // refreshed with updateView.
    model.beginInit();
    TableValueSetter setter = new TableValueSetter();
    // The field order here must match the value order in each addRow below.
    setter.addField("evalobj", new Object[0]);
    setter.addField("perffile", new Object[0]);
    setter.addField("group", new Object[0]);
    setter.addField("person", new Object[0]);
    setter.addField("empposorgrel", new Object[0]);
    setter.addField("employee", new Object[0]);
    setter.addField("scorefield",new Object[0]);
    setter.addField("levelfield",new Object[0]);
    for (DynamicObject evalObj : evalObjDyArr) {
      BigDecimal score = evalObj.getBigDecimal("ocsop");
      boolean ocsopisnull = evalObj.getBoolean("ocsopisnull");
      // A set null flag shows an empty score. Otherwise the score is truncated, not rounded, to
      // four decimals; for example, 87.123456 becomes 87.1234.
      score = ocsopisnull ? null : score.setScale(4,BigDecimal.ROUND_DOWN);
      // oclop holds a level seq, and the levelseq cache turns it into the level pk used as the
      // combo value.
      String level = getLevel2PageCache(evalObj.getString("oclop"), Boolean.FALSE);
      setter.addRow(new Object[]{evalObj.getLong("id"),
          evalObj.getLong("perffile.id"), evalObj.getLong("assgroup.id"),
          evalObj.getLong("person.id"), evalObj.getLong("empposrel.id"),
          evalObj.getLong("employee.id"),score, level});
    }
    model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);
    model.endInit();
    this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
  }

  private void setScoreAndLevelStyle(DynamicObject sumperflevel) {
    // Without a summary level the level column is hidden and no level cache entries are written.
    if(Objects.isNull(sumperflevel)){
      //没有绩效综合等级的情况下,隐藏 校准绩效等级 列，
      this.getView().setVisible(Boolean.FALSE,"levelfield");
      return;
    }
    // The level is loaded again by its pk before the combo items are built from it.
    DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumperflevel.getPkValue());
    genaratePerfLevelSelect(sumPerfLevel);
  }

  /**
   * 设置ComboItem 到页面
   */
  private void genaratePerfLevelSelect(DynamicObject sumPerfLevel) {
    // An empty level list leaves the combo without items and writes no cache entries.
    DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
    if (CollectionUtils.isEmpty(entryentity)) {
      return;
    }
    List<ComboItem> combos = new ArrayList<>(10);
    // Each level row becomes a combo item whose id and value are its pk as text, which is why
    // levelfield later holds a pk.
    for (DynamicObject entry : entryentity) {
      ComboItem item = new ComboItem();
      item.setId(String.valueOf(entry.getPkValue()));
      item.setCaption(new LocaleString(entry.getString("levelname")));
      item.setValue(String.valueOf(entry.getPkValue()));
      combos.add(item);
      setLevel2PageCache(entry);
    }
    ComboEdit comboEdit = this.getControl("levelfield");
    comboEdit.setComboItems(combos);
  }

  /**
   * 把等级上下文放进缓存，绩效等级id->seq seq->绩效等级id
   */
  private void setLevel2PageCache(DynamicObject entry) {

    // Both directions are stored so that save can go from pk to seq and load can go from seq to
    // pk. Example: pk 1001 with seq 3 stores levelID1001 -> 3 and levelseq3 -> 1001. The pk is
    // made a String first, so MessageFormat applies no number grouping.
    IPageCache pageCache = getView().getPageCache();
    pageCache.put(MessageFormat.format("{0}{1}", "levelID", String.valueOf(entry.getPkValue())), entry.getString("seq"));
    pageCache.put(MessageFormat.format("{0}{1}", "levelseq", entry.getString("seq")), String.valueOf(entry.getPkValue()));
  }

  private String getLevel2PageCache(String level,boolean type) {
    // With type true the lookup is by pk and returns the seq; with false it is by seq and returns
    // the pk.
    IPageCache pageCache = getView().getPageCache();
    String levelData =pageCache.get(MessageFormat.format("{0}{1}", type ? "levelID" : "levelseq", level));
    return levelData;
  }

  /**
   * 判断当前评分体系是否有评分等级映射，结果放进缓存
   */
  private void isScoreMappingLeval(Long scoreSystemId, DynamicObject sumPerfLevel) {
    IPageCache pageCache = getView().getPageCache();

    // The flag is reset to "0" first, so it becomes "1" only when the summary level has a score
    // map entry for this score system. Only in that case are the two ids cached for
    // requireLevelPk.
    pageCache.put("isMappinng", "0");
    if(null == scoreSystemId || HRObjectUtils.isEmpty(sumPerfLevel)){
      return;
    }
    DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
    DynamicObject scoreMapDy = scoreMapEntry.stream()
        .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId)
        .findFirst().orElse(null);
    if (scoreMapDy == null) {
      return;
    }
    pageCache.put("isMappinng", "1");
    pageCache.put("sumPerfLevel", String.valueOf(sumPerfLevel.getLong("id")));
    pageCache.put("scoreSystem", String.valueOf(scoreSystemId));
  }
  /**
   * 设置默认的分数范围，并显示到页面
   */
  private void setScoreRange2PageCache() {
    // The range is always the fixed default, and the labels read it back right after it is stored.
    setDefualtScoreRange();
    initScoreRange();
  }
  /**
   * 在页面显示输入范围：原始得分至 原始得分上限
   */
  private void initScoreRange(){
    IPageCache pageCache = this.getView().getPageCache();
    // Missing entries fall back to zero for display.
    BigDecimal minscore = pageCache.get("minscore")==null ? BigDecimal.ZERO : new BigDecimal(pageCache.get("minscore"));
    BigDecimal maxscore = pageCache.get("maxscore")==null ? BigDecimal.ZERO : new BigDecimal(pageCache.get("maxscore"));
    Label totalnumlap = this.getControl("minlab");
    totalnumlap.setText(setNull2Zero(minscore));
    Label sucessnumlab = this.getControl("maxlab");
    sucessnumlab.setText(setNull2Zero(maxscore));
  }
  /**
   * Callers always pass non-null values. Using stripTrailingZeros with toPlainString shows 10000
   * as 10000 rather than 1E+4, and 5.50 as 5.5.
   */
  private String setNull2Zero(BigDecimal num){
    return num.stripTrailingZeros().toPlainString();
  }
  private void setDefualtScoreRange(){
    // These fixed bounds are the only range this form sets; checkScore and
    // valiateScoreByScoreRange both compare against them inclusively.
    this.getView().getPageCache().put("maxscore", "10000");
    this.getView().getPageCache().put("minscore", "-10000");
  }
}
