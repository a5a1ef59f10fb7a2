/*
 * Shows a read-only detail page for one evaluated object of an assessment activity. On
 * afterBindData it either closes with a notice or fills the activity and person labels. It then
 * embeds one result page per area configuration into panels built at runtime, renders the
 * summary-area score labels and cards, and selects the process tab. The assess form id, number
 * accuracy and scale type are written to the page cache during binding, because the evaldetailview
 * operation and tabSelected run in later requests and pass them to child forms. registerListener
 * hooks the tab control so that tab content is opened on demand.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @Description 考核完成详情编辑插件
 */
public class CompleteActEvalRecordEdit extends HRDataBaseEdit implements TabSelectListener {

	/**
	 * Property keys on the activity record read by showSopLopField: whether a final-term
	 * assessment is generated, its category, and the generation way that decides which scores fill
	 * the header.
	 */
	private static final String IS_GENEXTMPSOP = "isgenextmpsop";
	private static final String MPSOPCATEGORY = "mpsopcategory";
	private static final String MPGENWAY = "mpgenway";

	/**
	 * Only the evaldetailview operation is handled: it opens the summary-area record page modally
	 * for the cached assess form id. It relies on afterBindData having stored that id, which
	 * happens only after the early-close check for handwork-input and no-participation objects has
	 * passed.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (HRStringUtils.equals(operateKey, "evaldetailview")) {
			// 打开评估详情页
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setFormId("epa_sumarearecord_dv");
			String assessformId = (String) this.getPageCache().get("assessform.id");
			showParameter.setCustomParam("assessformId", Long.parseLong(assessformId));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setHasRight(true);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 不是手工录入/无需评估的才需要进行设置
		String evalFinishType = (String) this.getModel().getValue("evalfinishtype");
		// Objects finished by handwork input or that took no part in evaluation have no records.
		// The notice is queued on the parent view, and sendFormAction pushes the parent's pending
		// actions so it reaches the client while this view closes. The return means no cache entry
		// or section is set up.
		if (HRStringUtils.equals(EvalfinishtypeEnum.HANDWORK_INPUT.getType(), evalFinishType)
				|| HRStringUtils.equals(EvalfinishtypeEnum.NOPART_EVAL.getType(), evalFinishType)) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前评估对象未参与评估流程，没有评估记录。", "CompleteActEvalRecordEdit_0", "opmc-epa-formplugin"));
			this.getView().sendFormAction(this.getView().getParentView());
			this.getView().close();
			return;
		}

		// The page cache stores strings, so the id is kept as text; afterDoOperation parses it
		// back to a long, while tabSelected forwards the string unchanged.
		Long assessFormId = (Long) this.getModel().getDataEntity().getLong("activity.assessform.id");
		this.getPageCache().put("assessform.id", String.valueOf(assessFormId));
		// 获取评估表
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
		// Accuracy and scale type are cached here because the modification-info tab is opened in a
		// later request and cannot reach this assess form object.
		this.getPageCache().put("numaccuracy", assessformDy.getString("numaccuracy"));
		this.getPageCache().put("scaletype", assessformDy.getString("scaletype"));
		// 获取方案
		DynamicObject executeScheme = APP_SERVICE.queryExecuteScheme((Long) this.getModel().getDataEntity().getLong("activity.executescheme.id"));
		// Every section below reads the assess form loaded above, so it must be queried first; the
		// execute scheme is needed only for the assessment scope label.
		setActivityInfo(executeScheme, assessformDy);
		setPersonInfo();
		showEvaluationView(assessformDy);
		// The exceed-limit hint and the second tab's visibility are settled last, after the area
		// and summary sections have been drawn.
		showProcessInfoView();
		showAllowexceed(assessformDy);
		// 如果没有评估的生效结果，则隐藏页签
		showUpdateDetail();
		// The {0} placeholder in the title is filled with the person's name passed as a format
		// argument.
		this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("“{0}”的考核完成详情页", "CompleteActEvalRecordEdit_1", "opmc-epa-formplugin",this.getModel().getDataEntity().getString("person.name"))));
	}

	/**
	 * 如果没有评估的生效结果，则隐藏页签1
	 */
	private void showUpdateDetail() {
		// Score records are queried by this object's id, fetching only the id field because only
		// their presence matters. When none exist, tabpageap1 is hidden, so its modification-info
		// form cannot be opened through tabSelected.
		Long evalObjId = (Long) this.getModel().getDataEntity().getLong("id");
		QFilter qFilter = new QFilter("actevalobj", "=", evalObjId);
		ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = new ObjsetScoreRecordDomainService();
		DynamicObject[] objSetScoreRecords = OBJSET_SCORERECORD_ENTITY_SERVICE.query("id", new QFilter[] { qFilter });
		if (null == objSetScoreRecords || objSetScoreRecords.length <= 0) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "tabpageap1" });
		}
	}

	// 根据评估表里的限定分是否选择来展示标签
	private void showAllowexceed(DynamicObject assessformDy) {
		// The hint label shows when either bound may be exceeded. Example with both flags,
		// limitmaxscore 100.00 and limitminscore 0.50: stripTrailingZeros plus toPlainString give
		// "100" and "0.5", so the tip is the upper line with 100, a CRLF, then the lower line with
		// 0.5. With neither flag the whole label row is hidden.
		boolean allowexceedupper = assessformDy.getBoolean("allowexceedupper");
		boolean allowexceedlower = assessformDy.getBoolean("allowexceedlower");
		if (allowexceedupper == Boolean.TRUE || allowexceedlower == Boolean.TRUE) {// 任意一个为true显示该标签
			BigDecimal maxScore = assessformDy.getBigDecimal("limitmaxscore");
			BigDecimal mincore = assessformDy.getBigDecimal("limitminscore");
			this.getView().setVisible(Boolean.TRUE, new String[] { "allowexceedap" });
			Tips tips = new Tips();
			tips.setTitle(null);
			tips.setTriggerType("hover");
			tips.setShowIcon(Boolean.FALSE);
			tips.setType("text");
			LocaleString content = null;
			// Inside this branch at least one flag is true, so an upper flag of false means only
			// the lower bound applies and the tip holds just the lower score.
			if (allowexceedupper == Boolean.FALSE) {
				String allowexceedlowerTips = ResManager.loadKDString("评估表下限分：%s","CompleteActEvalRecordEdit_3" ,"opmc-epa-formplugin" ,mincore.stripTrailingZeros().toPlainString());
				content = new LocaleString(allowexceedlowerTips);
			} else {
				// %1$s receives the upper score and %2$s the CRLF that separates it from the
				// optional lower-score line appended below.
				String allowexceedupperStr = ResManager.loadKDString("评估表上限分：%1$s%2$s","CompleteActEvalRecordEdit_2" ,"opmc-epa-formplugin" ,maxScore.stripTrailingZeros().toPlainString(),"\r\n");
				String allowexceedlowerStr = ResManager.loadKDString("评估表下限分：%s","CompleteActEvalRecordEdit_3" ,"opmc-epa-formplugin" ,mincore.stripTrailingZeros().toPlainString());
				String allowexceedlowerTips = allowexceedlower == Boolean.TRUE ? allowexceedlowerStr : "";
				content = new LocaleString(allowexceedupperStr + allowexceedlowerTips);
			}

			tips.setContent(content);
			tips.setPlace("right");
			// The tip is attached to the label itself and appears on hover at its right side.
			Label allowexceedAP = (Label) this.getControl("allowexceedlab");
			allowexceedAP.addTips(tips);
		}else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "allowexceedap" });
		}
	}

	// 流程信息
	private void showProcessInfoView() {
		// Makes the process tab the active one; the content of tabpageap is embedded by
		// tabSelected rather than here.
		Tab tab = (Tab) this.getControl("tabap");
		tab.activeTab("tabpageap");
	}

	/**
	 * The displayed name comes from the performance file, while the number and head image come
	 * from the person record. The organisation and position rows, each with its divider line, are
	 * hidden when the employment relation gives no name for them.
	 */
	private void setPersonInfo() {
		DynamicObject evalObj = this.getView().getModel().getDataEntity();
		Image headSculpture = (Image) this.getView().getControl("headsculpture");
		headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("person.headsculpture")));
		setLabelText("name", evalObj.getString("perffile.name"));
		setLabelText("number", evalObj.getString("person.number"));
		String adminorgName = evalObj.getString("empposrel.adminorg.name");
		if (adminorgName != null) {
			setLabelText("adminorg", adminorgName);
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "adminorg", "adminorgline" });
		}
		String positonName = evalObj.getString("empposrel.position.name");
		if (positonName != null) {
			setLabelText("position", positonName);
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "position", "positionline" });
		}
	}

	/**
	 * Area cards are built before the summary area, which reads the same assess form.
	 */
	private void showEvaluationView(DynamicObject assessformDy) {
		// 显示分区评估视图
		showAreaEvaluationView(assessformDy);
		// 显示总结区视图
		showSumAreaView(assessformDy);
	}

	/**
	 * The score calculation way is shown as the text of the enum that matches the stored code, not
	 * as the raw code.
	 */
	private void setActivityInfo(DynamicObject executeSchemeDy, DynamicObject assessformDy) {
		DynamicObject activityDy = this.getModel().getDataEntity().getDynamicObject("activity");
		setLabelText("activitynamelab", activityDy.getString("name"));
		setLabelText("periodlab", activityDy.getString("period"));
		setLabelText("assessscopelab", executeSchemeDy.getString("assessscope.name"));
		setLabelText("scoresystemlab", assessformDy.getString("scoresystem.name"));
		setLabelText("scorecalcwaylab", ScoreCalcWayEnum.getScoreCalcWay(assessformDy.getString("scorecalcway")).getText());
	}

	// 显示分区评估视图
	private void showAreaEvaluationView(DynamicObject assessformDy) {
		// 获取评估记录
		DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentry");
		// Area instances of this object keyed by area configuration id. Collectors.toMap throws
		// IllegalStateException on two entry rows with the same areaconf, so each configuration
		// must appear at most once.
		Map<Long, DynamicObject> areaInsMap = areaEntry.stream().collect(Collectors.toMap(areaIns -> areaIns.getLong("areaconf"), Function.identity()));
		// A fresh column container is built on every bind. Each area that is kept gets a child
		// panel, and the container's metadata is sent to the client once the loop ends.
		FlexPanelAp assTableFlex = new HRFlexPanelAp.Builder("asstableap").setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start").setWrap(false).setGrow(0)
				.setShrink(0).build();
		DynamicObjectCollection areaConfEntry = assessformDy.getDynamicObjectCollection("areaconfentry");
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		// Panel keys use the configuration index i, so skipped areas leave gaps. For example, with
		// three configurations where the second has no record, the keys are asstableap0 and
		// asstableap2.
		for (int i = 0; i < areaConfEntry.size(); i++) {
			DynamicObject areaConf = (DynamicObject) areaConfEntry.get(i);
			DynamicObject areaReg = areaConf.getDynamicObject("areareg");
			Long areaRegId = areaReg.getLong("id");
			AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
			Long areaInstanceId;
			// Custom areas look up the latest record for this object and configuration. System
			// areas use the instance stored in this object's area entry instead.
			if (areaRegEnum == AreaRegEnum.CUSTOM_AREA) {
				// 自定义区域获取数据方式
				DynamicObject customAreaEval = APP_SERVICE
						.queryLastCustomAreaRecordByObj((Long) this.getModel().getDataEntity().getPkValue(), areaConf.getLong("areaconf"));
				if (ObjectUtils.isEmpty(customAreaEval)) {
					// 不存在该分区评估记录，不展示卡片
					continue;
				}
				areaInstanceId = (Long) customAreaEval.getPkValue();
			} else {
				// 系统区域
				DynamicObject areaIns = areaInsMap.get(areaConf.getLong("areaconf"));
				// A system area whose instance has no linked indicators is skipped, so no panel or
				// page is created for it.
				areaInstanceId = areaIns.getLong("areains");
				DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaInstanceId, areaRegEnum);
				if (indicatorDys == null || indicatorDys.length == 0) {
					// 区域关联指标为空，不展示卡片
					continue;
				}
			}
			// This key is both the child panel's key and the target container of the page opened
			// below.
			String assTableItem = "asstableap" + i;
			FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(assTableItem).setShrink(0).setGrow(0).setBackColor("#ffffff").build();
			assTableFlex.getItems().add(tableItemAp);

			// Each area kind supplies its own result page id, which also keys the close callback.
			String formId = areaRegEnum.getEvalResultPageId();
			// 设置页面参数
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setPkId(areaInstanceId);
			showParameter.setFormId(formId);
			showParameter.setStatus(OperationStatus.VIEW);
			// InContainer with this target key embeds the result page inside the child panel added
			// to the container above, in view status.
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey(assTableItem);
			showParameter.setCloseCallBack(new CloseCallBack(this, formId));
			// confid lets the embedded page know which area configuration it renders, beside the
			// instance passed as its primary key.
			showParameter.setCustomParam("confid", areaConf.getLong("areaconf"));
			// 添加评估表参数
			setAssessFormParamInfo(assessformDy, showParameter);
			showParameter.setHasRight(true);
			this.getView().showForm(showParameter);
		}
		// Sends the rebuilt container with all card panels to the client under the asstableap key.
		this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
	}

	/**
	 * Shared by every label setter in this class; the control under the key must be a Label, or
	 * the cast fails.
	 */
	private void setLabelText(String label, String text) {
		Label activityNameLab = (Label) this.getControl(label);
		activityNameLab.setText(text);
	}

	// 展示总结区视图
	private void showSumAreaView(DynamicObject assessformDy) {
		// The summary configuration's show-in-flow flag drives both summary containers. When it is
		// off, the method returns before the header score labels and cards are filled.
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
		boolean isShowInFlow = sumConf.getBoolean("isshowinflow");// 是否流程展示
		this.getView().setVisible(isShowInFlow, new String[] { "sumareaflex", "topsumareaap" });
		if (!isShowInFlow) {
			// 流程不展示，则整行和合计区隐藏
			return;
		}
		// 取出评估对象全量提交记录
		DynamicObject[] sumAreaEvalRecords = APP_SERVICE.querySumAreaEvalRecord(this.getModel().getDataEntity().getLong("id"));
		showSopLopField(assessformDy);
		showSumAreaEvalRecordView(assessformDy, sumAreaEvalRecords, sumConf);

		// 流程展示开启后展示总结区说明
		String desc = sumConf.getString("description");
		// A non-empty description becomes a hover tip on the summary name label, titled with the
		// area's custom name, and is applied through a metadata update.
		if (HRStringUtils.isNotEmpty(desc)) {
			Map<String, Object> props = new HashMap<>(16);
			Tips tips = new Tips();
			// 使用sumConf的区域自定义名称
			tips.setTitle(new LocaleString(sumConf.getString("areacustname")));
			tips.setTriggerType("hover");
			tips.setType("text");
			tips.setContent(new LocaleString(desc));
			tips.setIconClassName("kdfont kdfont-gengduo2");
			tips.setPlace("right");
			props.put("tips", tips);
			this.getView().updateControlMetadata("sumareanamelab", props);
		}
	}

	// OSE\OLE\评估结论字段处理
	private void showSopLopField(DynamicObject ruleDy) {
		// 根据评估活动判断是否生成终期考核，如果生成，则展示SOP/LOP还是FSOP/FLOP。
		Long activityId = this.getModel().getDataEntity().getLong("activity.id");
		// Bottom labels always get SOP and the LOP caption. Header and year labels depend on the
		// activity's final-term settings and on which workflow nodes are shown.
		AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
		DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
		boolean isgenextmpsop = activity.getBoolean(IS_GENEXTMPSOP);// 是否生成终期考核
		String mpsopcategory = activity.getString(MPSOPCATEGORY);// 考核种类
		long flowId = this.getModel().getDataEntity().getLong("activity.perfworkflow.id");
		ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
		DynamicObject perfWorkflow = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowById(flowId);
		DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
		// 判断考核汇总节点是否显示
		boolean haveSum = false;
		boolean haveTarget = false;
		boolean haveEval = false;
		// Each flag takes the isshow value of its node row. A node type absent from the flow
		// leaves its flag false.
		for (DynamicObject dy : nodeCols) {
			long node = dy.getDynamicObject("node").getLong("id");
			if (NodeTabMapEnum.PERF_SUM.getNodeId() == node) {
				haveSum = dy.getBoolean("isshow");
			} else if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() == node) {
				haveTarget = dy.getBoolean("isshow");
			} else if (NodeTabMapEnum.EVAL_PROCESS.getNodeId() == node) {
				haveEval = dy.getBoolean("isshow");
			}
		}
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		// The rule's performance level items turn the stored LOP code into its caption. When no
		// item matches, the caption is an empty string.
		List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule((Long) ruleDy.getPkValue());
		ruleDy.getInt("numaccuracy");
		ScalaTypeEnum.get(ruleDy.getString("scaletype")).getType();
		// 处理OSE
		BigDecimal sop = (this.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOP.getCode())).stripTrailingZeros();
		// 处理OLE
		String lop = this.getModel().getDataEntity().getString(AssessScoreAbbrEnum.LOP.getCode());
		ComboItem comboItem = perfLevelItems.stream().filter(item -> HRStringUtils.equals(lop, item.getValue())).findAny().orElse(null);
		String lopStr = comboItem == null ? "" : comboItem.getCaption().getLocaleValue();
		// 处理FSOP/FLOP
		BigDecimal fsop = (this.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.FSOP.getCode())).stripTrailingZeros();
		String flop = this.getModel().getDataEntity().getString(AssessScoreAbbrEnum.FLOP.getCode());
		// fsopisnull marks FSOP as unset, so the header and year score labels show empty text
		// instead of the stored number.
		boolean fsopisnull = this.getModel().getDataEntity().getBoolean("fsopisnull");
		// 汇总头部年度评估结论
		long flopLevel = this.getModel().getDataEntity().getLong("floplevel.id");
		// The FLOP result text comes from the level id and code, and is shared by the header, the
		// year grade and the visibility checks.
		String flopResult = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getMappingResultByMplop(flopLevel, flop);
		// Final-term category "Y" with a summary node plus an evaluation or target node: mpgenway
		// "1" puts SOP/LOP in the header, "2" puts FSOP/FLOP there, and the year row gets
		// FSOP/FLOP. With only an evaluation node, the header gets FSOP/FLOP and the year row is
		// hidden. Any other node mix sets no header labels. Without a final term, the header gets
		// FSOP/FLOP and the year row is hidden.
		if (isgenextmpsop && "Y".equals(mpsopcategory)) {
			// 存在考核汇总节点，且存在评估节点或目标制定节点
			if (haveSum && (haveEval || haveTarget)) {
				String mpgenway = activity.getString(MPGENWAY);
				if ("1".equals(mpgenway)) {
					// 头部展示SOP/LOP
					setLabelText("topsoplabel", sop.toPlainString());
					setLabelText("toploplabel", lopStr);
					// The OSE line shows only when the level caption is non-blank, so a score
					// without a level is not shown on its own.
					this.getView().setVisible(StringUtils.isNotBlank(lopStr), new String[] { "oseline" });
				} else if ("2".equals(mpgenway)) {
					// 头部展示FSOP/FLOP
					setLabelText("topsoplabel", fsopisnull ? "" : fsop.toPlainString());
					setLabelText("toploplabel", flopResult);
					this.getView().setVisible(StringUtils.isNotBlank(flopResult), new String[] { "oseline" });
				}
				// 年度综合评估/年度评估结论
				setLabelText("yearscore", fsopisnull ? "" : fsop.toPlainString());
				setLabelText("yeargrade", flopResult);
				this.getView().setVisible(StringUtils.isNotBlank(flopResult), new String[] { "oselineyear" });
			} else if (!haveSum && haveEval) {
				// 只有评估节点，取FSOP/FLOP
				setLabelText("topsoplabel", fsopisnull ? "" : fsop.toPlainString());
				setLabelText("toploplabel", flopResult);
				this.getView().setVisible(Boolean.FALSE, new String[] { "yearflex" });

			}
		} else {
			// 明细取值
			setLabelText("topsoplabel", fsopisnull ? "" : fsop.toPlainString());
			setLabelText("toploplabel", flopResult);
			this.getView().setVisible(StringUtils.isNotBlank(flopResult), new String[] { "oseline" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "yearflex" });
		}
		// The bottom row is filled on every branch with the detail SOP and LOP caption.
		setLabelText("bottomsoplabel", sop.toPlainString());
		setLabelText("bottomloplabel", lopStr);
	}

	// 获取流程处理卡片
	private void showSumAreaEvalRecordView(DynamicObject ruleDy, DynamicObject[] sumAreaEvalRecords, DynamicObject sumConf) {
		// Only records whose flow task status is processed become cards.
		List<DynamicObject> recordList = Arrays.stream(sumAreaEvalRecords)
				.filter(record -> StringUtils.equals(record.getString("flowrutask.taskstatus"),
						FlowRuTaskStatusEnum.PROCESSED.getCode()))
				.collect(Collectors.toList());

		// 设置自定义参数处理需要展示的卡片
		DynamicObjectCollection sumRecordEntry = EvalResultViewUtils.initRecordEntryData(this.getView(), ruleDy, recordList);
		// When the helper builds no entry rows, the operation and record panels still show as long
		// as processed records exist, and card layout stops here.
		if (ObjectUtils.isEmpty(sumRecordEntry)) {
			this.getView().setVisible(!ObjectUtils.isEmpty(recordList), new String[] { "recordopap", "sumarearecordap" });

			return;
		}
		// 卡片控件展示与隐藏
		CardEntry sumRecordCard = (CardEntry) this.getControl("sumrecordentry");
		DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
		// Every node id starts true. The first card of each node flips it to false, so later cards
		// of that node hide the node header. For nodes A, A, B, cards 0 and 2 show node info and
		// card 1 hides it. The merge function keeps toMap from throwing on repeated node ids.
		Map<Long, Boolean> nodeIdMap = sumRecordEntry.stream().collect(
				Collectors.toMap(filedInfo -> filedInfo.getLong("flowrunode.id"), filedInfo -> Boolean.TRUE, (v1, v2) -> v1));
		for (int i = 0; i < sumRecordEntry.size(); i++) {
			Long nodeId = ((DynamicObject) sumRecordEntry.get(i)).getLong("flowrunode.id");
			if (nodeIdMap.get(nodeId)) {
				// 第一条数据，显示节点信息
				nodeIdMap.put(nodeId, Boolean.FALSE);
			} else {
				sumRecordCard.setChildVisible(false, i, new String[] { "nodeinfoap" });
			}
			// 只有第一个卡片显示评估明细，其他隐藏
			sumRecordCard.setChildVisible(i == 0, i, new String[] { "evaldetaillab" });
			// The OSE, OLE and evaluation rows and the cross label start hidden on every card; the
			// field loop below shows them again according to configuration.
			sumRecordCard.setChildVisible(false, i, new String[] { "oseap", "oleap", "evalap", "iscrosslab" });
			// 权重为空，隐藏该行
			EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, "nodeweight");
		}

		ActEvalObjOverallDomainService actEvalObjOverallDomainService = new ActEvalObjOverallDomainService();

		Map<String, Object> oseMapDetail = new HashMap<String, Object>(16);
		// 区域关联区域展示隐藏
		for (DynamicObject filedInfo : filedEntry) {
			DynamicObject filed = filedInfo.getDynamicObject("areafield");
			String filedKey = filed.getString("number");
			// 是否区域展示
			boolean isShow = filedInfo.getBoolean("isshow");
			int size = sumRecordEntry.size();
			for (int i = 0; i < size; i++) {
				boolean isCross = ((DynamicObject) sumRecordEntry.get(i)).getBoolean("flowrunode.iscrossnode");
				// Cross-node cards hide their evaluation panels and show only the cross label,
				// skipping the field rules for that card.
				if (isCross) {
					sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[] { "evalinfoap" });
					sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[] { "cardentryflexpanelap8" });
					sumRecordCard.setChildVisible(Boolean.TRUE, i, new String[] { "iscrosslab" });
				} else {
					// 总结区 ‘OSE/融合结果字段’ 展示控制,通过获取总结区模型层标识字段[fielddisplayitem][是否展示]来控制
					// 展示或者不展示
					Long nodeId = ((DynamicObject) sumRecordEntry.get(i)).getLong("flowrunode.id");
					// Queried per field for each non-cross card. The OSE row follows both the
					// area's isshow flag and the model's fielddisplayitem flag.
					oseMapDetail = actEvalObjOverallDomainService.querySumMapByRunnode(nodeId, ruleDy.getLong("activity_id"));
					if (HRStringUtils.equals(filedKey, "ose")) {
						// An empty map leaves the OSE row hidden, as reset in the first loop.
						if (oseMapDetail.size() > 0) {
							Map<String, Boolean> oseMap = (Map<String, Boolean>) oseMapDetail.get("ose");
							// 验证总结区模型[ 融合结果字段] [是否展示]标识
							Boolean oseDisplayItem = oseMap.get("fielddisplayitem");
							sumRecordCard.setChildVisible((isShow && oseDisplayItem) ? true : false, i, new String[] { filedKey + "ap" });
						}
					} else {
						// Fields other than OSE follow only the area's isshow flag.
						sumRecordCard.setChildVisible((isShow && Boolean.TRUE) ? true : false, i, new String[] { filedKey + "ap" });
					}

					// 是否区域展示，为空也隐藏该行
					if (isShow && (HRStringUtils.equals(filedKey, "ole") || HRStringUtils.equals(filedKey, "eval"))) {
						// 字段值为空，隐藏该行
						EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, filedKey);
					}
				}
			}

			// The caption label key is the field number plus "lab". A custom field name takes
			// precedence over the field's own name, and a full-width colon is appended.
			Label filedNameLab = (Label) this.getView().getControl(filedKey + "lab");
			String fieldCustName = filedInfo.getString("fieldcustname");
			String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
			filedNameLab.setText(fieldName + "：");
		}
	}

	/**
	 * 设置评估表的相关参数（数据精度、分值类型、评分体系）
	 */
	private void setAssessFormParamInfo(DynamicObject assessFormDy, BaseShowParameter showParameter) {
		// Copies the assess form settings that each embedded area page receives as custom
		// parameters; scoresystem is passed as the referenced record's id.
		showParameter.setCustomParam("ruleid", assessFormDy.getLong("id"));
		showParameter.setCustomParam("scorecalcway", assessFormDy.getString("scorecalcway"));
		showParameter.setCustomParam("evalway", assessFormDy.getString("evalway"));
		showParameter.setCustomParam("numaccuracy", assessFormDy.getString("numaccuracy"));
		showParameter.setCustomParam("scoresystem", assessFormDy.getDynamicObject("scoresystem").getLong("id"));
		showParameter.setCustomParam("scaletype", assessFormDy.getString("scaletype"));
		showParameter.setCustomParam("issupcalcsum", assessFormDy.getBoolean("issupcalcsum"));
		showParameter.setCustomParam("consistentwitharea", assessFormDy.getBoolean("consistentwitharea"));
	}

	/**
	 * Registers this plugin for tab switches on tabap so that tabSelected can load each tab's
	 * content when it is chosen.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = (Tab) this.getView().getControl("tabap");
		tab.addTabSelectListener(this);
	}

	/**
	 * Each selection opens the child form again inside the chosen tab page. The process tab gets
	 * the evaluation flow instance id. The modification tab gets the object id plus the cache
	 * strings written by afterBindData.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		if (HRStringUtils.equals("tabpageap", tabKey)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("epa_evaluatingprocessnode");
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey("tabpageap");
			// The object must carry an evalflowins reference, since its primary key is read
			// directly.
			parameter.setCustomParam("FLOW_RU_ID", this.getModel().getDataEntity().getDynamicObject("evalflowins").getPkValue());
			parameter.setCustomParam("isFromComplete", Boolean.TRUE);
			parameter.setHasRight(true);
			this.getView().showForm(parameter);
		} else if (HRStringUtils.equals("tabpageap1", tabKey)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("epa_complete_evalmodinfo");
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey("tabpageap1");
			parameter.setCustomParam("epa_actevalobj", this.getModel().getDataEntity().getLong("id"));
			parameter.setCustomParam("assessform.id", this.getPageCache().get("assessform.id"));
			parameter.setCustomParam("numaccuracy", this.getPageCache().get("numaccuracy"));
			parameter.setCustomParam("scaletype", this.getPageCache().get("scaletype"));
			parameter.setHasRight(true);

			this.getView().showForm(parameter);
		}
	}

}
