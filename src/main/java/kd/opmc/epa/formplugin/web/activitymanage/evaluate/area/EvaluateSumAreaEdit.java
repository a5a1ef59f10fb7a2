/*
 * Drives the evaluation summary popup, which edits three values: the ose total score, the ole
 * level and the eval text. After binding, it reads the opener's taskId to set each field's
 * caption, visibility, editability and must-input flag, and to load the level choices. When ose
 * changes, calOle sums the area scores cached on the grandparent view, shows a hint, clamps ose to
 * the allowed range and derives ole. Confirm is checked for required fields before the operation
 * runs. After it runs, the three values go back to the parent and the popup closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/*
 * 评价汇总区域的表单插件
 */
public class EvaluateSumAreaEdit extends HRDataBaseEdit {
	
	/*=====================区域内控件唯一标识=====================*/
	private static final String							OSEAP						= "oseap";
			
	/**
	 * The three container keys (oseap, oleap, evalap) are hidden as a whole by setFieldInfo when
	 * the task grants no permission entry for a field, or when its display flag is false.
	 */
	private static final String							OLEAP						= "oleap";
				
	private static final String							EVALAP						= "evalap";
	
	/**
	 * Used both as the clicked control key and as the operate key that beforeDoOperation and
	 * afterDoOperation match on.
	 */
	private static final String							CONFIRM						= "confirm";
	
	private static final String							KEY_OSE						= "ose";
	
	private static final String							KEY_OLE						= "ole";
	
	private static final String							KEY_EVAL					= "eval";
	
	/*=====================域内控件唯一标识 =====================*/
	
	private static final int SCALE_2 = 2;
	
