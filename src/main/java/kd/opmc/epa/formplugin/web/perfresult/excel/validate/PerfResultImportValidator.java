/*
 * Checks a batch of imported performance-result rows and writes an error for each failing row to
 * the import log. validate first collects the distinct level ids, the activity ids and the numbers
 * in the shared thread-local set. It runs one query for each and indexes the results by id or
 * number, then checks every row in turn. Each row is checked against the database, against its
 * level text, against its score range and against its activity status. A row that matches a level
 * also gets that level's seq written back into its data.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel.validate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.DataSourceEnum;
import kd.opmc.epa.formplugin.web.perfresult.excel.PerfResultImportPlugin;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

public class PerfResultImportValidator extends AbstractValidateHandler {

    private static final Log LOG = LogFactory.getLog(PerfResultImportPlugin.class);

    /**
     * Static, so every instance reads the set passed to the most recent constructor call, while
     * each thread sees its own contents. validate calls get() on it with no null check, so the
     * current thread's set must be filled before validate runs.
     */
    private static ThreadLocal<Set> numberCollection;

    public PerfResultImportValidator(ThreadLocal<Set> numberCollection) {

        PerfResultImportValidator.numberCollection = numberCollection;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {

        // Registers this handler in the BEFORE slot of the import framework's validator order.
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {

        //先给非空判断
        if (ObjectUtils.isEmpty(list)) {
            // Returns before any query when the batch is null or empty.
            return;
        }
        //绩效等级校验
        Set<Long> levelIds =
                list.stream()
                        .map(data -> data.getData().getJSONObject("epa_performanceresult").getJSONObject("perflevelf7"))
                        .filter(level -> !ObjectUtils.isEmpty(level))
                        .map(level -> level.getLong("id"))
                        .collect(Collectors.toSet());
        // One query serves the whole batch: for example, 500 rows that share 3 levels give an IN
        // filter of 3 ids. Only the entry rows' levelname and seq are requested, because matching
        // and ordering need nothing else.
        DynamicObject[] levelDys = new PerfLevelEntityService()
                .query("entryentity.levelname, entryentity.seq", new QFilter[]{new QFilter("id", "in", levelIds)});
        // Keyed by level id so that validateLevelInfo can find a row's level without another
        // query.
        Map<Long, DynamicObject> levelDyMap = Arrays.stream(levelDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        // The request language selects which localized value of assessleveltext is compared with
        // the level names.
        Lang lang = RequestContext.get().getLang();

        //考核活动状态校验
        Set<Long> activityIds =
                list.stream()
                        .map(data -> data.getData().getJSONObject("epa_performanceresult").getJSONObject("activity"))
                        .filter(act -> !ObjectUtils.isEmpty(act))
                        .map(act -> act.getLong("id"))
                        .collect(Collectors.toSet());
        // Only activitystatus is requested, because the per-row check reads nothing else.
        DynamicObject[] activityDys = new AssessActivityEntityService()
                .query("activitystatus", new QFilter[]{new QFilter("id", "in", activityIds)});
        Map<Long, DynamicObject> activityMap =
                Arrays.stream(activityDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));

        //查询数据库中已有的编码
        DynamicObject[] perfDyForDb = new PerfResultEntityService()
                .query("number,datasource", new QFilter[]{new QFilter("number", "in", numberCollection.get())});
        // When the database holds several records with the same number, the merge keeps the first
        // one, so that one record decides the check below.
        Map<String, DynamicObject> perfMapForDb =
                Arrays.stream(perfDyForDb).collect(Collectors.toMap(dy -> dy.getString("number"), Function.identity(), (v1, v2) -> v1));

        for (ImportBillData data : list) {

            String number = data.getData().getJSONObject("epa_performanceresult").getString("number");

            // Only numbers in the thread's set are matched against the database; other rows skip
            // this check entirely.
            if (numberCollection.get().contains(number)) {
                // An error is written when no record has this number, or when the record's
                // datasource equals the HIS_PERRESULT code.
                DynamicObject perf = perfMapForDb.get(number);
                //系统中未匹配到数据时提示；历史数据时提示
                if (ObjectUtils.isEmpty(perf) || perf.getString("datasource").equals(DataSourceEnum.HIS_PERRESULT.getCode())) {
                    importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                            ResManager.loadKDString("\u201c\u7ee9\u6548\u7ed3\u679c\u7f16\u7801\u201d\u5728\u7cfb\u7edf\u4e2d\u672a\u5339\u914d\u5230\u6570\u636e\uff0c\u65e0\u6cd5\u66f4\u65b0\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u3002",
                                    "PerfResultImportValidator_3", "opmc-epa-formplugin")
                    );
                }
            }

            //绩效等级
            validateLevelInfo(importLog, levelDyMap, lang, data);

            //校验综合得分
            validateScore(importLog, data);

            //考核活动状态
            JSONObject activity = data.getData().getJSONObject("epa_performanceresult").getJSONObject("activity");
            // Rows with no activity skip the status check.
            if (!ObjectUtils.isEmpty(activity)) {
                DynamicObject activityDy = activityMap.get(activity.getLong("id"));
                // An activity id missing from the query result writes no error. Any status other
                // than the COMPLETED value writes one.
                if(
                        activityDy != null &&
                                (!activityDy.getString("activitystatus").equals(ActivityStatusEnum.COMPLETED.getValue()))){
                    importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                            ResManager.loadKDString("\u8003\u6838\u6d3b\u52a8\u72b6\u6001\u4e3a\u201c\u5df2\u7ed3\u675f\u201d\u624d\u80fd\u5bfc\u5165\u3002",
                                    "PerfResultImportValidator_2", "opmc-epa-formplugin")
                    );
                }
            }

        }

    }

    /**
     * Validates the score text as a BigDecimal, so a value like "85.50" is compared exactly with
     * no floating-point rounding. An empty score is not checked.
     */
    private void validateScore(ImportLog importLog, ImportBillData data) {

        String scoreStr = data.getData().getJSONObject("epa_performanceresult").getString("score");
        if (HRStringUtils.isNotEmpty(scoreStr)) {
            try {
                BigDecimal score = new BigDecimal(scoreStr);
                // compareTo tests strictly below MIN_SCORE_BIG or strictly above MAX_SCORE_BIG, so
                // a score equal to either bound passes.
                if (score.compareTo(PerformSummaryConstants.MIN_SCORE_BIG) < 0 || score.compareTo(PerformSummaryConstants.MAX_SCORE_BIG) > 0) {
                    importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                            ResManager.loadKDString("\u201c\u7efc\u5408\u7ee9\u6548\u5f97\u5206\u201d\u5df2\u7ecf\u8d85\u8fc7\u9650\u5236\u8303\u56f4\uff1a-10000~10000\u3002",
                                    "PerfResultImportValidator_1", "opmc-epa-formplugin")
                    );
                }
            } catch (Exception e) {
                // Text that is not a number, such as "abc", makes the BigDecimal constructor
                // throw. The exception is logged, and the row gets the score range error.
                LOG.error(e);
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                        ResManager.loadKDString("\u201c\u7efc\u5408\u7ee9\u6548\u5f97\u5206\u201d\u5df2\u7ecf\u8d85\u8fc7\u9650\u5236\u8303\u56f4\uff1a-10000~10000\u3002",
                                "PerfResultImportValidator_1", "opmc-epa-formplugin")
                );
            }

        }
    }

    /**
     * Matches the row's localized level text against the names in its chosen level's entries. On a
     * miss it logs an error listing every allowed name.
     */
    private void validateLevelInfo(ImportLog importLog, Map<Long, DynamicObject> levelDyMap, Lang lang, ImportBillData data) {

        JSONObject perfLevel = data.getData().getJSONObject("epa_performanceresult").getJSONObject("perflevelf7");
        if (!ObjectUtils.isEmpty(perfLevel)) {
            JSONObject levelText = data.getData().getJSONObject("epa_performanceresult").getJSONObject("assessleveltext");
            String assessLevelText;
            // assessleveltext is a JSON object keyed by language name. When it is absent, an empty
            // text is used for the comparison instead.
            if (levelText != null) {
                assessLevelText = data.getData().getJSONObject("epa_performanceresult").getJSONObject("assessleveltext").getString(lang.name());
            } else {
                assessLevelText = "";
            }
            DynamicObject levelDy = levelDyMap.get(perfLevel.getLong("id"));
            // A level id that the query did not return is skipped with no error.
            if (levelDy == null) {
                return;
            }
            DynamicObjectCollection levelDatas = levelDy.getDynamicObjectCollection("entryentity");

            Optional<DynamicObject> matchLevel = levelDatas.stream()
                    .filter(levelData -> HRStringUtils.equals(levelData.getString("levelname"), assessLevelText))
                    .findAny();
            // On a match, the level's seq is stored in the row as assesslevel. Without a match,
            // the row gets an error.
            if (!matchLevel.isPresent()) {
                StringBuilder levelDataStr = new StringBuilder();
                // Builds the list of allowed names: names A, B and C give “A”、“B”、“C”, because
                // only the last name is closed without the separator.
                for (int i = 0; i < levelDatas.size(); i++) {
                    levelDataStr.append("“")
                            .append(levelDatas.get(i).getString("levelname"))
                            .append(i == (levelDatas.size() - 1) ? "”" : "”、");
                }

                // The joined name list fills the {0} placeholder of the localized message.
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                        ResManager.loadKDString("\u201c\u7efc\u5408\u7ee9\u6548\u7b49\u7ea7\u201d\u5339\u914d\u4e0d\u5230\u4e0b\u62c9\u9009\u9879\uff1a{0}\u3002",
                                "PerfResultImportValidator_0", "opmc-epa-formplugin",
                                new Object[]{levelDataStr.toString()}
                        )
                );
            } else {
                //赋值给等级排序
                data.getData().getJSONObject("epa_performanceresult").put("assesslevel", matchLevel.get().getInt("seq"));
            }

        }
    }


}
