/*
 * Drives the area indicator evaluation form: it keeps one entryentity row per indicator, keeps the
 * score (soe), the adjustment value (adjustval) and the interval drop-down (soecombo) in step, and
 * reruns the area score calculation after edits. The lifecycle handlers run in a fixed order:
 * loadCustomControlMetas draws the configured columns, initialize and afterCreateNewData seed rows
 * and page-cache flags, and afterBindData adds merged and imported rows, then sets tips, colors
 * and row locks. Almost every step reloads the config record by the confid param. The page cache
 * carries flags such as the import id list and openReverseCache from one event to the next.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldItemTipsDto;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldTipsDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.utils.EvalOverallPermUtils;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IsValidateScoreService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.IsValidateScoreServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;

/**
 * Registered in registerListener as the row-click listener of entryentity, so clicking a row opens
 * the indicator detail through entryRowClick.
 */
public class GenAreaEvaluationEdit extends HRDataBaseEdit implements RowClickEventListener, BasedataEditListener {
	private static final Log LOGGER = LogFactory.getLog(GenAreaEvaluationEdit.class);
	/**
	 * Area field category value compared in getIndcatorDetailField. Fields of this category with a
	 * blank showarea are kept out of the drawn grid, except weight and indctrscore.
	 */
	public static final String RAREAFIELDREG_CATEGORY_INDICATORDES = "10";
	/**
	 * Key of the label that shows the area name. updateAndGetAreaName sets its text and
	 * setTisForAreaTitle adds a hover tip to it.
	 */
	public static final String AREATITLE = "areatitle";
	public static final char RANGE_GUID = '~';
	public static final char LEFT_MID = '[';
	public static final char RIGHT_MID = ']';
	/**
	 * showarea value that marks a configured field to be left out of the drawn grid in
	 * getIndcatorDetailField.
	 */
	public static final String NUM_STR_2 = "2";

	/**
	 * Header fields copied from the custom params of the same name in afterCreateNewData. A param
	 * that is absent leaves its field unset.
	 */
	private static final String[] AREA_INIT_FIELDS = new String[] { "actevalobj", "assessyear", "assessperiod",
			"activity", "perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc", "area" };

	/**
	 * Row fields set in setInitEntryFields on new merged records. Each key is written to the row
	 * column named "ind" plus the key, so area goes to indarea and activity goes to indactivity.
	 */
	private static final String[] INDICATOR_INIT_FIELDS = new String[] { "actevalobj", "assessyear", "assessperiod",
			"activity", "perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc", "area" };

	/**
	 * Subset of INDICATOR_INIT_FIELDS whose row values come from the owning task's info map
	 * instead of the form params. This lets each merged row carry its own task's node, role, task
	 * and process.
	 */
	private static final String[] MERGE_IND_FIELDS = new String[] { "flowrunode", "flowrurole", "flowrutask",
			"flowruproc" };

	/**
	 * Column key of the drop-down that takes the place of the soe column in interval mode. Its
	 * value is the score as a plain string, and propertyChanged parses it back into soe.
	 */
	public static final String SOECOMBO = "soecombo";

	/**
	 * Text fields copied from the indicator onto its row in setEntryRowDataFromInd, with null
	 * written as an empty string.
	 */
	private static String[] SET_STRING_FIELDS = new String[] { "customfiled1", "customfiled2", "customfiled3",
			"customfiled4", "customfiled5", "qualityres", "finishdesc" };

	/**
	 * The same field list, copied from the previous task's finish record in setEntryRowInitData.
	 */
	private static String[] SETSTRINGFIELDS_CUS = new String[] { "customfiled1", "customfiled2", "customfiled3",
			"customfiled4", "customfiled5", "qualityres", "finishdesc" };

	/**
	 * Works out which configured area fields must not be drawn, then passes that list and the
	 * per-node field permissions to customDrawArea, so the entry grid columns exist before any
	 * data is bound.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);

		FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
		// confid identifies the evaluation config record. Nearly every handler in this class
		// reloads the config by this id instead of keeping it in a field.
		Long confId = (Long) formShowParameter.getCustomParam("confid");

		// 查询配置档案信息
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);

		// 初始化重新计分相关参数
		initRecalculateParameter(formShowParameter, conf);
		// initRecalculateParameter, called just before this line, stores the area min/max score,
		// the score system id, the openReverse flag and the area weight as custom params, which
		// reCalculateIndScore later reads back.
		List<String> indicatorDesList = getIndcatorDetailField(conf);
		// 忽略指标名称
		indicatorDesList.remove("indctrname");
		// Removing indctrname from the list keeps the indicator name column drawn even when the
		// config marks it hidden.
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);

		// With reverse adjustment on and the SUM calculation way, the indicator score column is
		// hidden as well, because indctrscore is added to the ignore list.
		if (openReverse) {
			// 开启反向调节
			String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
			if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
				indicatorDesList.add("indctrscore");
			}
		}

		String[] ignoreFields = indicatorDesList.toArray(new String[] {});

		List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
		EvaluteDrawEntryEntityUtils.customDrawArea(args, conf, ignoreFields, AssessRuleConstants.NORM_INDCTR_AREA_PK,
				fieldEntryEvaDtos);

	}

	/**
	 * Collects the field numbers of config rows to hide. These are every row whose showarea equals
	 * NUM_STR_2, plus rows with a blank showarea in the RAREAFIELDREG_CATEGORY_INDICATORDES
	 * category. A config without entryentity rows yields an empty list.
	 */
	private List<String> getIndcatorDetailField(DynamicObject conf) {
		List<String> indicatorDesList = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
		if (entryEntity != null) {
			for (DynamicObject configCol : entryEntity) {
				String showArea = configCol.getString("showarea");
				String fieldNumber = configCol.getString("areafield.number");
				String fieldCategory = configCol.getString("areafield.category");
				if (showArea.equals(NUM_STR_2)) {
					indicatorDesList.add(fieldNumber);
				} else {
					// weight and indctrscore stay visible even in this category;
					// changeWeightAndScore fills them from the indicator.
					if (HRStringUtils.isEmpty(showArea) && fieldCategory.equals(RAREAFIELDREG_CATEGORY_INDICATORDES)) {
						if (fieldNumber.equals("weight") || fieldNumber.equals("indctrscore")) {
							continue;
						}
						indicatorDesList.add(fieldNumber);
					}
				}
			}
		}
		return indicatorDesList;
	}

	/**
	 * 不允许参与评估时，空的soe置为0
	 */
	public void updateNotAllowEvalSoeNull2Zero() {
		// 是否允许参与评估
		String isAllowEvalStr = this.getView().getPageCache().get("IS_ALLOW_EVAL_AREA");
		// Evaluation counts as allowed unless the cached flag or the config says otherwise. A
		// missing config therefore leaves every row unchanged.
		boolean isAllowSoe = true;

		// initialize normally stores IS_ALLOW_EVAL_AREA. The query in the else branch covers calls
		// made before that flag is cached, and its result is cached for later calls.
		if (!HRStringUtils.isBlank(isAllowEvalStr)) {
			isAllowSoe = Boolean.parseBoolean(isAllowEvalStr);
		} else {
			Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
			// 查询配置档案信息
			AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
			DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
			if (conf != null) {
				isAllowSoe = conf.getBoolean("isalloweval");
				this.getView().getPageCache().put("IS_ALLOW_EVAL_AREA", String.valueOf(isAllowSoe));
			}
		}

		// Only rows with an empty soe get zero; a score already entered is kept. Save calls this
		// after soeOrAdjustValNull2Zero, so rows saved without evaluation never have an empty soe.
		if (!isAllowSoe) {
			DynamicObject data = this.getView().getModel().getDataEntity(true);
			DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
			if (entryEntity != null) {
				for (DynamicObject entry : entryEntity) {
					if (entry == null) {
						continue;
					}
					Object o = entry.get("soe");
					if (o == null) {
						entry.set("soe", BigDecimal.ZERO);
					}
				}
			}
		}
	}

	/**
	 * Runs before data binding. It registers the package-data listener that feeds soecombo options
	 * and caches flags derived from the config for later handlers: isPartInStr,
	 * IS_ALLOW_EVAL_AREA, areaCustomerName, and the area weight and score as plain strings.
	 */
	public void initialize() {
		super.initialize();

		EntryGrid entryGrid = this.getView().getControl("entryentity");
		// handlePackageDataEvent builds each row's soecombo options from the soecomboitems JSON
		// that renderPrepareForSoeCombo writes.
		entryGrid.addPackageDataListener(this::handlePackageDataEvent);
		
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		// 查询配置档案信息
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);

