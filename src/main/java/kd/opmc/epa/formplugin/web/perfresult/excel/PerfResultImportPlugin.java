/*
 * Shapes the import template header, sets up validation, and after the save operation rebuilds
 * each successful performance result from related data. beforeValidate collects the imported
 * result numbers into a thread-local and the custom params, and beforeInitValidator hands that
 * thread-local to the custom validator. beforeCallOperation routes the result entity to the
 * importvalidate operation. afterCallOperation batch-loads activities, performance files, result
 * levels and rule grades into id maps, fills each non-external result through initPerfDy and
 * initLevelResult, then saves all rows together. afterQueryRefBd keeps one org per name and one
 * person per number when a reference lookup is ambiguous.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.opmc.epa.business.application.service.perfresult.PerfResultApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.RuleGradeEntityService;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.epa.common.enums.activitymanage.DataSourceEnum;
import kd.opmc.epa.formplugin.web.perfresult.excel.validate.PerfResultImportValidator;
import kd.opmc.epa.formplugin.web.perfresult.excel.validate.PerfResultPermDataInitValidator;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

public class PerfResultImportPlugin implements HRImportPlugin {
    private static final Log LOG = LogFactory.getLog(PerfResultImportPlugin.class);

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        // For each header format, a flex column key gets a replacement list in two cases. The
        // first is when some of its values contain the current language name. The second is when
        // the key held perffilef7.name, which removeIf deletes from the original list in place.
        // Example: with lang zh_CN and values [name.zh_CN, name.en, perffilef7.name], the key
        // first maps to [name.zh_CN]. The removal then succeeds, and the key keeps
        // [name.zh_CN]; the pruned original list is used only when no current-language value exists.
        HRImportPlugin.super.beforeCreateHeaderColumn(args);
        Lang lang = RequestContext.get().getLang();
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        for(ExportHeaderWriterFormat headerWriterFormat:headerWriterFormats){
            Map<String, List<String>> flexColumn = headerWriterFormat.getFlexColumn();
            Map<String,List<String>> newFlexColumn = new HashMap<>(16);
            flexColumn.forEach((key,values)->{
                List<String> newValues = values.stream().filter(value -> value.contains(lang.name())).collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(newValues)) {
                    newFlexColumn.put(key, newValues);
                }
                boolean removePerfFileName = values.removeIf(value -> value.equals("perffilef7.name"));
                if(removePerfFileName){
                    newFlexColumn.putIfAbsent(key, values);
                }
            });
            // putAll replaces only the keys collected above; a key with no value in the current
            // language and no perffilef7.name keeps its original list.
            if (!ObjectUtils.isEmpty(newFlexColumn)){
                // 只保留当前语言的多语字段，并移除绩效档案名称列
                flexColumn.putAll(newFlexColumn);
            }
        }
    }

    /**
     * Per-thread set of imported numbers, filled in beforeValidate; the ThreadLocal itself is
     * passed to PerfResultImportValidator, so the validator reads whatever this thread stored.
     */
    public static ThreadLocal<Set> numberCollection = new ThreadLocal<>();
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        List<ImportBillData> billDatas = args.getBillDatas();
        //取出导入的number集合
        Set<String> numbers = billDatas.stream().filter(data -> HRStringUtils.isNotEmpty(data.getData().getJSONObject("epa_performanceresult").getString("number")))
                .map(data -> data.getData().getJSONObject("epa_performanceresult").getString("number")).collect(Collectors.toSet());
        // Rows with an empty number are skipped and duplicates collapse into the Set; the same set
        // goes into the thread-local and into the custom params under numberCollection.
        numberCollection.set(numbers);
        args.getCustomParams().put("numberCollection", numbers);
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // Installs the custom and data-rule permission validators; this runs after beforeValidate,
        // so the thread-local already holds this batch's numbers.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new PerfResultImportValidator(numberCollection));
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new PerfResultPermDataInitValidator());
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        Map<String, String> submitOPs = args.getSubmitOPs();
        // Registers importvalidate as the submit operation for the result entity, overwriting any
        // operation already mapped to that key.
        submitOPs.put("epa_performanceresult", "importvalidate");
    }

    @Override
    public void afterCallOperation(AfterCallOperationEventArgs args) {
        List<Object> successPkIds = args.getResult().getSuccessPkIds();
        // 导入的数据
        DynamicObject[] dataEntities = args.getDynamicObjects();
        // 过滤出来成功的动态对象
        DynamicObject[] dys = Arrays.stream(dataEntities)
                .filter(dy -> successPkIds.contains(dy.getLong("id")))
                .toArray(DynamicObject[]::new);

        // Nothing succeeded, or no succeeded id matched an imported row: the hook logs and stops
        // without saving.
        if (ObjectUtils.isEmpty(successPkIds) || ObjectUtils.isEmpty(dys)) {
            LOG.error("No=successful=data={}", successPkIds);
            return;
        }
        PerfResultApplicationService perfResultApplicationService = new PerfResultApplicationService();
        PerfResultEntityService perfResultEntityService = new PerfResultEntityService();
        //按id查询已存在的绩效结果
        DynamicObject[] perfResultDys = perfResultEntityService.loadDynamicObjectArray(
                Arrays.stream(dys).map(dy -> dy.getLong("id")).toArray(Long[]::new));
        Map<Long, DynamicObject> perfResultDyMap = Arrays.stream(perfResultDys).collect(Collectors.toMap(dy -> dy.getLong("id"),
                Function.identity()));
        List<DynamicObject> saveResults = new ArrayList<>(dys.length);
        // A row with no stored result is copied into a freshly generated empty object; a row that
        // already exists is saved as the imported object itself.
        for (DynamicObject dataEntity : dys) {
            DynamicObject dynamicObject = perfResultDyMap.get(dataEntity.getLong("id"));
            if (ObjectUtils.isEmpty(dynamicObject)) {
                DynamicObject saveResult = perfResultEntityService.generateEmptyDynamicObject();

                HRDynamicObjectUtils.copy(dataEntity, saveResult);
                saveResults.add(saveResult);
            } else {
                saveResults.add(dataEntity);
            }
        }
        //活动id
        Set<Long> activityIds = Arrays.stream(dys).map(data -> data.getLong("activity.id")).collect(Collectors.toSet());
        // Activities are loaded with scheme.cycletype so that initPerfDy can read scheme.id and
        // scheme.cycletype.id when a row has no schemef7.
        DynamicObject[] activityDys = new AssessActivityEntityService().query("scheme.cycletype",
                new QFilter[]{new QFilter("id", "in", activityIds)});
        Map<Long, DynamicObject> activityDyMap = Arrays.stream(activityDys).collect(Collectors.toMap(dy -> dy.getLong("id"),
                Function.identity()));

        //查询绩效档案
        List<Long> perfIds = Arrays.stream(dys).map(data -> data.getLong("perffilef7.id")).distinct().collect(Collectors.toList());
        DynamicObject[] perfList = perfResultApplicationService.getPerffileListByIds(perfIds);
        Map<Long, DynamicObject> perfDyMap = Arrays.stream(perfList).collect(Collectors.toMap(dy -> dy.getLong("id"),
                Function.identity()));
        Set<Long> levelIds = Arrays.stream(dys).map(data -> data.getLong("perflevelf7.id")).collect(Collectors.toSet());
        DynamicObject[] levelDys = new PerfLevelEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", levelIds)});
        Map<Long, DynamicObject> levelDyMap = Arrays.stream(levelDys).collect(Collectors.toMap(dy -> dy.getLong("id"),
                Function.identity()));
        // Gathers the rule grade referenced by every rule map entry of every loaded level, so
        // initLevelResult can resolve each entry's gradeconfigentry through ruleGradeMap.
        Long[] ruleGradeIds = Arrays.stream(levelDys).map(levelDy -> levelDy.getDynamicObjectCollection("rulemapentryentity").stream().
                map(ruleMapDy -> ruleMapDy.getDynamicObject("rulegrade").getLong("id"))
                .collect(Collectors.toSet())).flatMap(Collection::stream).toArray(Long[]::new);
        DynamicObject[] ruleGradeDys = new RuleGradeEntityService().loadDynamicObjectArray(ruleGradeIds);
        Map<Long, DynamicObject> ruleGradeMap = Arrays.stream(ruleGradeDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));

        // External integration rows are skipped here but still included in the save below, with
        // their imported values unchanged.
        for (DynamicObject dataEntity : saveResults) {
            //跳过外部集成数据
            if (HRStringUtils.equals(dataEntity.getString("datasource")
                    , DataSourceEnum.EXT_INTEGRATION.getCode())) {
                continue;
            }
            initPerfDy(activityDyMap, perfDyMap, levelDyMap, ruleGradeMap, dataEntity);
        }
        // One save call covers every successful row, including skipped external ones and rows that
        // initPerfDy left partly filled after an early return.
        perfResultApplicationService.savePerfResult(saveResults.toArray(new DynamicObject[0]));


    }

    /**
     * 初始化绩效结果
     *
     * @param activityDyMap 考核活动map
     * @param perfDyMap     绩效档案map
     * @param levelDyMap    结果等级map
     * @param ruleGradeMap  标尺等级map
     * @param dataEntity    数据实体
     */
    private void initPerfDy(Map<Long, DynamicObject> activityDyMap, Map<Long, DynamicObject> perfDyMap, Map<Long, DynamicObject> levelDyMap, Map<Long, DynamicObject> ruleGradeMap, DynamicObject dataEntity) {
        // cycletype comes from the activity's scheme when the row has no schemef7, in which case
        // schemef7 is also filled with that scheme id; otherwise it is read from the chosen
        // scheme's cycletype.
        long cycleTypeId;
        if (ObjectUtils.isEmpty(dataEntity.getDynamicObject("schemef7"))) {
            DynamicObject activityDy = activityDyMap.get(dataEntity.getLong("activity.id"));
            dataEntity.set("schemef7", activityDy.getLong("scheme.id"));
            cycleTypeId = activityDy.getLong("scheme.cycletype.id");
        } else {
            cycleTypeId = dataEntity.getDynamicObject("schemef7").getDynamicObject("cycletype").getLong("id");
        }
        // year, assessperiod and activityname are copied from the row's activity, and period is
        // assessperiod minus its first four characters. Example: "2023H1" gives period "H1".
        Object year = dataEntity.getDynamicObject("activity").get("year");
        String assessPeriod = dataEntity.getDynamicObject("activity").getString("period");
        String activityName = dataEntity.getDynamicObject("activity").getString("name");
        dataEntity.set("cycletype", cycleTypeId);
        dataEntity.set("year", year);
        dataEntity.set("assessperiod", assessPeriod);
        dataEntity.set("period", assessPeriod.substring(4));
        dataEntity.set("activityname", activityName);
        Long perfId = dataEntity.getDynamicObject("perffilef7").getLong("id");
        DynamicObject perfDy = perfDyMap.get(perfId);
        // A file id missing from the loaded files stops here: cycle and period fields are already
        // written, but person, level and org fields stay unset.
        if (perfDy == null) {
            LOG.error("perfDy=is=null,perfId:{}", perfId);
            return;
        }
        dataEntity.set("name", perfDy.getString("name"));
        // The ".id" paths copy plain ids into the row's reference fields, while "person" copies
        // the whole referenced object.
        setValue(dataEntity, perfDy, "person", "person");
        setValue(dataEntity, perfDy, "personNumber", "person.number");
        setValue(dataEntity, perfDy, "empposrel", "empposrel.id");
        setValue(dataEntity, perfDy, "employee", "employee.id");
        setValue(dataEntity, perfDy, "affiliateadminorg", "affiliateadminorg.id");
        setValue(dataEntity, perfDy, "depemp", "depemp.id");
        setValue(dataEntity, perfDy, "pmdorg", "org.id");
        //结果级别
        DynamicObject perfLevelDy = levelDyMap.get(dataEntity.getLong("perflevelf7.id"));
        // Level entries are rebuilt before the empposrel check, so they are filled even when the
        // file has no empposrel.
        initLevelResult(dataEntity, perfLevelDy,ruleGradeMap);
        DynamicObject empposrelObject = perfDy.getDynamicObject("empposrel");
        if (empposrelObject == null) {
            LOG.error("empposrelObject=is=null,perfId:{}", perfId);
            return;
        }
        // Display names for org, company, position and job are taken from the file's empposrel,
        // not from the imported row.
        dataEntity.set("adminorgname", empposrelObject.getString("adminorg.name"));
        dataEntity.set("companyname", empposrelObject.getString("company.name"));
        dataEntity.set("positionName", empposrelObject.getString("position.name"));
        dataEntity.set("jobname", empposrelObject.getString("job.name"));
    }


    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        String baseDataName = args.getBaseDataName();
        DynamicObject[] datas = args.getDatas();
        // When an admin org lookup returns several matches, only the first object per distinct
        // name is kept; for persons, only the first per distinct number. Example: orgs named A, A,
        // B become two objects, with the first A kept. Collectors.toMap builds a HashMap, so the
        // kept objects follow its iteration order rather than the query order.
        if (HRStringUtils.equals(baseDataName, "haos_adminorghr") && datas != null && datas.length > 1) {
            Map<String, DynamicObject> collect = Arrays.stream(datas).collect(Collectors.toMap(data -> data.getString("name"), Function.identity(), (v1, v2) -> v1));
            args.setDatas(collect.values().toArray(new DynamicObject[0]));

        }
        if (HRStringUtils.equals(baseDataName, "hrpi_person") && datas != null && datas.length > 1) {
            Map<String, DynamicObject> collect = Arrays.stream(datas).collect(Collectors.toMap(data -> data.getString("number"), Function.identity(), (v1, v2) -> v1));
            args.setDatas(collect.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 初始化级别结果
     *
     * @param perfLevelDy 结果等级
     */
    private void initLevelResult(DynamicObject dataEntity, DynamicObject perfLevelDy, Map<Long, DynamicObject> ruleGradeMap) {
        // A null level leaves levelresultentity untouched; a present level always clears it first,
        // so an empty rule map leaves the entry empty.
        if (!ObjectUtils.isEmpty(perfLevelDy)) {
            DynamicObjectCollection ruleMapEntryEntity = perfLevelDy.getDynamicObjectCollection("rulemapentryentity");

            DynamicObjectCollection levelResultColl = dataEntity.getDynamicObjectCollection("levelresultentity");
            levelResultColl.clear();

            if (!ObjectUtils.isEmpty(ruleMapEntryEntity)) {
                // Entries are ordered by rule grade id compared as strings, so "100" sorts before
                // "20"; the first entry after sorting is the one flagged levelrankshow.
                List<DynamicObject> ruleMapSorted = ruleMapEntryEntity.stream()
                        .sorted(Comparator.comparing(ruleMapDy -> ruleMapDy.getDynamicObject("rulegrade").getString("id")))
                        .collect(Collectors.toList());
                // assesslevel is one-based and selects the sub-entry of each rule map; that
                // sub-entry's rulegradelevel is in turn one-based into the grade's
                // gradeconfigentry. Example: assesslevel 2 reads sub-entry index 1; if its
                // rulegradelevel is 3, rulelevel takes the rulegrade text at gradeconfigentry
                // index 2.
                int index = dataEntity.getInt("assesslevel") - 1;
                for (int i = 0; i < ruleMapSorted.size(); i++) {
                    DynamicObject levelDy = levelResultColl.addNew();
                    DynamicObject ruleGrade = ruleMapSorted.get(i).getDynamicObject("rulegrade");
                    String number = ruleGrade.getString("number");
                    String ruleGradeName = ruleGrade.getString("name");
                    DynamicObjectCollection rulesubentryentity = ruleMapSorted.get(i).getDynamicObjectCollection("rulesubentryentity");
                    long ruleGradeId = ruleGrade.getLong("id");
                    DynamicObject ruleGradeDy = ruleGradeMap.get(ruleGradeId);
                    DynamicObjectCollection gradeConfigEntry = ruleGradeDy.getDynamicObjectCollection("gradeconfigentry");
                    int ruleGradeLevelIndex = rulesubentryentity.get(index).getInt("rulegradelevel") - 1;
                    String rulegrade = gradeConfigEntry.get(ruleGradeLevelIndex).getString("rulegrade");
                    levelDy.set("rulelevelnumber", number);
                    levelDy.set("rulelevelname", ruleGradeName);
                    levelDy.set("rulelevel", rulegrade);
                    levelDy.set("levelrankshow", i == 0);
                    // The label is loaded through ResManager so it follows the current language.
                    levelDy.set("leveldetail", ResManager.loadKDString("标尺等级详情", "PerfResultImportPlugin_0", "opmc-epa-formplugin"));
                    levelDy.set("rulegrade", ruleGradeId);
                }
            }
        }
    }

    /**
     * Copies the value at perfProp, which may be a dotted path, from perfDy into dataEntity's prop
     * as it is.
     */
    private void setValue(DynamicObject dataEntity, DynamicObject perfDy, String prop, String perfProp) {
        dataEntity.set(prop, perfDy.get(perfProp));
    }
}
