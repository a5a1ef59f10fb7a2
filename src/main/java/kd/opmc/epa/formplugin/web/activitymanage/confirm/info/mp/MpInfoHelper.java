/*
 * Fills the middle-price summary area and the score-and-level summary labels of an
 * evaluation-object form from the bound data entity, the page cache and rule, score and level
 * queries. mpAreaHandle decides whether the middle-price container shows, then sets its tip, its
 * result label and the per-period entry grid. setSopAndOle first caches the scores and level names
 * through cacheAllScoreAndLevel, then picks which cached pair each top and bottom label shows and
 * hides the parts that have no value. Values pass between these steps through page-cache keys such
 * as numAccuracy, scaleType, fSop, cfLopName and sop, so the caching calls must run before the
 * readers.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.hbss.enums.CycleTypeEnum;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibTypeEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * @Description 描述：中间价帮助类
 */
public class MpInfoHelper {
    /**
     * Area id checked against the set returned by ListUtils.getNotShowAreaSet; when it is in that
     * set the whole middle-price container is hidden.
     */
    private static final long MP_AREA_INS_ID = 1960097310314606592L;

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private MpInfoHelper() {
    }

    /*
     * 解析汇总区域数据
     */
    public static void mpAreaHandle(IFormView view) {
        // Each early return leaves mpcontainer hidden, except when the detailed rule query returns
        // null, which returns without touching visibility.
        Set<Long> notShowAreaSet = ListUtils.getNotShowAreaSet(view);
        if (notShowAreaSet.contains(MP_AREA_INS_ID)) {
            view.setVisible(false, "mpcontainer");
            return;
        }
        // The area is only built when the end way is END_SUMMARY and the generation way is
        // RULE_CALC; any other pair, null included, hides it.
        String mpSopEndWay = view.getModel().getDataEntity().getString("mpsopendway");
        String mpSopGenWay = view.getModel().getDataEntity().getString("mpsopgenway");
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
            new ActEvalObjManageApplicationService();
        if (!HRStringUtils.equals(MpSopEndWayEnum.END_SUMMARY.getCode(), mpSopEndWay)
            || !HRStringUtils.equals(MpSopGenWayEnum.RULE_CALC.getCode(), mpSopGenWay)) {
            view.setVisible(false, "mpcontainer");
            return;
        }
        // 获取中间价汇总规则
        DynamicObject actEvalObj = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
            .queryByPkValue(view.getModel().getDataEntity().getLong("id"));
        // A rule set on the evaluation object (mprealrule) takes precedence over the activity's
        // default mprule.
        DynamicObject mpRule = actEvalObj.getDynamicObject("mprealrule") == null
            ? actEvalObj.getDynamicObject("activity").getDynamicObject("mprule")
            : actEvalObj.getDynamicObject("mprealrule");
        if (mpRule == null) {
            view.setVisible(false, "mpcontainer");
            return;
        }
        // The rule is loaded again by its primary key so that its formula, mode and entry entity
        // can be read.
        DynamicObject mpRuleDyn = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryMpRuleByPkValue(mpRule.getPkValue());
        if (mpRuleDyn == null) {
            return;
        }
        // 设置中间价汇总区域提示
        setAreaTips(view, mpRuleDyn);
        // 中间价结果区域数据
        long activityId = ((DynamicObject)view.getModel().getDataEntity().get("activity")).getLong("id");
        // cacheScoreConfig is called just before setMpResult and initMpEntryEntity, which both
        // parse numAccuracy and read scaleType from the page cache; Integer.parseInt throws if
        // numAccuracy is absent.
        ScoreAndLevelUtils.cacheScoreConfig(view, activityId);
        setMpResult(view, activityId);
        // 初始化中间价录入
        initMpEntryEntity(view, mpRuleDyn);
    }

