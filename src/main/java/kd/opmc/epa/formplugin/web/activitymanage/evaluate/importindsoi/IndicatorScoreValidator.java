/*
 * Checks imported indicator-score rows for one assessment activity against the indicators
 * preloaded in indicatorMap, and writes each problem as a row error in the ImportLog. validate
 * runs the checks in a fixed order: activity, performance file, area, indicator name, assessment
 * status, then score limits. The first checks add an error type to a shared busValidates list, and
 * the indicator-name and assessment-status checks run only while that list is still empty. The
 * score check reads the activity's form through the application service and picks its limits by
 * the form's score calculation way. At the end, rows without errors are marked as valid.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.importindsoi;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.opmc.epa.business.application.service.activitymanage.IndicatorScoreImportApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.constants.IndScoreImportConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.IndImportErrorTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;

/**
 * Holds the target activity id and the indicators that may be scored, looked up by the
 * file-number, area-name and indicator-name string that getIndicatorKey builds.
 */
public class IndicatorScoreValidator extends AbstractValidateHandler implements IndScoreImportConstants {
	private static final Log LOGGER = LogFactory.getLog(IndicatorScoreValidator.class);
	/**
	 * Property paths for the upper and lower score limits, read either from the form or from an
	 * area configuration object.
	 */
	public static final String MAX_SCORE = "scoresystem.maxscore";
	public static final String MIN_SCORE = "scoresystem.minscore";
	private final Long activityId;
	private final Map<String,DynamicObject> indicatorMap;

	public IndicatorScoreValidator(Long activityId,Map<String,DynamicObject> indicatorMap){
		this.activityId = activityId;
		this.indicatorMap = indicatorMap;
	}

	@Override
	public ValidatorOrderEnum setValidatorRole() {
		// Tells the import framework to run this handler in its AFTER order slot.
		return ValidatorOrderEnum.AFTER;
	}

