/*
 * Drives a form where a user sets up a calibration group's distribution-ratio settings: the
 * normal-distribution rule, the divide type, the rounding (scale) type, the handling way, and one
 * row per ratio rule of that rule. The group id arrives as the custom parameter "calibGroupId"; on
 * create the saved group settings are loaded into the model, and the entry rows are rebuilt from
 * the chosen rule's ratio entries. Saved values are reused where a row matches. Every change to
 * the rows is mirrored into the custom control as a JSON payload. The control's edit events come
 * back through customEvent, which checks them before writing to the model. The "precalculate"
 * operation turns percentages into head counts, and "confirm" validates the form, checks
 * permission and group status, then saves the settings onto the calibration group.
 */
package kd.opmc.epa.formplugin.web.calibration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.common.enums.calibration.CalibDealWayEnum;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.opmc.epa.common.enums.calibration.CalibWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;
import kd.opmc.pbs.common.enums.ExpTypeEnum;
import kd.opmc.pbs.common.enums.OpeTypeEnum;

public class CalibRatioConfigTplPlugin extends AbstractBasePlugIn implements IConfirmCallBack,
		BeforeF7SelectListener {

	/**
	 * Key of the custom control that draws the ratio rows; reloadCustomControl pushes data to it
	 * and customEvent listens for its events.
	 */
	private static final String CUSTOMCONTROLAP = "customcontrolap";
	/**
	 * The camel-case keys below are shared by the payload sent to the custom control and the JSON
	 * it sends back, so both sides must keep the same spelling.
	 */
	private static final String NUM_TWO = "numTwo";
	private static final String SCORE_LEVELS = "scoreLevels";
	private static final String OPE_TWO = "opeTwo";
	private static final String PERSON_COUNT_TWO = "personCountTwo";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The control may be absent from the form layout, so the F7 listener is only attached when
		// it exists.
		BasedataEdit norDisRuleControl = this.getControl("nordisrule");
		if (norDisRuleControl != null) {
			norDisRuleControl.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Null when the form was opened without the "calibGroupId" custom parameter.
		Long calibGroupId = getCalibGroupId();

		CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
		DynamicObject calibGroupObj = CALIB_GROUP_APPLICATION_SERVICE.queryRatioConfigInfoByCalibGroupId(calibGroupId);
		if (calibGroupObj != null){
            // Fills totalpersoncount with the number of objects in the group, before the rows are
            // loaded.
            setTotalPersonCount();
			this.getModel().setValue("calibgroup", calibGroupId);
			// The order matters: nordisrule must be set before it is read back as a DynamicObject,
			// because nordisRuleStyleHandle needs the loaded rule to build the entry rows.
			this.getModel().setValue("nordisrule", calibGroupObj.get("nordisrule"));
			this.getModel().setValue("dividetype", calibGroupObj.get("dividetype"));
			this.getModel().setValue("scaletype", calibGroupObj.get("scaletype"));
			this.getModel().setValue("dealway", calibGroupObj.get("dealway"));

			DynamicObject nordisRuleObj = this.getModel().getDataEntity(true).getDynamicObject("nordisrule");
			// Passes the saved group so rows already configured on the group keep their saved
			// ratios and head counts instead of the rule defaults.
			this.nordisRuleStyleHandle(calibGroupObj, nordisRuleObj);
			// Cached so later events (afterBindData, validateMustInput) can tell whether the group
			// calibrates by score without querying the group again.
			this.getPageCache().put("calibway", calibGroupObj.getString("calibway"));
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("校准组不存在，请检查是否已被删除。", "CalibRatioConfigTplPlugin_0", "opmc-epa-formplugin"));
		}
	}
    

	private void setTotalPersonCount() {
        Long calibGroupId = getCalibGroupId();
        if(calibGroupId != null) {
            CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
            int totalPersonCount = CALIB_GROUP_OBJ_DOMAIN_SERVICE.getObjCountByGroup(calibGroupId);
            this.getModel().setValue("totalpersoncount",totalPersonCount);
        }
    }
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Applies the panel visibility and handling way that match the current divide type each
		// time data is bound.
		this.divideTypeStyleHandle();
		String calibWay = this.getPageCache().get("calibway");
		// When the group calibrates by score, the rule must be entered, and validateMustInput
		// enforces the same thing on confirm.
		if (HRStringUtils.equals(calibWay, CalibWayEnum.BY_SCORE.getValue())) {
			BasedataEdit nordisRule = this.getControl("nordisrule");
			nordisRule.setMustInput(true);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if (HRStringUtils.equals(name, "nordisrule")) {
			// Without a calibration group no filter is added, and every rule stays selectable.
			DynamicObject calibGroupDyn = this.getModel().getDataEntity(true).getDynamicObject("calibgroup");
			if (calibGroupDyn != null) {
				long perfLevelId = calibGroupDyn.getLong("perflevel.id");
				List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
				// Limits the selectable rules to those built on the same performance-level scheme
				// as the group, so the rule's level names match the group's levels.
				customQFilters.add(new QFilter("indperflevel", "=", perfLevelId));
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// Only the first change is read; this handler assumes a single-row change set.
		ChangeData changeData = e.getChangeSet()[0];
		String key = e.getProperty().getName();
		switch (key) {
			case "nordisrule":
				DynamicObject newValue = (DynamicObject) changeData.getNewValue();
				// Passes null for the group, so a newly picked rule fills its rows from the rule's
				// own defaults rather than from values saved on the group.
				nordisRuleStyleHandle(null, newValue);
				break;
			case "dividetype":
				divideTypeStyleHandle();
				break;
		}
	}


	/**
	 * Rebuilds the entry rows and the custom control whenever the rule changes. With no rule, the
	 * divide-type fields and the entry grid are hidden and the rows are cleared, so the control is
	 * redrawn empty.
	 */
	private void nordisRuleStyleHandle(DynamicObject calibGroupObj, DynamicObject nordisRuleObj) {
		if (nordisRuleObj == null) {
			this.getView().setVisible(false, "dividetype", "scaletype", "dealway", "entryentityap");
			//如果正态分布规则为空，分布类型的页面布局都为隐藏的，所以不需要处理分布类型
			// 删除之前分布的数据
			this.getModel().deleteEntryData("entryentity");
			// 重新加载自定义控件
			this.reloadCustomControl();
		} else {
			this.getView().setVisible(true, "dividetype", "scaletype", "dealway", "entryentityap");
			// 删除之前分布的数据
			this.getModel().deleteEntryData("entryentity");
			this.loadEntryEntityData(calibGroupObj, nordisRuleObj);
			// 重新加载自定义控件
			this.reloadCustomControl();
		}
	}

	/**
	 * Creates one entry row per ratio entry of the rule, in the map's iteration order. When a
	 * group is given, rows matching a saved group entry (keyed by nordisruleentryid) keep the
	 * saved ratios, head counts and row id. A rule with no ratio entries throws a business
	 * exception, whether or not a group is given.
	 */
	private void loadEntryEntityData(DynamicObject calibGroupObj, DynamicObject nordisruleObj) {
		Map<Long, DynamicObject> ratioRuleEntryMap = CalibGroupNordisRuleHelper.getRatioRuleEntryIdObjMapByNordisrule(nordisruleObj);
		if (calibGroupObj != null && ratioRuleEntryMap.size() > 0) {
			Map<Long, DynamicObject> norDisRuleEntryMap = new HashMap<>(16);
			DynamicObjectCollection norDisRuleEntry = calibGroupObj.getDynamicObjectCollection("nordisruleentry");
			// 把校准组配置信息的分布比例规则单据体转换成map
			if (CollectionUtils.isNotEmpty(norDisRuleEntry)) {

				// If two saved entries have the same nordisruleentryid, the later one wins.
				norDisRuleEntry.forEach(entry -> norDisRuleEntryMap.put(entry.getLong("nordisruleentryid"), entry));
			}
			Iterator<Map.Entry<Long, DynamicObject>> iterator = ratioRuleEntryMap.entrySet().iterator();
			// Rows are created in one batch, then filled by position i, which follows the same
			// iterator order as the map.
			this.getModel().batchCreateNewEntryRow("entryentity", ratioRuleEntryMap.size());
			for (int i = 0; iterator.hasNext(); i++) {
				DynamicObject ratioRuleDyn = iterator.next().getValue();
				DynamicObject norDisRuleDyn = norDisRuleEntryMap.get(ratioRuleDyn.getLong("id"));
				if (norDisRuleDyn != null) {
					//校准组中已有该比例规则的配置，沿用已保存的值
					((DynamicObject) this.getModel().getEntryEntity("entryentity").get(i)).set("id", norDisRuleDyn.getLong("id"));
					setEntryEntityItem(i, ratioRuleDyn, norDisRuleDyn.get("numone"), norDisRuleDyn.get("numtwo"));

					this.getModel().setValue("personcountone", norDisRuleDyn.get("personcountone"), i);
					this.getModel().setValue("personcounttwo", norDisRuleDyn.get("personcounttwo"), i);
				} else {
					// No saved configuration for this ratio entry, so the rule's default numbers
					// are used.
					setEntryEntityItem(i, ratioRuleDyn, ratioRuleDyn.get("numone"), ratioRuleDyn.get("numtwo"));
				}
			}
		} else if (ratioRuleEntryMap.size() <= 0) {
			throw new KDBizException(ResManager.loadKDString("存在必填项未填写。", "CalibRatioConfigTplPlugin_1", "opmc-epa-formplugin"));
		} else {
			// No group to merge with: every row takes the rule's defaults.
			Iterator<Map.Entry<Long, DynamicObject>> iterator = ratioRuleEntryMap.entrySet().iterator();
			this.getModel().batchCreateNewEntryRow("entryentity", ratioRuleEntryMap.size());
			for (int i = 0; iterator.hasNext(); i++) {
				DynamicObject ratioRuleDyn = iterator.next().getValue();
				setEntryEntityItem(i, ratioRuleDyn, ratioRuleDyn.get("numone"), ratioRuleDyn.get("numtwo"));
			}
		}
	}

	/**
	 * Copies the ratio entry's level list, expression type, operators and id into row i. The two
	 * numbers come from the caller, so saved values can replace the defaults.
	 */
	private void setEntryEntityItem(int i, DynamicObject ratioRuleDyn, Object numone, Object numtwo) {
		this.getModel().setValue("nordisruleentryid", ratioRuleDyn.get("id"), i);
		this.getModel().setValue("scorelevels", ratioRuleDyn.get("scorelevels"), i);
		this.getModel().setValue("exptype", ratioRuleDyn.get("exptype"), i);
		this.getModel().setValue("numone", numone, i);
		this.getModel().setValue("opeone", ratioRuleDyn.get("opeone"), i);
		this.getModel().setValue("opetwo", ratioRuleDyn.get("opetwo"), i);
		this.getModel().setValue("numtwo", numtwo, i);
	}


	/**
	 * Builds the custom control's payload from the model's current rows. It holds the read-only
	 * flag (true when the form is shown in VIEW status), the divide type, one map per row, and
	 * every level name of the rule. It is re-sent after each change so the control always shows
	 * the model state.
	 */
	private void reloadCustomControl() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
		List<Map<String, Object>> lineRatioRules = new ArrayList<>(10);
		for (DynamicObject entry : entryEntity) {
			Map<String, Object> ratioRuleMap = new HashMap<>(16);
			String scoreLevels = entry.getString("scorelevels");
			if (HRStringUtils.isNotEmpty(scoreLevels)) {
				// scorelevels is stored as a JSON array string. An empty value becomes an empty
				// array, so the control always gets a list.
				ratioRuleMap.put(SCORE_LEVELS, JSON.parseArray(scoreLevels));
			} else {
				ratioRuleMap.put(SCORE_LEVELS, new String[0]);
			}
			ratioRuleMap.put("expType", entry.get("exptype"));
			ratioRuleMap.put("numOne", entry.get("numone"));
			ratioRuleMap.put("opeOne", entry.get("opeone"));
			ratioRuleMap.put("opeTwo", entry.get("opetwo"));
			ratioRuleMap.put(NUM_TWO, entry.get("numtwo"));
			ratioRuleMap.put("personCountOne", entry.get("personcountone"));
			ratioRuleMap.put("personCountTwo", entry.get("personcounttwo"));
			// Every row is shown as a percentage.
			ratioRuleMap.put("unit", "%");
			lineRatioRules.add(ratioRuleMap);
		}
		CustomControl customControlAp = (CustomControl) this.getView().getControl(CUSTOMCONTROLAP);
		Map<String, Object> data = new HashMap<>(16);
		data.put("readOnly", OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus());
		data.put("divideType", dataEntity.get("dividetype"));
		data.put("lineRatioRules", lineRatioRules);

		List<Map<String, String>> allScoreLevels = this.getAllScoreLevels();
		data.put("allScoreLevels", allScoreLevels);
		// The timestamp makes each payload differ from the previous one, even when the rows are
		// unchanged.
		data.put("time", System.currentTimeMillis());
		customControlAp.setData(data);
	}

	/**
	 * Reads the level names of the selected rule's performance-level scheme (by "seq" and
	 * "levelname"). Each name is used both as the option title and as its value. With no rule
	 * selected, the list is empty.
	 */
	private List<Map<String, String>> getAllScoreLevels() {
		List<Map<String, String>> allScoreLevels = new ArrayList<>(10);
		DynamicObject norDisRuleObj = this.getModel().getDataEntity(true).getDynamicObject("nordisrule");
		if (norDisRuleObj != null) {
			DynamicObject indPerfLevelDyn = norDisRuleObj.getDynamicObject("indperflevel");
			Map<String, String> levelMapByPerfLevelDyn = ScoreAndLevelUtils.getLevelMapByPerfLevelDyn(indPerfLevelDyn,
					"seq", "levelname");
			levelMapByPerfLevelDyn.values().forEach(levelname -> {
				Map<String, String> scoreMap = new HashMap<>(16);
				scoreMap.put("title", levelname);
				scoreMap.put("value", levelname);
				allScoreLevels.add(scoreMap);
			});
		}
		return allScoreLevels;
	}

	/**
	 * Applies the divide type. Percent forces the loose-control handling way, hides flexpanelap
	 * and only redraws the control. Head count shows the panel and rebuilds the rows from the
	 * freshly queried group, so saved head counts come back. Any other value changes nothing.
	 */
	private void divideTypeStyleHandle() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String divideType = dataEntity.getString("dividetype");
		// 如果按比例分布
		if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
			// 设置处理方式为不严格管控
			this.getModel().setValue("dealway", CalibDealWayEnum.NOT_STRICT_CONTROL.getValue());
			this.getView().setVisible(false, "flexpanelap");
			this.reloadCustomControl();
		} else if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERSONCOUNT.getValue())) {
			this.getView().setVisible(true, "flexpanelap");
			//重新加载单据体
			DynamicObject nordisRuleObj = this.getModel().getDataEntity(true).getDynamicObject("nordisrule");
			// The group is queried again here, not taken from the cache, so the rebuilt rows
			// reflect what is currently saved.
			Long calibGroupId = getCalibGroupId();
			CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
			DynamicObject calibGroupObj =CALIB_GROUP_APPLICATION_SERVICE.queryRatioConfigInfoByCalibGroupId(calibGroupId);
			this.nordisRuleStyleHandle(calibGroupObj, nordisRuleObj);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);

		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// Nothing runs when the operation itself failed, for example when its own validation
		// rejected it.
		if (operationResult.isSuccess()) {
			String operateKey = afterDoOperationEventArgs.getOperateKey();
			switch (operateKey) {
				case "precalculate":    //预估计算
					this.preCalculate();
					break;
				case "confirm":        //确定
					this.confirm();
					break;
			}
		}
	}

	/**
	 * 预计算
	 */
	private void preCalculate() {
		// Refreshes the total first, so the counts use the group's current object count rather
		// than the value loaded when the form opened.
		setTotalPersonCount();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
		String scaleType = dataEntity.getString("scaletype");
		// getInt on a missing total gives 0, and then every computed count is 0.
		BigDecimal totalPersonCount = new BigDecimal(dataEntity.getInt("totalpersoncount"));
		//尾差处理方式
		int roundingMode = ScalaTypeEnum.get(scaleType).getType();
		// Count = total × percent / 100, rounded to a whole number. Example: total 37 and numtwo
		// 15 give 555 / 100 = 5.55, which becomes 6 under a round-half-up mode or 5 under a
		// round-down mode. Rows whose percentage is empty keep their previous count.
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = (DynamicObject) entryEntity.get(i);
			String expType = entry.getString("exptype");
			BigDecimal personCountOne;
			BigDecimal personCountTwo;
			//单表达式
			if (HRStringUtils.equals(expType, ExpTypeEnum.DEFAULT.getValue())) {
				if (entry.get("numtwo") != null) {
					//人数=总人数*当前表达式中“值”/100，结果按尾差处理方式取整。
					personCountTwo = totalPersonCount.multiply(new BigDecimal(entry.getInt("numtwo")))
							.divide(new BigDecimal(100))
							.setScale(0,
									roundingMode);
					this.getModel().setValue("personcounttwo", personCountTwo.intValue(), i);
				}
			} else if (HRStringUtils.equals(expType, ExpTypeEnum.BETWEEN.getValue())) {
				if (entry.get("numone") != null) {
					personCountOne = totalPersonCount.multiply(new BigDecimal(entry.getInt("numone")))
							.divide(new BigDecimal(100))
							.setScale(0,
									roundingMode);
					this.getModel().setValue("personcountone", personCountOne.intValue(), i);
				}

				if (entry.get("numtwo") != null) {
					personCountTwo = totalPersonCount.multiply(new BigDecimal(entry.getInt("numtwo")))
							.divide(new BigDecimal(100))
							.setScale(0,
									roundingMode);
					this.getModel().setValue("personcounttwo", personCountTwo.intValue(), i);
				}
			}
		}
		// Redraws the control so the new counts are shown.
		this.reloadCustomControl();
	}

	/**
	 * 确定：校验必填项和权限后，将比例配置保存到校准组
	 */
	private void confirm() {
		if (validateMustInput()) {
			// 权限校验
			String permMsg = CalibUtils.calibGrpMemListUpdatePermCheck();
			if (!StringUtils.isEmpty(permMsg)) {
				this.getView().showErrorNotification(permMsg);
				return;
			}
			// Throws a business exception if the group has been deleted since the form opened.
			DynamicObject calibGroupObj = this.buildCalibGroupObjByRatioConfigInfo();
			String dataStatus = calibGroupObj.getString("datastatus");
			// The group's stored status, not the form's, decides the outcome: groups that are
			// calibrating or completed cannot be changed.
			if (CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus)) {
				this.getView().showErrorNotification(ResManager.loadKDString("校准组状态为“校准中”，不支持设置。", "CalibRatioConfigTplPlugin_2", "opmc-epa-formplugin"));
			} else if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(dataStatus)) {
				this.getView().showErrorNotification(ResManager.loadKDString("校准组已校准完成，不支持此操作。", "CalibRatioConfigTplPlugin_3", "opmc-epa-formplugin"));
			} else {
				OperationServiceImpl operationService = new OperationServiceImpl();
				// Saves the group through the "save" operation, so that operation's validators and
				// plugins run on it.
				OperationResult operationResult = operationService.localInvokeOperation("save",
						new DynamicObject[]{calibGroupObj},
						OperateOption.create());
				this.operationResultHandle(operationResult,
						ResManager.loadKDString("设置成功。", "CalibRatioConfigTplPlugin_4", "opmc-epa-formplugin"));
			}
		}
	}

	/**
	 * Returns false and shows a tip at the first row that fails. Within one row, the head-count
	 * message replaces the ratio message, because it is assigned later. Head counts are only
	 * required when the divide type is head count. Without a rule, the form only fails when the
	 * cached calibration way is by score.
	 */
	private boolean validateMustInput() {
		boolean result = true;
		DynamicObject ratioConfigInfoObj = this.getModel().getDataEntity(true);
		DynamicObject nordisRuleObj = ratioConfigInfoObj.getDynamicObject("nordisrule");
		if (nordisRuleObj != null) {
			String divideType = ratioConfigInfoObj.getString("dividetype");

			DynamicObjectCollection entryEntitys = ratioConfigInfoObj.getDynamicObjectCollection("entryentity");
			for (int i = 0; i < entryEntitys.size(); i++) {
				DynamicObject entry = (DynamicObject) entryEntitys.get(i);
				String expType = entry.getString("exptype");
				String validateMsg = null;
				// A single-expression row only uses the "two" values; an interval row needs both
				// ends.
				if (HRStringUtils.equals(expType, ExpTypeEnum.DEFAULT.getValue())) {
					if (entry.get("numtwo") == null) {
						validateMsg = ResManager.loadKDString("存在等级未设置“比例”，请检查。", "CalibRatioConfigTplPlugin_5", "opmc-epa-formplugin");
					}
					if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERSONCOUNT.getValue())) {
						if (entry.get("personcounttwo") == null) {
							validateMsg =
									ResManager.loadKDString("存在等级未设置“名额”，请检查。", "CalibRatioConfigTplPlugin_6",
											"opmc-epa-formplugin");
						}
					}
				} else if (HRStringUtils.equals(expType, ExpTypeEnum.BETWEEN.getValue())) {
					if (entry.get("numtwo") == null || entry.get("numone") == null) {
						validateMsg = ResManager.loadKDString("存在等级未设置“比例”，请检查。", "CalibRatioConfigTplPlugin_5", "opmc-epa-formplugin");
					}
					if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERSONCOUNT.getValue())) {
						if (entry.get("personcounttwo") == null || entry.get("personcountone") == null) {
							validateMsg = ResManager.loadKDString("存在等级未设置“名额”，请检查。", "CalibRatioConfigTplPlugin_6",
									"opmc-epa-formplugin");
						}
					}
				}
				if (HRStringUtils.isNotEmpty(validateMsg)) {
					this.getView().showTipNotification(validateMsg);
					result = false;
					break;
				}
			}
		} else {
			String calibWay = this.getPageCache().get("calibway");
			if (HRStringUtils.equals(calibWay, CalibWayEnum.BY_SCORE.getValue())) {
				this.getView().showTipNotification(ResManager.loadKDString("正态分布规则不能为空。", "CalibRatioConfigTplPlugin_12",
						"opmc-epa-formplugin"));
				result = false;
			}
		}

		return result;
	}

	/**
	 * Loads the group from storage and copies the form's rule, divide type, scale type and
	 * handling way onto it. It then replaces the group's nordisruleentry collection with a fresh
	 * one built from the form rows, so rows no longer in the form are dropped. Percent mode stores
	 * empty head counts. For a divide type that is neither percent nor head count, the head counts
	 * are left unset.
	 */
	private DynamicObject buildCalibGroupObjByRatioConfigInfo() {
		Long calibGroupId = getCalibGroupId();
		DynamicObject ratioConfigInfoObj = this.getModel().getDataEntity(true);

		CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
		DynamicObject calibGroupObj = CALIB_GROUP_ENTITY_SERVICE.queryOne(calibGroupId);
		if (calibGroupObj == null) {
			throw new KDBizException(ResManager.loadKDString("校准组不存在，请检查是否已被删除。", "CalibRatioConfigTplPlugin_0", "opmc-epa-formplugin"));
		}
		String divideType = ratioConfigInfoObj.getString("dividetype");
		calibGroupObj.set("nordisrule", ratioConfigInfoObj.get("nordisrule"));
		calibGroupObj.set("dividetype", divideType);
		calibGroupObj.set("scaletype", ratioConfigInfoObj.get("scaletype"));
		calibGroupObj.set("dealway", ratioConfigInfoObj.get("dealway"));

		DynamicObjectCollection entryEntity = ratioConfigInfoObj.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection nordisRuleEntry = CALIB_GROUP_ENTITY_SERVICE.generateEmptyEntryCollection(calibGroupObj,
				"nordisruleentry");
		for (DynamicObject entry : entryEntity) {
			DynamicObject nordisruleentry = nordisRuleEntry.addNew();
			nordisruleentry.set("nordisruleentryid", entry.get("nordisruleentryid"));
			nordisruleentry.set("numone", entry.get("numone"));
			nordisruleentry.set("numtwo", entry.get("numtwo"));
			if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
				nordisruleentry.set("personcountone", null);
				nordisruleentry.set("personcounttwo", null);
			} else if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERSONCOUNT.getValue())) {
				nordisruleentry.set("personcountone", entry.get("personcountone"));
				nordisruleentry.set("personcounttwo", entry.get("personcounttwo"));
			}
		}
		calibGroupObj.set("nordisruleentry", nordisRuleEntry);
		return calibGroupObj;
	}

	/**
	 * On failure the errors are shown and the form stays open. On success the message goes to the
	 * parent view, because this view is about to close.
	 */
	private void operationResultHandle(OperationResult operationResult, String successStr) {
		if (!operationResult.isSuccess()) {
			String operationResultErrorMes = ListUtils.getOperationResultErrorMes(operationResult);
			this.getView().showErrorNotification(operationResultErrorMes);
		} else {
			this.getView().getParentView().showSuccessNotification(successStr);
			// Clearing the changed flag first keeps beforeClosed from asking about unsaved
			// changes.
			this.getModel().setDataChanged(false);
			this.getView().close();
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// Handles edit events sent by the ratio control. The event args are JSON holding the
		// edited row index ("updateRow") and the full row list as the control currently shows it.
		if (HRStringUtils.equals(e.getKey(), "customcontrolap")) {
			JSONObject jsonObject = JSON.parseObject(e.getEventArgs());
			int updateRowIndex = jsonObject.getIntValue("updateRow");
			JSONArray lineRatioRules = jsonObject.getJSONArray("lineRatioRules");
			// The row list comes from the client, so the edited row is read there, not from the
			// model.
			JSONObject lineRatioRule = (JSONObject) lineRatioRules.get(updateRowIndex);
			String divideType = this.getModel().getDataEntity(true).getString("dividetype");
			// 入参数据校验的变量
			String expType = lineRatioRule.getString("expType");
			//区间公式下最小比例一定要小于最大比例
			if (HRStringUtils.equals(expType, ExpTypeEnum.BETWEEN.getValue())) {
				Integer numOne = lineRatioRule.getInteger("numOne");
				Integer numTwo = lineRatioRule.getInteger(NUM_TWO);
				if (numOne != null && numTwo != null) {
					//如果最小比例不小于最大比例，则提示
					if (numOne.compareTo(numTwo) >= 0) {
						this.getView().showErrorNotification(ResManager.loadKDString("“区间”公式应满足：最低比例＜最高比例。", "CalibRatioConfigTplPlugin_7",
								"opmc-epa-formplugin"));
						this.reloadCustomControl();
						return;
					}
				}
				// The same strict ordering applies to the interval's head counts, but only in
				// head-count mode.
				if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERSONCOUNT.getValue())) {
					Integer personCountOne = lineRatioRule.getInteger("personCountOne");
					Integer personCountTwo = lineRatioRule.getInteger(PERSON_COUNT_TWO);
					if (personCountOne != null && personCountTwo != null) {
						if (personCountOne.compareTo(personCountTwo) >= 0) {
							this.getView().showErrorNotification(ResManager.loadKDString("“区间”公式应满足：最小名额＜最大名额。", "CalibRatioConfigTplPlugin_8",
									"opmc-epa-formplugin"));
							this.reloadCustomControl();
							return;
						}
					}
				}
			}
			//校验分布比例设置的正确性，如果不正确，则提示
			JSONObject ratioRule = lineRatioRules.getJSONObject(updateRowIndex);
			// Checks the edited row against the other rows that share any of its levels; see
			// checkLevel.
			if (!checkRatioRule(ratioRule, lineRatioRules, updateRowIndex)) {
				//校验不通过，重新加载自定义控件以恢复原值
				this.reloadCustomControl();
				return;
			}
			// 校验通过，回填当前行的比例和人数
			this.getModel().setValue("numone", lineRatioRule.get("numOne"), updateRowIndex);
			this.getModel().setValue("numtwo", lineRatioRule.get(NUM_TWO), updateRowIndex);
			this.getModel().setValue("personcountone", lineRatioRule.get("personCountOne"), updateRowIndex);
			this.getModel().setValue("personcounttwo", lineRatioRule.get("personCountTwo"), updateRowIndex);
			this.reloadCustomControl();
		}
	}

	/**
	 * 校验当前行的比例设置是否与包含相同等级的其他行冲突，如果不正确，则提示
	 */
	private boolean checkRatioRule(JSONObject ratioRule, JSONArray lineRatioRules, int row) {
		Map<String, Object> levelMixData = new HashMap<>(16);
		for (int i = 0; i < lineRatioRules.size(); i++) {
			JSONObject ratioRuleObj = lineRatioRules.getJSONObject(i);
			JSONArray scoreLevels = ratioRuleObj.getJSONArray(SCORE_LEVELS);
			if (scoreLevels != null && !scoreLevels.isEmpty()) {
				JSONArray scoreLevelArr = ratioRuleObj.getJSONArray(SCORE_LEVELS);
				for (int j = 0; j < scoreLevelArr.size(); j++) {
					String levelName = scoreLevelArr.getString(j);
					List<JSONObject> scoreLevelList = (List) levelMixData.get(levelName);
					if (scoreLevelList == null) {
						levelMixData.put(levelName, null);
					}
				}
				// The edited row is skipped so it is not compared with itself.
				if (i != row) {
					ratioRuleObj.put("row", i + 1);
					this.handleLevelMixData(ratioRuleObj, levelMixData);
				}
			}
		}
		return this.checkLevel(ratioRule, levelMixData);
	}

	/**
	 * Collects the distinct level combinations of the other rows that share a level with the
	 * edited row. A combination's level names are joined with no separator. The check only goes on
	 * when exactly one combination is found, in which case the last matching row is compared.
	 * Example: the edited row has [A], and rows 2 and 3 both have [A,B], so the count is 1 and row
	 * 3 is compared. If row 3 had [A,C] instead, the count would be 2 and the check would pass.
	 */
	private boolean checkLevel(JSONObject ratioRule, Map<String, Object> levelMixData) {
		JSONArray scoreLevels = ratioRule.getJSONArray(SCORE_LEVELS);
		//获取存在此等级的分布比例规则
		JSONObject firstRatioRule = null;
		Set<String> comboLevelSet = new HashSet<>(16);
		for (int j = 0; j < scoreLevels.size(); j++) {
			String levelName = scoreLevels.getString(j);
			List<JSONObject> scoreLevelList = (List) levelMixData.get(levelName);
			if (scoreLevelList != null && !scoreLevelList.isEmpty()) {
				for (JSONObject scoreLevelObj : scoreLevelList) {
					JSONArray scoreLevelArr = scoreLevelObj.getJSONArray(SCORE_LEVELS);
					String itemScoreLevel = scoreLevelArr.stream()
							.map(Object::toString)
							.collect(Collectors.joining());
					comboLevelSet.add(itemScoreLevel);
					firstRatioRule = scoreLevelObj;
				}
			}
		}
		//获取组合表达式的元素个数, 如果不存在与当前等级的分布比例规则，则为0
		int count = comboLevelSet.size();
		if (count == 1 && firstRatioRule != null) {//组合表达式只有一个, 则仅是指定等级，提示对应的等级行
			return this.checkRatioRule(firstRatioRule, ratioRule);
		}
		return true;
	}

	/**
	 * Compares the upper values (numTwo in percent mode, personCountTwo otherwise) of the edited
	 * row and the other row. N belongs to the row covering more levels and M to the one covering
	 * fewer. isSubCombo is true when the edited row is the narrower one. If either operator or
	 * value is empty, the check passes.
	 */
	private boolean checkRatioRule(JSONObject firstRatioRule, JSONObject ratioRule) {
		DynamicObject ratioConfigInfoObj = this.getModel().getDataEntity(true);
		String divideType = ratioConfigInfoObj.getString("dividetype");
		//获取等级的个数， 等级越多越概括
		JSONArray firstLevelArr = firstRatioRule.getJSONArray(SCORE_LEVELS);
		String firstLevelOpeTwo = firstRatioRule.getString(OPE_TWO);
		JSONArray levelArr = ratioRule.getJSONArray(SCORE_LEVELS);
		String opeTwo = ratioRule.getString(OPE_TWO);
		Integer firstLevelNumTwo;
		Integer numTwo;
		if (CalibDivideTypeEnum.PERCENT.getValue().equals(divideType)) {
			firstLevelNumTwo = firstRatioRule.getInteger(NUM_TWO);
			numTwo = ratioRule.getInteger(NUM_TWO);
		} else {
			firstLevelNumTwo = firstRatioRule.getInteger(PERSON_COUNT_TWO);
			numTwo = ratioRule.getInteger(PERSON_COUNT_TWO);
		}
		Integer compareValN;
		String opeN;
		Integer compareValM;
		String opeM;
		//如果firstLevelArr的个数 > levelArr的个数, 则N的值取firstLevelNumTwo，M的值取numTwo
		//否则N的值取numTwo，M的值取firstLevelNumTwo
		boolean isSubCombo;
		// Example: the other row has [A,B] with "<" 30, and the edited row has [A] with "<" 40.
		// Then N = 30, M = 40 and isSubCombo = true, and checkLessThan rejects 40 with an allowed
		// range of 1~30.
		if (firstLevelArr.size() > levelArr.size()) {
			compareValN = firstLevelNumTwo;
			opeN = firstLevelOpeTwo;
			compareValM = numTwo;
			opeM = opeTwo;
			isSubCombo = true;
		} else {
			compareValN = numTwo;
			opeN = opeTwo;
			compareValM = firstLevelNumTwo;
			opeM = firstLevelOpeTwo;
			isSubCombo = false;
		}
		if (StringUtils.isNotEmpty(opeN) && StringUtils.isNotEmpty(opeM) && compareValN != null && compareValM != null) {
			OpeTypeEnum opeTypeEnumN = OpeTypeEnum.valueToEnum(opeN);
			OpeTypeEnum opeTypeEnumM = OpeTypeEnum.valueToEnum(opeM);
			// Safe to unbox here, because only other rows reach the lists and each of them was
			// given a "row" value.
			int row = firstRatioRule.getInteger("row");
			switch (opeTypeEnumN) {
				case LESSTHAN:
					return this.checkLessThan(opeTypeEnumM, compareValM, compareValN, row, isSubCombo);
				case LESSTHANOREQUAL:
				case GREATERTHANOREQUAL:
				case EQUAL:
				case GREATERTHAN:
					return this.checkNotLessThan(opeTypeEnumM, compareValM, compareValN, row, isSubCombo);
				default:
					return true;
			}
		}
		return true;
	}

	/**
	 * Used when the broader row's operator is "<". If the narrower value is also "<", it may reach
	 * N; any other narrower operator must stay at most N − 1. In the sub-combo case, percent mode
	 * also requires at least 1 and head-count mode at least 0. Otherwise the edited broader value
	 * n must be at least m, or at least m + 1. For example, with the other row at [A] "<" 20 and
	 * the edited row at [A,B] "<" 15, 15 is below 20, so the edit fails with "value ≥ 20".
	 */
	private boolean checkLessThan(OpeTypeEnum opeTypeEnumM, int m, int n, int row, boolean isSubCombo) {
		DynamicObject ratioConfigInfoObj = this.getModel().getDataEntity(true);
		String divideType = ratioConfigInfoObj.getString("dividetype");
		switch (opeTypeEnumM) {
			case LESSTHAN:
				if (isSubCombo) {
					if (CalibDivideTypeEnum.PERCENT.getValue().equals(divideType)) {
						if (!(1 <= m && m <= n)) {
							this.getView().showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。", "CalibRatioConfigTplPlugin_9", "opmc-epa-formplugin", row, n));
							return false;
						}
					} else {
						if (!(0 <= m && m <= n)) {
							this.getView().showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。", "CalibRatioConfigTplPlugin_11", "opmc-epa-formplugin", row, n));
							return false;
						}
					}
					break;
				} else {
					if (n < m) {
						this.getView().showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：值≥{1}。", "CalibRatioConfigTplPlugin_10", "opmc-epa-formplugin", row, m));
						return false;
					}
				}
				break;
			case LESSTHANOREQUAL:
			case GREATERTHANOREQUAL:
			case EQUAL:
			case GREATERTHAN:
				if (isSubCombo) {
					if (CalibDivideTypeEnum.PERCENT.getValue().equals(divideType)) {
						if (!(1 <= m && m <= n - 1)) {
							this.getView().showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。", "CalibRatioConfigTplPlugin_9", "opmc-epa-formplugin", row, n - 1));
							return false;
						}
					} else {
						if (!(0 <= m && m <= n - 1)) {
							this.getView().showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。", "CalibRatioConfigTplPlugin_11", "opmc-epa-formplugin", row, n - 1));
							return false;
						}
					}
				} else {
					if (n < m + 1) {
						this.getView().showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：值≥{1}。", "CalibRatioConfigTplPlugin_10", "opmc-epa-formplugin", row, m + 1));
						return false;
					}
				}
				break;
		}
		return true;
	}

	/**
	 * Used when the broader row's operator is "<=", ">=", "=" or ">". Here only a narrower ">"
	 * needs the strict bound N − 1 (or m + 1 when the edited row is the broader one). The other
	 * narrower operators may equal the broader value. The lower bounds are the same as in
	 * checkLessThan.
	 */
	private boolean checkNotLessThan(OpeTypeEnum opeTypeEnumM, int m, int n, int row, boolean isSubCombo) {
		DynamicObject ratioConfigInfoObj = this.getModel().getDataEntity(true);
		String divideType = ratioConfigInfoObj.getString("dividetype");
		switch (opeTypeEnumM) {
			case LESSTHAN:
			case LESSTHANOREQUAL:
			case GREATERTHANOREQUAL:
			case EQUAL:
				if (isSubCombo) {
					if (CalibDivideTypeEnum.PERCENT.getValue().equals(divideType)) {
						if (!(1 <= m && m <= n)) {
							this.getView().showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。", "CalibRatioConfigTplPlugin_9", "opmc-epa-formplugin", row, n));
							return false;
						}
					} else {
						if (!(0 <= m && m <= n)) {
							this.getView().showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。", "CalibRatioConfigTplPlugin_11", "opmc-epa-formplugin", row, n));
							return false;
						}
					}
				} else {
					if (n < m) {
						this.getView().showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：值≥{1}。", "CalibRatioConfigTplPlugin_10", "opmc-epa-formplugin", row, m));
						return false;
					}
				}
				break;
			case GREATERTHAN:
				if (isSubCombo) {
					if (CalibDivideTypeEnum.PERCENT.getValue().equals(divideType)) {
						if (!(1 <= m && m <= n - 1)) {
							this.getView().showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。", "CalibRatioConfigTplPlugin_9", "opmc-epa-formplugin", row, n - 1));
							return false;
						}
					} else {
						if (!(0 <= m && m <= n - 1)) {
							this.getView().showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：1~{1}。", "CalibRatioConfigTplPlugin_11", "opmc-epa-formplugin", row, n - 1));
							return false;
						}
					}
				} else {
					if (n < m + 1) {
						this.getView().showErrorNotification(ResManager.loadKDString("当前等级比例设置的“值”受限于第“{0}”行等级比例的“值”，可设置范围为：值≥{1}。", "CalibRatioConfigTplPlugin_10", "opmc-epa-formplugin", row, m + 1));
						return false;
					}
				}
				break;
		}
		return true;
	}


	/**
	 * 将分布比例规则按照等级进行分组
	 */
	private void handleLevelMixData(JSONObject ratioRule, Map<String, Object> levelMixData) {
		JSONArray scoreLevels = ratioRule.getJSONArray(SCORE_LEVELS);
		for (int i = 0; i < scoreLevels.size(); i++) {
			String scoreLevel = scoreLevels.getString(i);
			List<JSONObject> scoreLevelList = (List) levelMixData.get(scoreLevel);
			// Creates the list for a level the first time it is used, which also replaces the null
			// placeholder put in by checkRatioRule.
			scoreLevelList = scoreLevelList == null ? new ArrayList<>(10) : scoreLevelList;
			scoreLevelList.add(ratioRule);
			levelMixData.put(scoreLevel, scoreLevelList);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Passes this form as the callback, so the user's answer comes back through
		// confirmCallBack.
		ListUtils.beforeClosed(e, this.getView(), this, true);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// On Yes, the changed flag is cleared before closing so the close is not interrupted
		// again.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			this.getModel().setDataChanged(false);
			this.getView().close();
		}
	}


	private Long getCalibGroupId() {
		// Null when the parameter is missing; a value of any type other than Long makes the cast
		// fail.
		return (Long) this.getView().getFormShowParameter().getCustomParam("calibGroupId");
	}
}