	private static final Log							LOGGER								= LogFactory
			.getLog(EvaluateSumAreaEdit.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the click is registered here; the checks and the value return are keyed on the
		// confirm operation.
		this.addClickListeners(CONFIRM);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The hint panel always starts hidden; only calOle shows it, when a typed total differs
		// from the computed one.
		this.getView().setVisible(Boolean.FALSE, "tipsflex");
		//设置确认按钮的可见性
		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		// In view status the confirm button is hidden, so nothing can be returned to the parent.
		if(operationStatus == OperationStatus.VIEW) {
			this.getView().setVisible(Boolean.FALSE, "confirm");
		}
		// 获得taskId
		Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
		// Without a taskId the fields keep the form's defaults and the level combo stays unfilled.
		if(taskId != null) {
			//设置字段标题、可见性、可编辑性及必录
			this.setFieldInfo(taskId);
			//设置等级下拉的项
			this.setOleComboItems(taskId);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change entry is read, so a single-field change is assumed.
		ChangeData changeData = e.getChangeSet()[0];
		if(HRStringUtils.equals(KEY_OSE, name)) {
			// 获得输入的值
			BigDecimal newValue = (BigDecimal) changeData.getNewValue();
			BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
			// 获得taskId
			Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
			// 获得actEvalObjId
			Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actEvalObjId");
			// 当已经选择任务
			if (taskId != null && actEvalObjId != null) {
				// Both ids are needed: the score range comes from actEvalObjId, and the rule and
				// permission data come from taskId.
				this.calOle(taskId, actEvalObjId, newValue, oldValue);
			}
		} else if(HRStringUtils.equals("ole", name)) {
			Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
			String newValue = (String) changeData.getNewValue();
			// Only clearing the level triggers an automatic level; a level the user picks is kept
			// as chosen.
			this.setOle(taskId, newValue);
		}
	}
	
	/**
	 * 等级清空时，按总分自动带出等级
	 * @param taskId
	 */
	private void setOle(Long taskId, String ole) {
		// 已有等级时不处理
		if(HRStringUtils.isNotEmpty(ole)) {
			return;
		}
		ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
		NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
		// The grade-compute flag comes from the node role config of the task; if it is not TRUE, a
		// cleared level stays empty.
		Boolean isgradecompute = roleConfig.getIsgradecompute();
		
		/*-★- 未启用“计算等级”时不处理 -☆-*/
		if(!isgradecompute.equals(Boolean.TRUE)) {
			return;
		}
		/*-★- 查询该任务对应的绩效考核单据 -☆-*/
		DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
		// 计算等级
		ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
		// The level is computed from the assess form id and the ose currently held in the data
		// entity.
		ole = actEvalObjDetailApplicationService.calculateLevel(assessForm.getLong("id"), this.getModel().getDataEntity().getBigDecimal("ose"));
		// The computed level is written to the model and then the control is refreshed so it
		// shows.
		this.getModel().initValue("ole", ole);
		this.getView().updateView("ole");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		// The operate key tells the confirm operation apart from any others raised on this form.
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		// 点击确认按钮
		if (HRStringUtils.equals(operateKey, CONFIRM)) {
			// Without a taskId, no required-field check runs and confirm proceeds.
			Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
			if (taskId != null) {
				BigDecimal ose = (BigDecimal) this.getModel().getValue(KEY_OSE);
				String ole = (String) this.getModel().getValue(KEY_OLE);
				// eval is multilingual; only the value for the current locale is checked and
				// returned.
				String eval = ((OrmLocaleValue) this.getModel().getValue(KEY_EVAL)).getLocaleValue();
				// 查询
				ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
				// 汇总配置
				Map<String, DynamicObject> sumConfigMap = APP_SERVICE.querySumConfigByTaskId(taskId);
				// 控件是否必录
				Map<String, Boolean> mustInputMap = APP_SERVICE.querySumMustInputMap(taskId);
				// 判断必录项
				// 指标计算总分
				String oseCustName = sumConfigMap.get("ose").getString("fieldcustname");
				// The ose config entry is read without a guard, while ole is guarded below.
				Boolean oseMustInput = mustInputMap.get("ose");
				List<String> mustInputErrorList = new ArrayList<String>(10);
				// The check is made on the must-input flag together with an empty ose; a matching
				// field's configured caption is collected for the message.
				if (oseMustInput != null && oseMustInput && HRObjectUtils.isEmpty(ose)) {
					mustInputErrorList.add(oseCustName);
				}
				// 等级
				DynamicObject oleObj = sumConfigMap.get("ole");
				// With no ole config, the caption stays empty and the field counts as optional, so
				// the level never blocks confirm.
				String oleCustName = "";
				Boolean oleMustInput = Boolean.FALSE;
				if(oleObj != null) {
					oleCustName = sumConfigMap.get("ole").getString("fieldcustname");
					oleMustInput = mustInputMap.get("ole");
					if (oleMustInput != null
							&& oleMustInput 
							&& HRStringUtils.isEmpty(ole)) {
						mustInputErrorList.add(oleCustName);
					}
				}

				// 综合评价
				DynamicObject evalObj = sumConfigMap.get("eval");
				String evalCustName = evalObj == null ? "" : evalObj.getString("fieldcustname");
				Boolean evalMustInput = mustInputMap.get("eval");
				// A missing must-input flag is treated as optional.
				if (evalObj != null && evalMustInput != null
						&& evalMustInput 
						&& HRStringUtils.isEmpty(eval)) {
					mustInputErrorList.add(evalCustName);
				}
				// 弹窗
				if (mustInputErrorList.size() == 1) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写“{0}”。", 
							"EvaluateSumAreaEdit_0", "opmc-epa-formplugin", new Object[] {mustInputErrorList.get(0)}));
					args.setCancel(true);
				} else if (mustInputErrorList.size() == 2) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写“{0}”、“{1}”。", "EvaluateSumAreaEdit_1", 
							"opmc-epa-formplugin", new Object[] {mustInputErrorList.get(0), mustInputErrorList.get(1)}));
					args.setCancel(true);
				} else if (mustInputErrorList.size() == 3) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请填写“{0}”、“{1}”、“{2}”。", "EvaluateSumAreaEdit_2", "opmc-epa-formplugin",
									new Object[] { mustInputErrorList.get(0), mustInputErrorList.get(1),
											mustInputErrorList.get(2) }));
					args.setCancel(true);
				}

			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// 点击确认按钮
		if (HRStringUtils.equals(operateKey, CONFIRM)) {
			// 获得汇总区域的值，将值返回父页面
			BigDecimal ose = (BigDecimal) this.getModel().getValue(KEY_OSE);
			String ole = (String) this.getModel().getValue(KEY_OLE);
			String eval = ((OrmLocaleValue) this.getModel().getValue(KEY_EVAL)).getLocaleValue();
			// The parent reads the result by the keys ose, ole and eval; the popup closes right
			// after handing it over.
			Map<String,Object> returnData = new HashMap<String,Object>(16);
			returnData.put("ose", ose);
			returnData.put("ole", ole);
			returnData.put("eval", eval);
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}
	}
	
	/**
	 * 设置标题,并根据权限控制是否显示
	 */
	private void setFieldInfo(Long taskId) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 总分、等级、综合评价
		ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
		// Each per-field permission entry holds three Boolean flags: fielddisplayitem,
		// fieldmustinputitem and fieldmodifyitem.
		Map<String,Object> permissionMap = APP_SERVICE.querySumPermMap(taskId);
		Map<String, Boolean> oseMap = (Map<String, Boolean>) permissionMap.get("ose");
		Map<String, Boolean> oleMap = (Map<String, Boolean>) permissionMap.get("ole");
		Map<String, Boolean> evalMap = (Map<String, Boolean>) permissionMap.get("eval");
		
		//先设置值后面再赋值，加beginInit和endInit
		this.getModel().beginInit();
		//配置表中的数据
		Map<String, DynamicObject> sumConfigMap = APP_SERVICE.querySumConfigByTaskId(taskId);
		// A missing or empty permission entry means the whole ose container is hidden.
		if(oseMap == null || oseMap.isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, OSEAP);
		} else {
			Boolean oseDisplayItem = oseMap.get("fielddisplayitem");
			Boolean oseMustInput = oseMap.get("fieldmustinputitem");
			Boolean oseModifyitem = oseMap.get("fieldmodifyitem");
			// When displayed, the caption comes from the config row's fieldcustname and
			// editability from the modify flag. The must-input flag is applied only when it is
			// present.
			if (oseDisplayItem) {
				// 设置“计算总分”值
				BigDecimal ose = (BigDecimal) formShowParameter.getCustomParam("ose");
				
				FieldEdit oseField = this.getControl("ose");
				DynamicObject oseObj = sumConfigMap.get("ose");
				String oseCustName = oseObj.getString("fieldcustname");
				oseField.setCaption(new LocaleString(oseCustName));
				this.getView().setEnable(oseModifyitem, "ose");
				if(oseMustInput != null) {
					oseField.setMustInput(oseMustInput);
				}
				this.getModel().setValue(KEY_OSE, ose);
				this.getView().updateView("ose");
			} else {
				this.getView().setVisible(Boolean.FALSE, OSEAP);
			}
		}
		if(oleMap == null || oleMap.isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, OLEAP);
		} else {
			Boolean oleDisplayItem = oleMap.get("fielddisplayitem");
			Boolean oleMustInput = oleMap.get("fieldmustinputitem");
			Boolean oleModifyitem = oleMap.get("fieldmodifyitem");
			if(oleDisplayItem) {
				// The starting level comes from the custom parameter ole and is set the same way
				// as ose.
				String ole = (String) formShowParameter.getCustomParam("ole");
				// 设置“推算等级”
				FieldEdit oleField = this.getControl("ole");
				DynamicObject oleObj = sumConfigMap.get("ole");
				String oleCustName = oleObj.getString("fieldcustname");
				oleField.setCaption(new LocaleString(oleCustName));
				this.getView().setEnable(oleModifyitem, "ole");
				if(oleMustInput != null) {
					oleField.setMustInput(oleMustInput);
				}
				this.getModel().setValue(KEY_OLE, ole);
				this.getView().updateView("ole");
			} else {
				this.getView().setVisible(Boolean.FALSE, OLEAP);
			}
		}
		if(evalMap == null || evalMap.isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, EVALAP);
		} else {
			Boolean evalDisplayItem = evalMap.get("fielddisplayitem");
			Boolean evalMustInput = evalMap.get("fieldmustinputitem");
			Boolean evalModifyitem = evalMap.get("fieldmodifyitem");
			if(evalDisplayItem) {
				// The starting eval text comes from the custom parameter eval; the same display,
				// enable and must-input rules apply.
				String eval = (String) formShowParameter.getCustomParam("eval");
				// 设置“综合评价”
				FieldEdit evalField = this.getControl("eval");
				DynamicObject evalObj = sumConfigMap.get("eval");
				String evalCustName = evalObj.getString("fieldcustname");
				evalField.setCaption(new LocaleString(evalCustName));
				this.getView().setEnable(evalModifyitem, "eval");
				if(evalMustInput != null) {
					evalField.setMustInput(evalMustInput);
				}
				this.getModel().setValue(KEY_EVAL, eval);
				this.getView().updateView("eval");
			} else {
				this.getView().setVisible(Boolean.FALSE, EVALAP);
			}
		}
		// endInit closes the bracket opened by beginInit above.
		this.getModel().endInit();
	}
	
	/**
	 * 总分变化时：显示提示信息，校验可评分范围，并按总分带出等级
	 * @param taskId
	 * @param actEvalObjId
	 * @param newValue
	 * @param oldValue
	 */
	private void calOle(Long taskId, Long actEvalObjId, BigDecimal newValue, BigDecimal oldValue) {
		// The order of steps matters: the range is first adjusted by the hint logic, then newValue
		// is clamped to it, then the level is computed from the stored ose.
		ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
		// 查询该任务对应的绩效考核单据
		DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
		
		// 是否计算等级
		NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
		Boolean isgradecompute = roleConfig.getIsgradecompute();
		
		// 获取分数范围
		Map<String,BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
		// maxscore and minscore for this evaluation object are the starting range. They stay
		// unchanged when the object has only self-defined areas.
		BigDecimal maxScore = scoreRangeMap.get("maxscore");
		BigDecimal minScore = scoreRangeMap.get("minscore");
		// A cleared total is refilled with the computed area sum. That setValue fires
		// propertyChanged again with a non-null value, so the full path below runs once more.
		if(null == newValue) {
			// 计算总分输入框中的值
			BigDecimal oseCal = this.calculateOse();
			this.getModel().setValue(KEY_OSE, oseCal);
			return;
		}
		
        // 识别仅含自定义评价区域的考核对象
        boolean isOnlySelfDefineArea  = new ActEvalObjDetailDomainService().isOnlySelfDefineArea(actEvalObjId);

		// 表单
		Long assessFormId = assessForm.getLong("id");
		// 可评范围  合计
		if (!isOnlySelfDefineArea ) {
			//手动输入指标值范围查询
			Map<String, BigDecimal> inputScoreRangeMap = new ActEvalObjDetailApplicationService().getInputScoreMap(actEvalObjId);
			
			// 计算总分输入框中的值
			BigDecimal oseCal = this.calculateOse();
			
			// The hint stays hidden when the typed total equals the computed sum. When they differ
			// it is shown, except for cross evaluation.
			if (oseCal.compareTo(newValue) == 0) {
				this.getView().setVisible(Boolean.FALSE, "tipsflex");
			} else {
				// 判断是否交叉评价，只有非交叉评价才显示提示框
				DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
				boolean isCrossEvaluate = taskObj.getBoolean("iscrossevaluate");
				if(isCrossEvaluate) {
					this.getView().setVisible(Boolean.FALSE, "tipsflex");
				}  else { 
					this.getView().setVisible(Boolean.TRUE, "tipsflex");
				}
			}
			// With no manual-input indicators, the hint shows the computed sum. It adds the level
			// only when one is found, grade compute is on and the level field is visible.
			if(inputScoreRangeMap.isEmpty()) {
				Map<String,Object> permissionMap = APP_SERVICE.querySumPermMap(taskId);
				Map<String, Boolean> oleMap = (Map<String, Boolean>) permissionMap.get("ole");
				// A missing permission entry for ole counts as visible in this check.
				boolean oleDisplayItem = true;
				if(oleMap != null && !oleMap.isEmpty()) {
					oleDisplayItem = oleMap.get("fielddisplayitem");
				}

				String ole = new AssessFormDomainService().calculateLevelName(assessFormId, oseCal);
				/*-★- 查看上级设定是否有“计算等级”，决定提示内容 -☆-*/
				Label tipsLab = this.getView().getControl("tipslab");
				if(ole != null 
						&& isgradecompute.equals(Boolean.TRUE) 
						&& oleDisplayItem) {
					tipsLab.setText(
							ResManager.loadKDString("温馨提示：指标计算总分：{0}，推算等级：{1}。", 
									"EvaluateSumAreaEdit_3", "opmc-epa-formplugin", new Object[]{oseCal, ole}));
				} else {
					tipsLab.setText(
							ResManager.loadKDString("温馨提示：指标计算总分：{0}。", 
									"EvaluateSumAreaEdit_4", "opmc-epa-formplugin", new Object[]{oseCal}));
				}
				// The queued view actions are sent through the parent view so the tip label update
				// reaches the client.
				this.getView().sendFormAction(this.getView().getParentView());
			}else {
				// 限制类型
				EvaSumLimit evaSumLimit = new ActEvalObjDetailDomainService().requireEvaSumLimit(assessFormId);
				//评分区间（评价基准分）
				BigDecimal inputIndicatorScore = inputScoreRangeMap.get("inputIndicatorScore");
				//不可编辑分
				BigDecimal inputIndSumScore = inputScoreRangeMap.get("inputIndSumScore");
				//满分（评价满分）
				BigDecimal maxScoreWithArea = inputScoreRangeMap.get("maxScoreWithArea");
				//区域直接评分总和
				BigDecimal adjustScoreMax = inputScoreRangeMap.get("adjustScoreMax");
				
				/* 有输入框指标情况下，最低分不低于不可编辑分，且不超过最高分 */
				minScore = minScore.compareTo(inputIndSumScore)>=0?minScore:(minScore.compareTo(BigDecimal.ZERO)<0?minScore.add(inputIndSumScore):inputIndSumScore);
				// minScore is raised to at least the non-editable sum, then capped at maxScore.
				// For example, with inputIndSumScore 30: a minimum of 0 becomes 30, a minimum of
				// -10 becomes 20, and 40 stays 40. With maxScore 100, none of these are capped.
				minScore = (minScore.compareTo(maxScore)>=0?maxScore:minScore);
				// Under APPOINT_SUM_LIMIT the ceiling is maxScoreWithArea minus
				// inputIndicatorScore, plus inputIndSumScore, plus adjustScoreMax. For example,
				// 100-60+30+10=80 is below maxScore 100 and above minScore 30, so the maximum
				// becomes 80.
				if(null != evaSumLimit && evaSumLimit == EvaSumLimit.APPOINT_SUM_LIMIT) {
					//指定评价允许可评总分
					//可评总分= 评价满分-评价基准分+可编辑分+区域直接评分总和
					BigDecimal allowEvalScore = maxScoreWithArea.subtract(inputIndicatorScore).add(inputIndSumScore).add(adjustScoreMax);
					maxScore = (allowEvalScore.compareTo(maxScore)>=0?maxScore:(allowEvalScore.compareTo(minScore)<=0?minScore:allowEvalScore));
				}else {
					//标准评价允许可评总分
					BigDecimal allowEvalScore = maxScore.subtract(inputIndicatorScore).add(inputIndSumScore).add(adjustScoreMax);
					// The standard limit uses maxScore in place of maxScoreWithArea and only ever
					// lowers the maximum, never raising it.
					maxScore = allowEvalScore.compareTo(maxScore)>=0?maxScore:allowEvalScore;
				}
				
				// 只展示评分范围
				Label tipsLab = this.getView().getControl("tipslab");
				// When the non-editable sum already reaches the maximum, no room is left for
				// direct scoring, and the hint says so instead of showing a range.
				if( inputIndSumScore.compareTo(maxScore)>=0){
					tipsLab.setText(
							ResManager.loadKDString("温馨提示：此表单分数都为导入分，请勿直接评总分。", 
									"EvaluateSumAreaEdit_9", 
									"opmc-epa-formplugin",
									new Object[]{minScore, maxScore}));
				} else {
					// A zero non-editable sum gets a range hint saying the total will be re-summed
					// after import.
					if(BigDecimal.ZERO.compareTo(inputIndSumScore) == 0) {
						// 不可评分指标分数为0时
						tipsLab.setText(
								ResManager.loadKDString("温馨提示：评分范围：{0}~{1}，总分将在“不可评分指标”导入后，自动合计。", 
										"EvaluateSumAreaEdit_5", 
										"opmc-epa-formplugin",
										new Object[]{minScore, maxScore}));
					}else {
						tipsLab.setText(
								ResManager.loadKDString("温馨提示：评分范围：{0}~{1}。", 
										"EvaluateSumAreaEdit_6", 
										"opmc-epa-formplugin",
										new Object[]{minScore, maxScore}));
					}
				} 
			}
		}
		
		// 修改后的值超出可评分范围时，取边界值
		if(newValue!=null && newValue.compareTo(minScore) < 0){
			this.getView().showTipNotification(
					ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "EvaluateSumAreaEdit_7", 
							"opmc-epa-formplugin", new Object[]{minScore,  maxScore, minScore}));
			// A value below the range is replaced by minScore; above it, by maxScore. For example,
			// with range 30~80 a typed 90 becomes 80. Each setValue fires propertyChanged again
			// with an in-range value.
			this.getModel().setValue(KEY_OSE, minScore);
		}
		if(newValue!=null && newValue.compareTo(maxScore) > 0){
			this.getView().showTipNotification(
					ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "EvaluateSumAreaEdit_8", 
							"opmc-epa-formplugin", new Object[]{minScore,  maxScore, maxScore}));
			this.getModel().setValue(KEY_OSE, maxScore);
		}
		
		// 等级
		if(newValue!=null && isgradecompute.equals(Boolean.TRUE)) {
			// The level is computed from the stored ose after clamping, so it matches the value
			// actually kept. A null level leaves ole as it was.
			String ole = APP_SERVICE.calculateLevel(assessFormId, this.getModel().getDataEntity().getBigDecimal("ose"));
			if(ole != null) {
				this.getModel().setValue("ole", ole);
			}
		}
	}

	/**
	 * 计算总分框的值
	 * @return
	 */
	private BigDecimal calculateOse() {
		// 初始化累计得分
		BigDecimal ose = BigDecimal.ZERO;
		// 父页面
		if(null != this.getView().getParentView() && null != this.getView().getParentView().getParentView()) {
			// 父父页面，绩效合计页面
			IFormView view = this.getView().getParentView().getParentView();
			// 获取区域页签缓存的pageId
			String subEvalRecordPageListStr = view.getPageCache().get("subEvalRecordPageList");
			// 页签list
			List<String> subEvalRecordPageList = SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
			// 遍历所有的页签
			for(String subEvalRecordPage : subEvalRecordPageList) {
				// 当前页面的子页面
				IFormView subAreaPage = view.getView(subEvalRecordPage);
				// The grandparent's cached page-id list names the area tabs. For each tab, the
				// attachment area is skipped, and the others are added only when their cache holds
				// isPartInStr true. For example, included areas of 40 and 35.5 plus one excluded
				// area give 75.5.
				String formId = subAreaPage.getFormShowParameter().getFormId();
				// 非附件区域
				if(!StringUtils.equals(formId, AreaRegEnum.ATTACH_AREA.getEvalObjAreaPageIdOfEval())) {
					// 纳入汇总
					String isPartInStr = subAreaPage.getPageCache().get("isPartInStr");
					if(HRStringUtils.equals(isPartInStr, "true")) {
						// 获得区域总分
						String ssrCacheValue = subAreaPage.getPageCache().get("ssrCacheValue");
						// A blank ssrCacheValue counts as zero rather than being parsed.
						BigDecimal ssr = BigDecimal.ZERO;
						if(!HRStringUtils.isBlank(ssrCacheValue)) {
							ssr = new BigDecimal(ssrCacheValue);
						}
						// 累加区域总分
						ose = ose.add(ssr);
					}
				}
			}
		}
		// The result is zero when there is no grandparent view or no included area.
		return ose;
	}
	
	private void setOleComboItems(Long taskId) {
		ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
		DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
		// The assess form's numaccuracy is written into the ose control metadata under the item
		// key sc.
		int numaccuracy = assessForm.getInt("numaccuracy");
		HashMap<String,Object> fieldMap = new HashMap<>();
		HashMap<String,Object> itemMap = new HashMap<>();
		itemMap.put("sc", numaccuracy);
		fieldMap.put("item", itemMap);
		this.getView().updateControlMetadata(KEY_OSE, fieldMap);
		
		// The level combo is filled from the performance level rule referenced by sumperflevel.id
		// on the same assess form.
		List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"));
		ComboEdit comboEdit = this.getControl("ole");
		comboEdit.setComboItems(perfLevelItems);
	}
}
