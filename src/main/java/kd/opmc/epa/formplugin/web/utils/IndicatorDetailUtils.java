/*
 * Drives the indicator detail panel of a parent evaluation form when the user clicks an indicator
 * row in a grid on a child view. The two public entry points, showIndicatorDetail and
 * showIndicatorDetailWithCoTask, do the same work. They set the panel title. They load the
 * indicator's evaluation history, filter it, and embed it as a separate flow-node form. They then
 * fill up to MAXSEQ field slots from the area configuration and the user's field permissions. The
 * parent view's page cache holds the shared state: clickedId, confId, isCloseRight,
 * isHideSoePanel, indicatorIds and indctrArea. showEmptyap switches the panel back to its empty
 * state, and hideEmptyAp leaves it again.
 */
package kd.opmc.epa.formplugin.web.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaIndAssignEntityService;
import kd.opmc.epa.business.utils.EvalOverallPermUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * Static helpers only: each call creates its services afresh and keeps state only in the page
 * caches of the view and its parent.
 */
public class IndicatorDetailUtils {
	// 指标详情，可配置字段
	private static final String RAREAFIELDREG_CATEGORY_INDICATORDES = "10";
	// 指标详情最多展示40个字段
	private static final int MAXSEQ = 40;
	/**
	 * Number of history records shown inline. When the filtered history has more records than
	 * this, the "viewdetail" control is shown. The value is also passed to the flow-node form as
	 * maxRoleCount.
	 */
	private static final int MAX_ROLE_COUNT = 2;
	// 行为区域标记
	private static final String COMMON_AREA_CLICKED = "2";
	// 匿名显示文本
	private static final String ANONYMOUS_STR = "***";


	/**
	 * 点击指标详情
	 * 
	 * @param entryGrid
	 * @param view
	 * @param indctrArea
	 *            指标所属区域
	 * @param areaMarker
	 *            其他评估区域标记 "2":行为区域 其他：其他区域
	 */
	public static void showIndicatorDetail(EntryGrid entryGrid, IFormView view, AreaRegEnum indctrArea, String areaMarker) {
		// All panel controls live on the parent view, while this handler runs in the child view
		// that holds the grid. isHideSoePanel is reset to "false" on every click, even when
		// nothing is selected. Only the normal-indicator branch of setIndicatorDetail can set it
		// back to "true".
		IFormView parentView = view.getParentView();
		parentView.getPageCache().put("isHideSoePanel","false");
		int[] selectRows = entryGrid.getSelectRows();
		// With no row selected, nothing but the isHideSoePanel reset happens.
		if (selectRows.length == 0) {
			return;
		}
		// 控制各评估区域是否隐藏和可见
		hideEmptyAp(parentView);

		// If the user has collapsed the right panel (cache value "true"), it stays collapsed, but
		// its data is still reloaded below.
		String isCloseRight = parentView.getPageCache().get("isCloseRight");
		if (!HRStringUtils.equals(isCloseRight, "true")) {
			showCloseVector(parentView);
			parentView.setVisible(Boolean.TRUE, new String[] { "actevaldetial" });
			parentView.setVisible(Boolean.TRUE, new String[] { "indicatorpanelap" });
		}

		EntryData entryData = entryGrid.getEntryData();
		DynamicObject[] dataEntitys = entryData.getDataEntitys();
		// Only the first selected row is used, even when several rows are selected.
		DynamicObject dataEntity = dataEntitys[selectRows[0]];
		DynamicObject indicator = (DynamicObject) dataEntity.get("indicator");

		if (indicator != null) {
			String curIndicatorId = indicator.getPkValue().toString();
			// 点击同一条，不重新加载数据
			String clickedId = parentView.getPageCache().get("clickedId");
			// Clicking the same indicator again returns before any query runs. showEmptyap writes
			// "emptyap" into clickedId, so the first indicator clicked after the empty state
			// always reloads.
			if (HRStringUtils.equals(curIndicatorId, clickedId)) {
				return;
			}
			// The plain name is set first. For the normal-indicator area it may then be
			// overwritten with a score or weight suffix.
			String indctrname = indicator.getString("indctrname");
			setLabelText("indicatorlabel", indctrname, parentView);

			// 如果是常规指标领域,对指标进行赋值获得分值和权重
			if (indctrArea.getAreaPkId().equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
				ObjGenAreaIndAssignEntityService OBJ_GEN_AREA_IND_ASSIGN_ENTITY_SERVICE = new ObjGenAreaIndAssignEntityService();
				// Replaces the grid's indicator with the assignment record that has the same
				// primary key. indctrscore, weight and all configured detail fields are then read
				// from this record.
				indicator = OBJ_GEN_AREA_IND_ASSIGN_ENTITY_SERVICE.queryOne(indicator.getPkValue());
				String scoreCalcWay = (String) view.getFormShowParameter().getCustomParam("scorecalcway");

				if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
					BigDecimal indctrscore = indicator.getBigDecimal("indctrscore");
					// stripTrailingZeros plus toPlainString drops trailing zeros without
					// scientific notation. An indctrscore of 20.00 gives the label "Name (20)",
					// and a weight of 12.50 gives "Name (12.5%)". Any other scorecalcway value
					// keeps the plain name.
					String indctrscoreStr = " (" + indctrscore.stripTrailingZeros().toPlainString() + ")";
					setLabelText("indicatorlabel", indctrname + indctrscoreStr, parentView);
				} else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
					BigDecimal indctrWeight = indicator.getBigDecimal("weight");
					String indctrWeightStr = " (" + indctrWeight.stripTrailingZeros().toPlainString() + "%)";
					setLabelText("indicatorlabel", indctrname + indctrWeightStr, parentView);
				}
			}

			// setDetailInfo runs before setIndicatorDetail. It stores indicatorIds and indctrArea
			// in the parent cache and embeds the evaluation list; setIndicatorDetail then fills
			// the field slots.
			setDetailInfo(dataEntity, parentView, indctrArea, areaMarker);

			// 设置指标详情
			setIndicatorDetail(view, indctrArea, indicator, dataEntity);