	@Override
	public void validate(List<ImportBillData> list, ImportLog importLog) {
		// A null or empty batch writes nothing at all, not even the valid-row messages.
		if (ObjectUtils.isEmpty(list)) {
			return;
		}
		// Shared across the check methods: each one that finds a blocking error adds its type
		// here, and later checks test for an empty list before they run.
		List<IndImportErrorTypeEnum> busValidates = new ArrayList<>(10);
		validateActivity(list,importLog,busValidates);
		validatePerfFile(list,importLog,busValidates);
		validateAreaName(list,importLog,busValidates);
		validateIndicatorName(list,importLog,busValidates);
		validateObjAssessStatus(list,importLog,busValidates);
		// Any exception from the score check is only logged, so the valid-row marking below still
		// runs for the batch.
		try {
			validateIndicatorIecs(list,importLog);
		}catch (Exception e){
			LOGGER.error(e);
		}
		// Valid-row messages are written only when the first row's sheet already has at least one
		// error; rows whose start index has no error entry get the success text.
		if (list.size()>0 && importLog.getRowErrors().size()>0){
			Map<Integer, ImportRowErrorLog> errorLogMap = importLog.getRowErrors().get(list.get(0).getSheetName());
			if (errorLogMap !=null && errorLogMap.size()>0){
				Set<Integer> errorLine = errorLogMap.keySet();
				for (ImportBillData data : list) {
					if (!errorLine.contains(data.getStartIndex())){
						importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), ResManager.loadKDString("数据校验正确", "IndicatorScoreValidator_0", "opmc-epa-formplugin"));
					}
				}
			}
		}
	}

	private void validateObjAssessStatus(List<ImportBillData> list, ImportLog importLog, List<IndImportErrorTypeEnum> busValidates) {
		if (busValidates.size()==0){
			//评估对象是否已从 ‘绩效评估单’ 流出
			ActEvalObjManageDomainService evalObjDomainService = new ActEvalObjManageDomainService();
			// item1 of this tuple is the flag used below, together with a COMPLETED status, to
			// keep finished objects from being reported as having left the evaluation step.
			Tuple<Boolean, Boolean> lastNodeAndActEnd = evalObjDomainService.queryIsLastNodeNActEnd(activityId, AssessNodeStatusEnum.EVALUATED);
			IndicatorScoreImportApplicationService appService = new IndicatorScoreImportApplicationService();
			// Finds the node that follows EVALUATING for this activity and maps it to a status, so
			// objects already at that next node are also accepted.
			Long lastNode = appService.queryLastActNode(activityId,AssessNodeStatusEnum.EVALUATING.getNodeId());
			AssessNodeStatusEnum lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNode);
			for (ImportBillData data : list) {
				String indicatorKey = getIndicatorKey(data);
				DynamicObject indicatorDy = indicatorMap.get(indicatorKey);
				if (indicatorDy == null){
					continue;
				}
				long nodeId = indicatorDy.getLong("actevalobj.assessnode.id");
				String nodeStatus = indicatorDy.getString("actevalobj.nodestatus");
				//已完成
				String assessStatus = indicatorDy.getString("actevalobj.assessstaus");
				boolean isLastNodeAndCompleted = (Boolean) lastNodeAndActEnd.item1 && assessStatus.equals(AssessStausEnum.COMPLETED.getStatus());
				AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getEnumByIdAndStatus(nodeId,nodeStatus);
				// A row is flagged only when its node status is none of the accepted states (next
				// node, EVALUATING, EVALUATED) and the object is not a completed one at the last
				// node.
				if (nodeStatusEnum != lastNodeStatus && nodeStatusEnum != AssessNodeStatusEnum.EVALUATING
						&& nodeStatusEnum != AssessNodeStatusEnum.EVALUATED && !isLastNodeAndCompleted){
					writeRowlog(importLog, data, ResManager.loadKDString("评估对象已从“绩效评估”流出。", "IndicatorScoreValidator_1", "opmc-epa-formplugin"));
				}
				String resSyncStatus = indicatorDy.getString("actevalobj.ressyncstatus");
				if (ResSyncStatusEnum.ARCHIVED.getCode().equals(resSyncStatus)){
					writeRowlog(importLog,data,ResManager.loadKDString("评估对象已归档","IndicatorScoreValidator_2","opmc-epa-formplugin"));
				}
				// Person and admin-org columns are compared only when the import resolved them; a
				// name or number that differs from the performance file is reported.
				JSONObject personJson = data.getData().getJSONObject("epa_objimportscoreind").getJSONObject("person");
				if (personJson != null){
					if (!HRStringUtils.equals(indicatorDy.getString("person.number"),personJson.getString("number"))){
						writeRowlog(importLog,data,ResManager.loadKDString("第E列“工号”：填写内容与绩效档案的“工号”不一致。","IndicatorScoreValidator_3","opmc-epa-formplugin"));
					}
					if (!HRStringUtils.equals(indicatorDy.getString("person.name"),personJson.getString("name"))){
						writeRowlog(importLog,data,ResManager.loadKDString("第F列“姓名”：填写内容与绩效档案的“姓名”不一致。","IndicatorScoreValidator_4","opmc-epa-formplugin"));
					}
				}
				JSONObject adminOrgJson = data.getData().getJSONObject("epa_objimportscoreind").getJSONObject("affiliateadminorg");
				if (adminOrgJson != null){
					if (!HRStringUtils.equals(indicatorDy.getString("affiliateadminorg.name"),adminOrgJson.getString("name"))){
						writeRowlog(importLog,data,ResManager.loadKDString("第G列“挂靠行政组织”：与绩效档案的“挂靠行政组织名称”不一致。","IndicatorScoreValidator_5","opmc-epa-formplugin"));
					}
				}
			}
		}
	}

	/**** 指标得分校验 ***/
	private void validateIndicatorIecs(List<ImportBillData> list, ImportLog importLog) {
		IndicatorScoreImportApplicationService appService = new IndicatorScoreImportApplicationService();
		DynamicObject formDy = appService.queryFormByActivity(activityId);
		EvalWayEnum evalWay = EvalWayEnum.getEvalWay(formDy.getString("evalway"));
		// Any evaluation way other than SCORE marks every row and returns early, so neither the
		// decimal-place check nor the score-limit check runs.
		if (evalWay != EvalWayEnum.SCORE){
			for (ImportBillData data : list) {
				writeRowlog(importLog,data,ResManager.loadKDString("评分方式为“后台录入”的指标才能导入指标得分。","IndicatorScoreValidator_6","opmc-epa-formplugin"));
			}
			return;
		}
		Map<Long, DynamicObject> confDyMap = queryAreaConf();
		// Allowed number of decimal places. For example, a score of "3.145" has scale 3, and with
		// numaccuracy 2 the row is reported.
		int numAccuracy = formDy.getInt("numaccuracy");
		for (ImportBillData data : list) {
			String iecsStr = data.getData().getJSONObject("epa_objimportscoreind").getString("iecs");
			BigDecimal iecs;
			try {
				 // A blank or non-numeric score throws here. It is logged and the row is skipped
				 // with no row error.
				 iecs = new BigDecimal(iecsStr);
			}catch (Exception e){
				LOGGER.error(e);
				continue;
			}
			int scale = iecs.scale();
            if (numAccuracy < scale){
				writeRowlog(importLog,data,ResManager.loadKDString("第J列“指标得分”：已超过评估表单小数位限制：{0}。","IndicatorScoreValidator_7","opmc-epa-formplugin",numAccuracy));
			}
		}
		ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(formDy.getString("scorecalcway"));
		// SUM uses per-indicator limits and WEIGHT or AVG_WEIGHT use score-system limits. Any
		// other calculation way gets no range check.
		if (scoreCalcWay == ScoreCalcWayEnum.SUM){
			validateScoreLimitOfSum(list,importLog,confDyMap,numAccuracy);
		}else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT || scoreCalcWay == ScoreCalcWayEnum.AVG_WEIGHT){
			validateScoreLimitOfWeight(list,importLog,formDy,confDyMap,numAccuracy);
		}
	}

	private void validateScoreLimitOfWeight(List<ImportBillData> list, ImportLog importLog, DynamicObject formDy,
			Map<Long, DynamicObject> confDyMap, int numAccuracy) {
		// When consistentwitharea is "1", every row uses the form's score system; otherwise each
		// row uses the configuration of its indicator's area.
		boolean isSameScoreSystem = "1".equals(formDy.getString("consistentwitharea"));
		for (ImportBillData data : list) {
			String indicatorKey = getIndicatorKey(data);
			DynamicObject indicatorDy = indicatorMap.get(indicatorKey);
			if (indicatorDy == null){
				continue;
			}
			DynamicObject confDy = getConfDy(confDyMap, indicatorDy);
			BigDecimal maxScore;
			BigDecimal minScore;
			if (isSameScoreSystem){
				maxScore = formDy.getBigDecimal(MAX_SCORE);
				minScore = formDy.getBigDecimal(MIN_SCORE);
			}else {
				maxScore = confDy.getBigDecimal(MAX_SCORE);
				minScore = confDy.getBigDecimal(MIN_SCORE);
			}
			//反向计分
			if (confDy.getBoolean("reversepoints")) {
				minScore = maxScore.add(indicatorDy.getBigDecimal("indicator.minevalscore"));
				maxScore = maxScore.add(indicatorDy.getBigDecimal("indicator.maxevalscore"));
			}
			String iecsStr = data.getData().getJSONObject("epa_objimportscoreind").getString("iecs");
			BigDecimal iecs;
			try {
				iecs = new BigDecimal(iecsStr);
			}catch (Exception e){
				LOGGER.error(e);
				continue;
			}
			// Both bounds are inclusive. The message shows them cut to numAccuracy decimals with
			// RoundingMode.DOWN, so the values shown may be below the exact limits.
			if (!(iecs.compareTo(maxScore)<=0 && iecs.compareTo(minScore)>=0)) {
				writeRowlog(importLog, data, ResManager.loadKDString("第J列“指标得分”：已超出评分上下限：{0}~{1}。", "IndicatorScoreValidator_8", "opmc-epa-formplugin",minScore.setScale(numAccuracy, RoundingMode.DOWN),maxScore.setScale(numAccuracy, RoundingMode.DOWN)));
			}
		}
	}

	private void validateScoreLimitOfSum(List<ImportBillData> list, ImportLog importLog,
			Map<Long, DynamicObject> confDyMap, int numAccuracy) {
		for (ImportBillData data : list) {
			String indicatorKey = getIndicatorKey(data);
			DynamicObject indicatorDy = indicatorMap.get(indicatorKey);
			if (indicatorDy == null){
				continue;
			}
			DynamicObject confDy = getConfDy(confDyMap, indicatorDy);
			// 总分/指标最大值
			BigDecimal maxScore = indicatorDy.getBigDecimal("indicator.indctrscore");
			BigDecimal minScore = indicatorDy.getBigDecimal("indicator.indctrscore");
			//反向计分
			if (confDy.getBoolean("reversepoints")) {
				maxScore = maxScore.add(indicatorDy.getBigDecimal("indicator.maxevalscore"));
				minScore = minScore.add(indicatorDy.getBigDecimal("indicator.minevalscore"));
			}else {
				minScore = new BigDecimal(0);
			}
			String iecsStr = data.getData().getJSONObject("epa_objimportscoreind").getString("iecs");
			BigDecimal iecs;
			try {
				iecs = new BigDecimal(iecsStr);
			}catch (Exception e){
				LOGGER.error(e);
				continue;
			}
			if (!(iecs.compareTo(maxScore)<=0 && iecs.compareTo(minScore)>=0)) {
				writeRowlog(importLog, data, ResManager.loadKDString("第J列“指标得分”：已超出评分上下限：{0}~{1}。", "IndicatorScoreValidator_8", "opmc-epa-formplugin",minScore.setScale(numAccuracy, RoundingMode.DOWN),maxScore.setScale(numAccuracy, RoundingMode.DOWN)));
			}
		}
	}

	private Map<Long, DynamicObject> queryAreaConf() {
		// Gathers the area configuration ids of all preloaded indicators so that all
		// configurations are fetched in one query and then indexed by id.
		Set<Long> areaConfIdSet = indicatorMap.values().stream().map(dy -> dy.getLong("area.areaconf.id")).collect(Collectors.toSet());
		IndicatorScoreImportApplicationService appService = new IndicatorScoreImportApplicationService();
		DynamicObject[] confDys = appService.queryNormalConfById(areaConfIdSet);
		return Arrays.stream(confDys).collect(Collectors.toMap(confDy -> confDy.getLong("id"), Function.identity()));
	}

	private DynamicObject getConfDy(Map<Long, DynamicObject> confDyMap, DynamicObject indicatorDy) {
		// Returns null when the indicator's configuration was not among the queried results.
		long confId = indicatorDy.getLong("area.areaconf.id");
		return confDyMap.get(confId);
	}

	private String getIndicatorKey(ImportBillData data) {
		// Key is the plain concatenation of file number, area name and indicator name with no
		// separator. A missing part becomes the text "null" under Java string concatenation.
		return data.getData().getJSONObject("epa_objimportscoreind").getString("perffilenumber") + data.getData().getJSONObject("epa_objimportscoreind").getString("areaname") + data.getData().getJSONObject("epa_objimportscoreind").getString("indicatorname");
	}

	private void validateIndicatorName(List<ImportBillData> list, ImportLog importLog, List<IndImportErrorTypeEnum> busValidates) {
		// One-element array so the lambdas below can record an error type while the variable stays
		// effectively final.
		IndImportErrorTypeEnum[] type = new IndImportErrorTypeEnum[1];
		if (busValidates.size()==0){
			Map<String, DynamicObject> copyIndicatorMap = new HashMap<>(indicatorMap);
			// Database indicators grouped by file number plus area name, matching the grouping of
			// imported rows below.
			Map<String, List<DynamicObject>> dbIndGroupMap = copyIndicatorMap.values().stream().collect(Collectors.groupingBy(dy -> dy.getString("perffilenumber") + dy.getString("areaname")));
			// Rows with an empty area name are left out of the per-area checks.
			Map<String, List<ImportBillData>> dataGroupMap = list.stream().filter(data -> HRStringUtils.isNotEmpty(data.getData().getJSONObject("epa_objimportscoreind").getString("areaname"))).collect(Collectors.groupingBy(data -> data.getData().getJSONObject("epa_objimportscoreind").getString("perffilenumber") +
					data.getData().getJSONObject("epa_objimportscoreind").getString("areaname")));
			//评估对象-指标
			Map<String, List<DynamicObject>> dbIndGroupByObjMap = copyIndicatorMap.values().stream().collect(Collectors.groupingBy(dy -> dy.getString("perffilenumber")));
			Map<String, List<ImportBillData>> dataGroupByObjMap = list.stream().collect(Collectors.groupingBy(data -> data.getData().getJSONObject("epa_objimportscoreind").getString("perffilenumber")));
			dataGroupMap.forEach((key,dataList)->{
				//每个区域，每个指标只能对应一条数据
				Map<String, List<ImportBillData>> dataGroupByName = dataList.stream().filter(data -> HRStringUtils.isNotEmpty(data.getData().getJSONObject("epa_objimportscoreind").getString("indicatorname"))).collect(Collectors.groupingBy(data -> data.getData().getJSONObject("epa_objimportscoreind").getString("indicatorname")));
				dataGroupByName.forEach((indName,dataListGroup) ->{
					if (HRStringUtils.isNotEmpty(indName) && dataListGroup.size()>1){
						for (ImportBillData data : dataListGroup) {
							writeRowlog(importLog,data, ResManager.loadKDString("第I列区域“指标名称”：存在重复。","IndicatorScoreValidator_9","opmc-epa-formplugin"));
						}
						type[0] = IndImportErrorTypeEnum.INDICATOR_ERROR;
					}
				});
				List<DynamicObject> dbIndicators = dbIndGroupMap.get(key);
				// Existence is checked only for areas that have indicators in the map; key plus
				// indName forms the same lookup key as getIndicatorKey.
				if (dbIndicators!=null && dbIndicators.size()>0){
					for (ImportBillData data : dataList) {
						String indName = data.getData().getJSONObject("epa_objimportscoreind").getString("indicatorname");
						DynamicObject dbInd = indicatorMap.get(key + indName);
						if (HRStringUtils.isNotEmpty(indName) && dbInd ==null){
							writeRowlog(importLog,data,ResManager.loadKDString("第I列“指标”：对应区域中该指标不存在或该指标得分无需导入。","IndicatorScoreValidator_10","opmc-epa-formplugin"));
							type[0] = IndImportErrorTypeEnum.INDICATOR_ERROR;
						}

					}
				}
			});
			// The count check runs only when no duplicate or unknown indicator was found above.
			if (type[0]==null){
				dataGroupByObjMap.forEach((key,dataList)->{
					List<DynamicObject> dbIndicators = dbIndGroupByObjMap.get(key);
					// When the file has more indicators in the map than imported rows, the error
					// type is set even if no row message ends up being written.
					if (dbIndicators!=null && dbIndicators.size()>dataList.size()){
						for (ImportBillData data : dataList) {
							String indName = data.getData().getJSONObject("epa_objimportscoreind").getString("indicatorname");
							DynamicObject dbInd = indicatorMap.get(key + indName);
							if (HRStringUtils.isNotEmpty(indName) && dbInd ==null){
								writeRowlog(importLog,data,ResManager.loadKDString("第I列“指标”：评估对象应导入的指标数量缺少。","IndicatorScoreValidator_11","opmc-epa-formplugin"));
							}
						}
						type[0] = IndImportErrorTypeEnum.INDICATOR_ERROR;
					}
				});
			}
		}
		// At most one INDICATOR_ERROR is added, however many rows failed.
		if (type[0]!=null){
			busValidates.add(type[0]);
		}
	}

    private void validateAreaName(List<ImportBillData> list, ImportLog importLog, List<IndImportErrorTypeEnum> busValidates) {
		// Area keys combine file number and area name, so the same area name under another file
		// does not match.
		Set<String> areaNameSet = indicatorMap.values().stream().map(dy -> dy.getString("perffilenumber") + dy.getString("areaname")).collect(Collectors.toSet());
		Set<String> fileNumberSet = indicatorMap.values().stream().map(dy -> dy.getString("perffilenumber")).collect(Collectors.toSet());
		IndImportErrorTypeEnum type = null;
		for (ImportBillData data : list) {
			JSONObject activity = data.getData().getJSONObject("epa_objimportscoreind").getJSONObject("activity");
			if (activity == null){
				continue;
			}
			Long importActivityId = activity.getLong("id");
			String fileNumber = data.getData().getJSONObject("epa_objimportscoreind").getString("perffilenumber");
			String areaName = data.getData().getJSONObject("epa_objimportscoreind").getString("areaname");
			// Rows of other activities, unknown files and empty area names are skipped here;
			// unknown files are reported by validatePerfFile instead.
			if (ObjectUtils.nullSafeEquals(activityId,importActivityId) && fileNumberSet.contains(fileNumber)
					&& !areaNameSet.contains(fileNumber+areaName) && HRStringUtils.isNotEmpty(areaName)){
				writeRowlog(importLog,data,ResManager.loadKDString("第H列“区域”：评估表中不存在该区域。","IndicatorScoreValidator_12","opmc-epa-formplugin"));
				type = IndImportErrorTypeEnum.AREA_ERROR;
			}
		}
		if (type != null){
			busValidates.add(type);
		}
	}

	private void validatePerfFile(List<ImportBillData> list, ImportLog importLog, List<IndImportErrorTypeEnum> busValidates) {
		// The valid file numbers are those of the preloaded indicators.
		Set<String> perfFileNumbers = indicatorMap.values().stream().map(dy -> dy.getString("perffilenumber")).collect(Collectors.toSet());
		IndImportErrorTypeEnum type = null;
		for (ImportBillData data : list) {
			JSONObject activity = data.getData().getJSONObject("epa_objimportscoreind").getJSONObject("activity");
			if (activity == null){
				continue;
			}
			Long importActivityId = activity.getLong("id");
			String importFileNumber = data.getData().getJSONObject("epa_objimportscoreind").getString("perffilenumber");
			// Rows with no activity or with another activity's id are not checked here.
			if (ObjectUtils.nullSafeEquals(activityId,importActivityId) && !perfFileNumbers.contains(importFileNumber)){
				writeRowlog(importLog,data,ResManager.loadKDString("第D列的“档案编码”：填写的内容不在所勾选的数据范围内或已不在当前列表。","IndicatorScoreValidator_13","opmc-epa-formplugin"));
				type = IndImportErrorTypeEnum.PREF_FILE_ERROR;
			}
		}
		if (type != null){
			busValidates.add(type);
		}
	}

	private void writeRowlog(ImportLog importLog, ImportBillData data,String msg) {
		JSONObject activity = data.getData().getJSONObject("epa_objimportscoreind").getJSONObject("activity");
		// Rows with no activity or another activity's id are never written by this helper; only
		// validateActivity reports them.
		if (activity == null || !ObjectUtils.nullSafeEquals(activityId,activity.getLong("id"))){
			return;
		}
		importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), msg);
	}

	private void validateActivity(List<ImportBillData> list, ImportLog importLog, List<IndImportErrorTypeEnum> busValidates) {
		// True when any row names an activity whose id differs from the target. A row with an
		// activity but a null id also counts as different here.
		boolean isMultiAct = list.stream().anyMatch(data -> {
			JSONObject activity = data.getData().getJSONObject("epa_objimportscoreind").getJSONObject("activity");
			if (activity != null) {
				return !ObjectUtils.nullSafeEquals(data.getData().getJSONObject("epa_objimportscoreind").getJSONObject("activity").getLong("id"), activityId);
			}
			return false;
		});
		if (isMultiAct){
			// ACTIVITY_ERROR makes the list non-empty, which skips the indicator-name and
			// assessment-status checks.
			busValidates.add(IndImportErrorTypeEnum.ACTIVITY_ERROR);
			for (ImportBillData data : list) {
				JSONObject activity = data.getData().getJSONObject("epa_objimportscoreind").getJSONObject("activity");
				if (activity == null){
					continue;
				}
				Long importActivityId = activity.getLong("id");
				// Rows with a null activity id raise the flag above but get no row message here.
				if (importActivityId == null || ObjectUtils.nullSafeEquals(activityId,importActivityId)){
					continue;
				}
				importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), ResManager.loadKDString("第B列的考核活动不属于当前活动。", "IndicatorScoreValidator_14", "opmc-epa-formplugin"));
			}
		}
	}

}