    private static void setAreaTips(IFormView view, DynamicObject mpRuleDyn) {
        String content = mpRuleDyn.getString("mpformula");
        if (!HRStringUtils.isEmpty(content)) {
            // The formula text becomes a hover tip on the area name; with an empty formula no tip
            // is added.
            Map<String, Object> props = new HashMap(16);
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(
                ResManager.loadKDString("汇总规则", "MpInfoHelper_0", "opmc-epa-formplugin", new Object[0])));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(content));
            tips.setIconClassName("kdfont kdfont-gengduo2");
            tips.setPlace("right");
            props.put("tips", tips);
            view.updateControlMetadata("mpareaname", props);

        }
    }

    private static void setMpResult(IFormView view, long activityId) {
        // Result text is the score rounded to numAccuracy places with the ScalaTypeEnum rounding
        // for scaleType, then the level name; for mpsop 85.5, accuracy 2 and a level named A it
        // reads "85.50 / A".
        Integer numAccuracy = Integer.parseInt((String)view.getPageCache().get("numAccuracy"));
        String scaleType = view.getPageCache().get("scaleType");

        StringBuilder mpResult = new StringBuilder();
        BigDecimal mpSop = view.getModel().getDataEntity().getBigDecimal("mpsop");
        if (mpSop != null) {
            mpResult.append(
                mpSop.setScale(numAccuracy.intValue(), ((ScalaTypeEnum)ScalaTypeEnum.get(scaleType)).getType())
                    .toPlainString());
        }

        // mplop holds a level sequence, not a name; it is turned into a name through the first
        // performance level found for the PERF_SUM node.
        String mpLop = view.getModel().getDataEntity().getString("mplop");
        List<DynamicObject> mpPerfLevels =
            ScoreAndLevelUtils.getPerfLevelByNodeIdAndActivityId(NodeTabMapEnum.PERF_SUM.getNodeId(), activityId);
        if (CollectionUtils.isNotEmpty(mpPerfLevels)) {
            DynamicObject mpPerfLevel = (DynamicObject)mpPerfLevels.get(0);
            Map<String, String> levelMap = ScoreAndLevelUtils.getLevelMapByPerfLevelDyn(mpPerfLevel, "seq", "levelname");
            if (levelMap != null) {
                // An unmatched sequence gives null, and then only the score is shown; with no
                // score and no level the label is set to an empty string.
                mpLop = levelMap.get(mpLop);
                if (!HRStringUtils.isEmpty(mpLop)) {
                    mpResult.append(" / ").append(mpLop);
                }
            }
        }
        setLabelText("mpresult", mpResult.toString(), view);
    }

    private static void initMpEntryEntity(IFormView view, DynamicObject mpRuleDyn) {
        MpCalcItemEntityService MP_CALC_ITEM_ENTITY_SERVICE = new MpCalcItemEntityService();
        // One record per period, each later turned into one grid row.
        DynamicObject[] mpRecords =
            MP_CALC_ITEM_ENTITY_SERVICE.queryMpResultByObjId(view.getModel().getDataEntity().getLong("id"));
        if (mpRecords == null || mpRecords.length <= 0) {
            return;
        }

        // 中间价精度和显示方式
        Integer numAccuracy = Integer.parseInt((String)view.getPageCache().get("numAccuracy"));
        // Precision and scale type come from the same page-cache keys as in setMpResult.
        String scaleType = view.getPageCache().get("scaleType");

        // 组装时间与时间权重的映射，用于中间价录入的赋值权重
        DynamicObjectCollection mpRuleEntrys = mpRuleDyn.getDynamicObjectCollection("entryentity");
        // Maps each rule row's timetag to its weight; Collectors.toMap throws
        // IllegalStateException if two rule rows share a timetag.
        Map<String, BigDecimal> timeTagWeightMap = mpRuleEntrys.stream()
            .collect(Collectors.toMap(dy -> dy.getString("timetag"), dy -> dy.getBigDecimal("weight")));
        AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
        // Rows are rebuilt inside beginInit and endInit, then the grid is refreshed and the
        // changed flag cleared so that these display rows do not count as user edits.
        model.beginInit();
        // Existing rows are removed first, so calling this again does not duplicate them.
        model.deleteEntryData("mpentryentity");
        // The order of these six fields must match the order of the values in each addRow call
        // below.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("period", new Object[0]);
        vs.addField("iscurrent", new Object[0]);
        vs.addField("adminorgname", new Object[0]);
        vs.addField("positiontext", new Object[0]);
        vs.addField("score", new Object[0]);
        vs.addField("weight", new Object[0]);

        // 组装中间价等级和等级序列的映射，用于中间价录入中的中间价等级显示
        Map<Long, Map<String, String>> mpRecordLevelMap = getMpRecordLevelMap(mpRecords);
        // A row is current when its period string equals the form's assessperiod.
        for (DynamicObject recordDy : mpRecords) {
            boolean isCurrent = false;
            if (HRStringUtils.equals(recordDy.getString("period"),
                view.getModel().getDataEntity().getString("assessperiod"))) {
                isCurrent = true;
            }
            StringBuilder score = new StringBuilder();
            // Score cell joins the rounded sop and the level name with "|", for example "85.50|A";
            // a missing level leaves only the score.
            BigDecimal sop = recordDy.getBigDecimal("sop");
            if (sop != null) {
                score.append(
                    sop.setScale(numAccuracy.intValue(), ((ScalaTypeEnum)ScalaTypeEnum.get(scaleType)).getType())
                        .toPlainString());
            }
            String lop = recordDy.getString("lop");
            // The level map is chosen by the record's own perfleve id; records with id 0 were left
            // out of the lookup and get no level name.
            Map<String, String> levelMap = (Map)mpRecordLevelMap.get(recordDy.getLong("perfleve.id"));
            if (levelMap != null) {
                lop = levelMap.get(lop);
                if (!StringUtils.isEmpty(lop)) {
                    score.append("|").append(lop);
                }
            }
            // The weight shows as "-" when the record's timetag has no rule row; otherwise it is
            // rounded and given a percent sign, for example 30 with accuracy 2 gives "30.00%".
            String weightStr = "-";
            BigDecimal weight = (BigDecimal)timeTagWeightMap.get(recordDy.getString("timetag"));
            if (weight != null) {
                weightStr = weight
                    .setScale(numAccuracy.intValue(), ((ScalaTypeEnum)ScalaTypeEnum.get(scaleType)).getType())
                    .toPlainString() + "%";
            }
            vs.addRow(
                new Object[] {recordDy.get("period"), isCurrent, recordDy.get("perffile.affiliateadminorg.name"),
                    recordDy.get("perffile.position.name"), score.toString(), weightStr});
        }

        model.batchCreateNewEntryRow("mpentryentity", vs);
        model.endInit();
        view.updateView("mpentryentity");
        // Runs after endInit and updateView so that the rows just written do not mark the form as
        // changed.
        view.getModel().setDataChanged(false);

        String mpMode = mpRuleDyn.getString("mpmode");
        // The weight column is kept only for the CUSTOM_PROPORTION mode.
        if (!HRStringUtils.equals(MpModeEnum.CUSTOM_PROPORTION.getCode(), mpMode)) {
            view.setVisible(Boolean.valueOf(false), new String[] {"weight"});
        }
    }

    /**
     * Builds perf level id to (seq to levelname) maps for all records in one lookup; null or empty
     * input gives an empty map.
     */
    private static Map<Long, Map<String, String>> getMpRecordLevelMap(DynamicObject[] mpRecords) {
        Map<Long, Map<String, String>> result = new HashMap(16);
        if (mpRecords != null && mpRecords.length > 0) {
            List<Long> perfLevelIds = new ArrayList(10);
            for (DynamicObject mpRecord : mpRecords) {
                // Records with no level (id 0) are skipped; duplicate ids may be passed on as they
                // are.
                if (mpRecord.getLong("perfleve.id") != 0L) {
                    perfLevelIds.add(Long.valueOf(mpRecord.getLong("perfleve.id")));
                }
            }
            result.putAll(ScoreAndLevelUtils.getPerfLevelEntryMapByPerfLevelIds(perfLevelIds, "seq", "levelname"));
        }
        return result;
    }

    /**
     * 设置actEvalObj评估对象的分数和等级
     * 
     * @param view
     *            视图
     */
    public static void setSopAndOle(IFormView view, DynamicObject assessFormDy) {
        // Must run first: it fills the page-cache keys read below.
        cacheAllScoreAndLevel(view);

        // bottom defaults to the cf pair and top to the f pair; topMp always stays on the f pair.
        String isContainEval = (String)view.getPageCache().get("isContainEval");
        String bottomSop = (String)view.getPageCache().get("cfSop");
        String bottomLop = (String)view.getPageCache().get("cfLopName");
        String topSop = (String)view.getPageCache().get("fSop");
        String topLop = (String)view.getPageCache().get("fLopName");
        // The two topMp values are never overridden below, so the middle-price top area keeps the
        // f score and level.
        String topMpSop = (String)view.getPageCache().get("fSop");
        String topMpLop = (String)view.getPageCache().get("fLopName");

        DynamicObject activityDyn = (DynamicObject)view.getModel().getDataEntity().get("activity");
        boolean isYearMp = isYearMp(activityDyn);
        boolean isCurPeriod = view.getModel().getDataEntity().getBoolean("iscurperiod");
        String mpGenWay = view.getModel().getDataEntity().getString("activity.mpgenway");

        long assessNodeId = view.getModel().getDataEntity().getLong("assessnode.id");
        // Outside the TO_BE_CONFIRMED node the bottom shows the f pair instead of the cf pair.
        if (assessNodeId != AssessNodeStatusEnum.TO_BE_CONFIRMED.getNodeId().longValue()) {
            bottomSop = (String)view.getPageCache().get("fSop");
            bottomLop = (String)view.getPageCache().get("fLopName");
        }
        // For a yearly middle price in the current period with evaluation included, and not from
        // calibration import or add, the sop and lopName values may take over.
        if (isYearMp && isCurPeriod && (HRStringUtils.equals(isContainEval, "true")
            && !isFromCalibImportOrAdd(view))) {
            // The bottom switches to sop and lopName only while no score record exists at the
            // CONFIRMING node for this object.
            if (!isUpdateResult(view.getModel().getDataEntity().getLong("id"))) {
                bottomSop = (String)view.getPageCache().get("sop");
                bottomLop = (String)view.getPageCache().get("lopName");
            }
            // The top switches to sop and lopName only when the activity's mpgenway is "1".
            if ("1".equals(mpGenWay)) {
                topSop = (String)view.getPageCache().get("sop");
                topLop = (String)view.getPageCache().get("lopName");
            }
        }

        // setLabelText skips labels that the form does not contain.
        setLabelText("bottomsoplabel", bottomSop, view);
        setLabelText("bottomloplabel", bottomLop, view);
        setLabelText("topsoplabel", topSop, view);
        setLabelText("toploplabel", topLop, view);
        setLabelText("topmpsoplabel", topMpSop, view);
        setLabelText("topmploplabel", topMpLop, view);

        // These calls only hide; topMpSumAreaApHandle is the place that can show topmpsumareaap
        // again.
        if (!isYearMp) {
            view.setVisible(Boolean.valueOf(false), new String[] {"topmpsumareaap"});
        }

        // A yearly middle price outside the current period, or from calibration import or add,
        // hides the top summary area.
        if (isYearMp && (!isCurPeriod || isFromCalibImportOrAdd(view))) {
            view.setVisible(Boolean.valueOf(false), new String[] {"topsumareaap"});
        }

        // Rule-driven hiding from the sum configuration applies only when evaluation is included.
        if (HRStringUtils.equals(isContainEval, "true")) {
            sumAreaConfig(view, assessFormDy);
        }

        // "-" is the level name that cacheAllScoreAndLevel stores when no name matched, so a dash
        // means no level to show.
        if (HRStringUtils.equals("-", bottomLop)) {
            view.setVisible(Boolean.valueOf(false), new String[] {"bottomlopflex"});
        }

        if (HRStringUtils.equals("-", topLop)) {
            view.setVisible(Boolean.valueOf(false), new String[] {"oseline", "toploplabel"});
        }

        if (HRStringUtils.equals("-", topMpLop)) {
            view.setVisible(Boolean.valueOf(false), new String[] {"mposeline", "topmploplabel"});
        }

        // A score key is only cached when its value is present, so a missing score reads as null
        // here and its part is hidden.
        if (HRStringUtils.isEmpty(bottomSop)) {
            view.setVisible(Boolean.valueOf(false), new String[] {"bottomsopflex"});
        }
        if (HRStringUtils.isEmpty(topSop)) {
            view.setVisible(Boolean.valueOf(false), new String[] {"topsoplabel", "oseline"});
        }
        if (HRStringUtils.isEmpty(topMpSop)) {
            view.setVisible(Boolean.valueOf(false), new String[] {"topmpsoplabel", "mposeline"});
        }

    }

    private static void cacheAllScoreAndLevel(IFormView view) {
        // 缓存各分数和等级
        long activityId = ((DynamicObject)view.getModel().getDataEntity().get("activity")).getLong("id");
        // Level maps for all performance levels of the activity, keyed by perf level id and then
        // by seq.
        Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelNameMap =
            ScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "levelname");
        ScoreAndLevelUtils.cacheScoreConfig(view, activityId);

        String isContainEval = (String)view.getPageCache().get("isContainEval");
        // The cf level name is looked up in the map of the object's cfloplevel; id 0 or an unknown
        // id leaves an empty map and the name "-".
        long actObjCFPerfLevelId = view.getModel().getDataEntity().getLong("cfloplevel.id");
        Map<String, String> cfLevelSeqNameMap = new HashMap(16);
        if (actObjCFPerfLevelId != 0L && perfLevelIdLevelSeqLevelNameMap.containsKey(Long.valueOf(actObjCFPerfLevelId))) {
            cfLevelSeqNameMap = (Map)perfLevelIdLevelSeqLevelNameMap.get(Long.valueOf(actObjCFPerfLevelId));
        }
        BigDecimal cfSop = view.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.CFSOP.getCode());
        boolean cfSopIsNull = view.getModel().getDataEntity().getBoolean("cfsopisnull");
        String cfLop = view.getModel().getDataEntity().getString(AssessScoreAbbrEnum.CFLOP.getCode());
        String cfLopName = cfLevelSeqNameMap.get(cfLop) == null ? "-" : (String)cfLevelSeqNameMap.get(cfLop);

        // cfSop is cached only when cfsopisnull is false; stripTrailingZeros with toPlainString
        // turns 85.500 into "85.5" and 100 into "100".
        if (!cfSopIsNull) {
            view.getPageCache().put("cfSop", cfSop.stripTrailingZeros().toPlainString());
        }

        view.getPageCache().put("cfLopName", cfLopName);

        // Same steps for the f score and level, using floplevel.
        long actObjPerfLevelId = view.getModel().getDataEntity().getLong("floplevel.id");
        Map<String, String> levelSeqNameMap = new HashMap(16);
        if (actObjPerfLevelId != 0L && perfLevelIdLevelSeqLevelNameMap.containsKey(Long.valueOf(actObjPerfLevelId))) {
            levelSeqNameMap = (Map)perfLevelIdLevelSeqLevelNameMap.get(Long.valueOf(actObjPerfLevelId));
        }
        BigDecimal fSop = view.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.FSOP.getCode());
        boolean fSopIsNull = view.getModel().getDataEntity().getBoolean("fsopisnull");
        String fLop = view.getModel().getDataEntity().getString(AssessScoreAbbrEnum.FLOP.getCode());
        // An unmatched f level sequence becomes "-", which setSopAndOle uses to hide the level
        // parts.
        String fLopName = levelSeqNameMap.get(fLop) == null ? "-" : (String)levelSeqNameMap.get(fLop);

        if (!fSopIsNull) {
            view.getPageCache().put("fSop", fSop.stripTrailingZeros().toPlainString());
        }

        view.getPageCache().put("fLopName", fLopName);

        // sop and lopName are cached only when evaluation is included, and are the only values
        // read from the evaluation-process node's level.
        if (HRStringUtils.equals(isContainEval, "true")) {
            List<DynamicObject> assessFormPerfLevelDyns =
                ScoreAndLevelUtils.getPerfLevelByNodeIdAndActivityId(NodeTabMapEnum.EVAL_PROCESS.getNodeId(),
                    activityId);
            DynamicObject assessFormPerfLevelDyn = null;
            // evalSumperflevelIsNull is written here only as "false", when a level was found;
            // nothing in this method sets it to "true".
            if (CollectionUtils.isNotEmpty(assessFormPerfLevelDyns)) {
                view.getPageCache().put("evalSumperflevelIsNull", "false");
                assessFormPerfLevelDyn = (DynamicObject)assessFormPerfLevelDyns.get(0);
            }
            // The first level found for the evaluation-process node gives the seq-to-name map for
            // lop.
            Map<String, String> sopLevelSeqNameMap =
                ScoreAndLevelUtils.getLevelMapByPerfLevelDyn(assessFormPerfLevelDyn, "seq", "levelname");

            BigDecimal sop = view.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOP.getCode());
            String lop = view.getModel().getDataEntity().getString(AssessScoreAbbrEnum.LOP.getCode());
            String lopName = sopLevelSeqNameMap.get(lop) == null ? "-" : (String)sopLevelSeqNameMap.get(lop);

            // Unlike cfSop and fSop, sop is cached without a null check.
            view.getPageCache().put("sop", sop.stripTrailingZeros().toPlainString());
            view.getPageCache().put("lopName", lopName);
        }
    }

    /**
     * True only when the activity creates the next middle-price score, needs a middle-price
     * generation way and has the YEAR cycle as its middle-price category.
     */
    public static boolean isYearMp(DynamicObject activityDyn) {
        boolean isYearMp = false;
        boolean isGeNextMpSop = activityDyn.getBoolean("isgenextmpsop");
        String mpSopCategory = activityDyn.getString("mpsopcategory");
        boolean isNeedMpGenWay = activityDyn.getBoolean("isneedmpgenway");
        if (isGeNextMpSop && isNeedMpGenWay && HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef())) {
            isYearMp = true;
        }
        return isYearMp;
    }

    /**
     * Tolerates a missing control: nothing is set when getControl returns null.
     */
    private static void setLabelText(String label, String text, IFormView view) {
        Label activityNameLab = (Label)view.getControl(label);
        if (activityNameLab != null) {
            ((Label)activityNameLab).setText(text);
        }
    }

    public static void topMpSumAreaApHandle(IFormView view) {
        // Hidden first and shown again only for a yearly middle price, so the area ends up
        // matching isYearMp whatever state it had before.
        view.setVisible(Boolean.valueOf(false), new String[] {"topmpsumareaap"});
        DynamicObject activityDyn = (DynamicObject)view.getModel().getDataEntity().get("activity");
        boolean isYearMp = isYearMp(activityDyn);
        if (isYearMp) {
            view.setVisible(Boolean.valueOf(true), new String[] {"topmpsumareaap"});
        }
    }

    /**
     * True when a score record exists for this evaluation object at the CONFIRMING node.
     */
    private static boolean isUpdateResult(Long actEvalObjId) {
        QFilter actEvalFilter = new QFilter("actevalobj", "=", actEvalObjId);
        QFilter assessNodeFilter = new QFilter("assessnode", "=", AssessNodeStatusEnum.CONFIRMING.getNodeId());
        ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = new ObjsetScoreRecordDomainService();
        return OBJSET_SCORERECORD_ENTITY_SERVICE.isExists(new QFilter[] {actEvalFilter, assessNodeFilter});
    }

    private static boolean isFromCalibImportOrAdd(IFormView view) {
        DynamicObject dataEntity = (DynamicObject)view.getModel().getDataEntity();
        // Grouped as (artificial calibration and not FINISHED_UPDATE_EVAL) or iscalibadd; a
        // calibration-added object therefore always counts.
        return HRStringUtils.equals(CalibTypeEnum.ARITIFCIAL_CALIBRATION.getCode(),
            dataEntity.getString("calibtype"))
            && !HRStringUtils.equals(EvalfinishtypeEnum.FINISHED_UPDATE_EVAL.getType(),
                dataEntity.getString("evalfinishtype"))
            || dataEntity.getBoolean("iscalibadd");
    }

    /**
     * With a null assessFormDy the sum configuration is skipped and only the area field hiding at
     * the end runs.
     */
    public static void sumAreaConfig(IFormView view, DynamicObject assessFormDy) {
        if (assessFormDy != null) {
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessFormDy.getLong("sumconf"));
            // When the configuration does not show in flow, all three summary areas are hidden and
            // the method returns before the field hiding below.
            boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
            if (!isShowInFlow) {
                view.setVisible(Boolean.valueOf(isShowInFlow),
                    new String[] {"sumareaflex", "topsumareaap", "topmpsumareaap"});
                return;
            }
            // The configured area name goes on the area title label and is reused as the tip
            // title.
            String areacustname = sumConf.getString("areacustname");
            Label sumareanamelab = (Label)view.getControl("sumareanamelab");
            sumareanamelab.setText(areacustname);
            // Each configured field with key "ose" renames the score label and one with key "ole"
            // renames the level label; other keys are ignored.
            DynamicObjectCollection fieldInfos = sumConf.getDynamicObjectCollection("entryentity");
            for (DynamicObject fieldInfo : fieldInfos) {
                DynamicObject filed = fieldInfo.getDynamicObject("areafield");
                String filedKey = filed.getString("number");
                String fieldCustName = fieldInfo.getString("fieldcustname");
                // A custom field name wins over the field's own name.
                String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
                if (HRStringUtils.equals("ose", filedKey)) {
                    Label labelap = (Label)view.getControl("labelap");
                    labelap.setText(fieldName);
                    continue;
                }
                if (HRStringUtils.equals("ole", filedKey)) {
                    Label labelap1 = (Label)view.getControl("labelap1");
                    labelap1.setText(fieldName);
                    // The level parts are hidden only when the field is set not to show, the
                    // parent page id does not contain "confirmlist", and the current user is the
                    // object's person.
                    if (!fieldInfo.getBoolean("isshow") && !view.getParentView().getPageId().contains("confirmlist")
                        && ListUtils.isCurrentUser(view.getModel().getDataEntity().getLong("person.id"))) {
                        view.setVisible(Boolean.valueOf(false), new String[] {"bottomlopflex", "oseline", "toploplabel",
                            "mposeline", "topmploplabel"});

                    }
                }
            }
            String desc = sumConf.getString("description");
            // The description is shown as a hover tip on the area title, formatted through the
            // MpInfoHelper_1 resource.
            if (HRStringUtils.isNotEmpty(desc)) {
                String content =
                    ResManager.loadKDString("描述：{0}", "MpInfoHelper_1", "opmc-epa-formplugin", new Object[] {desc});

                Map<String, Object> props = new HashMap(16);
                Tips tips = new Tips();
                tips.setTitle(new LocaleString(areacustname));
                tips.setTriggerType("hover");
                tips.setType("text");
                tips.setContent(new LocaleString(content));
                tips.setIconClassName("kdfont kdfont-gengduo2");
                tips.setPlace("right");
                props.put("tips", tips);
                view.updateControlMetadata("sumareanamelab", props);
            }
        }
        // Fields listed as not shown for the area passed as 5 hide the level ("ole") or score
        // ("ose") parts in every summary area.
        Set<String> showAreaNotShowFieldSet = ListUtils.getShowAreaNotShowFieldSet(view, Long.valueOf(5L));
        if (showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ole")) {
            view.setVisible(Boolean.valueOf(false),
                new String[] {"bottomlopflex", "oseline", "toploplabel", "mposeline", "topmploplabel"});
        }
        if (showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ose")) {
            view.setVisible(Boolean.valueOf(false),
                new String[] {"bottomsopflex", "oseline", "topsoplabel", "mposeline", "topmpsoplabel"});
        }
    }
}