		if (conf != null) {
			boolean isPartIn = conf.getBoolean("ispartin");
			boolean isAllowEval = conf.getBoolean("isalloweval");

			// isPartInStr is false whenever evaluation is not allowed, whatever ispartin says.
			// reCalculateIndScore returns early unless this value is "true".
			if (!isAllowEval) {
				this.getView().getPageCache().put("isPartInStr", "false");
			} else {
				this.getView().getPageCache().put("isPartInStr", String.valueOf(isPartIn));
			}

			String areaName = conf.getString("areacustname");
			this.getView().getPageCache().put("IS_ALLOW_EVAL_AREA", String.valueOf(isAllowEval));
			this.getView().getPageCache().put("areaCustomerName", areaName);

			String weightStr = "";

			DynamicObject genAreaIns = ObjEvaluationUtils.getObjGenAreaIns(this.getView());
			if (genAreaIns != null) {
				BigDecimal areaWeight = genAreaIns.getBigDecimal("areaweight");
				if (areaWeight != null) {
					// stripTrailingZeros keeps the cached text short, for example an area weight
					// of 30.00 is cached as "30". A missing area instance or value is cached as an
					// empty string.
					weightStr = areaWeight.stripTrailingZeros().toPlainString();
				}
			}

			this.getView().getPageCache().put("areaWeightCache", weightStr);
			String areaScoreStr = "";
			if (genAreaIns != null) {
				BigDecimal areaScore = genAreaIns.getBigDecimal("areascore");
				if (areaScore != null) {
					areaScoreStr = areaScore.stripTrailingZeros().toPlainString();
				}
			}

			this.getView().getPageCache().put("areaScoreCache", areaScoreStr);
		}

	}

	/**
	 * New-record path. It copies header fields from the params and builds indicator rows, sets
	 * before-adjust values, appends and locks imported rows, derives soe or adjustval, fills blank
	 * soe when evaluation is not allowed, then runs calculateSSR. initBeforeAdjustVal must run
	 * before calculateAfterJustVal, because normal rows get soe = beforeadjust + adjustval.
	 */
	public void afterCreateNewData(EventObject e) {
		// Opens the binding phase for this view; afterBindData's finally block closes it with
		// false.
		ObjEvaluationUtils.cacheBindingData(this.getView(), true);

		FormShowParameter parameter = getView().getFormShowParameter();
		for (String initField : AREA_INIT_FIELDS) {
			Object fieldValue = parameter.getCustomParam(initField);
			if (fieldValue != null) {
				this.getModel().setValue(initField, fieldValue);
			}
		}

		// 根据考核关系流程配置档案id查询关系档案信息
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");

		// 查询配置档案信息
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);

		// initIndicatorEntry reads the header values and merge params, so the params must be
		// copied into the model first.
		initIndicatorEntry(parameter, conf);
		initBeforeAdjustVal(conf);
		addImportIndicators();
		notEditImpIndicators();
		calculateAfterJustVal(conf);
		// Runs after calculateAfterJustVal, so rows whose soe was derived there are not
		// overwritten with zero.
		updateNotAllowEvalSoeNull2Zero();

		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		BigDecimal taskWeight = APP_SERVICE.queryTaskWeight((Long) parameter.getCustomParam("flowrutask"));
		ObjEvaluationUtils.calculateSSR(this.getView(), taskWeight, false);

		// Marks that this page was created new; the flag is read back outside this class.
		this.getView().getPageCache().put("isFirstLoad", "true");
	}

	/**
	 * Only when evaluation is allowed, builds the score-limit tips and stores them as JSON under
	 * actEvalIndFieldTips. WEIGHT and AVG_WEIGHT give one range line. SUM gives one line per row
	 * from 0 to the indicator's indctrscore, such as "name : [0 ~ 20]". Any other calculation way
	 * gives an empty list.
	 */
	public void putTipsForSoe(DynamicObject conf) {
		boolean isAllowEval = conf.getBoolean("isalloweval");
		if (isAllowEval) {
			ActEvalIndFieldTipsDto actEvalIndFieldTipsDto = new ActEvalIndFieldTipsDto();
			actEvalIndFieldTipsDto.setTitle(
					ResManager.loadKDString("分数限制", "GenAreaEvaluationEdit_0", "opmc-epa-formplugin", new Object[0]));
			String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
			List<ActEvalIndFieldItemTipsDto> tipsList = new ArrayList<>(10);

			if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
					|| ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
				// When the form's score system is consistent with the area's, the form score
				// system supplies the range; otherwise the area's own score system, looked up by
				// id, is used.
				boolean consistentWithArea = ObjEvaluationUtils.isConsistentWithArea(this.getView(),
						ObjEvaluationUtils.getAreaScoreSystemId(conf));
				if (consistentWithArea) {
					// 查询指标分数系统
					DynamicObject scoreSystem = getScoreSystem();
					tipsList = getScoreTipsContent(scoreSystem);
				} else {
					AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
					DynamicObject areaScoreSystem = ACTIVITY_SERVICE
							.queryScoreSystemById(ObjEvaluationUtils.getAreaScoreSystemId(conf));
					tipsList = getScoreTipsContent(areaScoreSystem);
				}
			} else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = new ArrayList<>(10);
				for (DynamicObject dynamicObject : entryEntity) {
					// 指标分值
					BigDecimal indicatorScore = dynamicObject.getBigDecimal("indicator.indctrscore") == null
							? BigDecimal.ZERO
							: dynamicObject.getBigDecimal("indicator.indctrscore");
					String name = dynamicObject.getString("indicator.indctrname");

					// Both bounds go through the form's scale setting, so the tip shows scores in
					// the same format as the column.
					indicatorScore = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),
							indicatorScore);
					String maxStr = indicatorScore.toPlainString();
					BigDecimal zero = BigDecimal.ZERO;
					zero = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), zero);
					ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = new ActEvalIndFieldItemTipsDto(name,
							String.format("[%s ~ %s]", zero.toPlainString(), maxStr));
					actEvalIndFieldItemTipsDtos.add(actEvalIndFieldItemTipsDto);
				}

				tipsList = actEvalIndFieldItemTipsDtos;
			}

			actEvalIndFieldTipsDto.setActEvalIndFieldItemTipsList(tipsList);
			this.getView().getPageCache().put("actEvalIndFieldTips", JSON.toJSONString(actEvalIndFieldTipsDto));
			boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
			// With reverse adjustment on, the score comes from beforeadjust plus adjustval, so the
			// tip goes on adjustval (putTipsForAdjustVal) instead of soe. In interval mode it is
			// placed on soecombo, because soe is hidden there.
			if (!openReverse) {
				if (isIntervalAreaFromConf(conf)) {
					setFieldTips(actEvalIndFieldTipsDto, SOECOMBO);
				} else {
					setFieldTips(actEvalIndFieldTipsDto, "soe");
				}
			}

		}
	}

	/**
	 * 设置分录列的提示信息
	 *
	 * @param actEvalIndFieldTipsDto
	 * @param fieldKey
	 */
	private void setFieldTips(ActEvalIndFieldTipsDto actEvalIndFieldTipsDto, String fieldKey) {
		// A null DTO, or a DTO whose item list is null, sets no tip. Otherwise each item becomes a
		// line "name : value" in a hover tip on the column fieldKey.
		if (actEvalIndFieldTipsDto == null) {
			return;
		}

		// 下级分文案
		StringBuilder content = new StringBuilder();
		List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = actEvalIndFieldTipsDto.getActEvalIndFieldItemTipsList();
		if (actEvalIndFieldItemTipsDtos != null) {
			for (ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto : actEvalIndFieldItemTipsDtos) {
				String name = actEvalIndFieldItemTipsDto.getName();
				String value = actEvalIndFieldItemTipsDto.getValue();
				content.append(name).append(" : ").append(value).append("\n");
			}

			EntryGrid entryGrid = this.getControl("entryentity");

			Tips tips = new Tips();

			// The title depends on the column: score-limit text for soe and soecombo, score-range
			// text for adjustval, and no title for any other key.
			if (HRStringUtils.equals(fieldKey, "soe") || HRStringUtils.equals(fieldKey, SOECOMBO)) {
				tips.setTitle(new LocaleString(
						ResManager.loadKDString("分数限制", "GenAreaEvaluationEdit_0", "opmc-epa-formplugin", new Object[0])));

			} else if (HRStringUtils.equals(fieldKey, "adjustval")) {
				tips.setTitle(new LocaleString(ResManager.loadKDString("评分范围", "GenAreaEvaluationEdit_1",
						"opmc-epa-formplugin", new Object[0])));

			}

			tips.setTriggerType("hover");
			tips.setType("text");
			tips.setContent(new LocaleString(content.toString()));
			tips.setIconClassName("kdfont kdfont-guanlianxinxi");
			tips.setPlace("right");
			entryGrid.setColumnProperty(fieldKey, "tips", tips);
		}

	}

	/**
	 * Returns one line "[min ~ max]" for the whole score system, with null bounds read as zero and
	 * both bounds formatted by the form's scale setting. For example, min 0 and max 100 give "[0 ~
	 * 100]" before scaling.
	 */
	private List<ActEvalIndFieldItemTipsDto> getScoreTipsContent(DynamicObject scoreSystem) {
		// 下级分文案
		List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = new ArrayList<>(10);
		BigDecimal minScore = scoreSystem.getBigDecimal("minscore") == null ? BigDecimal.ZERO
				: scoreSystem.getBigDecimal("minscore");
		BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore") == null ? BigDecimal.ZERO
				: scoreSystem.getBigDecimal("maxscore");

		minScore = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), minScore);
		String minStr = minScore.toPlainString();

		maxScore = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), maxScore);
		String maxStr = maxScore.toPlainString();

		String msgTips = ResManager.loadKDString("所有指标评分范围", "GenAreaEvaluationEdit_2", "opmc-epa-formplugin",
				new Object[0]);

		ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = new ActEvalIndFieldItemTipsDto(msgTips,
				String.format("[%s ~ %s]", minStr, maxStr));
		actEvalIndFieldItemTipsDtos.add(actEvalIndFieldItemTipsDto);
		return actEvalIndFieldItemTipsDtos;
	}

	/**
	 * Opens the binding phase and pins the key columns before the data reaches the grid;
	 * afterBindData closes the binding phase in its finally block.
	 */
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		ObjEvaluationUtils.cacheBindingData(this.getView(), true);
		freezeEntryCol();

	}
	

	/**
	 * Pins the indicator name, weight, indicator score and before-adjust columns so they stay in
	 * view while the other columns scroll.
	 */
	private void freezeEntryCol() {
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		if (entryGrid != null) {
			entryGrid.setColumnProperty("indctrname", "isFixed", true);
			entryGrid.setColumnProperty("weight", "isFixed", true);
			entryGrid.setColumnProperty("indctrscore", "isFixed", true);
			entryGrid.setColumnProperty("beforeadjust", "isFixed", true);
		}
	}
	
	/**
	 * Only in interval mode. It hides soe, copies each row's soe into soecombo as a scaled string
	 * (an empty soe gives an empty combo), and stores the row's interval score items as JSON in
	 * soecomboitems.
	 */
	public void renderPrepareForSoeCombo(DynamicObject conf) {
		if (isIntervalAreaFromConf(conf)) {
			this.getView().setVisible(false, new String[] { "soe" });
			List<Long> scoreInterValIdList = new ArrayList<>(10);
			DynamicObject data = this.getView().getModel().getDataEntity(true);
			DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
			if (entryEntity != null) {
				for (DynamicObject entry : entryEntity) {
					if (entry != null) {
						long interValScoreId = entry.getLong("indicator.intervalscore.id");
						// Rows whose indicator has no interval score (id 0) are left out of the
						// query and receive no item list.
						if (interValScoreId != 0L) {
							scoreInterValIdList.add(interValScoreId);
						}
						// 调整SOE(EVAL干预后)
						BigDecimal soe = entry.getBigDecimal("soe");
						if (soe == null) {
							entry.set("soecombo", null);
						} else {
							BigDecimal scoreScale = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), soe);
							entry.set("soecombo", scoreScale.toPlainString());
						}

					}
					this.getView().updateView("entryentity");
				}

			}

			if (!scoreInterValIdList.isEmpty()) {

				ActEvalObjDetailApplicationService applicationService = new ActEvalObjDetailApplicationService();
				Map<Long, List<Map<String, Object>>> intervalScoreDataMap = applicationService
						.getIntervalScoreData(scoreInterValIdList) == null ? new HashMap<>(16)
								: applicationService.getIntervalScoreData(scoreInterValIdList);
				if (entryEntity != null) {
					for (DynamicObject entry : entryEntity) {
						if (entry != null) {

							long interValScoreId = entry.getLong("indicator.intervalscore.id");
							// An interval id that the service does not return gets an empty JSON
							// array, so handlePackageDataEvent builds no options for that row.
							List<Map<String, Object>> scoreItemList = intervalScoreDataMap.get(interValScoreId) == null
									? new ArrayList<>(10)
									: intervalScoreDataMap.get(interValScoreId);
							entry.set("soecomboitems", JSON.toJSONString(scoreItemList));
						}
					}
					this.getView().updateView("entryentity");
				}

			}

		}
	}

	/**
	 * 是否导入指标
	 *
	 * @param rowData
	 * @return boolean
	 */
	public boolean isImportIndicator(DynamicObject rowData) {
		// isimport can arrive as a Boolean or as a String. In string form only "1" counts as true,
		// and any other type counts as false.
		boolean result = false;
		if (rowData == null) {
			return result;
		}

		Object isImport = rowData.get("isimport");
		if (isImport instanceof Boolean) {
			result = (boolean) isImport;
		} else if (isImport instanceof String) {
			result = "1".equals(isImport) ? true : false;
		}
		return result;
	}
	
	/**
	 * When the grid packages a soecombo cell, supplies that row's option list. Each item's score
	 * is scaled and used as both caption and value. Imported rows and rows with blank item JSON
	 * get no list, and items without a score are skipped.
	 */
	private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
		Object ctl = packageDataEvent.getSource();
		if (ctl instanceof ComboEdit && SOECOMBO.equals(((ComboEdit) ctl).getKey())) {
			DynamicObject rowData = packageDataEvent.getRowData();
			if (rowData != null) {
				boolean importIndicator = this.isImportIndicator(rowData);
				if (!importIndicator) {
					String soeComboItems = rowData.getString("soecomboitems") == null ? ""
							: rowData.getString("soecomboitems");
					if (!HRStringUtils.isBlank(soeComboItems)) {
						List<Object> comboList = new ArrayList<Object>(10);
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> list = (List<Map<String, Object>>) JSON.parseObject(soeComboItems,
								List.class);
						if (list != null) {
							for (Map<String, Object> itemMap : list) {
								if (itemMap == null) {
									continue;
								}

								BigDecimal score = (BigDecimal) itemMap.get("score");
								if (score == null) {
									continue;
								}
								score = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), score);
								String catption = score.toPlainString();
								ComboItem comboItem = new ComboItem(new LocaleString(catption), score.toPlainString());
								comboList.add(comboItem);
							}
						}
						packageDataEvent.setComboList(comboList);
					}
				}
			}
		}

	}

	/**
	 * Main setup after binding; the order matters. Merged rows are added before previous-node
	 * values are carried and imported rows are added. Weight, score and before-adjust values must
	 * exist before calculateAfterJustVal derives soe or adjustval. calculateSSR runs after empty
	 * scores have been filled. Exceptions are logged and rethrown, and the finally block always
	 * closes the binding phase that beforeBindData opened.
	 */
	public void afterBindData(EventObject e) {
		try {
			super.afterBindData(e);
			IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
			// 设置soecombo是否动态加载数据
			clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp",
					new Object[] { SOECOMBO, "isDynamicOption", true });

			EntryGrid grid = this.getView().getControl("entryentity");
			grid.setColumnProperty("soecombo", "sort", false);
			grid.setColumnProperty("soecombo", "filter", false);
			this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");

			FormShowParameter parameter = getView().getFormShowParameter();
			// 从表单参数中获取考核关系流程配置档案id
			Long confId = (Long) parameter.getCustomParam("confid");
			// 通过id查询配置档案
			AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
			DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
			setConfigFieldInfo(conf);

			IFormView view = this.getView();
			String areaName = updateAndGetAreaName(conf);
			boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
			// Cached so that initAdjustCellColor(null) and updateEntrySoeScoreForImp can tell
			// whether reverse adjustment is on without reloading the config.
			this.getView().getPageCache().put("openReverseCache", String.valueOf(openReverse));
			ObjEvaluationUtils.cacheMustInputFieldInfo(view, conf, areaName, AreaRegEnum.NORM_INDCTR_AREA,
					openReverse);

			// minareascore comes from the form score system's minimum, maxareascore from the
			// area's areascore, and node and role weights from the bound flow node and role.
			getModel().setValue("minareascore", this.getScoreSystem().getBigDecimal("minscore"));
			DynamicObject areaDy = this.getModel().getDataEntity().getDynamicObject("area");
			if (areaDy != null) {
				getModel().setValue("maxareascore", areaDy.get("areascore"));
			}
			getModel().setValue("nodeweight", this.getModel().getDataEntity().get("flowrunode.nodeweight"));
			getModel().setValue("roleweight", this.getModel().getDataEntity().get("flowrurole.roleweight"));

			setInitEntryFields();

			OperationStatus status = parameter.getStatus();
			// In VIEW status the entry grid is disabled as a whole; otherwise it is editable,
			// apart from the row locks applied later.
			this.getView().setEnable(status == OperationStatus.VIEW ? Boolean.FALSE : Boolean.TRUE,
					new String[] { "entryentity" });

			// Merged rows must exist before doInitForMerge and the lock and tip steps below look
			// at the rows.
			addMergeIndicators();

			doInitForMerge(conf);

			Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
			ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);

			ObjEvaluationUtils.dealPreNodeCarryInfo(this.getView(), status, taskId, AreaRegEnum.NORM_INDCTR_AREA, conf);

			addImportIndicators();

			notEditImpIndicators();

			// weight and indctrscore are written as plain strings here; reCalculateIndScore parses
			// those strings back.
			this.changeWeightAndScore();

			this.initBeforeAdjustVal(conf);

			calculateAfterJustVal(conf);

			initAdjustCellColor(conf);

			Map<String, Object> map = new HashMap<String, Object>(16);
			map.put("columnResizeMode", "preset");

			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

			List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils
					.getPermFieldSetting(this.getView().getFormShowParameter());
			Map<Long, ContentFieldEntryEvaDto> filePermMap = EvaluteDrawEntryEntityUtils
					.change2PermMap(fieldEntryEvaDtos);

			DynamicObjectCollection confEntryEntity = conf.getDynamicObjectCollection("entryentity");
			String taskstatus = taskObj.getString("taskstatus");
			// Only for these two task status values, and only when the soe or evalscore field may
			// not be modified for this node, empty soe cells are filled. The loop stops at the
			// first config row for soe or evalscore.
			if (HRStringUtils.equalsIgnoreCase(taskstatus, "20") || HRStringUtils.equalsIgnoreCase(taskstatus, "30")) {

				for (DynamicObject fieldInfo : confEntryEntity) {
					String fieldKey = fieldInfo.getString("areafield.number");
					if (!"soe".equals(fieldKey) && !"evalscore".equals(fieldKey)) {
						continue;
					} else {
						long areaFieldId = fieldInfo.getLong("areafield.id");
						ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
						if (!(boolean) permFileDto.getFieldModifyItem()) {
							for (int i = 0; i < entryEntity.size(); i++) {
								DynamicObject dynamicObject = entryEntity.get(i);
								if (this.getModel().getValue("soe", i) == null) {
									BigDecimal minDecimal = getScoreSystem().getBigDecimal("minscore") == null
											? BigDecimal.ZERO
											: getScoreSystem().getBigDecimal("minscore");
									minDecimal = ((BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),
											minDecimal)) == null ? BigDecimal.ZERO
													: ((BigDecimal) ObjEvaluationUtils
															.setScaleTypeOfFormSetting(this.getView(), minDecimal));
									// The fill value is the larger of zero and the scaled minimum
									// score. For example, minimum 60 gives 60 and minimum -10
									// gives 0.
									this.getModel().setValue("soe", new BigDecimal("0").compareTo(minDecimal) <= 0
											? minDecimal
											: new BigDecimal("0"), i);

								}
							}

						}
						break;
					}
				}

			}

			// Applies the preset column resize mode built above.
			this.getView().updateControlMetadata("entryentity", map);

			BigDecimal taskWeight = APP_SERVICE.queryTaskWeight(taskId);
			ObjEvaluationUtils.calculateSSR(this.getView(), taskWeight, false);
			cacheSsrData();
			// The tips run after calculateSSR and after the soe defaults are filled, so per-row
			// limits reflect the final rows.
			putTipsForSoe(conf);
			putTipsForAdjustVal(conf);

			showSsrTips(conf);

			setNotEditRowOfCross();

			// Set only after rows, tips, colors and locks are in place; it marks the page load as
			// finished for code that reads this key.
			this.getView().getPageCache().put("page_load_finished_key", "true");

			boolean isrollbacked = (Boolean) taskObj.getBoolean("isrollbacked");
			// A rolled-back task that is opened for edit skips calculateScoreFirst and keeps its
			// stored scores.
			if (status == OperationStatus.ADDNEW || !isrollbacked) {
				// 计算分值(首节点或者驳回重新分配任务后)
				ObjEvaluationUtils.calculateScoreFirst(this.getView());
			}

			cacheIsAllImportIndicators(conf);

			this.getView().setVisible(Boolean.FALSE, new String[] { "expandvector" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "entryentity", "collapsevector" });

			Long nodeId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrunode");
			Map<String, Boolean> soeShowPerm = EvalOverallPermUtils.getSonPermMapByRunnode(conf, null, nodeId);
			// When the node has no evalscore permission entry, ssrap is shown by default.
			Boolean isShowSon = soeShowPerm.get("evalscore") == null ? true : soeShowPerm.get("evalscore");
			this.getView().setVisible(isShowSon, new String[] { "ssrap" });

			// Runs last so that soecombo mirrors the final soe values after every step above.
			renderPrepareForSoeCombo(conf);

		} catch (Exception execp) {
			LOGGER.error(execp.getMessage(), execp);
			throw execp;
		} finally {
			ObjEvaluationUtils.cacheBindingData(this.getView(), false);
		}

	}

	/**
	 * 跨阶段合并评估时初始化未保存过记录的指标
	 *
	 * @param conf
	 */
	private void doInitForMerge(DynamicObject conf) {
		// Only for cross-stage merges (see isCrossMerge). Gathers the indicator ids each merged
		// task lists for this area, drops those that already have a saved record for that task,
		// and fills the rest through initIndicatorEntryForMerge. For example, task A lists 1, 2
		// and 3 and a record exists for 2, so only 1 and 3 are filled.
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		// 跨阶段合处理
		if (this.isCrossMerge()) {
			String mergeTaskIndsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskInds");
			Map<Long, List<Long>> taskIndMap = new HashMap<>(16);

			if (HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
				Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
				if (mergeTaskInds != null) {
					// mergeTaskInds is keyed by task id, then by area instance id, with indicator
					// ids as values; only this area's list is taken from each task.
					Long areaId = (Long) this.getView().getFormShowParameter().getCustomParam("area");
					for (Map.Entry<Long, Map<Long, List<Long>>> entry : mergeTaskInds.entrySet()) {
						if (entry == null) {
							continue;
						}
						Long taskId = entry.getKey();
						Map<Long, List<Long>> areaIndMap = entry.getValue();
						if (taskId != null && areaIndMap != null && !areaIndMap.isEmpty()) {
							List<Long> indicatorList = areaIndMap.get(areaId);
							if (indicatorList != null && !indicatorList.isEmpty()) {
								List<Long> inds = taskIndMap.get(taskId) == null ? new ArrayList<>(10)
										: taskIndMap.get(taskId);
								inds.addAll(indicatorList);
								taskIndMap.put(taskId, inds);
							}
						}
					}
				}
			}

			Long areaId = (Long) this.getView().getFormShowParameter().getCustomParam("area");
			// Returns, per task, the indicator ids that already have a record for this area. Those
			// rows keep their saved values and are not filled again.
			Map<Long, List<Long>> hasTaskRecordMap = APP_SERVICE
					.queryEvalRecord(AreaRegEnum.NORM_INDCTR_AREA, areaId, taskIndMap);
			for (Map.Entry<Long, List<Long>> entry : taskIndMap.entrySet()) {
				if (entry == null) {
					continue;
				}
				// 任务id
				Long taskIdKey = entry.getKey();
				// 任务下指标集合
				List<Long> indList = entry.getValue();

				if (taskIdKey == null || indList == null || indList.isEmpty()) {
					continue;
				}

				if (hasTaskRecordMap != null) {
					// 剔除暂存当前区域以保存记录的指标(区域,阶段节点,职责节点,指标)
					List<Long> hasRecordIndList = hasTaskRecordMap.get(taskIdKey);
					if (hasRecordIndList != null) {
						indList.removeAll(hasRecordIndList);
					}
				}

				if (!indList.isEmpty()) {
					// 跨阶段, 不同指标任务：初始化
					this.initIndicatorEntryForMerge(conf, areaId, taskIdKey, indList);
				}
			}
		}
	}

	/**
	 * Only for new records opened with both merge params, stamps every row's ind* fields. With
	 * several tasks each row takes node, role, task and process from the task that lists its
	 * indicator under this area; with one task every row uses mergeTaskIds[0]. The other fields
	 * come from the form params.
	 */
	private void setInitEntryFields() {
		IFormView view = this.getView();
		IPageCache pageCache = this.getView().getPageCache();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
		String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergeTaskInds");
		Long areaInsId = (Long) formShowParameter.getCustomParam("area");

		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

		if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
			List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
			Map<Long, Map<String, Object>> taskMap = APP_SERVICE.queryTaskMap(mergeTaskIds);
			Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
			Map<Long, Long> indTaskMap = new HashMap<>(10);

			if (mergeTaskIds.size() > 1) {
				// mergeTaskCache makes save go through saveMergeGenAreaRecord and cancel the
				// normal save.
				pageCache.put("mergeTaskCache", "true");
			}

			// 指标和任务的对应关系
			for (int j = 0; j < mergeTaskIds.size(); j++) {
				Long taskItemId = mergeTaskIds.get(j);
				Map<Long, List<Long>> areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
				if (areaRegIndicaItemMap.containsKey(areaInsId)) {
					List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaInsId);
					for (Long indId : areaIndItemList) {
						indTaskMap.put(indId, taskItemId);
					}
				}
			}

			if (formShowParameter.getStatus() == OperationStatus.ADDNEW) {
				DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
				for (int i = 0; i < entryEntity.size(); i++) {
					Long indId = ((DynamicObject) entryEntity.get(i)).getLong("indicator.id");
					Long indTaskId;

					if (mergeTaskIds.size() > 1) {
						indTaskId = indTaskMap.get(indId);
					} else {
						indTaskId = mergeTaskIds.get(0);
					}
					Map<String, Object> taskInfoMap = taskMap.get(indTaskId);
					for (String initField : INDICATOR_INIT_FIELDS) {
						if (Arrays.asList(MERGE_IND_FIELDS).contains(initField)) {
							Object fieldValue = taskInfoMap.get(initField);
							if (fieldValue != null) {
								view.getModel().setValue("ind" + initField, fieldValue, i);
							}
						} else {
							Object fieldValue = formShowParameter.getCustomParam(initField);
							if (fieldValue != null) {
								view.getModel().setValue("ind" + initField, fieldValue, i);
							}
						}
					}

					// 设置创建人统一字段
					ObjEvaluationUtils.setCreateInfo(view, i);
				}
			}
		}
	}

	/**
	 * 锁定不可编辑的行
	 */
	private void setNotEditRowOfCross() {
		// 不可编辑行索引
		List<Integer> canNotEditIndexList = new ArrayList<>(10);
		// Collects the indices of rows whose iscanedit is false and locks them in one call. It
		// runs after load, after each adjustval edit and after a merged save.
		DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
		if (entryEntity != null) {
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				if (entry != null) {
					// 是否可编辑
					boolean crossCanEdit = entry.getBoolean("iscanedit");
					if (!crossCanEdit) {
						canNotEditIndexList.add(i);
					}
				}
			}

			if (!canNotEditIndexList.isEmpty()) {
				LOGGER.info("setNotEditRowOfCross canNotEditIndexList：{}", canNotEditIndexList.toString());
				int[] notEditIndexArr = new int[canNotEditIndexList.size()];
				for (int i = 0; i < canNotEditIndexList.size(); i++) {
					notEditIndexArr[i] = canNotEditIndexList.get(i);
				}
				EntryGrid grid = this.getControl("entryentity");
				grid.setRowLock(true, notEditIndexArr);
			}
		}
	}

	/**
	 * 缓存是否全是导入指标
	 *
	 * @param conf
	 */
	private void cacheIsAllImportIndicators(DynamicObject conf) {
		// 缓存全是导入指标
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		// Writes a flag only when this form sits two levels below the epa_actevalobj_eval_multi
		// view. The key is isAllImportIndicators_ plus the config id, and the check compares
		// counts: 3 rows and 3 import ids gives "true".
		List<Long> importIndicators = this.getImportIndicators();
		if (entryEntity != null && importIndicators != null) {
			// 多人目标一级向导
			IFormView parentViews = getView().getParentView().getParentView();
			String entityId = parentViews.getEntityId();
			if (HRStringUtils.equals(entityId, "epa_actevalobj_eval_multi")) {
				String confId = conf.getString("id");
				if (entryEntity.size() == importIndicators.size()) {
					parentViews.getPageCache().put("isAllImportIndicators_" + confId, "true");
				} else {
					parentViews.getPageCache().put("isAllImportIndicators_" + confId, "false");
				}
			}
		}
	}

	/**
	 * 不能编辑导入指标
	 */
	private void notEditImpIndicators() {
		// Locks and greys every row whose indicator id is in the import list, so imported scores
		// cannot be edited here. It then reapplies the adjustment colors, which fall back to
		// openReverseCache because no config is passed.
		EntryGrid grid = (EntryGrid) this.getControl("entryentity");
		List<Long> importIndicators = this.getImportIndicators();
		List<Integer> impRowIndexList = new ArrayList<>(10);

		if (importIndicators != null) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			if (entryEntity != null) {
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject dynamicObject = entryEntity.get(i);
					if (dynamicObject != null) {
						long indicatorId = dynamicObject.getLong("indicator.id");
						if (indicatorId != 0L && importIndicators.contains(indicatorId)) {
							impRowIndexList.add(i);
						}
					}
				}
			}
		}

		if (!impRowIndexList.isEmpty()) {
			LOGGER.info("notEditImpIndicators {}", impRowIndexList.toString());
			int[] rowsArr = new int[impRowIndexList.size()];
			for (int i = 0; i < impRowIndexList.size(); i++) {
				rowsArr[i] = impRowIndexList.get(i);
			}
			grid.setRowLock(true, rowsArr);
			grid.setRowBackcolor("#F5F5F5", rowsArr);
		}

		initAdjustCellColor(null);

	}

	/**
	 * 反向调节时计算调整值或调整后分数
	 *
	 * @param conf
	 */
	private void calculateAfterJustVal(DynamicObject conf) {
		// 反向调节
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		// Only with reverse adjustment. Imported rows keep their soe and get adjustval = soe −
		// beforeadjust, for example 75 − 80 = −5. Other rows get soe = beforeadjust + adjustval,
		// for example 80 + (−5) = 75. Nulls count as zero. calculateSSR then reruns on the new
		// scores.
		if (openReverse) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			if (entryEntity != null) {
				List<Long> importIndicators = this.getImportIndicators();
				for (DynamicObject entry : entryEntity) {
					long indicatorId = entry.getLong("indicator.id");
					if (indicatorId != 0L && importIndicators.contains(indicatorId)) {
						BigDecimal beforeAdjust = entry.getBigDecimal("beforeadjust") == null ? BigDecimal.ZERO
								: entry.getBigDecimal("beforeadjust");
						// 调整SOE(EVAL干预后)
						BigDecimal soe = entry.getBigDecimal("soe") == null ? BigDecimal.ZERO
								: entry.getBigDecimal("soe");
						entry.set("adjustval", soe.subtract(beforeAdjust));
					} else {
						BigDecimal beforeAdjust = entry.getBigDecimal("beforeadjust") == null ? BigDecimal.ZERO
								: entry.getBigDecimal("beforeadjust");
						// 调整值
						BigDecimal adjustVal = entry.getBigDecimal("adjustval") == null ? BigDecimal.ZERO
								: entry.getBigDecimal("adjustval");
						entry.set("soe", beforeAdjust.add(adjustVal));

					}
				}
				FormShowParameter parameter = this.getView().getFormShowParameter();
				ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
				BigDecimal taskWeight = APP_SERVICE.queryTaskWeight((Long) parameter.getCustomParam("flowrutask"));
				ObjEvaluationUtils.calculateSSR(this.getView(), taskWeight, false);
				this.getView().updateView("entryentity");
			}
		}

	}

	/**
	 * 设置调整值的评分范围提示
	 *
	 * @param conf
	 */
	private void putTipsForAdjustVal(DynamicObject conf) {
		// 反向调节
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		// Only with reverse adjustment, builds the allowed adjustment range. NORMAL gives one line
		// from the config's lowerscore and upperscore; CUSTOM gives one line per row from the
		// indicator's minevalscore and maxevalscore. The result is cached as JSON under
		// adjustScoreTips. Any other adjust type leaves the item list null, so setFieldTips adds
		// no column tip.
		if (openReverse) {
			ActEvalIndFieldTipsDto actEvalIndFieldTipsDto = new ActEvalIndFieldTipsDto();

			String titleTips = ResManager.loadKDString("评分范围", "GenAreaEvaluationEdit_1", "opmc-epa-formplugin",
					new Object[0]);

			actEvalIndFieldTipsDto.setTitle(titleTips);
			String adjustType = conf.getString("adjusttype") == null ? "" : conf.getString("adjusttype");
			if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
				BigDecimal upperScore = conf.getBigDecimal("upperscore") == null ? BigDecimal.ZERO
						: conf.getBigDecimal("upperscore");
				BigDecimal lowerScore = conf.getBigDecimal("lowerscore") == null ? BigDecimal.ZERO
						: conf.getBigDecimal("lowerscore");
				upperScore = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), upperScore);
				lowerScore = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), lowerScore);
				List<ActEvalIndFieldItemTipsDto> fieldItemTipsDtos = new ArrayList<>(10);

				String msgTips = ResManager.loadKDString("所有指标评分范围", "GenAreaEvaluationEdit_2", "opmc-epa-formplugin",
						new Object[0]);
				ActEvalIndFieldItemTipsDto itemTipsDto = new ActEvalIndFieldItemTipsDto(msgTips,
						String.format("[%s ~ %s]", lowerScore.toPlainString(), upperScore.toPlainString()));

				fieldItemTipsDtos.add(itemTipsDto);

				actEvalIndFieldTipsDto.setActEvalIndFieldItemTipsList(fieldItemTipsDtos);
			} else if (AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)) {
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = new ArrayList<>(10);
				for (DynamicObject dynamicObject : entryEntity) {
					// 最高评分
					BigDecimal maxEvalScore = dynamicObject.getBigDecimal("indicator.maxevalscore") == null
							? BigDecimal.ZERO
							: dynamicObject.getBigDecimal("indicator.maxevalscore");
					// 最低评分
					BigDecimal minEvalScore = dynamicObject.getBigDecimal("indicator.minevalscore") == null
							? BigDecimal.ZERO
							: dynamicObject.getBigDecimal("indicator.minevalscore");
					String name = dynamicObject.getString("indicator.indctrname");
					maxEvalScore = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),
							maxEvalScore);
					minEvalScore = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),
							minEvalScore);
					ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = new ActEvalIndFieldItemTipsDto(name,
							String.format("[%s ~ %s]", minEvalScore.toPlainString(), maxEvalScore.toPlainString()));
					actEvalIndFieldItemTipsDtos.add(actEvalIndFieldItemTipsDto);
				}

				actEvalIndFieldTipsDto.setActEvalIndFieldItemTipsList(actEvalIndFieldItemTipsDtos);
			}

			this.getView().getPageCache().put("adjustScoreTips", JSON.toJSONString(actEvalIndFieldTipsDto));

			setFieldTips(actEvalIndFieldTipsDto, "adjustval");
		}
	}

	/**
	 * 初始化调整前分数
	 *
	 * @param conf
	 */
	public void initBeforeAdjustVal(DynamicObject conf) {
		// 反向调节
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		// beforeadjust is the base that adjustval moves from. In the weight modes every row gets
		// the same maximum score: from the config's scoresystem when it is not consistent with the
		// area, otherwise from the form score system. For example, a maximum of 100 sets every row
		// to 100. In the other modes each row takes its indicator's indctrscore.
		if (openReverse) {
			String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
			if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
					|| ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
				// 权重
				long scoreSystemId = ObjEvaluationUtils.getAreaScoreSystemId(conf);
				boolean isConsistentWithArea = ObjEvaluationUtils.isConsistentWithArea(this.getView(), scoreSystemId);
				if (!isConsistentWithArea) {
					DynamicObject areaScoreSystem = conf.getDynamicObject("scoresystem");
					// When the scores are not consistent and the config has no scoresystem, the
					// rows keep whatever beforeadjust they already had.
					if (areaScoreSystem != null) {
						BigDecimal areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
						setBeforeAdjustVal(areaMaxScore);
					}

				} else {
					DynamicObject scoreSystem = getScoreSystem();
					BigDecimal formMaxScore = scoreSystem.getBigDecimal("maxscore");
					setBeforeAdjustVal(formMaxScore);
				}
			} else {
				// 使用指标分值作为调整前分数
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				if (entryEntity != null) {
					for (DynamicObject entry : entryEntity) {
						if (entry == null) {
							continue;
						}

						DynamicObject indicator = entry.getDynamicObject("indicator");
						if (indicator != null) {
							BigDecimal indctrScore = indicator.getBigDecimal("indctrscore") == null ? BigDecimal.ZERO
									: indicator.getBigDecimal("indctrscore");
							entry.set("beforeadjust", indctrScore);
						}
					}
					this.getView().updateView("entryentity");
				}
			}
		}
	}

	/**
	 * Writes one value into beforeadjust on every row, with null written as zero, then refreshes
	 * the grid.
	 */
	public void setBeforeAdjustVal(BigDecimal val) {
		if (val == null) {
			val = BigDecimal.ZERO;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (entryEntity != null) {
			for (DynamicObject dynamicObject : entryEntity) {
				if (dynamicObject == null) {
					continue;
				}
				dynamicObject.set("beforeadjust", val);

			}

			this.getView().updateView("entryentity");
		}
	}

	/**
	 * 将指标的权重和分值带入分录
	 */
	private void changeWeightAndScore() {
		// Copies weight and indctrscore from each row's indicator as plain strings without
		// trailing zeros, so 30.00 becomes "30" and null becomes "0". reCalculateIndScore parses
		// these strings again with new BigDecimal.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject dynamicObject : entryEntity) {
			if (dynamicObject == null) {
				continue;
			}
			DynamicObject indicator = dynamicObject.getDynamicObject("indicator");
			if (indicator != null) {
				BigDecimal weight = indicator.getBigDecimal("weight") == null ? BigDecimal.ZERO
						: indicator.getBigDecimal("weight");
				BigDecimal indctrScore = indicator.getBigDecimal("indctrscore") == null ? BigDecimal.ZERO
						: indicator.getBigDecimal("indctrscore");

				dynamicObject.set("weight", weight.stripTrailingZeros().toPlainString());
				dynamicObject.set("indctrscore", indctrScore.stripTrailingZeros().toPlainString());
			}
		}

		this.getView().updateView("entryentity");
	}

	/**
	 * Sets the title and its tip and pushes the score control settings for ssr and ssrec. The area
	 * score panels are shown only when evaluation is allowed.
	 */
	private void setConfigFieldInfo(DynamicObject conf) {
		String areaName = updateAndGetAreaName(conf);
		setTisForAreaTitle(conf, areaName);
		this.getView().updateControlMetadata("ssr", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));
		this.getView().updateControlMetadata("ssrec",
				DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));

		boolean isAllowEval = conf.getBoolean("isalloweval");
		this.getView().setVisible(isAllowEval, new String[] { "ssrap", "areascoreap", "noderoleap", "ssrecap" });

	}

	/**
	 * The ssr tip label is shown only in WEIGHT mode when the form score system differs from the
	 * area's. AVG_WEIGHT and SUM always hide it.
	 */
	public void showSsrTips(DynamicObject conf) {
		String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
		if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			// 权重
			long scoreSystemId = ObjEvaluationUtils.getAreaScoreSystemId(conf);
			boolean isConsistentWithArea = ObjEvaluationUtils.isConsistentWithArea(this.getView(), scoreSystemId);

			if (!isConsistentWithArea) {
				this.getView().setVisible(true, new String[] { "ssrtipslabellap" });
			} else {
				this.getView().setVisible(false, new String[] { "ssrtipslabellap" });
			}

		} else {
			this.getView().setVisible(false, new String[] { "ssrtipslabellap" });
		}

	}

	/**
	 * Builds the title's hover tip from the config description and then, in WEIGHT mode with an
	 * inconsistent score system, the area score system name on a new line. With neither part, no
	 * tip is added. The area name is cached under genAreaTitleCacheKey whether or not a tip is
	 * shown.
	 */
	public void setTisForAreaTitle(DynamicObject conf, String areaName) {
		boolean isShowTips = false;
		StringBuilder tipsBuilder = new StringBuilder();
		String description = conf.getString("description");
		if (!HRStringUtils.isBlank(description)) {
			isShowTips = true;
			String descTit = ResManager.loadKDString("描述：", "GenAreaEvaluationEdit_3", "opmc-epa-formplugin",
					new Object[0]);
			tipsBuilder.append(descTit).append(description);
		}

		this.getView().getPageCache().put("genAreaTitleCacheKey", areaName);
		String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
		if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			// 权重
			long scoreSystemId = ObjEvaluationUtils.getAreaScoreSystemId(conf);
			boolean isConsistentWithArea = ObjEvaluationUtils.isConsistentWithArea(this.getView(), scoreSystemId);

			if (!isConsistentWithArea) {
				String scoreSystemName = conf.getString("scoresystem.name");
				if (!HRStringUtils.isBlank(scoreSystemName)) {

					isShowTips = true;
					String descTit = ResManager.loadKDString("区域分制：", "GenAreaEvaluationEdit_4",
							"opmc-epa-formplugin", new Object[0]);
					if (tipsBuilder != null && !HRStringUtils.isBlank(tipsBuilder.toString())) {
						tipsBuilder.append("\n");
					}

					tipsBuilder.append(descTit).append(scoreSystemName);
				}
			}
		}

		if (isShowTips) {
			Tips tips = new Tips();
			tips.setTriggerType("hover");
			tips.setType("text");
			tips.setIconClassName("kdfont kdfont-guanlianxinxi");
			tips.setContent(new LocaleString(tipsBuilder.toString()));
			tips.setPlace("right");
			Label titleLable = (Label) this.getView().getControl(AREATITLE);
			titleLable.addTips(tips);
		}

	}

	/**
	 * The title is areacustname plus, outside cross evaluation, a suffix. In WEIGHT mode with
	 * weightDisplay "display" the suffix is the area weight as a percent, so 30.00 gives
	 * "name(30%)". In SUM mode it is the area score, so 100 gives "name(100)". The text is set on
	 * the label and returned for cacheMustInputFieldInfo.
	 */
	public String updateAndGetAreaName(DynamicObject conf) {
		Label titleLable = this.getView().getControl(AREATITLE);

		// 区域自定义名称
		String areaCustName = conf.getString("areacustname");

		StringBuilder areaNameBuilder = new StringBuilder();
		areaNameBuilder.append(areaCustName);

		if (!this.isCrossEval()) {
			String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
			String weightDisplay = (String) this.getView().getFormShowParameter().getCustomParam("weightDisplay");

			if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) && "display".equals(weightDisplay)) {
				DynamicObject genAreaIns = ObjEvaluationUtils.getObjGenAreaIns(this.getView());
				if (genAreaIns != null) {
					BigDecimal areaWeight = genAreaIns.getBigDecimal("areaweight");
					if (areaWeight != null) {
						String plainString = areaWeight.stripTrailingZeros().toPlainString();
						areaNameBuilder.append('(').append(plainString).append('%').append(')');
					}
				}

			} else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
				DynamicObject genAreaIns = ObjEvaluationUtils.getObjGenAreaIns(this.getView());
				if (genAreaIns != null) {
					BigDecimal areascore = genAreaIns.getBigDecimal("areascore");
					if (areascore != null) {
						String plainString = areascore.stripTrailingZeros().toPlainString();
						areaNameBuilder.append('(').append(plainString).append(')');
					}
				}

			}
		}

		String areaName = areaNameBuilder.toString();

		titleLable.setText(areaName);

		return areaName;
	}

	/**
	 * Routes single-field edits. soe edits are synced and validated before scores are
	 * recalculated; soecombo edits are parsed into soe; qualityres is checked; ssr is cached;
	 * adjustval edits recompute soe. Only the first entry of the change set is read.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		switch (name) {
		case "soe":
			this.doSoeChangeEvent(changeData);
			notEditImpIndicators();

			break;
		case SOECOMBO:
			String soeComboVal = (String) changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			if (soeComboVal == null || HRStringUtils.isBlank(soeComboVal)) {
				// An empty combo choice clears soe; any other choice is parsed as a decimal. This
				// write is not wrapped in beginInit/endInit, unlike the adjustment path.
				this.getModel().setValue("soe", null, rowIndex);
			} else {
				this.getModel().setValue("soe", new BigDecimal(soeComboVal), rowIndex);

			}
			break;
		case "qualityres":
			NumberValidateUtils.opValidateEntryQualityRes(this.getView(), changeData);
			break;
		case "ssr":
			this.cacheSsrData();
			break;
		case "adjustval":
			this.doAdjustValChangeEvent(changeData);
			notEditImpIndicators();
			setNotEditRowOfCross();
			break;
		default:
			break;
		}
	}

	/**
	 * 反向调节时设置分数单元格颜色
	 *
	 * @param conf
	 */
	private void initAdjustCellColor(DynamicObject conf) {
		// When a config is given, its own openReverse flag decides. When conf is null, the
		// openReverseCache value from afterBindData decides, and only "true" turns coloring on.
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		if (conf == null) {
			String openReverseStr = this.getView().getPageCache().get("openReverseCache");
			if ("true".equals(openReverseStr)) {
				openReverse = true;
			}
		}

		if (openReverse) {
			this.getView().getPageCache().put("openReverseCache", String.valueOf(openReverse));

			EntryGrid grid = this.getControl("entryentity");
			List<CellStyle> cellStyles = new ArrayList<>(10);
			DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
			if (entity != null) {
				for (int i = 0; i < entity.size(); i++) {
					DynamicObject rowObj = entity.get(i);
					if (rowObj != null) {
						BigDecimal beforeAdjust = rowObj.getBigDecimal("beforeadjust") == null ? BigDecimal.ZERO
								: rowObj.getBigDecimal("beforeadjust");
						BigDecimal soe = rowObj.getBigDecimal("soe") == null ? BigDecimal.ZERO
								: rowObj.getBigDecimal("soe");
						// Every row gets a style. A row whose soe equals beforeadjust gets a style
						// with no foreground color, which overrides any earlier color on that
						// cell.
						cellStyles.add(adjustCellStyle(i, beforeAdjust, soe));
					}
				}

				if (!cellStyles.isEmpty()) {
					grid.setCellStyle(cellStyles);
				}
			}
		}
	}

	/**
	 * 调整后分数低于调整前显示红色，高于调整前显示绿色
	 *
	 * @param rowIndex
	 * @param beforeAdjust
	 * @param soe
	 * @return CellStyle
	 */
	private CellStyle adjustCellStyle(int rowIndex, BigDecimal beforeAdjust, BigDecimal soe) {
		// Compares the adjusted score with the base. For example, base 80 and soe 75 use the first
		// color, base 80 and soe 85 use the second, and equal values set no color.
		beforeAdjust = beforeAdjust == null ? BigDecimal.ZERO : beforeAdjust;
		soe = soe == null ? BigDecimal.ZERO : soe;
		CellStyle cellStyle = new CellStyle();
		cellStyle.setFieldKey("soe");
		cellStyle.setRow(rowIndex);
		if (beforeAdjust.compareTo(soe) > 0) {
			cellStyle.setForeColor("#D80C1E");
		} else if (beforeAdjust.compareTo(soe) < 0) {
			cellStyle.setForeColor("#19994D");
		}
		return cellStyle;
	}

	/**
	 * soe is recomputed here only when validation passes. On failure, validDateAdjustVal has
	 * already reset adjustval and recomputed the row.
	 */
	private void doAdjustValChangeEvent(ChangeData changeData) {
		// 校验调整值
		boolean pass = this.validDateAdjustVal(changeData);
		if (pass) {
			BigDecimal adjustVal = (BigDecimal) changeData.getNewValue();
			BigDecimal beforeAdjustVal = (BigDecimal) this.getView().getModel().getValue("beforeadjust",
					changeData.getRowIndex());
			this.setAfterAdjustValAndSetCellStyle(beforeAdjustVal, adjustVal, changeData.getRowIndex());
		}

	}

	/**
	 * 设置调整后分数并重新计算分值
	 *
	 * @param beforeAdjustVal
	 * @param adjustVal
	 * @param rowIndex
	 */
	public void setAfterAdjustValAndSetCellStyle(BigDecimal beforeAdjustVal, BigDecimal adjustVal, int rowIndex) {
		// soe = beforeadjust + adjustval with nulls read as zero, for example 80 + (−5) = 75. The
		// soe write is wrapped in beginInit/endInit, and the score recalculation is then done
		// explicitly below.
		if (adjustVal == null) {
			adjustVal = BigDecimal.ZERO;
		}
		if (beforeAdjustVal == null) {
			beforeAdjustVal = BigDecimal.ZERO;
		}
		BigDecimal newSoe = beforeAdjustVal.add(adjustVal);
		this.getModel().beginInit();
		this.getView().getModel().setValue("soe", newSoe, rowIndex);
		this.getModel().endInit();
		this.getView().updateView("entryentity", rowIndex);

		try {
			// The epa app cache flag, keyed through getCalculateKey by the parent page id, is set
			// to true before recalculating. The catch block sets it back to false when anything
			// fails.
			String parentPageId = this.getView().getParentView().getPageId();
			IHRAppCache epaCache = HRAppCache.get("epa");
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "true");

			// 重新计算分值(自己的和一级的)
			Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
			ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			if (this.isCrossEval()) {
				BigDecimal taskWeight = APP_SERVICE.queryTaskWeight(taskId);
				ObjEvaluationUtils.calculateSSR(this.getView(), taskWeight, false);

				epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
			} else {
				BigDecimal taskWeight = APP_SERVICE.queryTaskWeight(taskId);
				ObjEvaluationUtils.calculateSSR(this.getView(), taskWeight, true);
			}
		} catch (Exception ee) {
			LOGGER.error(ee.getMessage(), ee);

			String parentPageId = this.getView().getParentView().getPageId();
			IHRAppCache epaCache = HRAppCache.get("epa");
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
		}

		List<CellStyle> cellStyles = new ArrayList<>(10);
		// Recolors only the edited row, comparing the new soe with its base.
		CellStyle cellStyle = adjustCellStyle(rowIndex, beforeAdjustVal, newSoe);
		cellStyles.add(cellStyle);
		EntryGrid grid = this.getControl("entryentity");
		grid.setCellStyle(cellStyles);
	}

	/**
	 * Order matters: first soecombo is synced, then the epa calculate flag is raised, the value is
	 * validated and, if it passes, calculateSSR runs, and finally the flag is lowered. Failures
	 * are logged and swallowed, and the flag is still reset to false.
	 */
	private void doSoeChangeEvent(ChangeData changeData) {
		try {
			String parentPageId = this.getView().getParentView().getPageId();
			IHRAppCache epaCache = HRAppCache.get("epa");
			int rowIndex = changeData.getRowIndex();
			BigDecimal newValue = (BigDecimal) changeData.getNewValue();
			this.syncSoe2Combo(newValue, rowIndex);

			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "true");

			boolean pass = this.validDateSoeRange(changeData);
			if (pass) {
				Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
				if (this.isCrossEval()) {
					BigDecimal taskWeight = ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId);
					ObjEvaluationUtils.calculateSSR(this.getView(), taskWeight, false);
				} else {
					BigDecimal taskWeight = ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId);
					ObjEvaluationUtils.calculateSSR(this.getView(), taskWeight, true);

				}
			}
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
		} catch (Exception exce) {
			LOGGER.error(exce.getMessage(), exce);

			String parentPageId = this.getView().getParentView().getPageId();
			IHRAppCache epaCache = HRAppCache.get("epa");
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
		}

	}

	/**
	 * Caches the current ssr (null as 0) as plain text under two keys. It runs after load and on
	 * every ssr change.
	 */
	private void cacheSsrData() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		BigDecimal ssr = dataEntity.getBigDecimal("ssr");
		ssr = ssr == null ? BigDecimal.ZERO : ssr;
		this.getView().getPageCache().put("SSR_SCORE_AFTERBING", ssr.toPlainString());
		this.getView().getPageCache().put("ssrCacheValue", ssr.toPlainString());
	}
	
	/**
	 * 是否校验分数(扩展点)
	 *
	 * @param view
	 * @return boolean
	 */
	public boolean isValidateScore(IFormView view) {
		// The default IsValidateScoreServiceImpl is wrapped in an HR plugin proxy for the named
		// extension point. The first Boolean returned decides, and an empty or null result list
		// keeps validation on.
		IsValidateScoreService isValidateScoreService = new IsValidateScoreServiceImpl();
		HRPluginProxy<IsValidateScoreService> proxy = HRPlugInProxyFactory.create(isValidateScoreService,
				IsValidateScoreService.class,
				"kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IsValidateScoreService#isValidateScore",
				(PluginFilter) null);
		List<Boolean> booleans = proxy.callReplaceIfPresent(service -> service.isValidateScore(view));
		if (booleans != null && booleans.size() > 0) {
			return booleans.get(0);
		}
		return true;
	}


	/**
	 * If the extension point turns validation off, any adjustment passes. Otherwise an empty value
	 * or one outside the range shows the scaled range, resets adjustval to the range default,
	 * recomputes soe and returns false. A missing config or any other adjust type passes.
	 */
	public boolean validDateAdjustVal(ChangeData changeData) {
		// 校验评分范围并重新设置值
		if (!this.isValidateScore(this.getView())) {
			return true;
		}
		BigDecimal newScore = (BigDecimal) changeData.getNewValue();

		Long confId = this.getView().getFormShowParameter().getCustomParam("confid") == null ? 0L
				: (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		// 查询配置档案信息
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);

		if (conf != null) {
			String adjustType = conf.getString("adjusttype") == null ? "" : conf.getString("adjusttype");

			// NORMAL checks against the config's lowerscore and upperscore, nulls as zero. For
			// example, with range −5..5 an input of 8 fails and adjustval is reset to 0.
			if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
				BigDecimal lowerScore = conf.getBigDecimal("lowerscore") == null ? BigDecimal.ZERO
						: conf.getBigDecimal("lowerscore");
				BigDecimal upperScore = conf.getBigDecimal("upperscore") == null ? BigDecimal.ZERO
						: conf.getBigDecimal("upperscore");

				if (newScore == null || newScore.compareTo(lowerScore) < 0 || newScore.compareTo(upperScore) > 0) {
					lowerScore = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), lowerScore);
					upperScore = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), upperScore);
					/**
					 * 评分范围：{0}~{1}。
					 */
					this.getView()
							.showTipNotification(ResManager.loadKDString("评分范围：{0}~{1}。", "GenAreaEvaluationEdit_5",
									"opmc-epa-formplugin",
									new Object[] { lowerScore.toPlainString(), upperScore.toPlainString() }));
					DynamicObject entryRowEntity = this.getView().getModel().getEntryRowEntity("entryentity",
							changeData.getRowIndex());
					DynamicObject indicator = entryRowEntity.getDynamicObject("indicator");

					BigDecimal initAdjustVal = this.getInitAdjustVal(conf, indicator);
					this.getModel().beginInit();
					this.getView().getModel().setValue("adjustval", initAdjustVal, changeData.getRowIndex());
					this.getModel().endInit();
					BigDecimal beforeAdjustVal = (BigDecimal) this.getView().getModel().getValue("beforeadjust",
							changeData.getRowIndex());
					this.setAfterAdjustValAndSetCellStyle(beforeAdjustVal, initAdjustVal, changeData.getRowIndex());
					return false;
				}
			} else if (AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)) {
				DynamicObject entryRowEntity = this.getView().getModel().getEntryRowEntity("entryentity",
						changeData.getRowIndex());
				// 最高评分
				BigDecimal maxevalScore = entryRowEntity.getBigDecimal("indicator.maxevalscore") == null
						? BigDecimal.ZERO
						: entryRowEntity.getBigDecimal("indicator.maxevalscore");
				// 最低评分
				BigDecimal minevalScore = entryRowEntity.getBigDecimal("indicator.minevalscore") == null
						? BigDecimal.ZERO
						: entryRowEntity.getBigDecimal("indicator.minevalscore");

				if (newScore == null || newScore.compareTo(minevalScore) < 0 || newScore.compareTo(maxevalScore) > 0) {
					minevalScore = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),
							minevalScore);
					maxevalScore = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),
							maxevalScore);
					/**
					 * 评分范围：{0}~{1}。
					 */
					this.getView().showTipNotification(
							ResManager.loadKDString("评分范围：{0}~{1}。", "GenAreaEvaluationEdit_5", "opmc-epa-formplugin",
									new Object[] { minevalScore.toPlainString(), maxevalScore.toPlainString() }));
					DynamicObject indicator = entryRowEntity.getDynamicObject("indicator");

					BigDecimal initAdjustVal = this.getInitAdjustVal(conf, indicator);
					this.getModel().beginInit();
					this.getView().getModel().setValue("adjustval", initAdjustVal, changeData.getRowIndex());
					this.getModel().endInit();
					BigDecimal beforeAdjustVal = (BigDecimal) this.getView().getModel().getValue("beforeadjust",
							changeData.getRowIndex());
					this.setAfterAdjustValAndSetCellStyle(beforeAdjustVal, initAdjustVal, changeData.getRowIndex());
					return false;
				}

			}
		}

		return true;
	}

	/**
	 * 范围包含0时调整值默认为0，否则取上限
	 *
	 * @param lowerScore
	 * @param upperScore
	 * @return BigDecimal
	 */
	public BigDecimal getInitAdjustVal(BigDecimal lowerScore, BigDecimal upperScore) {
		// Nulls are read as zero. Worked cases: −5..5 gives 0, 2..8 gives 8, −8..−2 gives −2, and
		// null..null gives 0.
		if (lowerScore == null) {
			lowerScore = BigDecimal.ZERO;
		}
		if (upperScore == null) {
			upperScore = BigDecimal.ZERO;
		}

		if (BigDecimal.ZERO.compareTo(lowerScore) >= 0 && upperScore.compareTo(BigDecimal.ZERO) >= 0) {
			return BigDecimal.ZERO;
		} else {
			return upperScore;
		}
	}

	/**
	 * 是否开启超限
	 *
	 * @return boolean
	 */
	private boolean isTurnOnOverLimit() {
		// True only when the evasumlimit param equals APPOINT_SUM_LIMIT; in that case
		// getDefaultSoe offers no default score.
		String evasumlimit = (String) this.getView().getFormShowParameter().getCustomParam("evasumlimit");
		if (EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(evasumlimit)) {
			return true;
		}
		return false;
	}

	/**
	 * Queries the config on each call, but once cachekey_evalmode is set isIntervalAreaFromConf
	 * answers from the page cache and ignores the config.
	 */
	public boolean isIntervalArea() {
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		// 查询配置档案信息
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
		return isIntervalAreaFromConf(conf);
	}

	/**
	 * Interval mode means the config's evalmode equals "20". The answer is cached for the life of
	 * the page. A null config with nothing cached returns false and caches nothing.
	 */
	public boolean isIntervalAreaFromConf(DynamicObject conf) {
		String cacheEvalMode = this.getPageCache().get("cachekey_evalmode");
		if (!HRStringUtils.isBlank(cacheEvalMode)) {
			return "true".equals(cacheEvalMode);
		}
		boolean isOpen = false;
		if (conf != null) {
			String evalMode = conf.getString("evalmode");
			if ("20".equals(evalMode)) {
				isOpen = true;
				this.getPageCache().put("cachekey_evalmode", "true");
			} else {
				isOpen = false;
				this.getPageCache().put("cachekey_evalmode", "false");

			}
		}
		return isOpen;
	}

	/**
	 * Outside interval mode nothing happens. Inside it, soe is scaled with the same form setting
	 * used for the combo items, so the string matches an option value; an empty soe clears the
	 * combo.
	 */
	public void syncSoe2Combo(BigDecimal soe, int rowIndex) {
		if (this.isIntervalArea()) {
			if (soe == null) {
				this.getModel().setValue(SOECOMBO, null, rowIndex);
			} else {

				BigDecimal bigDecimal = (BigDecimal) ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), soe);
				this.getModel().setValue(SOECOMBO, bigDecimal.toPlainString(), rowIndex);

			}
		}
	}

	/**
	 * With reverse adjustment, soe is derived from beforeadjust, so no range check is made. In the
	 * weight modes, an empty input is first set to the low-limit score and then checked against
	 * the chosen score system. SUM allows 0 up to the indicator's indctrscore.
	 */
	public boolean validDateSoeRange(ChangeData changeData) {
		// 根据考核关系流程配置档案id查询关系档案信息
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		// 查询配置档案信息
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
		BigDecimal newScore = (BigDecimal) changeData.getNewValue();

		// 是否开启反向调节
		if (ObjEvaluationUtils.isOpenAdjustScore(conf)) {
			return true;
		}

		boolean isValid = false;
		String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
		if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
				|| ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {

			// 主体和区域分数系统一致
			boolean isConsistentWithArea = ObjEvaluationUtils.isConsistentWithArea(this.getView(),
					ObjEvaluationUtils.getAreaScoreSystemId(conf));

			int rowIndex = changeData.getRowIndex();
			BigDecimal newValue = (BigDecimal) changeData.getNewValue();
			BigDecimal defaultSoe = null;
			// setValue on soe here starts a nested change. The outer check then sees a null
			// newScore, which isScoreValid accepts.
			if (newValue == null) {
				defaultSoe = this.getLowLimitSoe(conf, isConsistentWithArea);
				this.getModel().setValue("soe", (defaultSoe == null ? BigDecimal.ZERO : defaultSoe), rowIndex);
			}

			if (isConsistentWithArea) {
				// 查询指标分数系统
				isValid = this.checkScoreIsInScoreSystem(newScore, this.getScoreSystem());
				this.resetSoeData(conf, changeData, isValid);
			} else {
				DynamicObject areaScoreSystem = ACTIVITY_SERVICE
						.queryScoreSystemById(ObjEvaluationUtils.getAreaScoreSystemId(conf));
				isValid = this.checkScoreIsInScoreSystem(newScore, areaScoreSystem);
				this.resetSoeData(conf, changeData, isValid);

			}
		} else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
			DynamicObject entryRowEntity = this.getView().getModel().getEntryRowEntity("entryentity",
					changeData.getRowIndex());
			BigDecimal indicatorScore = entryRowEntity.getBigDecimal("indicator.indctrscore") == null ? BigDecimal.ZERO
					: entryRowEntity.getBigDecimal("indicator.indctrscore");

			// For example, indctrscore 20 and an input of 25 fail. resetSoeData then writes
			// getDefaultSoe, which is null in SUM mode, so the cell is cleared.
			isValid = this.isScoreValid(newScore, BigDecimal.ZERO, indicatorScore);
			this.resetSoeData(conf, changeData, isValid);

		}

		return isValid;
	}

	/**
	 * 分数无效时重置为默认分数
	 *
	 * @param conf
	 * @param changeData
	 * @param isValid
	 */
	public void resetSoeData(DynamicObject conf, ChangeData changeData, boolean isValid) {
		// 设置成下限分数
		if (!isValid) {
			// Only an invalid score is replaced. The replacement is getDefaultSoe, which can be
			// null and then clears the cell.
			BigDecimal defaultSoe = this.getDefaultSoe(conf);
			this.getView().getModel().setValue("soe", defaultSoe, changeData.getRowIndex());
		}
	}

	/**
	 * 校验分数是否在范围内
	 *
	 * @param newValue
	 * @param minScore
	 * @param maxScore
	 * @return boolean
	 */
	public boolean isScoreValid(BigDecimal newValue, BigDecimal minScore, BigDecimal maxScore) {
		// 关闭校验不需要
		if (!this.isValidateScore(this.getView())) {
			// When the extension point turns validation off, every value passes.
			return true;
		}

		// An empty score is accepted; callers fill it on their own.
		if (newValue == null) {
			return true;
		}
		boolean isValid = true;
		// Both bounds are inclusive. With min 0 and max 100, 100 passes and 100.5 fails, and the
		// tip shows the bounds without scaling.
		if (newValue.compareTo(maxScore) > 0 || newValue.compareTo(minScore) < 0) {
			isValid = false;
			this.getView()
					.showTipNotification(ResManager.loadKDString("评分范围：{0}~{1}。", "GenAreaEvaluationEdit_5",
							"opmc-epa-formplugin", new Object[] { minScore, maxScore }));
		}
		return isValid;
	}

	/**
	 * 校验分数是否在分数系统范围内
	 *
	 * @param newValue
	 * @param formScoreSystem
	 * @return boolean
	 */
	public boolean checkScoreIsInScoreSystem(BigDecimal newValue, DynamicObject formScoreSystem) {
		// A missing score system accepts every value. Null bounds are read as zero, so a system
		// with only maxscore 100 allows 0..100.
		if (formScoreSystem != null) {
			BigDecimal minScore = formScoreSystem.getBigDecimal("minscore") == null ? BigDecimal.ZERO
					: formScoreSystem.getBigDecimal("minscore");
			BigDecimal maxScore = formScoreSystem.getBigDecimal("maxscore") == null ? BigDecimal.ZERO
					: formScoreSystem.getBigDecimal("maxscore");

			return this.isScoreValid(newValue, minScore, maxScore);

		}

		return true;
	}

	/**
	 * save prepares the rows: imported scores are refreshed and imported rows removed, then empty
	 * values are filled. A merged save is then done through the service and the platform save is
	 * cancelled; otherwise rows are marked modified in EDIT status. recalculate spreads a total
	 * score over the rows.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		switch (operateKey) {
		case "save":
			// 返回前保存
			String backenSave = (String) source.getOption().getVariableValue("BACKEN_SAVE", "false");

			// BACKEN_SAVE is an option on the operation. When it is "true", the area score is
			// recalculated once more before the rows are changed.
			if ("true".equals(backenSave)) {
				Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
				BigDecimal taskWeight = ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId);
				// 重新计算一次分值
				ObjEvaluationUtils.repeatCaluateSsr(this.getView(), taskWeight);

			}
			List<Long> genImportIndicators = this.getGenImportIndicators();
			// Imported rows get their current iecs and the score is recalculated while they are
			// still present; the loop below then deletes them, so they are never saved with this
			// record.
			this.updateEntrySoeScoreForImp(genImportIndicators);

			DynamicObjectCollection recordEntry = this.getModel().getEntryEntity("entryentity");

			// 需要删除的记录行
			List<Integer> notSaveEntryRowList = new ArrayList<>(10);
			// 当前时间
			Date curDate = new Date();
			if (recordEntry != null) {
				for (int i = 0; i < recordEntry.size(); i++) {
					DynamicObject dynamicObject = recordEntry.get(i);
					if (dynamicObject != null && dynamicObject.getLong("indicator.id") != 0L) {
						// 更新指标最后修改时间
						dynamicObject.set("indmodifytime", curDate);
						long indCatorId = dynamicObject.getLong("indicator.id");
						if (genImportIndicators.contains(indCatorId) && indCatorId != 0L) {
							notSaveEntryRowList.add(i);
						}
					}
				}

				if (!notSaveEntryRowList.isEmpty()) {
					int[] notDelArr = new int[notSaveEntryRowList.size()];
					for (int i = 0; i < notSaveEntryRowList.size(); i++) {
						notDelArr[i] = notSaveEntryRowList.get(i);
					}
					this.getModel().deleteEntryRows("entryentity", notDelArr);
				}
			}

			this.soeOrAdjustValNull2Zero();
			this.updateNotAllowEvalSoeNull2Zero();
			String mergeTaskCache = this.getView().getPageCache().get("mergeTaskCache");
			// Any non-empty mergeTaskCache cancels the platform save, even when the merge params
			// are missing and nothing is written.
			if (!HRStringUtils.isEmpty(mergeTaskCache)) {
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				final DynamicObject genAreaRecordObj = this.getModel().getDataEntity(true);
				String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
				String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergeTaskInds");
				if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
					List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
					Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);

					// 分值计算方式
					String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
					APP_SERVICE.saveMergeGenAreaRecord(genAreaRecordObj, scoreCalcWay);
					this.getView().updateView("entryentity");

					Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
					// 查询配置档案信息
					DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);

					this.initAdjustCellColor(conf);

					this.setNotEditRowOfCross();

					IFormView parentView = this.getView().getParentView();
					parentView.sendFormAction(this.getView());
				}

				args.setCancel(true);
				return;
			}
			
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			// In EDIT status the header and every row get all dirty and business-change flag bits
			// set and a fresh indmodifytime, so the save treats every row as changed.
			if (OperationStatus.EDIT == status) {
				long max = 0x7fffffff;
				DynamicObject dataEntity = getModel().getDataEntity(true);
				dataEntity.getDataEntityState().setDirtyFlags(new long[] {max});
				dataEntity.getDataEntityState().setBizChangeFlags(new long[] {max});
				DynamicObjectCollection dataColls = dataEntity.getDynamicObjectCollection("entryentity");
				Date currDate = new Date();
				for (int i = 0; i < dataColls.size(); i++) {
					DynamicObject dynamicObject = (DynamicObject) dataColls.get(i);
					dynamicObject.set("indmodifytime", currDate);
					dynamicObject.getDataEntityState().setDirtyFlags(new long[] {max});
					dynamicObject.getDataEntityState().setBizChangeFlags(new long[] {max});
				}
			}

			break;
		case "recalculate":
			this.reCalculateIndScore(source);
			break;
		default:
			break;
		}

	}

	/**
	 * 用导入指标的分数更新分录
	 *
	 * @param genImportIndicators
	 */
	private void updateEntrySoeScoreForImp(List<Long> genImportIndicators) {
		// Walks the indicators from queryIndicatorForGen, not the list passed in, and writes each
		// one's iecs (null as zero) into the matching row's soe. With openReverseCache "true",
		// adjustval becomes iecs − beforeadjust, for example 75 − 80 = −5. Only when some soe
		// actually changed is the score recalculated and the parent view notified.
		if (genImportIndicators != null && !genImportIndicators.isEmpty()) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Long areaId = (Long) formShowParameter.getCustomParam("area");
			ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			DynamicObject[] genIndicators = APP_SERVICE.queryIndicatorForGen(areaId);
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			// 是否开启反向调节
			String openReverse = this.getView().getPageCache().get("openReverseCache");
		
			boolean isUpdateAreaScore = false;
			
			for (DynamicObject genIndicatorOfImp : genIndicators) {
				if (genIndicatorOfImp == null || genIndicatorOfImp.getPkValue() == null
						|| genIndicatorOfImp.getLong("id") == 0L) {
					continue;
				}
				Long pkValue = (Long) genIndicatorOfImp.getPkValue();
				BigDecimal iecs = genIndicatorOfImp.getBigDecimal("iecs") == null ? BigDecimal.ZERO
						: genIndicatorOfImp.getBigDecimal("iecs");

				if (entryEntity != null) {
					for (DynamicObject entry : entryEntity) {
						if (entry == null) {
							continue;
						}

						long indId = entry.getLong("indicator.id");
						if (indId != 0L && pkValue != null && indId == pkValue.longValue()) {

							BigDecimal curSoe = entry.getBigDecimal("soe") == null ? BigDecimal.ZERO
									: entry.getBigDecimal("soe");
							
							if(!isUpdateAreaScore && iecs.compareTo(curSoe) != 0) {
								isUpdateAreaScore = true;
							}

							entry.set("soe", iecs);
							if ("true".equals(openReverse)) {
								BigDecimal beforeAdjust = entry.getBigDecimal("beforeadjust") == null ? BigDecimal.ZERO
										: entry.getBigDecimal("beforeadjust");
								BigDecimal soe = iecs;
								entry.set("adjustval", soe.subtract(beforeAdjust));
							}
						}
					}
				}
			}

			if(isUpdateAreaScore) {
				Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
				if (this.isCrossEval()) {
					// 重新计算分值(自己的和一级的)
					BigDecimal taskWeight = ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId);
					ObjEvaluationUtils.calculateSSR(this.getView(), taskWeight, false);
				} else {
					// 重新计算分值(自己的和一级的)
					BigDecimal taskWeight = ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId);
					ObjEvaluationUtils.calculateSSR(this.getView(), taskWeight, true);
				}
			
				this.getView().updateView("entryentity");
				IFormView parentView = this.getView().getParentView();
				parentView.sendFormAction(this.getView());
			}

		}

	}

	/**
	 * 获取导入指标id列表(优先取缓存)
	 *
	 * @return List<Long>
	 */
	public List<Long> getGenImportIndicators() {
		// Returns the cached IMPORT_GEN_INDICATOR_ID_LIST when it holds ids, even in cross
		// evaluation. A blank or empty cache falls back to getImportIndicators.
		String indicatorIds = this.getView().getPageCache().get("IMPORT_GEN_INDICATOR_ID_LIST");
		if (HRStringUtils.isBlank(indicatorIds)) {
			List<Long> importIndicators = this.getImportIndicators();
			return importIndicators;
		}

		List<Long> list = JSON.parseArray(indicatorIds, Long.class);
		if (list == null || list.isEmpty()) {
			list = this.getImportIndicators();
		}
		return list;
	}
	
	/**
	 * 获取导入指标id列表
	 *
	 * @return List<Long>
	 */
	private List<Long> getImportIndicators() {
		// Cross evaluation always yields an empty list, so no row counts as imported there.
		// Otherwise a non-empty cached list is returned; failing that, queryIndicatorForGen is
		// asked and its ids are cached, even when the list is empty.
		boolean crossEval = this.isCrossEval();
		// 是否是跨阶段自我评估
		List<Long> importIndicators = new ArrayList<>(10);
		if (!crossEval) {
			// 已经导入的指标id列表
			String indicatorIds = this.getView().getPageCache().get("IMPORT_GEN_INDICATOR_ID_LIST");
			List<Long> list = JSON.parseArray(indicatorIds, Long.class);
			if (list != null && !list.isEmpty()) {
				return list;
			}

			Long areaId = (Long) this.getView().getFormShowParameter().getCustomParam("area");
			ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			DynamicObject[] genIndicators = APP_SERVICE.queryIndicatorForGen(areaId);
			if (genIndicators != null) {
				for (DynamicObject genIndicator : genIndicators) {
					if (genIndicator == null || genIndicator.getPkValue() == null
							|| genIndicator.getLong("id") == 0L) {
						continue;
					}
					importIndicators.add((Long) genIndicator.getPkValue());
				}
			}

			this.getView().getPageCache().put("IMPORT_GEN_INDICATOR_ID_LIST", JSON.toJSONString(importIndicators));
		}
		return importIndicators;
	}

	/**
	 * 空的调整值自动为0
	 */
	private void soeOrAdjustValNull2Zero() {
		// Imported rows are skipped, so only rows edited here get adjustval zero in place of
		// empty.
		LOGGER.info("**soeOrAdjustValNull2Zero dataloaded:{}", this.getView().getModel().isDataLoaded());
		DynamicObjectCollection recordEntry = this.getView().getModel().getEntryEntity("entryentity");
		if (recordEntry != null) {
			
			List<Long> genImportIndicators = this.getGenImportIndicators();
			for (DynamicObject dynamicObject : recordEntry) {
				if (dynamicObject != null) {
					// 导入指标不填充
					long indCatorId = dynamicObject.getLong("indicator.id");
					if (indCatorId != 0L && genImportIndicators.contains(indCatorId)) {
						continue;
					}

					BigDecimal adjustval = dynamicObject.getBigDecimal("adjustval");
					if (adjustval == null) {
						dynamicObject.set("adjustval", BigDecimal.ZERO);
					}
				}
			}
		}

	}

	/**
	 * syncindicator refreshes indicator info on rows that are not imported. submitvalid checks
	 * required fields and skips imported ones. A save refreshes the view, notifies the parent and
	 * hides the success message.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();

		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

		switch (operateKey) {
		case "syncindicator":
			DynamicObjectCollection recordEntry = this.getModel().getEntryEntity("entryentity");
			APP_SERVICE.syncIndicatorInfo(recordEntry, AreaRegEnum.NORM_INDCTR_AREA, this.getGenImportIndicators());
			break;

		case "submitvalid":
			List<Long> genImportIndicators = this.getGenImportIndicators();
			// 区域提交校验必填字段
			ObjEvaluationUtils.validateAreaMustEnterFieldOfGen(this.getView(), args, genImportIndicators);
			break;
		case "save":
			this.getView().updateView();
			this.getView().updateView("entryentity");

			IFormView parentView = this.getView().getParentView();
			parentView.sendFormAction(this.getView());

			OperationResult operationResult = args.getOperationResult();
			if (operationResult != null && operationResult.isSuccess()) {
				operationResult.setShowMessage(false);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Besides row clicks, the collapse and expand arrow buttons are wired to click.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		entryGrid.addRowClickListener(this);
		// 绑定小箭头按钮的点击事件
		this.addClickListeners(new String[] { "collapsevector", "expandvector" });

	}

	/**
	 * The two arrows swap visibility: collapsing hides the grid and its arrow and shows the expand
	 * arrow, and expanding does the reverse. afterBindData starts in the expanded state.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
		case "collapsevector":
			this.getView().setVisible(Boolean.FALSE, new String[] { "entryentity", "collapsevector" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "expandvector" });
			break;

		case "expandvector":
			this.getView().setVisible(Boolean.TRUE, new String[] { "entryentity", "collapsevector" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "expandvector" });
			break;

		default:
			break;
		}
	}

	/**
	 * Before opening the detail, the config id is stored in the parent page cache under confId for
	 * the detail flow.
	 */
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		String areaMarker = (String) this.getView().getFormShowParameter().getCustomParam("areaMarker");
		this.getView().getParentView().getPageCache().put("confId", confId.toString());

		if (HRStringUtils.equals("entryentity", entryGrid.getKey())) {
			IFormView view = getView();
			AreaRegEnum indctrArea = AreaRegEnum.NORM_INDCTR_AREA;
			IndicatorDetailUtils.showIndicatorDetailWithCoTask(entryGrid, view, indctrArea, areaMarker);
		}
	}

	/**
	 * 合并评估时初始化指定任务的指标分录
	 *
	 * @param conf
	 * @param areaId
	 * @param taskId
	 * @param crossIndicatorIds
	 */
	public void initIndicatorEntryForMerge(DynamicObject conf, Long areaId, Long taskId, List<Long> crossIndicatorIds) {
		// Fills existing rows for one merged task's indicators and adds no rows. At the task's
		// first node and role the values come from the indicator itself. Otherwise they come from
		// the previous role's last task, or, in cross evaluation or after a cross previous node,
		// from queryPreTaskCrossEvalRecord over the task's indicators.
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		// 是不是开始节点
		boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);

		DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaId, AreaRegEnum.NORM_INDCTR_AREA,
				this.isCrossEval(), crossIndicatorIds);

		if (firstNodeAndRole) {
			// 开始节点
			this.setEntryRowDataFromInd(indicatorDys, conf);
		} else {
			Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
			Map<Long, DynamicObject> indEvalScoreRecordMap = new HashMap<>(16);
			// 从前角色最新阶段查询指标
			if (!this.isCrossEval() && !ObjEvaluationUtils.isPreRoleNodeIsCross(this.getView(), taskId)) {
				// 获取前任务节点的指标评估tab内容
				indEvalRecordMap = APP_SERVICE.queryIndicatorEvalRecordOfPreRoleLastTask(taskId,
						AreaRegEnum.NORM_INDCTR_AREA);
				indEvalScoreRecordMap = APP_SERVICE.queryIndicatorEvalScoreRecordOfPreRoleLastTask(taskId,
						AreaRegEnum.NORM_INDCTR_AREA);
			} else {
				// 任务对应的指标
				Map<Long, List<Long>> taskMap = new HashMap<>(16);
				if (this.isCrossEval()) {
					taskMap.put(taskId, crossIndicatorIds);
				} else {
					List<Long> indicatorIdList = new ArrayList<>(10);
					if (indicatorDys != null) {
						for (DynamicObject indicatorDy : indicatorDys) {
							if (indicatorDy == null || indicatorDy.getPkValue() == null
									|| indicatorDy.getLong("id") == 0L) {
								continue;
							}
							long indicatorDyPkValue = indicatorDy.getLong("id");
							indicatorIdList.add(indicatorDyPkValue);
						}
					}
					taskMap.put(taskId, indicatorIdList);
				}

				IndicatorEvalRecordBo evalRecordBo = APP_SERVICE.queryPreTaskCrossEvalRecord(taskMap,
						AreaRegEnum.NORM_INDCTR_AREA);
				if (evalRecordBo != null) {
					indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
					indEvalScoreRecordMap = evalRecordBo.getScoreEvalRecordMap();
				}
			}

			// 对应的角色的上一个任务节点
			this.setEntryRowInitData(indicatorDys, indEvalRecordMap, indEvalScoreRecordMap, conf);
		}
	}

	/**
	 * The isCrossEvaluate param decides, and a missing param counts as false.
	 */
	public boolean isCrossEval() {
		Boolean isCrossEvaluate = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCrossEvaluate");
		if (isCrossEvaluate != null && isCrossEvaluate) {
			return true;
		}
		return false;
	}

	/**
	 * 是否跨阶段合并评估
	 * 
	 * @return
	 */
	private boolean isCrossMerge() {
		// True only in cross evaluation with more than one merged task id. For example,
		// mergeTaskIds "[1,2]" gives true and "[1]" gives false.
		if (this.isCrossEval()) {
			String mergeTaskIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
			if (HRStringUtils.isNotEmpty(mergeTaskIdsStr)) {
				List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
				if (mergeTaskIds != null && mergeTaskIds.size() > 1) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 初始化指标entryentity数据(区域指标评估)
	 *
	 * @param parameter
	 * @param conf
	 */
	private void initIndicatorEntry(FormShowParameter parameter, DynamicObject conf) {
		// Builds the rows for a new record. The merge params yield crossIndicatorIds, the
		// indicators the current task lists under this area, and a per-task map; several tasks in
		// mergeTaskInds also set mergeTaskCache. queryIndicator returns the area's indicators,
		// with these cross ones in cross evaluation. Rows are then seeded from the indicator at
		// the first node, or otherwise carried from earlier records without evaldesc.
		IPageCache pageCache = this.getPageCache();
		// 获得区域
		Long areaId = (Long) parameter.getCustomParam("area");
		Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
		List<Long> crossIndicatorIds = new ArrayList<Long>(10);
		String mergeTaskIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
		String mergeTaskIndsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskInds");
		Map<Long, List<Long>> taskMap = new HashMap<Long, List<Long>>(16);

		if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
			List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
			Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);

			// 合并评估有多个任务：将指标按照任务合并
			if (mergeTaskInds.size() > 1) {
				pageCache.put("mergeTaskCache", "true");
				for (int j = 0; j < mergeTaskIds.size(); j++) {
					Long taskItemId = mergeTaskIds.get(j);
					Map<Long, List<Long>> areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
					if (areaRegIndicaItemMap.containsKey(areaId)) {
						List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaId);
						if (areaIndItemList != null) {
							// 跨阶段, 同指标
							if (taskItemId.equals(taskId)) {
								crossIndicatorIds.addAll(areaIndItemList);
							}
							// 跨阶段, 不同指标
							List<Long> indicatorIds = taskMap.get(taskItemId) == null ? new ArrayList<>(10)
									: taskMap.get(taskItemId);
							indicatorIds.addAll(areaIndItemList);
							taskMap.put(taskItemId, indicatorIds);
						}
					}
				}
			} else {
				Map<Long, List<Long>> areaIndicaMap = mergeTaskInds.get(taskId);
				List<Long> areaIndItemList = areaIndicaMap.get(areaId);

				// 跨阶段, 同指标
				if (areaIndItemList != null) {
					crossIndicatorIds.addAll(areaIndItemList);
				}
				// 跨阶段, 不同指标
				taskMap.put(taskId, crossIndicatorIds);

			}
		}

		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		// 获得区域指标(本身)-包括跨阶段相同
		DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaId, AreaRegEnum.NORM_INDCTR_AREA,
				this.isCrossEval(), crossIndicatorIds);

		// 是不是开始节点
		boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);

		if (firstNodeAndRole) {
			// 开始节点
			this.addEntryRowAndSetInitData(indicatorDys, conf);
		} else {
			Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
			Map<Long, DynamicObject> indEvalScoreRecordMap = new HashMap<>(16);
			// 是否是跨阶段评估
			if (!this.isCrossEval() && !ObjEvaluationUtils.isPreRoleNodeIsCross(this.getView(), taskId)) {
				// 获取前任务节点的指标评估tab内容(不支持跨阶段)
				indEvalRecordMap = APP_SERVICE.queryIndicatorEvalRecordOfPreRoleLastTask(taskId,
						AreaRegEnum.NORM_INDCTR_AREA);
				indEvalScoreRecordMap = APP_SERVICE.queryIndicatorEvalScoreRecordOfPreRoleLastTask(taskId,
						AreaRegEnum.NORM_INDCTR_AREA);
			} else {
				// Outside cross evaluation, reaching this branch means the previous role node was
				// cross. The task map is therefore rebuilt from all queried indicator ids instead
				// of the merge lists.
				if (!this.isCrossEval()) {
					// 跨阶段不同任务需要重新赋值一下
					taskMap = new HashMap<>(16);
					List<Long> indicatorIdList = new ArrayList<>(10);
					if (indicatorDys != null) {
						for (DynamicObject indicatorDy : indicatorDys) {
							if (indicatorDy == null || indicatorDy.getPkValue() == null
									|| indicatorDy.getLong("id") == 0L) {
								continue;
							}
							long indicatorDyPkValue = indicatorDy.getLong("id");
							indicatorIdList.add(indicatorDyPkValue);
						}
					}
					taskMap.put(taskId, indicatorIdList);
				}

				// 从从前的任务节点查询评估记录
				IndicatorEvalRecordBo evalRecordBo = APP_SERVICE.queryPreTaskCrossEvalRecord(taskMap,
						AreaRegEnum.NORM_INDCTR_AREA);
				if (evalRecordBo != null) {
					indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();// 评语
					indEvalScoreRecordMap = evalRecordBo.getScoreEvalRecordMap();// 下级得分
				}

			}
			// 区域指标的评估记录-对应的角色的上一个任务节点
			this.addEntryRowAndSetInitData(indicatorDys, indEvalRecordMap, indEvalScoreRecordMap, conf, false);
		}
	}

	/**
	 * Updates only rows that already exist for matching indicators, copying the text fields,
	 * realfinishdate, the default soe and the initial adjustval. A default soe of exactly zero is
	 * written as null. An empty entry changes nothing.
	 */
	public void setEntryRowDataFromInd(DynamicObject[] indicatorDys, DynamicObject conf) {
		// 区域评估记录
		DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		if (entryColl != null && !entryColl.isEmpty()) {
			// 获取默认分数-权重系数
			BigDecimal soeVal = this.getDefaultSoe(conf);
			if (soeVal != null) {
				if (soeVal.compareTo(BigDecimal.ZERO) == 0) {
					soeVal = null;
				}
			}
			for (DynamicObject indicator : indicatorDys) {

				if (indicator == null || indicator.getPkValue() == null || indicator.getLong("id") == 0L) {
					continue;
				}
				long indicatorId = indicator.getLong("id");
				for (DynamicObject entry : entryColl) {
					if (entry == null) {
						continue;
					}
					long entryIndicatorId = entry.getLong("indicator.id");
					if (indicatorId == entryIndicatorId) {
						for (String setStringField : SET_STRING_FIELDS) {
							Object fieldValObj = indicator.get(setStringField) == null ? ""
									: indicator.get(setStringField);
							entry.set(setStringField, fieldValObj);

						}
						BigDecimal initAdjustVal = this.getInitAdjustVal(conf, indicator);
						entry.set("soe", soeVal);
						entry.set("adjustval", initAdjustVal);
						entry.set("realfinishdate", indicator.get("realfinishdate"));
					}
				}
			}
		}
	}

	/**
	 * Carries earlier values onto rows that already exist. Text fields and realfinishdate come
	 * from indEvalRecordMap. From indEvalScoreRecordMap, reverse adjustment takes the recorded
	 * adjustval (or the range default) with soe null; otherwise soe is taken (null as zero) with
	 * adjustval zero. When the score map is present, a row without a score record gets soe null.
	 */
	public void setEntryRowInitData(DynamicObject[] indicatorDys, Map<Long, DynamicObject> indEvalRecordMap,
			Map<Long, DynamicObject> indEvalScoreRecordMap, DynamicObject conf) {

		// 是否要更新entry控件数据
		boolean isNeedUpdateEntryView = false;

		// 开启反向调节
		boolean openAdjustScore = ObjEvaluationUtils.isOpenAdjustScore(conf);

		// 区域评估记录
		DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		if (entryColl != null && !entryColl.isEmpty()) {

			String adjustType = conf.getString("adjusttype") == null ? "" : conf.getString("adjusttype");

			for (DynamicObject indicator : indicatorDys) {

				long indicatorId = indicator.getLong("id");
				if (indicator == null || indicator.getPkValue() == null || indicatorId == 0L) {
					continue;
				}

				// 评估记录对应的指标
				if (indEvalRecordMap != null) {
					DynamicObject finishRecord = indEvalRecordMap.get(indicator.getPkValue());
					if (finishRecord != null) {
						for (DynamicObject entry : entryColl) {
							if (entry == null) {
								continue;
							}
							long entryIndicatorId = entry.getLong("indicator.id");

							if (indicatorId == entryIndicatorId) {
								for (String setStringField : SETSTRINGFIELDS_CUS) {
									Object fieldValObj = finishRecord.get(setStringField) == null ? ""
											: finishRecord.get(setStringField);
									entry.set(setStringField, fieldValObj);

								}
								entry.set("realfinishdate", indicator.get("realfinishdate"));

								isNeedUpdateEntryView = true;
							}
						}
					}
				}
				// 综合评估记录
				Object soe = null;
				Object adjustVal = BigDecimal.ZERO;

				if (indEvalScoreRecordMap != null) {
					DynamicObject soeRecord = indEvalScoreRecordMap.get(indicator.getPkValue());
					if (openAdjustScore) {
						// 获取调整值默认值
						BigDecimal initAdjustVal = BigDecimal.ZERO;
						if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
							BigDecimal lowerScore = conf.getBigDecimal("lowerscore") == null ? BigDecimal.ZERO
									: conf.getBigDecimal("lowerscore");
							BigDecimal upperScore = conf.getBigDecimal("upperscore") == null ? BigDecimal.ZERO
									: conf.getBigDecimal("upperscore");
							initAdjustVal = this.getInitAdjustVal(lowerScore, upperScore); // 初始化调整值
						} else if (AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)) {
							// 最高评分
							BigDecimal maxEvalScore = indicator.getBigDecimal("maxevalscore") == null ? BigDecimal.ZERO
									: indicator.getBigDecimal("maxevalscore");
							// 最低评分
							BigDecimal minEvalscore = indicator.getBigDecimal("minevalscore") == null ? BigDecimal.ZERO
									: indicator.getBigDecimal("minevalscore");
							initAdjustVal = this.getInitAdjustVal(minEvalscore, maxEvalScore); // 初始化调整值
						}

						adjustVal = initAdjustVal;
						if (soeRecord != null) {
							adjustVal = soeRecord.get("adjustval") == null ? BigDecimal.ZERO
									: soeRecord.get("adjustval");
						}
					} else if (soeRecord != null) {
						soe = soeRecord.get("soe") == null ? BigDecimal.ZERO : soeRecord.get("soe");
					}

					for (DynamicObject entry : entryColl) {
						if (entry == null) {
							continue;
						}
						long entryIndicatorId = entry.getLong("indicator.id");

						if (indicatorId == entryIndicatorId) {
							entry.set("adjustval", adjustVal);
							entry.set("soe", soe);
							isNeedUpdateEntryView = true;
						}
					}
				}
			}

		}
	}

	/**
	 * First-node path: adds one row per valid indicator with the default soe (zero written as
	 * null), the initial adjustval and the indicator's own texts and date. The addField order must
	 * match the value order in addRow.
	 */
	public void addEntryRowAndSetInitData(DynamicObject[] indicatorDys, DynamicObject conf) {
		TableValueSetter vs = new TableValueSetter();

		vs.addField("indicator");
		vs.addField("soe");
		vs.addField("adjustval");

		vs.addField("realfinishdate");
		vs.addField("qualityres");

		vs.addField("finishdesc");

		vs.addField("customfiled1");
		vs.addField("customfiled2");
		vs.addField("customfiled3");
		vs.addField("customfiled4");
		vs.addField("customfiled5");
		// 获取默认分数
		BigDecimal soeVal = this.getDefaultSoe(conf);
		if (soeVal != null) {
			if (soeVal.compareTo(BigDecimal.ZERO) == 0) {
				soeVal = null;
			}
		}

		for (DynamicObject indicator : indicatorDys) {
			if (indicator == null || indicator.getPkValue() == null || indicator.getLong("id") == 0L) {
				continue;
			}

			Object customfiled1 = indicator.get("customfiled1") == null ? "" : indicator.get("customfiled1");
			Object customfiled2 = indicator.get("customfiled2") == null ? "" : indicator.get("customfiled2");
			Object customfiled3 = indicator.get("customfiled3") == null ? "" : indicator.get("customfiled3");
			Object customfiled4 = indicator.get("customfiled4") == null ? "" : indicator.get("customfiled4");
			Object customfiled5 = indicator.get("customfiled5") == null ? "" : indicator.get("customfiled5");
			// 实际完成时间
			Object realfinishdate = indicator.get("realfinishdate");
			// 工作完成质量
			Object qualityres = indicator.get("qualityres") == null ? "" : indicator.get("qualityres");
			// 完成工作情况说明
			Object finishdesc = indicator.get("finishdesc") == null ? "" : indicator.get("finishdesc");

			// 获取调整值默认值
			BigDecimal initAdjustVal = this.getInitAdjustVal(conf, indicator);
			vs.addRow(indicator.getPkValue(), soeVal, initAdjustVal, realfinishdate, qualityres, finishdesc,
					customfiled1, customfiled2, customfiled3, customfiled4, customfiled5);
		}

		this.updateEntryData(vs);

	}

	/**
	 * Runs only when mergeTaskInds holds several tasks. It adds a row for each merged indicator of
	 * this area that the entry does not already hold. A saved eval record supplies the row values
	 * when one exists. Otherwise they come from the form params and the owning task, with soe and
	 * adjustval zero, empty texts, iscanedit true and the current user as creator and modifier.
	 */
	private void addMergeIndicators() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long areaId = (Long) formShowParameter.getCustomParam("area");
		String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
		String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergeTaskInds");
		Long taskId = (Long) formShowParameter.getCustomParam("flowrutask");

		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

		if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
			List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
			Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
			Map<Long, Map<String, Object>> taskInfoMap = APP_SERVICE.queryTaskMap(mergeTaskIds);
			List<Long> mergeIndIdList = new ArrayList<Long>(10);
			List<Long> mergeTaskIdList = new ArrayList<Long>(10);
			Map<Long, Long> indTaskMap = new HashMap<Long, Long>(16);

			if (mergeTaskInds.size() > 1) {
				for (int j = 0; j < mergeTaskIds.size(); j++) {
					Long taskItemId = mergeTaskIds.get(j);
					mergeTaskIdList.add(taskItemId);
					Map<Long, List<Long>> areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
					if (areaRegIndicaItemMap.containsKey(areaId)) {
						List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaId);
						if (areaIndItemList != null) {
							mergeIndIdList.addAll(areaIndItemList);
							for (int i = 0; i < areaIndItemList.size(); i++) {
								indTaskMap.put(areaIndItemList.get(i), taskItemId);
							}
						}
					}
				}

				// 过滤一下已经在本阶段暂存的指标
				DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
				// Indicators already held by the entry, for example rows saved earlier in this
				// stage, are dropped; the remaining ids are sorted ascending before rows are
				// built.
				List<Long> entryIndIdList = entry.stream().map(obj -> (Long) obj.getLong("indicator.id"))
						.collect(Collectors.toList());
				mergeIndIdList = mergeIndIdList.stream().filter(obj -> !entryIndIdList.contains(obj))
						.collect(Collectors.toList());

				Collections.sort(mergeIndIdList);

				if (!mergeIndIdList.isEmpty()) {
					TableValueSetter vs = new TableValueSetter();
					vs.addField("indactevalobj");
					vs.addField("indassessyear");
					vs.addField("indassessperiod");
					vs.addField("indactivity");
					vs.addField("indperforg");
					vs.addField("indflowrutask");
					vs.addField("indflowrunode");
					vs.addField("indflowrurole");
					vs.addField("indflowruproc");

					vs.addField("indarea");
					vs.addField("indicator");
					vs.addField("adjustval");
					vs.addField("soe");
					vs.addField("realfinishdate");
					vs.addField("qualityres");

					vs.addField("finishdesc");
					vs.addField("evaldesc");
					vs.addField("customfiled1");
					vs.addField("customfiled2");
					vs.addField("customfiled3");
					vs.addField("customfiled4");
					vs.addField("customfiled5");
					vs.addField("iscanedit");
					vs.addField("indcreator");
					vs.addField("indcreatetime");
					vs.addField("indmodifier");
					vs.addField("indmodifytime");
					
					Map<Long, DynamicObject> genEvalRecordMap = APP_SERVICE.queryEvalRecordByTaskIdsAndIndIds(
							AreaRegEnum.NORM_INDCTR_AREA, mergeTaskIdList, mergeIndIdList);
					Long userId = RequestContext.get().getCurrUserId();

					for (int i = 0; i < mergeIndIdList.size(); i++) {
						Long indId = mergeIndIdList.get(i);
						DynamicObject evalObj = genEvalRecordMap.get(indId);
						if (evalObj != null) {
							Long actEvalObjId = evalObj.getLong("actevalobj");
							int assessYear = evalObj.getInt("assessyear");
							String assessPeriod = evalObj.getString("assessperiod");
							Long activityId = evalObj.getLong("activity");
							Long perforgId = evalObj.getLong("perforg");

							Long flowrutaskId = evalObj.getLong("flowrutask.id");
							Long flowrunodeId = evalObj.getLong("flowrunode.id");
							Long flowruroleId = evalObj.getLong("flowrurole.id");
							Long flowruprocId = evalObj.getLong("flowruproc");
							Long areaInsId = evalObj.getLong("area");
							BigDecimal adjustval = evalObj.getBigDecimal("adjustval");
							BigDecimal soe = evalObj.getBigDecimal("soe");
							Date realFinishDate = evalObj.getDate("realfinishdate");
							String qualityRes = evalObj.getString("qualityres");
							ILocaleString finishDes = evalObj.getLocaleString("finishdesc");
							ILocaleString evalDesc = evalObj.getLocaleString("evaldesc");
							ILocaleString customfiled1 = evalObj.getLocaleString("customfiled1");
							ILocaleString customfiled2 = evalObj.getLocaleString("customfiled2");
							ILocaleString customfiled3 = evalObj.getLocaleString("customfiled3");
							ILocaleString customfiled4 = evalObj.getLocaleString("customfiled4");
							ILocaleString customfiled5 = evalObj.getLocaleString("customfiled5");
							Boolean iscanedit = evalObj.getBoolean("iscanedit");
							Long creator = evalObj.getLong("creator.id");
							Date createTime = evalObj.getDate("createtime");
							Long modifier = evalObj.getLong("modifier.id");
							Date modifyTime = evalObj.getDate("modifytime");
							vs.addRow(actEvalObjId, assessYear, assessPeriod, activityId, perforgId, flowrutaskId,
									flowrunodeId, flowruroleId, flowruprocId, areaInsId, indId, adjustval, soe,
									realFinishDate, qualityRes, finishDes, evalDesc, customfiled1, customfiled2,
									customfiled3, customfiled4, customfiled5, iscanedit, creator, createTime, modifier, modifyTime);
						} else {
							Long taskItemId = indTaskMap.get(indId);
							Map<String, Object> taskMap = taskInfoMap.get(taskItemId);

							Long actEvalObjId = (Long) formShowParameter.getCustomParam("actevalobj");
							int assessYear = (Integer) formShowParameter.getCustomParam("assessyear");
							String assessPeriod = (String) formShowParameter.getCustomParam("assessperiod");
							Long activityId = (Long) formShowParameter.getCustomParam("activity");
							Object perforgId = formShowParameter.getCustomParam("perforg");

							Long flowrutaskId = (Long) taskMap.get("flowrutask");
							Long flowrunodeId = (Long) taskMap.get("flowrunode");
							Long flowruroleId = (Long) taskMap.get("flowrurole");
							Long flowruprocId = (Long) taskMap.get("flowruproc");
							Long areaInsId = (Long) formShowParameter.getCustomParam("area");
							// 调节值
							BigDecimal adjustval = BigDecimal.ZERO;
							// 合并评估：SOE之后带入为零
							BigDecimal soe = BigDecimal.ZERO;
							Date realFinishDate = new Date();
							String qualityRes = "";
							ILocaleString finishDes = new LocaleString("");
							ILocaleString evalDesc = new LocaleString("");
							ILocaleString customfiled1 = new LocaleString("");
							ILocaleString customfiled2 = new LocaleString("");
							ILocaleString customfiled3 = new LocaleString("");
							ILocaleString customfiled4 = new LocaleString("");
							ILocaleString customfiled5 = new LocaleString("");
							Boolean iscanedit = Boolean.TRUE;
							Long creator = userId;
							Date createTime = new Date();
							Long modifier = userId;
							Date modifyTime = new Date();
							vs.addRow(actEvalObjId, assessYear, assessPeriod, activityId, perforgId, flowrutaskId,
									flowrunodeId, flowruroleId, flowruprocId, areaInsId, indId, adjustval, soe,
									realFinishDate, qualityRes, finishDes, evalDesc, customfiled1, customfiled2,
									customfiled3, customfiled4, customfiled5, iscanedit, creator, createTime, modifier, modifyTime);
						}
					}

					int count = vs.getCount();
					if (count > 0) {
						AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
						OperationStatus status = this.getView().getFormShowParameter().getStatus();
						if (OperationStatus.VIEW == status) {
							model.beginInit();
							model.batchCreateNewEntryRow("entryentity", vs);
							model.endInit();
						} else {
							model.batchCreateNewEntryRow("entryentity", vs);
						}
						this.getView().updateView("entryentity");
					}

					DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true)
							.getDynamicObjectCollection("entryentity");
					if (entryColl != null) {
						// Orders rows by indicator entryseq ascending, so merged rows sit among
						// the original rows in configured order.
						entryColl.sort((o1, o2) -> {
							if (o1 == null || o2 == null) {
								return 0;
							}
							int seq1 = o1.getInt("indicator.entryseq");
							int seq2 = o2.getInt("indicator.entryseq");
							return Integer.compare(seq1, seq2);
						});
					}
				}
			}
		}
	}

	/**
	 * 区域自评-添加导入指标
	 */
	public void addImportIndicators() {
		// Outside cross evaluation, appends a locked-to-be row for each indicator from
		// queryIndicatorForGen that the entry lacks, with soe from its iecs (null as zero) and
		// isimport true. The full id list, including rows already present, is cached only when at
		// least one row was added. Rows are then sorted by entryseq.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long areaId = (Long) formShowParameter.getCustomParam("area");

		boolean crossEval = this.isCrossEval();

		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

		if (!crossEval) {
			// 已经导入的指标id列表
			List<Long> importIndicators = new ArrayList<>(10);

			DynamicObject[] genIndicators = APP_SERVICE.queryIndicatorForGen(areaId);
			if (genIndicators != null && genIndicators.length > 0) {
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

				Set<Long> existsIndicatorIdSet = new HashSet<>(16);
				for (DynamicObject object : entryEntity) {
					if (object == null) {
						continue;
					}
					long indId = object.getLong("indicator.id");
					existsIndicatorIdSet.add(indId);
				}

				TableValueSetter vs = new TableValueSetter();
				vs.addField("indicator");
				vs.addField("soe");
				vs.addField("realfinishdate");
				vs.addField("qualityres");

				vs.addField("finishdesc");

				vs.addField("customfiled1");
				vs.addField("customfiled2");
				vs.addField("customfiled3");
				vs.addField("customfiled4");
				vs.addField("customfiled5");
				vs.addField("isimport");

				for (DynamicObject genIndicatorOfImp : genIndicators) {
					if (genIndicatorOfImp == null || genIndicatorOfImp.getPkValue() == null
							|| genIndicatorOfImp.getLong("id") == 0L) {
						continue;
					}
					Long pkValue = (Long) genIndicatorOfImp.getPkValue();
					importIndicators.add(pkValue);

					BigDecimal iecs = genIndicatorOfImp.getBigDecimal("iecs") == null ? BigDecimal.ZERO
							: genIndicatorOfImp.getBigDecimal("iecs");

					// 仅增加未加入的指标
					if (!existsIndicatorIdSet.contains(pkValue)) {

						Object customfiled1 = genIndicatorOfImp.get("customfiled1") == null ? ""
								: genIndicatorOfImp.get("customfiled1");
						Object customfiled2 = genIndicatorOfImp.get("customfiled2") == null ? ""
								: genIndicatorOfImp.get("customfiled2");
						Object customfiled3 = genIndicatorOfImp.get("customfiled3") == null ? ""
								: genIndicatorOfImp.get("customfiled3");
						Object customfiled4 = genIndicatorOfImp.get("customfiled4") == null ? ""
								: genIndicatorOfImp.get("customfiled4");
						Object customfiled5 = genIndicatorOfImp.get("customfiled5") == null ? ""
								: genIndicatorOfImp.get("customfiled5");
						// 实际完成时间
						Object realfinishdate = genIndicatorOfImp.get("realfinishdate");
						// 工作完成质量
						Object qualityres = genIndicatorOfImp.get("qualityres") == null ? ""
								: genIndicatorOfImp.get("qualityres");
						// 完成工作情况说明
						Object finishdesc = genIndicatorOfImp.get("finishdesc") == null ? ""
								: genIndicatorOfImp.get("finishdesc");

						vs.addRow(pkValue, iecs, realfinishdate, qualityres, finishdesc, customfiled1, customfiled2,
								customfiled3, customfiled4, customfiled5, Boolean.TRUE);
					}
				}

				int count = vs.getCount();
				if (count > 0) {
					this.getView().getPageCache().put("IMPORT_GEN_INDICATOR_ID_LIST",
							JSON.toJSONString(importIndicators));
					AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
					OperationStatus status = this.getView().getFormShowParameter().getStatus();
					if (OperationStatus.VIEW == status) {
						model.beginInit();
						model.batchCreateNewEntryRow("entryentity", vs);
						model.endInit();
					} else {
						model.batchCreateNewEntryRow("entryentity", vs);
					}
					this.getView().updateView("entryentity");
				}
			}

			DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			if (entryColl != null) {
				entryColl.sort((o1, o2) -> {
					if (o1 == null || o2 == null) {
						return 0;
					}
					int seq1 = o1.getInt("indicator.entryseq");
					int seq2 = o2.getInt("indicator.entryseq");
					return Integer.compare(seq1, seq2);
				});
			}
		}
	}

	/**
	 * 获取调整值默认值
	 *
	 * @param conf
	 * @param indicator
	 * @return BigDecimal
	 */
	private BigDecimal getInitAdjustVal(DynamicObject conf, DynamicObject indicator) {
		// 获取调整值默认值
		BigDecimal initAdjustVal = BigDecimal.ZERO;
		// Zero unless reverse adjustment is on. NORMAL uses the config's lower and upper scores
		// and CUSTOM the indicator's min and max eval scores, both through the range rule; for
		// example, CUSTOM with 2..8 gives 8.
		boolean openAdjustScore = ObjEvaluationUtils.isOpenAdjustScore(conf);
		if (openAdjustScore) {

			String adjustType = conf.getString("adjusttype") == null ? "" : conf.getString("adjusttype");
			if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
				BigDecimal lowerScore = conf.getBigDecimal("lowerscore") == null ? BigDecimal.ZERO
						: conf.getBigDecimal("lowerscore");
				BigDecimal upperScore = conf.getBigDecimal("upperscore") == null ? BigDecimal.ZERO
						: conf.getBigDecimal("upperscore");
				initAdjustVal = this.getInitAdjustVal(lowerScore, upperScore);
			} else if (AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)) {
				BigDecimal maxEvalScore = indicator.getBigDecimal("maxevalscore") == null ? BigDecimal.ZERO
						: indicator.getBigDecimal("maxevalscore");
				BigDecimal minEvalscore = indicator.getBigDecimal("minevalscore") == null ? BigDecimal.ZERO
						: indicator.getBigDecimal("minevalscore");
				initAdjustVal = this.getInitAdjustVal(minEvalscore, maxEvalScore);
			}
		}
		return initAdjustVal;
	}

	/**
	 * 获取低限分数(带页面缓存)
	 *
	 * @param conf
	 * @param isConsistentWithArea
	 * @return BigDecimal
	 */
	private BigDecimal getLowLimitSoe(DynamicObject conf, boolean isConsistentWithArea) {
		// After the first call the value comes from LowLimitSoeValueCache, so isConsistentWithArea
		// matters only once per page. A missing score system gives 0.
		BigDecimal lowLimitSoe = BigDecimal.ZERO;

		String LowLimitSoeValueCache = this.getView().getPageCache().get("LowLimitSoeValueCache");
		if (!HRStringUtils.isBlank(LowLimitSoeValueCache)) {
			lowLimitSoe = new BigDecimal(LowLimitSoeValueCache);
			return lowLimitSoe;
		}

		if (isConsistentWithArea) {
			// 查询指标分数系统
			DynamicObject scoreSystem = getScoreSystem();
			// 与区域分制一致, 使用区域评估低限评分
			if (scoreSystem != null) {
				lowLimitSoe = getSoeFromScoreSys(scoreSystem);
			}
		} else {
			AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
			DynamicObject areaScoreSystem = ACTIVITY_SERVICE
					.queryScoreSystemById(ObjEvaluationUtils.getAreaScoreSystemId(conf));

			// 与区域分制不一致, 使用分数系统评估低限评分
			if (areaScoreSystem != null) {
				lowLimitSoe = getSoeFromScoreSys(areaScoreSystem);
			}
		}
		this.getView().getPageCache().put("LowLimitSoeValueCache", lowLimitSoe.toPlainString());
		return lowLimitSoe;
	}

	/**
	 * 分数系统范围包含0时取0，否则取最低分
	 *
	 * @param scoreSystem
	 * @return BigDecimal
	 */
	private BigDecimal getSoeFromScoreSys(DynamicObject scoreSystem) {
		// Rule in practice: 0..100 gives 0, 60..100 gives 60, and −10..−1 gives −10, with null
		// bounds read as zero.
		BigDecimal lowLimitSoe = BigDecimal.ZERO;
		if (scoreSystem != null) {
			BigDecimal minScore = scoreSystem.getBigDecimal("minscore") == null ? BigDecimal.ZERO
					: scoreSystem.getBigDecimal("minscore");
			BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore") == null ? BigDecimal.ZERO
					: scoreSystem.getBigDecimal("maxscore");

			if (BigDecimal.ZERO.compareTo(minScore) >= 0 && maxScore.compareTo(BigDecimal.ZERO) >= 0) {
				lowLimitSoe = BigDecimal.ZERO;
			} else {
				lowLimitSoe = minScore;
			}
		}
		return lowLimitSoe;
	}

	/**
	 * 获取默认soe(评估 默认加载)
	 *
	 * @param conf
	 * @return BigDecimal
	 */
	public BigDecimal getDefaultSoe(DynamicObject conf) {
		// A default exists only in WEIGHT mode without the appointed sum limit, and it is the
		// low-limit score. For example, a 60..100 system gives 60, while AVG_WEIGHT, SUM or an
		// active limit give null. A default of 0 is turned into null by the row builders.
		boolean isWeightCal = false;
		String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
		if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			isWeightCal = true;
		}

		// 是否超限
		boolean turnOnOverLimit = isTurnOnOverLimit();
		if (!turnOnOverLimit && isWeightCal) {
			// 主体和区域分数系统一致
			boolean consistentWithArea = getConsistentWithArea(conf);
			return getLowLimitSoe(conf, consistentWithArea);
		}

		return null;
	}

	/**
	 * The answer is cached under consistentWithAreaCache. Cached text other than "true" or "false"
	 * triggers a fresh check that overwrites the cache.
	 */
	private boolean getConsistentWithArea(DynamicObject conf) {
		// 主体和区域分数系统一致
		String consistentWithAreaCache = this.getView().getPageCache().get("consistentWithAreaCache");
		boolean isConsistentWithArea = false;
		if (!HRStringUtils.isBlank(consistentWithAreaCache)) {
			if ("true".equals(consistentWithAreaCache)) {
				isConsistentWithArea = true;
			} else if ("false".equals(consistentWithAreaCache)) {
				isConsistentWithArea = false;
			} else {
				isConsistentWithArea = ObjEvaluationUtils.isConsistentWithArea(this.getView(),
						ObjEvaluationUtils.getAreaScoreSystemId(conf));
				this.getView().getPageCache().put("consistentWithAreaCache", String.valueOf(isConsistentWithArea));
			}
		} else {
			isConsistentWithArea = ObjEvaluationUtils.isConsistentWithArea(this.getView(),
					ObjEvaluationUtils.getAreaScoreSystemId(conf));
			this.getView().getPageCache().put("consistentWithAreaCache", String.valueOf(isConsistentWithArea));
		}
		return isConsistentWithArea;
	}

	/**
	 * 按前序评估记录添加指标分录
	 *
	 * @param indicatorDys
	 * @param indEvalRecordMap
	 * @param indEvalScoreRecordMap
	 * @param conf
	 * @param isCarryEvalDesc
	 */
	public void addEntryRowAndSetInitData(DynamicObject[] indicatorDys, Map<Long, DynamicObject> indEvalRecordMap,
			Map<Long, DynamicObject> indEvalScoreRecordMap, DynamicObject conf, Boolean isCarryEvalDesc) {

		// Adds one row per distinct valid indicator id, skipping repeats, with values carried from
		// earlier records by the same soe and adjustval rules as setEntryRowInitData. evaldesc is
		// kept only when isCarryEvalDesc is true, and null counts as false.
		if (isCarryEvalDesc == null) {
			isCarryEvalDesc = false;
		}

		// 开启反向调节
		boolean openAdjustScore = ObjEvaluationUtils.isOpenAdjustScore(conf);

		TableValueSetter vs = new TableValueSetter();
		vs.addField("indicator");
		// 调整值
		vs.addField("adjustval");
		// 调整SOE
		vs.addField("soe");
		vs.addField("realfinishdate");
		vs.addField("qualityres");
		vs.addField("finishdesc");

		vs.addField("customfiled1");
		vs.addField("customfiled2");
		vs.addField("customfiled3");
		vs.addField("customfiled4");
		vs.addField("customfiled5");
		vs.addField("evaldesc");

		String adjustType = conf.getString("adjusttype") == null ? "" : conf.getString("adjusttype");
		List<Long> addedIndicatorIdList = new ArrayList<>(10);
		for (DynamicObject indicator : indicatorDys) {
			long indicatorId = indicator.getLong("id");
			if (indicator == null || indicator.getPkValue() == null || indicatorId == 0L
					|| addedIndicatorIdList.contains(indicatorId)) {
				// 跳过重复指标
				continue;
			}

			addedIndicatorIdList.add(indicatorId);

			Object soe = null;
			Object adjustVal = BigDecimal.ZERO;

			Object realfinishdate = null;
			Object qualityres = "";
			Object finishdesc = "";

			Object customfiled1 = "";
			Object customfiled2 = "";
			Object customfiled3 = "";
			Object customfiled4 = "";
			Object customfiled5 = "";
			Object evaldesc = "";

			// 评估记录对应的指标
			if (indEvalRecordMap != null) {
				DynamicObject finishRecord = indEvalRecordMap.get(indicator.getPkValue());
				if (finishRecord != null) {
					realfinishdate = finishRecord.get("realfinishdate");
					qualityres = finishRecord.get("qualityres") == null ? "" : finishRecord.get("qualityres");
					finishdesc = finishRecord.get("finishdesc") == null ? "" : finishRecord.get("finishdesc");
					customfiled1 = finishRecord.get("customfiled1") == null ? "" : finishRecord.get("customfiled1");
					customfiled2 = finishRecord.get("customfiled2") == null ? "" : finishRecord.get("customfiled2");
					customfiled3 = finishRecord.get("customfiled3") == null ? "" : finishRecord.get("customfiled3");
					customfiled4 = finishRecord.get("customfiled4") == null ? "" : finishRecord.get("customfiled4");
					customfiled5 = finishRecord.get("customfiled5") == null ? "" : finishRecord.get("customfiled5");
					evaldesc = finishRecord.get("evaldesc") == null ? "" : finishRecord.get("evaldesc");
				}
			}
			// 综合评估记录
			if (indEvalScoreRecordMap != null) {
				DynamicObject soeRecord = indEvalScoreRecordMap.get(indicator.getPkValue());
				if (openAdjustScore) {
					// 获取调整值默认值
					BigDecimal initAdjustVal = BigDecimal.ZERO;
					if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
						BigDecimal lowerScore = conf.getBigDecimal("lowerscore") == null ? BigDecimal.ZERO
								: conf.getBigDecimal("lowerscore");
						BigDecimal upperScore = conf.getBigDecimal("upperscore") == null ? BigDecimal.ZERO
								: conf.getBigDecimal("upperscore");
						initAdjustVal = this.getInitAdjustVal(lowerScore, upperScore); // 初始化调整值
					} else if (AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)) {
						// 最高评分
						BigDecimal maxEvalScore = indicator.getBigDecimal("maxevalscore") == null ? BigDecimal.ZERO
								: indicator.getBigDecimal("maxevalscore");
						// 最低评分
						BigDecimal minEvalscore = indicator.getBigDecimal("minevalscore") == null ? BigDecimal.ZERO
								: indicator.getBigDecimal("minevalscore");
						initAdjustVal = this.getInitAdjustVal(minEvalscore, maxEvalScore); // 初始化调整值
					}

					adjustVal = initAdjustVal;
					if (soeRecord != null) {
						adjustVal = soeRecord.get("adjustval") == null ? BigDecimal.ZERO : soeRecord.get("adjustval");
					}
				} else if (soeRecord != null) {
					soe = soeRecord.get("soe") == null ? BigDecimal.ZERO : soeRecord.get("soe");
				}

			}

			if (!isCarryEvalDesc) {
				evaldesc = "";
			}

			vs.addRow(indicator.getPkValue(), adjustVal, soe, realfinishdate, qualityres, finishdesc, customfiled1,
					customfiled2, customfiled3, customfiled4, customfiled5, evaldesc);

		}

		this.updateEntryData(vs);

	}

	/**
	 * 批量新增分录行
	 *
	 * @param vs
	 */
	private void updateEntryData(TableValueSetter vs) {
		// Creates all rows in one batch as an initialization write and then refreshes the grid; an
		// empty setter does nothing.
		int count = vs.getCount();
		if (count > 0) {
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			model.beginInit();
			model.batchCreateNewEntryRow("entryentity", vs);
			model.endInit();
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * 获得考核规则下的分数系统
	 *
	 * @return DynamicObject
	 */
	private DynamicObject getScoreSystem() {
		// Looks up the form's score system by the scoresystem param, and a missing param looks up
		// id 0.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long scoreSystemId = formShowParameter.getCustomParam("scoresystem") == null ? 0L
				: (Long) formShowParameter.getCustomParam("scoresystem");
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		return ACTIVITY_SERVICE.queryScoreSystemById(scoreSystemId);
	}

	/**
	 * Writes the custom params that reCalculateIndScore reads. Area max score, min score and score
	 * system id come from the config's scoresystem; without one they come from the string params
	 * scoreUpperLimit, scoreLowerLimit and scoresystemId, with empty read as "0". openReverse and
	 * the area weight are added too.
	 */
	private void initRecalculateParameter(FormShowParameter formShowParameter, DynamicObject conf) {
		// 获得区域的分值计算规则（维度）
		DynamicObject scoreSystemDy = conf.getDynamicObject("scoresystem");
		if (scoreSystemDy != null) {
			long areaScoreSystemId = scoreSystemDy.getLong("id");
			BigDecimal maxScore = scoreSystemDy.getBigDecimal("maxscore");
			BigDecimal minScore = scoreSystemDy.getBigDecimal("minscore");
			formShowParameter.setCustomParam("areaMaxScore", maxScore);
			formShowParameter.setCustomParam("areaMinScore", minScore);
			formShowParameter.setCustomParam("areaScoreSystemId", areaScoreSystemId);
		} else {
			String scoreUpperLimit = (String) formShowParameter.getCustomParam("scoreUpperLimit");
			String scoreLowerLimit = (String) formShowParameter.getCustomParam("scoreLowerLimit");
			String scoresystemId = (String) formShowParameter.getCustomParam("scoresystemId");
			if (HRStringUtils.isEmpty(scoreUpperLimit)) {
				scoreUpperLimit = "0";
			}
			if (HRStringUtils.isEmpty(scoreLowerLimit)) {
				scoreLowerLimit = "0";
			}
			if (HRStringUtils.isEmpty(scoresystemId)) {
				scoresystemId = "0";
			}
			formShowParameter.setCustomParam("areaMaxScore", new BigDecimal(scoreUpperLimit));
			formShowParameter.setCustomParam("areaMinScore", new BigDecimal(scoreLowerLimit));
			formShowParameter.setCustomParam("areaScoreSystemId", Long.valueOf(scoresystemId));
		}

		// 是否开启反向调节
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		formShowParameter.setCustomParam("openReverse", openReverse);

		// 获得区域的权重
		Long areaId = (Long) formShowParameter.getCustomParam("area");

		ActivityEvaluationObjectApplicationService EVAL_OBJECT_SERVICE = new ActivityEvaluationObjectApplicationService();
		DynamicObject objGenAreaInsDy = EVAL_OBJECT_SERVICE.getObjGenAreaIns(areaId);
		if (objGenAreaInsDy != null) {
			BigDecimal areaWeight = objGenAreaInsDy.getBigDecimal("areaweight");
			formShowParameter.setCustomParam("areaWeight", areaWeight);

		}
	}

	/**
	 * 重新计算指标分值
	 *
	 * @param source
	 */
	private void reCalculateIndScore(AbstractOperate source) {
		// Spreads a total soe from the operation options over the rows that are not imported. The
		// "recalculate" page flag is set here and cleared on the last line. Nothing happens unless
		// isPartInStr is "true", the total is not negative and rows exist.
		this.getPageCache().put("recalculate", "1");
		OperateOption operateOption = source.getOption();
		// 是否一级下级共同决策
		String isPartInStr = this.getPageCache().get("isPartInStr");

		if (!HRStringUtils.equals(isPartInStr, "true")) {
			return;
		}

		String soe = (String) operateOption.getVariableValue("soe");
		// 排除超限分数
		String excludeScoreStr = operateOption.getVariableValue("excludeScore");
		// 排除超限权重
		String excludeWeightStr = operateOption.getVariableValue("excludeWeight");
		// 排除超限指标分
		String excludeIndScoreStr = operateOption.getVariableValue("excludeIndScore");
		// 除超总分总权重
		String excludeTotalScoreStr = operateOption.getVariableValue("excludeTotalScore");

		BigDecimal excludeScore = new BigDecimal(excludeScoreStr);
		BigDecimal excludeWeight = new BigDecimal(excludeWeightStr);
		BigDecimal excludeIndScore = new BigDecimal(excludeIndScoreStr);
		BigDecimal excludeTotalScore = new BigDecimal(excludeTotalScoreStr);
		BigDecimal hundred = new BigDecimal(100);

		BigDecimal totalWeight = hundred.subtract(excludeWeight);
		// 得到评估的总分
		if (HRStringUtils.isEmpty(soe)) {
			soe = "0";
		}
		BigDecimal soeBig = new BigDecimal(soe);
		// 得到指标列表
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

		if (soeBig.compareTo(BigDecimal.ZERO) >= 0 && entryEntity != null && entryEntity.size() > 0) {
			// 用于区别哪种算法 true为权重计算 false为指标权重
			boolean isWeightCal = false;
			// 获取参数
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// 获得计算方式
			String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
			// 区域的最高，最低分值
			BigDecimal areaMaxScore = (BigDecimal) formShowParameter.getCustomParam("areaMaxScore");
			BigDecimal areaMinScore = (BigDecimal) formShowParameter.getCustomParam("areaMinScore");
			// 避免计算出异常
			if (areaMaxScore == null || areaMinScore == null) {
				return;
			}
			// 获得分值保留类型
			String scaleTypeStr = (String) formShowParameter.getCustomParam("scaletype");
			// 获得分值保留位数
			int scale = ObjEvaluationUtils.getScale(this.getView());
			int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
			// 是否开启反向调节
			Boolean openReverse = (Boolean) formShowParameter.getCustomParam("openReverse");

			if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
				isWeightCal = true;
			}

			// 先将得到的soe减去该排除的分值 计算超限
			soeBig = soeBig.subtract(excludeScore);

			boolean isOverScore = false;

			if (isWeightCal) {

				// WEIGHT mode: the total is over the limit when areaMax − excludeTotalScore <
				// total. For example, 100 − 10 = 90 < 95 is over, and every row then gets areaMax.
				isOverScore = areaMaxScore.subtract(excludeTotalScore).compareTo(soeBig) < 0;
			} else {

				isOverScore = areaMaxScore.subtract(excludeIndScore).compareTo(soeBig) < 0;
			}
			// In score mode the area maximum itself is reduced by excludeIndScore, and that
			// reduced maximum is the divisor below.
			if (!isWeightCal) {
				areaMaxScore = areaMaxScore.subtract(excludeIndScore);
			}
			int rowIndex = 0;
			EntryGrid grid = (EntryGrid) this.getControl("entryentity");
			for (DynamicObject entryDy : entryEntity) {
				// Imported rows are locked, greyed and skipped, but rowIndex still advances so the
				// later rows keep their grid positions.
				boolean isImport = entryDy.getBoolean("isimport");
				if (isImport) {
					int[] lockRow = { rowIndex };
					grid.setRowLock(true, lockRow);
					grid.setRowBackcolor("#F5F5F5", lockRow);
					rowIndex++;
					continue;
				}
				String weightOrScore = "0";
				weightOrScore = entryDy.getString("indctrscore");
				if (isWeightCal) {
					weightOrScore = entryDy.getString("weight");
				}
				BigDecimal weightOrScoreBig = new BigDecimal(weightOrScore);
				// 设置新的字段soe的值
				BigDecimal newSoe = null;
				// 权重计算
				if (isWeightCal) {

					if (isOverScore) {
						newSoe = areaMaxScore;
					} else {
						// Each row gets total × 100 / (100 − excludeWeight) at 10 decimals. For
						// example, 70 × 100 / 80 = 87.5, which is then clamped to areaMin..areaMax
						// and scaled.
						newSoe = soeBig.multiply(hundred).divide(totalWeight, 10, RoundingMode.HALF_UP);
					}
					if (newSoe != null) {
						// 控制评分在范围内,
						if (newSoe.compareTo(areaMaxScore) > 0) {
							newSoe = areaMaxScore;
						} else {
							if (newSoe.compareTo(areaMinScore) < 0) {
								newSoe = areaMinScore;
							}
						}

						newSoe = newSoe.setScale(scale, scaleType);

						// With reverse adjustment, adjustval is reset to 0 instead of writing soe.
						if (openReverse != null && openReverse) {
							getModel().setValue("adjustval", 0, rowIndex);
						} else {
							getModel().setValue("soe", newSoe, rowIndex);
						}
					}
				} else {
					// 指标分数计算
					if (isOverScore) {
						newSoe = weightOrScoreBig;
					} else {
						// 做除法之前先判断下区域的最高分，是否为 0 避免报错
						if (areaMaxScore.compareTo(BigDecimal.ZERO) == 0) {
							newSoe = BigDecimal.ZERO;
						} else {
							// Each row gets its indicator score's share of the total. For example,
							// 20 / 100 × 70 = 14, clamped to areaMin up to the row's own indicator
							// score. A zero area maximum gives 0 instead of dividing.
							newSoe = weightOrScoreBig.divide(areaMaxScore, 10, BigDecimal.ROUND_HALF_UP)
									.multiply(soeBig);
						}
					}
					if (newSoe != null) {

						if (newSoe.compareTo(weightOrScoreBig) > 0) {
							newSoe = weightOrScoreBig;
						} else {
							if (newSoe.compareTo(areaMinScore) < 0) {
								newSoe = areaMinScore;
							}
						}

						newSoe = newSoe.setScale(scale, scaleType);
						if (openReverse != null && openReverse) {
							getModel().setValue("adjustval", 0, rowIndex);
						} else {
							getModel().setValue("soe", newSoe, rowIndex);
						}
					}
				}

				rowIndex++;
			}

			this.getView().updateView("entryentity");
		}
		this.getPageCache().put("recalculate", null);
	}

	public void afterBindingData(AfterBindingDataEvent evt) {

	}
	
}