			// The action started in the child view, so the parent's control changes are refreshed
			// and then pushed to the client with sendFormAction.
			parentView.updateView("actevaldetial");
			view.sendFormAction(parentView);
			// clickedId is written last. If anything above throws, the next click on the same
			// indicator reloads instead of being skipped.
			parentView.getPageCache().put("clickedId", curIndicatorId);
		}
	}

	/**
	 * 设置指标详情
	 * 
	 * @param indctrArea
	 *            指标所属区域
	 * @param indicator
	 *            指标
	 * @param dataEntity
	 *            实体
	 */
	private static void setIndicatorDetail(IFormView view, AreaRegEnum indctrArea, DynamicObject indicator,
			DynamicObject dataEntity) {

		// Fills the numbered slots indicatorap1..indicatorapN of the parent with configured
		// indicator fields, in configuration order. Every slot that is not used is then hidden.
		IFormView parentView = view.getParentView();

		// confId must be a numeric string in the parent cache, because Long.valueOf throws on null
		// or non-numeric text.
		String confId = (String) parentView.getPageCache().get("confId");
		// 存储实际查出来的配置
		DynamicObject conf = null;
		// The area is matched by enum constant name. Any other area leaves conf null and returns
		// at the check below. That return happens before the hiding loop, so slots from the
		// previous indicator stay as they were.
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		// 获取配置评估对象字段
		if (indctrArea.name().equals("NORM_INDCTR_AREA")) {
			// 常规指标领域
			conf = ACTIVITY_SERVICE.queryNormalConfigByPk(Long.valueOf(confId));
			// Only the normal-indicator configuration updates the isHideSoePanel flag. For the
			// plus-minus area the flag keeps the "false" set by the caller.
			isHideSoePanel(conf,parentView);
		} else if (indctrArea.name().equals("PLUS_MINUS_AREA")) {
			conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(Long.valueOf(confId));// 领域加扣分
		}
		if (conf == null) {
			return;
		}
		DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
		FormShowParameter formShowParameter = view.getFormShowParameter();
		// 根据权限配置的设置，获取该用户可以看到的字段配置
		List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
		// A field with no permission DTO keeps displayItem false, so it is never shown in either
		// branch.
		Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);

		// 指标系统字段不再显示
		List blackList = Arrays.asList("indctrname", "weight", "indctrscore");

		// 显示字段的顺序
		int seq = 0;
		// One local formatter per call. SimpleDateFormat is not thread-safe, so it must not be
		// shared between requests.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		if (entryEntity != null) {
			for (DynamicObject configCol : entryEntity) {
				// 字段
				String fieldNumber = configCol.getString("areafield.number");
				// 指标本身没有此字段则不显示
				if (!indicator.containsProperty(fieldNumber)) {
					continue;
				}
				String fieldCategory = configCol.getString("areafield.category");
				String fieldcustname = configCol.getString("fieldcustname");
				long areaFieldId = configCol.getLong("areafield.id");
				// Permissions are looked up by area field id, which is the key built by
				// change2PermMap.
				ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);

				Boolean displayItem = false;
				// 控制客户自定义字段是否显示
				Boolean modifyItem = false;
				if (permFileDto != null) {
					displayItem = permFileDto.getFieldDisplayItem() == null ? false : permFileDto.getFieldDisplayItem();
					modifyItem = permFileDto.getFieldModifyItem() == null ? false : permFileDto.getFieldModifyItem();
				}

				String showArea = configCol.getString("showarea");
				// 行为区域字段
				if (HRStringUtils.equals(showArea, COMMON_AREA_CLICKED) || HRStringUtils.equals(showArea, "3")) {
					// 有显示权限时不判断配置直接显示
					if (displayItem) {
						// seq grows only when a field is actually shown, so slots are filled one
						// after another from 1 with no gaps.
						seq = setFieldInfo(view, indicator, parentView, seq, format, fieldNumber, fieldcustname, dataEntity);
					}
				}
				// 指标区域
				else if (HRStringUtils.isEmpty(showArea)) {
					// 指标描述字段，在指标详情中依据配置显示
					if (fieldCategory.equals(RAREAFIELDREG_CATEGORY_INDICATORDES) && !blackList.contains(fieldNumber) && displayItem) {
						//显示权限黑名单，如果是客户自定义字段，再看是否需要显示自定义字段。
						if(!(fieldNumber.startsWith("customfiled")&&modifyItem)) {
							seq = setFieldInfo(view, indicator, parentView, seq, format, fieldNumber, fieldcustname, dataEntity);
						}						
					}
				}
			}
		}
		// Hides every slot after the last one filled. For example, with three fields shown,
		// indicatorap4 through indicatorap40 are hidden.
		for (int i = seq + 1; i <= MAXSEQ; i++) {
			parentView.setVisible(Boolean.FALSE, new String[] { "indicatorap" + i });
		}
	}

	/**
	 * Shows slot seq+1, writes "fieldcustname：" into indicatorkey(seq+1), and writes the formatted
	 * value into indicatorval(seq+1). It returns the new seq so the caller can continue counting.
	 */
	private static int setFieldInfo(IFormView view, DynamicObject indicator, IFormView parentView, int seq,
			SimpleDateFormat format, String fieldNumber, String fieldcustname, DynamicObject dataEntity) {
		seq++;
		parentView.setVisible(Boolean.TRUE, new String[] { "indicatorap" + seq });
		Label keyLabel = parentView.getControl("indicatorkey" + seq);
		keyLabel.setText(fieldcustname + "：");
		Label valueLabel = parentView.getControl("indicatorval" + seq);
		String fieldValue = indicator.getString(fieldNumber);
		// indctrtype is a reference object, so its name is shown instead of the raw stored value.
		if (HRStringUtils.equalsIgnoreCase(fieldNumber, "indctrtype")) {
			fieldValue = indicator.getDynamicObject(fieldNumber).getString("name");
		} else {
			fieldValue = indicator.getString(fieldNumber);
		}
		// A null or empty value is shown as "-". This fallback applies only to the string branch
		// at the end, not to evaltype, dates or decimals.
		if (fieldValue == null || HRStringUtils.equals(fieldValue, "")) {
			fieldValue = "-";
		}
		// evaltype is a combo field. It shows the combo caption through getEnumName instead of the
		// stored item value.
		if (fieldNumber.equals("evaltype")) {
			String evaltype = getEnumName(indicator,"evaltype");
			valueLabel.setText(evaltype);
		} else {
			Object value = indicator.get(fieldNumber);
			// Dates are formatted as yyyy-MM-dd. For example, a date on the ninth of a month
			// renders as "…-09".
			if (value instanceof Date) {
				String dateFormate = format.format(value);
				valueLabel.setText(dateFormate);
				if (dateFormate == null || HRStringUtils.equals(dateFormate, "")) {
					valueLabel.setText("-");
				}
			} else if (value instanceof BigDecimal) {
				// Without the numaccuracy custom param the value label is never set. The slot then
				// keeps whatever text it had from an earlier render.
				String numaccuracyStr = (String) view.getFormShowParameter().getCustomParam("numaccuracy");
				if (numaccuracyStr != null) {
					int numaccuracy = Integer.parseInt(numaccuracyStr);
					// For evalscore, the selected row's soe replaces the indicator's own value,
					// and a null soe becomes 0. However, this only happens when the indicator's
					// evalscore is non-null; otherwise the result is 0 directly. With numaccuracy
					// "2", a value of 5 renders as "5.00".
					BigDecimal bigDecimalVal = (indicator.getBigDecimal(fieldNumber) == null ? BigDecimal.ZERO
							: HRStringUtils.equals("evalscore", fieldNumber)
									? (dataEntity.getBigDecimal("soe") == null ? new BigDecimal("0")
											: dataEntity.getBigDecimal("soe"))
									: indicator.getBigDecimal(fieldNumber));
					valueLabel.setText(bigDecimalVal.setScale(numaccuracy, ScalaTypeEnum.get((String) view.getFormShowParameter().getCustomParam("scaletype")).getType()).toPlainString());
				}
			} else {
				// 评估描述字段特殊处理
				if (HRStringUtils.equals("evaldesc", fieldNumber)) {
					if(HRStringUtils.isNotEmpty(dataEntity.getString("evaldesc"))) {
						fieldValue = dataEntity.getString("evaldesc");
					}
				}
				valueLabel.setText(fieldValue);
			}
		}
		return seq;
	}

	/**
	 * 数据转成键值对映射
	 * 
	 * @param fieldEntryEvaDtos
	 *            配置的字段dto
	 * @return {字段id, dto}
	 */
	private static Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
		// A null list gives an empty map, which hides every field. Null entries are skipped, and a
		// later DTO with the same area field id overwrites an earlier one.
		Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
		if (fieldEntryEvaDtos != null) {
			for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
				if (fieldEntryEvaDto == null) {
					continue;
				}
				// 配置的字段id 是区域字段的id
				filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
			}
		}
		return filePermMap;
	}

	/**
	 * 判断是否隐藏评估面板
	 */
	private static void isHideSoePanel(DynamicObject conf,IFormView parentView) {
		// Stores "true" when the configuration does not allow evaluation and "false" otherwise.
		// Other handlers read this string from the parent cache.
		boolean isalloweval = (boolean) conf.getBoolean("isalloweval");
		if(!isalloweval) {
			parentView.getPageCache().put("isHideSoePanel","true");
		}else {
			parentView.getPageCache().put("isHideSoePanel","false");
		}
	}
	/**
	 * Reads the stored item value and finds the ComboProp with the same name on the object's
	 * entity type. It returns that item's caption through getItemByName.
	 */
	private static String getEnumName(DynamicObject indicatorObj,String label) {
		String labelValue = indicatorObj.getString(label);
		DataEntityPropertyCollection properties = indicatorObj.getDataEntityType().getProperties();
		ComboProp comboUnitProp = (ComboProp) properties.get(label);
		String labelName = comboUnitProp.getItemByName(labelValue);
		return labelName;
	}
	/**
	 * Leaves the empty state. It hides emptyap and shows the three panels that showEmptyap hides,
	 * so the two methods are exact inverses.
	 */
	private static void hideEmptyAp(IFormView parentView) {
		parentView.setVisible(Boolean.FALSE, new String[] { "emptyap" });

		parentView.setVisible(Boolean.TRUE, new String[] { "otherevaltitle", "evaluationlist", "indicatorpanelap" });
	}

	/**
	 * Swaps the collapse/expand icons so the "close right" icon is the visible one.
	 */
	private static void showCloseVector(IFormView parentView) {
		parentView.setVisible(Boolean.FALSE, new String[] { "openrightvectorap" });
		parentView.setVisible(Boolean.TRUE, new String[] { "closerightvectorap" });
	}

	// 设置详情数据
	private static void setDetailInfo(DynamicObject dataEntity, IFormView parentView, AreaRegEnum indctrArea,
			String areaMarker) {
		// The grow value of otherevalap is 0 for the normal and plus-minus areas and 1 for every
		// other area. showEmptyap also uses 1.
		if (indctrArea.name().equals("NORM_INDCTR_AREA") || indctrArea.name().equals("PLUS_MINUS_AREA")) {
			// 处理指标评估面板 grow宽度比例问题
			setGrow(0, parentView);
		}

		else {

			setGrow(1, parentView);

		}

		// The id is read from the grid row, not from the reloaded indicator, so it is the row's
		// own indicator id.
		long id = dataEntity.getLong("indicator.id");
		List<Long> indicatorIds = Collections.singletonList(id);

		// 把indicator的id及区域存入page cache
		parentView.getPageCache().put("indicatorIds", SerializationUtils.toJsonString(indicatorIds));
		parentView.getPageCache().put("indctrArea", SerializationUtils.toJsonString(indctrArea));

		// 取出所有的记录，最新的在前面
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		// History is returned per indicator id, newest first. With no entry for this id,
		// otherevalap is hidden and showEvaluationList receives null.
		Map<Long, List<DynamicObject>> recordHisMap = APP_SERVICE.queryIndicatorEvalRecordHisDesc(indicatorIds,
				indctrArea);
		List<DynamicObject> hisList = recordHisMap.get(id);
		if (hisList == null) {
			parentView.setVisible(Boolean.FALSE, new String[] { "otherevalap" });
		} else {
			parentView.setVisible(Boolean.TRUE, new String[] { "otherevalap" });

			// The filtered list replaces the full one. It may be empty while otherevalap stays
			// visible.
			List<DynamicObject> hostHisList = getHostHisList(hisList);

			hisList = hostHisList;
		}

		// viewdetail appears only when more than MAX_ROLE_COUNT records remain after filtering.
		// For example, three records show it and two hide it.
		if (hisList != null && hisList.size() > MAX_ROLE_COUNT) {
			parentView.setVisible(Boolean.TRUE, new String[] { "viewdetail" });
		} else {
			parentView.setVisible(Boolean.FALSE, new String[] { "viewdetail" });
		}
		showEvaluationList(hisList, parentView, "evaluationlist", MAX_ROLE_COUNT, areaMarker, indctrArea);
	}

	/**
	 * Keeps a history record when its task is not a co-task (iscotask "false") or when the current
	 * user handled it. Task rows are loaded in one batch query. The original order of the records
	 * is kept, and a record whose task is not found is dropped.
	 */
	private static List<DynamicObject> getHostHisList(List<DynamicObject> hisList) {
		List<DynamicObject> hostHisList = new ArrayList<>(10);
		long currUserId = RequestContext.get().getCurrUserId();
		List<Long> hisTaskIds = new ArrayList<>(10);
		for (DynamicObject his : hisList) {
			hisTaskIds.add(his.getLong("flowrutask.id"));
		}
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		DynamicObject[] taskInfos = APP_SERVICE.queryTaskInfos(hisTaskIds);

		for (DynamicObject his : hisList) {

			long hisTaskId = his.getLong("flowrutask.id");

			// 找到对应的记录
			for (DynamicObject taskInfo : taskInfos) {
				long taskId = taskInfo.getLong("id");
				if (taskId == hisTaskId) {
					String isCoTask = taskInfo.getString("iscotask");
					long handlerId = taskInfo.getLong("handler.id");
					if (HRStringUtils.equals(isCoTask, "false") || handlerId == currUserId) {
						hostHisList.add(his);
					}
				}
			}

		}
		return hostHisList;
	}

	/**
	 * Changes the "gr" (grow) property of otherevalap at runtime through updateControlMetadata; no
	 * other property is touched.
	 */
	private static void setGrow(int growVal, IFormView view) {
		Map<String, Object> propsMap = new HashMap<>(16);
		propsMap.put("gr", growVal);
		view.updateControlMetadata("otherevalap", propsMap);
	}

	/**
	 * 显示评估记录
	 * 
	 * @param hisList
	 *            历史评估记录
	 * @param view
	 *            界面
	 * @param targetKey
	 *            目标Key
	 * @param maxRoleCount
	 *            角色最大数量
	 * @param areaMarker
	 *            区域标记
	 * @param indctrArea
	 */
	public static void showEvaluationList(List<DynamicObject> hisList, IFormView view, String targetKey,
			int maxRoleCount, String areaMarker, AreaRegEnum indctrArea) {
		// When hisList is null, the map stays empty and the embedded form receives "{}".
		LinkedHashMap<String, Object> nodeMap = new LinkedHashMap<>(16);
		if (hisList != null) {
			// The taskId custom param may be absent, and then null is passed to
			// queryPermissionConfig.
			String taskIdStr = (String) view.getFormShowParameter().getCustomParam("taskId");
			Long taskId = null;
			if (!HRStringUtils.isEmpty(taskIdStr)) {
				taskId = Long.valueOf(taskIdStr);
			}
			ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

			// 当前节点的配置信息
			Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(taskId);
			List<Long> taskIdList = hisList.stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());

			// 将历史记录的流程任务查询出来
			DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);

			// Collectors.toMap throws IllegalStateException if two returned tasks share an id.
			Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
			// 批量查询流程节点审批权限，因为每个节点都可能不同
			Map<Long, Object> permCfgMap = APP_SERVICE.queryBatchProcessPermSettingScope(taskIdList);

			// areaMarker must not be null. "2" selects the behaviour-area assembly, and every
			// other value selects the sum-evaluation assembly.
			if (areaMarker.equals(COMMON_AREA_CLICKED)) {
				nodeMap = assembleCommonEvaluationData(hisList, view, permCfgMap, permissionConfig, taskMap, targetKey,
						indctrArea);
			} else {
				nodeMap = assembleSumEvaluationData(hisList, view, permCfgMap, permissionConfig, taskMap, targetKey);
			}
		}
		// Embeds the epa_actevalind_flownode form in the container named by targetKey. The grouped
		// records are passed to it as a JSON string, together with maxRoleCount.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epa_actevalind_flownode");
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(targetKey);
		showParameter.setCustomParam("flowNodeMap", JSON.toJSONString(nodeMap));
		showParameter.setCustomParam("maxRoleCount", maxRoleCount);
		showParameter.setHasRight(true);
		view.showForm(showParameter);

	}

	/**
	 * 设置权限配置，得到显示的Map
	 * 
	 * @param hisList
	 * @param view
	 * @param permCfgMap
	 * @param permissionConfig
	 * @param taskMap
	 * @param targetKey 控制评估主页面的不同tab的详情都从各个节点开始
	 * @param indctrArea 
	 * @return
	 */
	public static LinkedHashMap<String, Object> assembleCommonEvaluationData(List<DynamicObject> hisList, IFormView view,
			Map<Long, Object> permCfgMap, Map<String, Object> permissionConfig, Map<Long, DynamicObject> taskMap, String targetKey, AreaRegEnum indctrArea) {
		// 当前节点的动作顺序
		int currentTurnoversort = (int) permissionConfig.get("turnoversort");
		// 当前节点时节点序号
		int currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");
		// Groups records under the key nodeId__SEPARATOR__nodeName__SEPARATOR__weight. A
		// LinkedHashMap keeps nodes in the order they first appear in hisList. For example, node
		// id 101 with weight 30.00 gets a key ending in "__SEPARATOR__30".
		LinkedHashMap<String, Object> newHisMap = new LinkedHashMap<>(16);
		if (hisList != null && hisList.size() > 0) {
			for (DynamicObject his : hisList) {
				Long taskId = his.getLong("flowrutask.id");
				// Every record's task must be in taskMap, because taskInfo is dereferenced below
				// without a null check.
				DynamicObject taskInfo = taskMap.get(taskId);
				// 当前节点顺序
				int flowrunodeIndex = his.getInt("flowrunode.index");
				// 节点名称
				String flowrunodeName = his.getString("flowrunode.name");
				// 节点权重
				BigDecimal flowrunodeWeight = his.getBigDecimal("flowrunode.nodeweight");
				// 节点id
				String flowrunodeId = his.getString("flowrunode.id");
				// 测评角色
				String flowruroleName = his.getString("flowrurole.name");
				// 测评角色id
				Long flowruroleId = his.getLong("flowrurole.id");
				// 测评人头像
				String modifierPicturefield = his.getString("modifier.picturefield");
				// 测评人
				String modifierName = his.getString("modifier.name");
				// 测评人用户id
				long modifierId = his.getLong("modifier.id");
				// 分数
				BigDecimal soe = his.getBigDecimal("soe");
				// 备注
				String evaldesc = his.getString("evaldesc");
				// 权限配置查询
				Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
				// Anonymity settings belong to the flow definition node of the record's task. A
				// missing entry makes isAnonymous return false.
				Map<String, Object> anonymousConfig = (Map<String, Object>) permCfgMap.get(flowDefNodeId);

				// 设置历史权限配置，主要是角色的动作顺序
				permissionConfig.put("histurnoversort", his.getInt("flowrurole.turnoversort"));
				permissionConfig.put("hisflowrurole", his.getLong("flowrurole.id"));
				List<Map<String, Object>> hisItemList = (List<Map<String, Object>>) newHisMap
						.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__"
								+ flowrunodeWeight.stripTrailingZeros().toPlainString());
				if (hisItemList == null) {
					hisItemList = new ArrayList<>(10);
				}
				Map<String, Object> flowrunodeMap = new HashMap<>(16);
				// 流程实例ID 如果是评估面板详细评估记录将从工作流父页面获取数据
				Long evalflowinsId = 0L;
				// In the view-detail container the data model belongs to the parent page, so the
				// flow instance id is read from there.
				if (HRStringUtils.equals(targetKey, "viewdetailap")) {
					evalflowinsId = (Long) view.getParentView().getModel().getDataEntity().getLong("evalflowins.id");
				} else {
					evalflowinsId = (Long) view.getModel().getDataEntity().getLong("evalflowins.id");
				}
				// 是否匿名
				boolean anonymous = isAnonymous(anonymousConfig, modifierId, evalflowinsId, flowrunodeIndex, flowruroleId, currentNodeIndex, currentTurnoversort, view);
				// Anonymity masks only the role name, evaluator name and picture. Score and
				// description are controlled separately below.
				if (anonymous) {
					flowruroleName = ANONYMOUS_STR;
					modifierPicturefield = "";
					modifierName = ANONYMOUS_STR;
				}
				flowrunodeMap.put("flowruroleName", flowruroleName);
				flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
				flowrunodeMap.put("modifierName", modifierName);
				// 是否显示分数
				boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "scope");
				// 得到指标评估分数的权限
				String confId = HRStringUtils.isEmpty((String) view.getPageCache().get("confId")) ? (String) view
						.getParentView().getPageCache().get("confId") : (String) view.getPageCache().get("confId");
				DynamicObject confObj = null;
				if(indctrArea.getAreaPkId().equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
					NormalConfigEntityService NORMAL_INDCTR_CONFIG_SERVICE = new NormalConfigEntityService();
					confObj = NORMAL_INDCTR_CONFIG_SERVICE.queryOne(confId);
				}else {
					PlusMinusConfigEntityService PLUS_MINUS_CONFIG_SERVICE =new PlusMinusConfigEntityService();
					confObj = PLUS_MINUS_CONFIG_SERVICE.queryOne(confId);
				}
				
				Map<String ,Boolean> soeShowPerm = EvalOverallPermUtils.getSonPermMapByRunnode(confObj,null,Long.valueOf(flowrunodeId));
				flowrunodeMap.put("isShowSoe",soeShowPerm.get("evalscore"));//评估面板判断权限
				
				// A null soe is left out of the map even when showing the score is allowed.
				if (isShowSoe && soe != null) {
					flowrunodeMap.put("soe", soe.stripTrailingZeros().toPlainString());
				}

				// 是否显示评估描述
				boolean isShowDescription = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "description");
				if (isShowDescription) {
					flowrunodeMap.put("evaldesc", evaldesc);
				}

				hisItemList.add(flowrunodeMap);
				// The list is put back because a newly created list is not in the map yet.
				newHisMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__"
		                + flowrunodeWeight.stripTrailingZeros().toPlainString(), hisItemList);
				
			}
		}
		return newHisMap;
	}

	/**
	 * A record is anonymous only when its node configuration says "anonymous" and isBeforeRole
	 * holds. The current user's own records are never anonymous. The process instance is loaded
	 * before the null check on the configuration, so that query runs in every case.
	 */
	private static boolean isAnonymous(Map<String, Object> anonymousConfig, Long modifierId, Long evalflowinsId,
			int flowrunodeIndex, Long flowruroleId, int currentNodeIndex, int currentTurnoversort, IFormView view) {
		FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = new FlowRunSupDomainService();

		// 流程信息
		WorkflowRuProcBo flowRuProcBo = FLOW_RUN_SUP_DOMAIN_SERVICE.getRuProcInstance(evalflowinsId);
		List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();
		String anonymous = "not_anonymous";
		if (anonymousConfig == null) {
			return false;
		}
		if (anonymousConfig.get("anonymous") != null) {
			anonymous = anonymousConfig.get("anonymous").toString();
		}
		boolean flag = false;
		// 如果是匿名角色的节点，且该节点在当前节点之后，则匿名
		// 如果该节点就是当前节点，则也要匿名，需要校验主管在同一节点上
		if (HRStringUtils.equals(anonymous, "anonymous")
				&& isBeforeRole(flowrunodeIndex, currentNodeIndex, flowruroleId, flowRuNodeBoList, currentTurnoversort, view)) {
			flag = true;
		}
		// 如果是操作人自身，则不匿名
		long currUserId = RequestContext.get().getCurrUserId();
		if (modifierId == currUserId) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 当前节点是某个角色或者在该角色之后
	 * @param flowrunodeIndex
	 * @param currentNodeIndex
	 * @param flowruroleId
	 * @param flowRuNodeBoList
	 * @param currentTurnoversort
	 * @return
	 */
	private static boolean isBeforeRole(int flowrunodeIndex, int currentNodeIndex, Long flowruroleId,
			List<FlowRuNodeBo> flowRuNodeBoList,  int currentTurnoversort, IFormView view) {
		// The viewdetail form does not hold the evaluated person's user id itself, so it is read
		// from the parent's cache.
		String actEvalObjUserId = view.getPageCache().get("actEvalObjUserId");
		if(HRStringUtils.equals(view.getEntityId(),"epa_actevalobj_viewdetail")) {
			actEvalObjUserId = view.getParentView().getPageCache().get("actEvalObjUserId");
		}
		long currUserId = RequestContext.get().getCurrUserId();
		//如果是被评估人自己,直接匿名
		if(HRStringUtils.equals(String.valueOf(currUserId),actEvalObjUserId)) {
			return true;
		}
		// 如果此节点在当前节点之后,匿名
		if (flowrunodeIndex > currentNodeIndex) {
			return true;
		}
		// 如果是当前节点且在流程节点中是主管
		if (flowrunodeIndex == currentNodeIndex && currentNodeIndex > 0 && flowRuNodeBoList != null
				&& flowRuNodeBoList.size() >= currentNodeIndex) {
			FlowRuNodeBo flowRuNodeBo = flowRuNodeBoList.get(currentNodeIndex - 1);
			if (flowRuNodeBo != null) {
				//角色列表
				List<FlowRuRoleBo> flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();
				if (flowRuRoleBoList != null) {
					// If no role in the node matches flowruroleId, turnoversort stays 0. The
					// record is then masked only when currentTurnoversort is 0 or less.
					int turnoversort = 0;
					for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
						// 角色id
						Long pkValue = (Long) flowRuRoleBo.getFlowRuRole().getPkValue();
						if (HRObjectUtils.equals(pkValue, flowruroleId)) {
							// 该角色的动作顺序
							turnoversort = (Integer) flowRuRoleBo.getFlowRuRole().get("turnoversort");
						}
					}
					// 主管角色的动作顺序在匿名角色之后，匿名
					if (turnoversort >= currentTurnoversort) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 判断是否显示操作人或者过程或意见
	 * 
	 * @param permissionConfig
	 *            权限配置
	 * @param opFlowrunodeIndex
	 *            操作人节点index
	 * @param modifierId
	 *            修改人
	 * @param field
	 *            指定字段
	 */
	private static boolean isShowFieldByPermission(Map<String, Object> permissionConfig, int opFlowrunodeIndex,
			long modifierId, String field) {
		// The scope string is read from permissionConfig under the given field key. A null or
		// unknown scope returns false. For example, with show_pre and current node 3, a record
		// from node 2 is shown and one from node 4 is hidden.
		boolean isShow = false;
		String scope = (String) permissionConfig.get(field);
		if (scope != null) {
			// 当前操作人所在节点
			int currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");
			switch (scope) {
			case "show_self": {// 仅显示本人
				long currUserId = RequestContext.get().getCurrUserId();
				isShow = modifierId == currUserId;
			}
				break;
			case "show_selfnode": // 显示本人所属步骤
				isShow = opFlowrunodeIndex == currentNodeIndex;
				break;
			case "show_pre": // 显示本步骤及之前
				isShow = opFlowrunodeIndex <= currentNodeIndex;
				break;
			case "show_all":// 显示全部
				isShow = true;
				break;
			// With show_selfandpre, own records are always shown, and earlier nodes are shown too.
			// Records from the same node depend on role and turnover sort through
			// isShowBySelfAndPre, and later nodes are hidden.
			case "show_selfandpre": {// 显示本人和之前
				long currUserId = RequestContext.get().getCurrUserId();
				// 如果是本人，直接显示
				if (modifierId == currUserId) {
					return true;
				}
				// 如果在当前节点之前，直接显示
				if (opFlowrunodeIndex < currentNodeIndex) {
					isShow = true;
				} else if (opFlowrunodeIndex == currentNodeIndex) {// 如果在当前节点上要比较动作顺序大小

					isShow = isShowBySelfAndPre(permissionConfig, modifierId, currUserId);
				} else {// 其他情况不显示
					isShow = false;
				}
			}
				break;
			default:
				break;
			}
		}
		return isShow;
	}

	/**
	 * 展示等级名称
	 * 
	 * @param ruleId
	 *            规则id
	 * @param ole
	 *            等级值
	 */
	public static String getOleShowText(Long ruleId, String ole) {
		// Returns the localized caption of the performance level whose value equals ole. It
		// returns null when ruleId is null, nothing matches, or the matching caption is null. The
		// items are queried again on every call.
		if (ruleId == null) {
			return null;
		}
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
		if (perfLevelItems != null) {
			for (ComboItem perfLevelItem : perfLevelItems) {
				if (perfLevelItem == null) {
					continue;
				}
				String perfLevelItemValue = perfLevelItem.getValue();
				if (ole != null && ole.equals(perfLevelItemValue)) {
					LocaleString caption = perfLevelItem.getCaption();
					if (caption != null) {
						return caption.getLocaleValue();
					}
				}
			}
		}
		return null;
	}

	/**
	 * 合计评估的数据组装
	 * 
	 * @param hisList
	 * @param view
	 * @param permCfgMap
	 * @param permissionConfig
	 * @param taskMap
	 * @param targetKey 控制评估主页面的不同tab的详情都从各个节点开始
	 * @return
	 */
	public static LinkedHashMap<String, Object> assembleSumEvaluationData(List<DynamicObject> hisList, IFormView view,
			Map<Long, Object> permCfgMap, Map<String, Object> permissionConfig, Map<Long, DynamicObject> taskMap, String targetKey) {
		// 当前节点的动作顺序
		int currentTurnoversort = (int) permissionConfig.get("turnoversort");
		// 当前节点时节点序号
		int currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");

		LinkedHashMap<String, Object> newHisMap = new LinkedHashMap<>(16);
		// ruleId must be numeric if it is present in this view's cache; otherwise Long.valueOf
		// throws below.
		String ruleIdStr = (String) view.getPageCache().get("ruleId");
		// Reset on every assembly and set to "true" when any record belongs to a cross-node node,
		// so the flag covers only the current list.
		view.getPageCache().put("iscrossnode", "false");
		for (DynamicObject his : hisList) {
			Long taskId = his.getLong("flowrutask.id");
			DynamicObject taskInfo = taskMap.get(taskId);
			// 当前节点顺序
			int flowrunodeIndex = his.getInt("flowrunode.index");
			// 节点名称
			String flowrunodeName = his.getString("flowrunode.name");
			// 节点权重
			BigDecimal flowrunodeWeight = his.getBigDecimal("flowrunode.nodeweight");
			// 测评角色
			String flowruroleName = his.getString("flowrurole.name");
			// 测评角色id
			Long flowruroleId = his.getLong("flowrurole.id");
			// 节点Id
			String flowrunodeId = his.getString("flowrunode.id");
			// 测评人头像
			String modifierPicturefield = his.getString("handlerhead");
			// 测评人
			String modifierName = his.getString("handler.name");
			// 测评人用户id
			long modifierId = his.getLong("handler.id");
			// 分数
			BigDecimal soe = his.getBigDecimal("sumrecord.ose");
			// 备注
			String evaldesc = his.getString("sumrecord.eval");
			// 等级
			String ole = his.getString("sumrecord.ole");
			// 权限配置查询
			Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
			// The anonymity settings are looked up the same way as in
			// assembleCommonEvaluationData: by the flow definition node of the record's task.
			Map<String, Object> anonymousConfig = (Map<String, Object>) permCfgMap.get(flowDefNodeId);
			// 设置历史权限配置，主要是角色的动作顺序
			permissionConfig.put("histurnoversort", his.getInt("flowrurole.turnoversort"));
			permissionConfig.put("hisflowrurole", his.getLong("flowrurole.id"));
			Long ruleId = null;
			if (ruleIdStr != null) {
				ruleId = Long.valueOf(ruleIdStr);
			}
			// The level caption is resolved for every record before the permission check, even if
			// it ends up not being shown.
			String oleShowText = getOleShowText(ruleId, ole);
			List<Map<String, Object>> hisItemList = (List<Map<String, Object>>) newHisMap
					.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__"
			                + flowrunodeWeight.stripTrailingZeros().toPlainString());
			if (hisItemList == null) {
				hisItemList = new ArrayList<>(10);
			}
			// 跨节点汇总时不组装该记录，只在缓存中标记
			if(!his.getBoolean("flowrunode.iscrossnode")) {
				Map<String, Object> flowrunodeMap = new HashMap<>(16);
				// 流程实例ID 如果是评估面板详细评估记录将从工作流父页面获取数据
				Long evalflowinsId = 0L;
				// In the view-detail container the data model belongs to the parent page, so the
				// flow instance id is read from there.
				if (HRStringUtils.equals(targetKey, "viewdetailap")) {
					evalflowinsId = (Long) view.getParentView().getModel().getDataEntity().getLong("evalflowins.id");
				} else {
					evalflowinsId = (Long) view.getModel().getDataEntity().getLong("evalflowins.id");
				}
				boolean anonymous = isAnonymous(anonymousConfig, modifierId, evalflowinsId, flowrunodeIndex, flowruroleId, currentNodeIndex, currentTurnoversort, view);
				if (anonymous) {
					flowruroleName = ANONYMOUS_STR;
					modifierPicturefield = "";
					modifierName = ANONYMOUS_STR;
				}
				flowrunodeMap.put("flowruroleName", flowruroleName);
				flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
				flowrunodeMap.put("modifierName", modifierName);
				// 是否显示分数
				boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
				//动态计算是否显示
				ActEvalObjOverallDomainService actEvalObjOverallDomainService = new ActEvalObjOverallDomainService();
				Map<String, Object> oseMapDetail=new HashMap<>(16);
				// When the run-node query returns nothing, isShowSoe defaults to true. Otherwise
				// it takes ose.fielddisplayitem, so that entry must exist in a non-empty result.
				oseMapDetail = actEvalObjOverallDomainService.querySumMapByRunnode(flowDefNodeId);
				Boolean oseDisplayItem = true;
				if(oseMapDetail.size()>0) {
					Map<String, Boolean> oseMap = (Map<String, Boolean>) oseMapDetail.get("ose");
					oseDisplayItem = (Boolean) oseMap.get("fielddisplayitem");
				}
				
				flowrunodeMap.put("isShowSoe",oseDisplayItem);
				if (isShowSoe && soe != null) {
					flowrunodeMap.put("soe", soe.stripTrailingZeros().toPlainString());
				}

				// 是否显示等级
				boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
				if (isShowOle) {
					flowrunodeMap.put("ole", oleShowText);
				}
				// 是否显示评估描述
				boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
				if (isShowEvaldesc) {
					flowrunodeMap.put("evaldesc", evaldesc);
				}
				hisItemList.add(flowrunodeMap);
			}else {
				view.getPageCache().put("iscrossnode", "true");
			}
			newHisMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__"
	                + flowrunodeWeight.stripTrailingZeros().toPlainString(), hisItemList);
		}
		return newHisMap;
	}

	/**
	 * 设置label值
	 * 
	 * @param label
	 *            标签id
	 * @param text
	 *            text
	 * @param parentView
	 *            父视图
	 */
	private static void setLabelText(String label, String text, IFormView parentView) {
		// A missing control is ignored, so the label key does not have to exist on every parent
		// form.
		Label activityNameLab = parentView.getControl(label);
		if (activityNameLab != null) {
			activityNameLab.setText(text);
		}
	}

	/**
	 * Switches the parent panel to its empty state. The title is taken from this view's cache
	 * under cacheKey, the lists are hidden and the grow value is set to 1.
	 */
	public static void showEmptyap(IFormView view, String cacheKey) {
		IFormView parentView = view.getParentView();
		parentView.setVisible(Boolean.TRUE, new String[] { "otherevalap" });
		String areaTitle = view.getPageCache().get(cacheKey);

		Label indicatorlabel = parentView.getControl("indicatorlabel");
		if (indicatorlabel != null) {
			indicatorlabel.setText(areaTitle);
		}

		parentView.setVisible(Boolean.TRUE, new String[] { "emptyap" });
		parentView.setVisible(Boolean.FALSE, new String[] { "otherevaltitle", "evaluationlist", "indicatorpanelap" });
		setGrow(1, parentView);
		// 在此处刷新，在此处隐藏面板的内容
		view.sendFormAction(parentView);
		// "emptyap" can never equal an indicator id, so the next indicator click always passes the
		// same-row check and reloads.
		parentView.getPageCache().put("clickedId", "emptyap");
	}

	/**
	 * 判断指定节点的详情是否展示
	 */
	public static boolean isShowBySelfAndPre(Map<String, Object> permissionConfig,long modifierId,long currUserId) {
		// For records with the same role, only the current user's own records are shown. For
		// different roles, a record is shown when the current turnover sort is strictly greater
		// than the record's. For example, 3 against 2 shows it, while 2 against 2 hides it. A
		// missing sort counts as 0, and a missing historical role counts as 0.
		Integer curTurnOverSort = (Integer) permissionConfig.get("turnoversort");
		Integer turnOverSort = (Integer) permissionConfig.get("histurnoversort");
		Long hisFlowruRole = (Long) permissionConfig.get("hisflowrurole");
		Long flowRuRole = (Long) permissionConfig.get("flowruroleId");
		int curTurnOverSortInt = curTurnOverSort == null ? 0 : curTurnOverSort.intValue();
		int turnOverSortInt = turnOverSort == null ? 0 : turnOverSort.intValue();
		if(hisFlowruRole == null) {
			hisFlowruRole = 0L;
		}
		// 节点角色相同 判断操作人是否是同一个人
		boolean  isShow ;
		if (hisFlowruRole.compareTo(flowRuRole) == 0) {
			isShow = modifierId == currUserId;
		} else {
			// 比较操作动作顺序，如果当前动作顺序大，则显示
			isShow = curTurnOverSortInt > turnOverSortInt;
		}
		return isShow;
	}
	
	/**
	 * 点击指标详情,传入流程任务id
	 * 
	 * @param entryGrid
	 * @param view
	 * @param indctrArea
	 *            指标所属区域
	 * @param areaMarker
	 *            其他评估区域标记 "2":行为区域 其他：其他区域
	 */
	public static void showIndicatorDetailWithCoTask(EntryGrid entryGrid, IFormView view, AreaRegEnum indctrArea, String areaMarker) {
		IFormView parentView = view.getParentView();
		FormShowParameter parameter = view.getFormShowParameter();
		// The flowrutask custom param is unboxed, so it must be present and of type Long.
		long taskId = (Long) parameter.getCustomParam("flowrutask");
		parentView.getPageCache().put("isHideSoePanel","false");
		// The steps are the same as in showIndicatorDetail. The differences are the extra
		// plus-minus reload and the history query, which is limited to the given task.
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			return;
		}
		// 控制各评估区域是否隐藏和可见
		hideEmptyAp(parentView);

		String isCloseRight = (String) parentView.getPageCache().get("isCloseRight");
		if (!HRStringUtils.equals(isCloseRight, "true")) {
			showCloseVector(parentView);
			parentView.setVisible(Boolean.TRUE, new String[] { "actevaldetial" });
			parentView.setVisible(Boolean.TRUE, new String[] { "indicatorpanelap" });
		}

		EntryData entryData = entryGrid.getEntryData();
		DynamicObject[] dataEntitys = entryData.getDataEntitys();
		DynamicObject dataEntity = dataEntitys[selectRows[0]];
		DynamicObject indicator = (DynamicObject) dataEntity.get("indicator");

		if (indicator != null) {
			String curIndicatorId = indicator.getPkValue().toString();
			// 点击同一条，不重新加载数据
			String clickedId = (String) parentView.getPageCache().get("clickedId");
			if (HRStringUtils.equals(curIndicatorId, clickedId)) {
				return;
			}
			String indctrname = indicator.getString("indctrname");
			setLabelText("indicatorlabel", indctrname, parentView);

			// 如果是常规指标领域,对指标进行赋值获得分值和权重
			if (indctrArea.getAreaPkId().equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
				ObjGenAreaIndAssignEntityService OBJ_GEN_AREA_IND_ASSIGN_ENTITY_SERVICE = new ObjGenAreaIndAssignEntityService();		
				indicator = OBJ_GEN_AREA_IND_ASSIGN_ENTITY_SERVICE.queryOne(indicator.getPkValue());
				String scoreCalcWay = (String) view.getFormShowParameter().getCustomParam("scorecalcway");

				if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
					BigDecimal indctrscore = indicator.getBigDecimal("indctrscore");
					String indctrscoreStr = " (" + indctrscore.stripTrailingZeros().toPlainString() + ")";
					setLabelText("indicatorlabel", indctrname + indctrscoreStr, parentView);
				} else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
					BigDecimal indctrWeight = indicator.getBigDecimal("weight");
					String indctrWeightStr = " (" + indctrWeight.stripTrailingZeros().toPlainString() + "%)";
					setLabelText("indicatorlabel", indctrname + indctrWeightStr, parentView);
				}
			} else if (indctrArea.getAreaPkId().equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
				// 领域加扣分
				ObjAddSubAreaIndAssignEntityService objAddSubAreaIndAssignEntityService = new ObjAddSubAreaIndAssignEntityService();
				indicator = objAddSubAreaIndAssignEntityService.queryOne(indicator.getPkValue());
			}

			// The task id is passed on so that only history related to this flow task is loaded.
			setDetailInfoWithCoTask(dataEntity, parentView, indctrArea, areaMarker, taskId);

			// 设置详情
			setIndicatorDetail(view, indctrArea, indicator, dataEntity);

			parentView.updateView("actevaldetial");
			view.sendFormAction(parentView);
			parentView.getPageCache().put("clickedId", curIndicatorId);
		}
	}

	// 设置详情数据
		private static void setDetailInfoWithCoTask(DynamicObject dataEntity, IFormView parentView, AreaRegEnum indctrArea,
				String areaMarker, long taskId) {
			// The grow value of otherevalap is 0 for the normal and plus-minus areas and 1
			// otherwise, the same as in setDetailInfo.
			if (indctrArea.name().equals("NORM_INDCTR_AREA") || indctrArea.name().equals("PLUS_MINUS_AREA")) {
				// 处理指标评估面板 grow宽度比例问题
				setGrow(0, parentView);
			}

			else {

				setGrow(1, parentView);

			}

			long id = dataEntity.getLong("indicator.id");
			List<Long> indicatorIds = Collections.singletonList(id);

			// 将参数存入缓存
			parentView.getPageCache().put("indicatorIds", SerializationUtils.toJsonString(indicatorIds));
			// Stored as JSON so that later handlers on the parent can query the same indicator and
			// area.
			parentView.getPageCache().put("indctrArea", SerializationUtils.toJsonString(indctrArea));

			// 取出所有的记录
			ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			// History is returned per indicator id for this task. With no entry for this id,
			// otherevalap is hidden and null is passed on.
			Map<Long, List<DynamicObject>> recordHisMap = APP_SERVICE.queryIndEvalRecordWithCoTask(indicatorIds,
					indctrArea, taskId);
			List<DynamicObject> hisList = recordHisMap.get(id);
			if (hisList == null) {
				parentView.setVisible(Boolean.FALSE, new String[] { "otherevalap" });
			} else {
				parentView.setVisible(Boolean.TRUE, new String[] { "otherevalap" });

				// The same co-task and handler filter as setDetailInfo is applied to this
				// task-limited history.
				List<DynamicObject> hostHisList = getHostHisList(hisList);

				hisList = hostHisList;
			}

			// viewdetail appears only when more than MAX_ROLE_COUNT records remain after
			// filtering.
			if (hisList != null && hisList.size() > MAX_ROLE_COUNT) {
				parentView.setVisible(Boolean.TRUE, new String[] { "viewdetail" });
			} else {
				parentView.setVisible(Boolean.FALSE, new String[] { "viewdetail" });
			}
			showEvaluationList(hisList, parentView, "evaluationlist", MAX_ROLE_COUNT, areaMarker, indctrArea);
		}

}
