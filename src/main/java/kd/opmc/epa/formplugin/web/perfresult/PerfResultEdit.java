/*
 * Runs the edit form of a performance result record by answering bos form events. Picking an
 * activity copies its period, scheme, score rule and summary level from the activity's workflow or
 * assessment form. The level combo, the required flags, the score precision and the lock on the
 * overall entry are then rebuilt from those values. Picking a level fills levelresultentity from
 * the level's rule map. The three entries rankresultentity, overallresultentity and
 * levelresultentity share one pattern, wired through RELATIONSHIP_MAP and DETAIL_KEY_MAP: each row
 * carries fixed detail text, and one row is flagged as default and locked. Operation hooks cap
 * rows at 10, protect the default row from deletion and repeat the checks on save, and
 * beforeClosed clears business-change flags on fields this plugin writes itself.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.openservicehelper.permission.HRPermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.RuleGradeEntityService;
import kd.opmc.epa.business.domain.hbss.enums.CycleTypeEnum;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.DataSourceEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

/**
 * The plugin registers itself as F7 listener in registerListener, so beforeF7Select and
 * afterF7Select receive events from the activity, assessuser and depempf7 controls and tell them
 * apart by control key.
 */
public class PerfResultEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {
	

	/**
	 * Key of the overall score field; this plugin sets its required flag, visibility, range check
	 * and decimal precision.
	 */
	private static final String SCORE="score";
	private static final String ASSESS_LEVEL="assesslevel";

	/**
	 * Operation keys handled in beforeDoOperation and afterDoOperation; beforeDoOperation matches
	 * the new-row keys through equal string literals instead of these constants.
	 */
	private static final String RANK_NEW_ENTRY="ranknewentry";

	private static final String RANK_DELETE_ENTRY ="rankdeleteentry";

	private static final String OVERALL_NEW_ENTRY="overallnewentry";

	private static final String OVERALL_DELETE_ENTRY="overalldeleteentry";

	/**
	 * 表体标识与其“默认显示”字段的双向映射
	 */
	private static final Map<String, String> RELATIONSHIP_MAP = new HashMap<>();

	static {
		// Each pair is stored in both directions, so one map turns an entry key into its
		// default-show field and that field back into its entry; propertyChanged relies on the
		// reverse lookup, for example levelrankshow -> levelresultentity.
		RELATIONSHIP_MAP.put("rankresultentity", "rankdefshow");
		RELATIONSHIP_MAP.put("rankdefshow", "rankresultentity");
		RELATIONSHIP_MAP.put("overallresultentity", "oeveralldefshow");
		RELATIONSHIP_MAP.put("oeveralldefshow", "overallresultentity");
		RELATIONSHIP_MAP.put("levelrankshow", "levelresultentity");
		RELATIONSHIP_MAP.put("levelresultentity", "levelrankshow");
	}

	/**
	 * 表体标识与其“详情”字段的双向映射
	 */
	private static final Map<String, String> DETAIL_KEY_MAP = new HashMap<>();

	static {
		// Same two-way layout; setDefShow, setDefShowOnEdit and setBizChanged look up a row's
		// detail field by its entry key.
		DETAIL_KEY_MAP.put("rankresultentity", "rankdetail");
		DETAIL_KEY_MAP.put("rankdetail", "rankresultentity");
		DETAIL_KEY_MAP.put("overallresultentity", "overalldetail");
		DETAIL_KEY_MAP.put("overalldetail", "overallresultentity");
		DETAIL_KEY_MAP.put("leveldetail", "levelresultentity");
		DETAIL_KEY_MAP.put("levelresultentity", "leveldetail");
	}

	/**
	 * Records where the result came from: new records get the manual-addition code, and records
	 * carrying the external-integration code keep their activity locked in edit mode.
	 */
	private static final String DATA_SOURCE="datasource";

	/**
	 * Only the values of this map are read, in beforeClosed, to clear the business-changed flag of
	 * each *_id property; the keys are never used in this class.
	 */
	private static final Map<String, String> DY_MAP = new HashMap<String, String>();

	static {
		DY_MAP.put("person", "person_id");
		DY_MAP.put("empposrel", "empposrel_id");
		DY_MAP.put("employee", "employee_id");
		DY_MAP.put("affiliateadminorg", "affiliateadminorg_id");
		DY_MAP.put("depemp", "depemp_id");
		DY_MAP.put("perffilef7", "perffilef7_id");
	}
	
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		BasedataEdit activityF7 = this.getView().getControl("activity");
		activityF7.addBeforeF7SelectListener(this);
		activityF7.addAfterF7SelectListener(this);

		// assessuser gets only a before-listener: beforeF7Select cancels its own lookup and opens
		// depempf7 instead, and afterF7Select on depempf7 writes assessuser.
		BasedataEdit evalF7 = this.getView().getControl("assessuser");
		BasedataEdit depempF7 = this.getView().getControl("depempf7");
		depempF7.addBeforeF7SelectListener(this);
		depempF7.addAfterF7SelectListener(this);
		evalF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// Only a brand-new record is stamped as manual addition; any other status keeps the stored
		// data source.
		if(status==OperationStatus.ADDNEW){
			this.getModel().setValue(DATA_SOURCE,DataSourceEnum.MANUAL_ADDITION.getCode());
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// In edit mode no activity is picked again, so everything afterF7Select would derive from
		// it (level combo, required flags, default rows, overall lock, score precision) is rebuilt
		// here from the loaded data.
		if (OperationStatus.EDIT.equals(status)) {

			// 初始化等级列表
			DynamicObject perfLevelF7 = this.getModel().getDataEntity().getDynamicObject("perflevelf7");
			if (!ObjectUtils.isEmpty(perfLevelF7)) {
				AssessActivityApplicationService service = new AssessActivityApplicationService();
				DynamicObject dynamicObject = service.queryPerfLevelById(perfLevelF7.getLong("id"));
				// The combo only has items after this call; without it the saved assesslevel seq
				// would match no item.
				initAssessLevel(dynamicObject);
			}

			// 设置列表是否必录
			assessLevelMustInput();
			//设置综合得分是否必录
			scoreMustInput();

			// Row locks are view state, so each entry's default row has its detail text and lock
			// reapplied after every bind.
			setDefShowOnEdit("rankresultentity");
			setDefShowOnEdit("levelresultentity");
			setDefShowOnEdit("overallresultentity");

			Object dataSource = this.getModel().getValue(DATA_SOURCE);
			if (DataSourceEnum.EXT_INTEGRATION.getCode().equals(dataSource)) {
				this.getView().setEnable(Boolean.FALSE, "activity");
			}
			// Reads the activity and its workflow to decide whether the overall entry may be
			// edited.
			setOverallEnable();

			//更新综合得分精度
			DynamicObject activity=this.getModel().getDataEntity().getDynamicObject("activity");
			updateScoreNumAccuracy(activity);

		} else if (OperationStatus.ADDNEW.equals(status)) {
			// The period is never typed by hand: afterF7Select copies it from the chosen activity.
			this.getView().setEnable(Boolean.FALSE, "assessperiod");
		}
	}

	/**
	 * 判断是否依赖于总评结果，如果依赖则总评表体不可增删行，并清空总评表体数据
	 */
	private void setOverallEnable(){
		DynamicObject activity=this.getModel().getDataEntity().getDynamicObject("activity");
		AssessActivityApplicationService service = new AssessActivityApplicationService();
		DynamicObject workFlowDy=service.queryPerfWorkFlow(activity.getLong("id"));
		ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
		// The summary dependency is decided per workflow, found through the activity id; when it
		// holds, the overall add and delete buttons are disabled.
		boolean dependentSummary = actEvalObjManageDomainService.isDependentSummary(workFlowDy.getLong("id"));
		this.getView().setEnable(!dependentSummary, "overalladdrow", "delrow1");
		if(dependentSummary){
			// Overall rows are removed when the workflow summary is depended on, and the changed
			// flag is reset so this automatic deletion does not count as an unsaved user edit.
			this.getModel().deleteEntryData("overallresultentity");
			this.getModel().setDataChanged(false);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = ((Control) evt.getSource()).getKey();
		if (HRStringUtils.equals("activity", fieldKey)) {
			// Only completed activities may be chosen.
			List<Object> statusList = new ArrayList(10);
			statusList.add(ActivityStatusEnum.COMPLETED.getValue());
			QFilter qFilter = new QFilter("activitystatus", "in", statusList.toArray());
			evt.addCustomQFilter(qFilter);
			long userId = RequestContext.get().getCurrUserId();
			// Permission lookups use fixed app, entity and permission identifiers. A user with
			// rights on all orgs gets no extra filter. Otherwise the list is narrowed by the
			// scheme's org and, when admin-org rights are also partial, by the scheme's admin org.
			HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "36", "24E05ECYZ6K0",
					"epa_performanceresult", "47150e89000000ac");
			if (!result.hasAllOrgPerm()) {
				evt.addCustomQFilter(new QFilter("scheme.org", "in", result.getHasPermOrgs()));
				AuthorizedOrgResult activityPermResult = HRPermissionServiceHelper.getAuthorizedAdminOrgSet(userId,
						"24E05ECYZ6K0", "epa_performanceresult", "47150e89000000ac", "affiliateadminorg");
				if (!activityPermResult.isHasAllOrgPerm()) {
					List<Long> hasPermOrgs = activityPermResult.getHasPermOrgs();
					// An empty admin-org list adds no filter, so only the org filter then applies.
					if (!ObjectUtils.isEmpty(hasPermOrgs)) {
						evt.addCustomQFilter(new QFilter("scheme.adminorg", "in", hasPermOrgs));
					}
				}
			}
		} else if ("assessuser".equals(fieldKey)) {
			// The assessuser lookup is replaced: its own dialog is cancelled, depempf7 is cleared
			// and the depempf7 lookup is opened through a click.
			evt.setCancel(true);
			this.getModel().setValue("depempf7", null);
			BasedataEdit control = this.getView().getControl("depempf7");
			control.click();
		} else if ("depempf7".equals(fieldKey)) {
			FormShowParameter formShowParameter = evt.getFormShowParameter();
			formShowParameter.setCustomParam("showeffect", "0");
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		String fieldKey = ((Control) evt.getSource()).getKey();
		DynamicObject activity = this.getModel().getDataEntity().getDynamicObject("activity");
		// The activity is read from the model after the pick, so this branch is skipped when the
		// lookup leaves the activity empty.
		if (HRStringUtils.equals("activity", fieldKey) && !HRObjectUtils.isEmpty(activity)) {
			String assessPeriod = activity.getString("period");
			this.getModel().setValue("assessperiod", assessPeriod);
			AssessActivityApplicationService service = new AssessActivityApplicationService();
			DynamicObject workFlowDy=service.queryPerfWorkFlow(activity.getLong("id"));
			ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
			boolean dependentSummary = actEvalObjManageDomainService.isDependentSummary(workFlowDy.getLong("id"));
			boolean isFollowAssForm=isFollowAssForm(activity,workFlowDy);
			long scoreSystemId = workFlowDy.getLong("scoresystem.id");
			long sumPerfLevelId = workFlowDy.getLong("sumperflevel.id");
			long assessFormId=activity.getLong("assessform.id");
			AssessFormEntityService ASSESS_FORM_ENTITY = new AssessFormEntityService();
			// An id of 0 means no form is linked; no query is made, and the form fallbacks below
			// cannot apply.
			DynamicObject assessForm = assessFormId==0?null:ASSESS_FORM_ENTITY.queryOne(assessFormId);
			// Precedence for score system and summary level: start from the workflow's values.
			// When isFollowAssForm holds and a form exists, the form's values replace both.
			// Otherwise, if the workflow does not depend on the summary, each value still 0 falls
			// back to the form. Example: workflow level 0, not dependent, form level 55 ->
			// perflevelf7 becomes 55.
			if (isFollowAssForm){
				if (assessForm!=null){
					scoreSystemId = assessForm.getLong("scoresystem.id");
					sumPerfLevelId = assessForm.getLong("sumperflevel.id");
				}
			}
			if(!dependentSummary&&scoreSystemId==0&&assessForm!=null){
				scoreSystemId = assessForm.getLong("scoresystem.id");
			}
			if(!dependentSummary&&sumPerfLevelId==0&&assessForm!=null){
				sumPerfLevelId = assessForm.getLong("sumperflevel.id");
			}
			// 不依赖总评且流程未设置时，计分规则和绩效等级取考核表单的设置
			this.getModel().setValue("rulescoref7", scoreSystemId);
			long schemeId = activity.getLong("scheme.id");
			this.getModel().setValue("schemef7", schemeId);
			this.getModel().setValue("perflevelf7", sumPerfLevelId);
			//初始化等级列表
			if(sumPerfLevelId!=0){
				DynamicObject dynamicObject = service.queryPerfLevelById(sumPerfLevelId);
				initAssessLevel(dynamicObject);
				this.getModel().setValue(ASSESS_LEVEL, null);
			}
			// 设置列表是否必录
			scoreMustInput();
			assessLevelMustInput();
			//更新综合得分精度
			updateScoreNumAccuracy(activity);
			setOverallEnable();
		} else if ("depempf7".equals(fieldKey)) {
			DynamicObject depemp = (DynamicObject) this.getModel().getValue("depempf7");
			ActEvalObjManageApplicationService actEvalService = new ActEvalObjManageApplicationService();
			// The chosen depemp is turned into system user ids, and each id is validated; the
			// first result with code "-1" shows its message, clears assessuser and ends the
			// handler.
			List<Long> userIds = actEvalService.getUserIdsByDepempIds(Collections.singletonList(depemp.getLong("id")));
			List<FlowCommonResultBo> flowCommonResultBos = actEvalService.verifyUserIsValid(userIds);
			for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
				if ("-1".equals(flowCommonResultBo.getCode())) {
					this.getView().showErrorNotification(flowCommonResultBo.getMessage());
					this.getModel().setValue("assessuser", null);
					return;
				}
			}
			// assessuser is set only when there is at least one user and every id got a result,
			// and the first id is used. Example: 2 ids but 1 result -> the disabled-account
			// message shows and assessuser is not changed.
			if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
				this.getModel().setValue("assessuser", userIds.get(0));
			} else {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。",
								"ModifyEvalDialogPlugin_0", "opmc-epa-formplugin"));
			}
		}
	}

	/**
	 * True in two cases. In the year-summary case, isneedmpgenway is set, the MPED and EVALUATED
	 * nodes are both shown, mpsopcategory equals the YEAR cycle ref and mpgenway is "1". Otherwise
	 * it is true when EVALUATED is shown but MPED is not. Nodes without isshow never count.
	 */
	private boolean isFollowAssForm(DynamicObject activity, DynamicObject workFlowDy) {
		boolean isYearSum=activity.getBoolean("isneedmpgenway");
		String mpSopCategory=activity.getString("mpsopcategory");
		String mpGenWay=activity.getString("mpgenway");
		DynamicObjectCollection nodeEntry = workFlowDy.getDynamicObjectCollection("entryentity");
		boolean isExistSum=nodeEntry.stream().anyMatch(nodeInfo -> nodeInfo.getLong("node.id") == AssessNodeStatusEnum.MPED.getNodeId() && nodeInfo.getBoolean("isshow"));
		boolean isExistAssess=nodeEntry.stream().anyMatch(nodeInfo -> nodeInfo.getLong("node.id") == AssessNodeStatusEnum.EVALUATED.getNodeId() && nodeInfo.getBoolean("isshow"));
		boolean isSop=isYearSum&&isExistSum&&isExistAssess&&HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef())&&HRStringUtils.equals(mpGenWay, "1");
		return isSop||(!isExistSum&&isExistAssess);
	}

	/**
	 * 设置列表是否必录
	 */
	private void assessLevelMustInput() {
		DynamicObject perfLevelF7 = this.getModel().getDataEntity().getDynamicObject("perflevelf7");
		ComboEdit assessLevel = this.getView().getControl(ASSESS_LEVEL);
		// Required only when a level is linked and that level has a non-empty name.
		assessLevel.setMustInput(!ObjectUtils.isEmpty(perfLevelF7) && HRStringUtils.isNotEmpty(perfLevelF7.getString("name")));
	}

	/**
	 * 初始化列表
	 * @param dynamicObject
	 */
	private void initAssessLevel(DynamicObject dynamicObject) {
		// With no level record the combo keeps whatever items it had.
		if (!ObjectUtils.isEmpty(dynamicObject)) {
			DynamicObjectCollection levelConf = dynamicObject.getDynamicObjectCollection("entryentity");
			List<ComboItem> comboItems = new ArrayList<>(10);
			for (DynamicObject level : levelConf) {
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(level.getString("levelname")));
				// The value is the level's seq, which initRuleLevelResult turns back into a
				// zero-based row; for seq "3" it reads entryentity index 2.
				comboItem.setValue(level.getString("seq"));
				comboItems.add(comboItem);
			}
			ComboEdit comboEdit = (ComboEdit) this.getControl(ASSESS_LEVEL);
			comboEdit.setComboItems(comboItems);
		}
	}

	/**
	 * 设置综合得分是否必录、是否可见
	 */
	private void scoreMustInput() {
		boolean fsopIsNull = this.getModel().getDataEntity().getBoolean("fsopisnull");
		DynamicObject ruleScoreF7 = this.getModel().getDataEntity().getDynamicObject("rulescoref7");
		DecimalEdit score = this.getView().getControl(SCORE);
		// Required needs a named score rule and fsopisnull false; when fsopisnull is true, both
		// the rule and score fields are hidden and the score is never required.
		score.setMustInput(!ObjectUtils.isEmpty(ruleScoreF7) && !fsopIsNull && HRStringUtils.isNotEmpty(ruleScoreF7.getString("name")));
		this.getView().setVisible(!fsopIsNull,"rulescoref7",SCORE);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String name = args.getProperty().getName();
		// Only oeveralldefshow and levelrankshow trigger a default-row switch, each mapped back to
		// its entry key through RELATIONSHIP_MAP.
		switch (name) {

			case "oeveralldefshow":
			case "levelrankshow":
				switchDefShow(RELATIONSHIP_MAP.get(name));
				break;
			case "assesslevel":
				// 改变等级
				initRuleLevelResult(args);
				break;
			case "totalrankpeople":
			case "ranking":
				// 1.1 改变排名时，-->验证排名总人数是否大于顺位,若大于提示，且将排名清空
				// 1.2 排名比例=排名/总人数，若总人数为0则直接式0不得为负数
				rankProportion(name);
				break;
			case "score":
				scoreCheck();
				break;
			case "rankdimension":
			case "dimensionname":
				rankResultUniqueCheck(name);
				break;
			case "roletype":
			case "assessuser":
				overallResultUniqueCheck(name);
				break;
			case "activity":
				// true selects the interactive variant, which also clears all activity-derived
				// fields.
				activityUniqueCheck(true);
				break;
		}
	}

	/**
	 * Looks up an existing result for the same performance file and activity. On a property
	 * change, a match clears the activity with a tip, and derived fields are cleared whether or
	 * not a match was found. On save, only ADDNEW status reacts to a match; other statuses leave
	 * the record as it is.
	 */
	private void activityUniqueCheck(boolean isPropChange) {
		DynamicObject activity = this.getModel().getDataEntity().getDynamicObject("activity");
		if (!HRObjectUtils.isEmpty(activity)) {
			DynamicObject perffile = this.getModel().getDataEntity().getDynamicObject("perffilef7");
			long perffileId = HRObjectUtils.isEmpty(perffile) ? 0L : perffile.getLong("id");
			long activityId = activity.getLong("id");
			PerfResultEntityService PERF_SERVICE = new PerfResultEntityService();
			DynamicObject perfResult = perffileId == 0L ? null : PERF_SERVICE.queryByPerfIdAndActivityId(perffileId, activityId);
			String msg = ResManager.loadKDString("一个绩效档案在一个考核活动下只能有一个结果。", "PerfResultEdit_0", "opmc-epa-formplugin");
			if (isPropChange) {
				if (!ObjectUtils.isEmpty(perfResult)) {
					this.getModel().setValue("activity", null);
					this.getView().showTipNotification(msg);
				}
				clearPropVal();
			}else {
				if (!ObjectUtils.isEmpty(perfResult)) {
					OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
					if (OperationStatus.ADDNEW == operationStatus) {
						this.getModel().setValue("activity", null);
						clearPropVal();
						this.getView().showTipNotification(msg);
					}
				}
			}
		}
	}

	/**
	 * Resets everything afterF7Select derives from an activity: the score rule, the score (set to
	 * 0), the level and its combo items, the scheme and the generated level rows. Each required
	 * flag is recomputed right after the value it reads changes.
	 */
	private void clearPropVal() {
		this.getModel().setValue("assessmodelf7", null);
		this.getModel().setValue("rulescoref7", null);
		this.getModel().setValue(SCORE, new BigDecimal(BigInteger.ZERO));
		scoreMustInput();
		this.getModel().setValue("perflevelf7", null);
		ComboEdit assessLevel = (ComboEdit) this.getControl(ASSESS_LEVEL);
		assessLevel.setComboItems(new ArrayList<>(10));
		assessLevelMustInput();
		this.getModel().setValue("schemef7", null);
		this.getModel().deleteEntryData("levelresultentity");
	}

	/**
	 * 1.1 改变排名时，-->验证排名总人数是否大于排名,若大于提示，且将排名清空 1.2 排名比例=排名/总人数，若总人数为0则直接式0不得为负数
	 */
	private void rankProportion(String name) {
		// Works on the current rank row, whichever of the two fields changed.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankresultentity");
		DynamicObject row = (DynamicObject) this.getModel().getEntryEntity("rankresultentity").get(currentRowIndex);
		BigDecimal totalPeople = row.getBigDecimal("totalrankpeople");
		BigDecimal ranking = row.getBigDecimal("ranking");
		// A total of zero or less gives a proportion of 0 and skips the ranking check.
		if (totalPeople.compareTo(new BigDecimal(0)) <= 0) {
			this.getModel().setValue("rankproportion", new BigDecimal(0), currentRowIndex);
			return;
		}
		// A ranking above the total clears the field that just changed and the proportion.
		if (ranking.compareTo(totalPeople) > 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("排名不得大于排名总人数", "PerfResultEdit_1", "opmc-epa-formplugin"));
			this.getModel().setValue(name, null, currentRowIndex);
			this.getModel().setValue("rankproportion", null, currentRowIndex);
			return;
		}
		// Scale 2 with rounding mode 4 (half-up): ranking 3 of total 7 gives 0.43.
		BigDecimal newVal = ranking.divide(totalPeople, 2, 4);
		this.getModel().setValue("rankproportion", newVal, currentRowIndex);
	}

	/**
	 * 改变等级 - 初始化绩效结果规则的等级结果
	 *
	 * @param args
	 */
	private void initRuleLevelResult(PropertyChangedArgs args) {
		// 如果等级数据发生变化，删除上一次设置的数据
		Object newValue = args.getChangeSet()[0].getNewValue();
		// Clearing the level leaves the existing level rows in place.
		if (ObjectUtils.isEmpty(newValue)) {
			return;
		}

		DynamicObject perfLevelF7 = this.getModel().getDataEntity().getDynamicObject("perflevelf7");
		if (!ObjectUtils.isEmpty(perfLevelF7)) {
			// The combo value is the 1-based seq, so seq "2" selects index 1, both in the level
			// list and in every rule-map sub-entry.
			int index = Integer.parseInt(newValue.toString()) - 1;

			// 1.设置所选绩效等级名称
			DynamicObjectCollection levelConf = perfLevelF7.getDynamicObjectCollection("entryentity");
			this.getModel().setValue("assessleveltext",
					new LocaleString(levelConf.get(index).getString("levelname")));

			// 2.填充绩效结果规则的数据
			DynamicObjectCollection ruleMapEntryEntity = perfLevelF7
					.getDynamicObjectCollection("rulemapentryentity");
			// Without a rule map, only the level name text is set.
			if (ObjectUtils.isEmpty(ruleMapEntryEntity)) {
				return;
			}
			// Rows are ordered by the rule grade id compared as a string, so a given rule map
			// always yields the same row order.
			List<DynamicObject> ruleMapSorted = ruleMapEntryEntity.stream()
					.sorted(Comparator.comparing(ruleMapDy -> ruleMapDy.getDynamicObject("rulegrade").getString("id")))
					.collect(Collectors.toList());
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// Rows are created in one batch between beginInit and endInit, and the entry is then
			// redrawn with updateView.
			model.beginInit();
			model.batchCreateNewEntryRow("levelresultentity", getTableValueSetter(index, ruleMapSorted));
			model.endInit();
			this.getView().updateView("levelresultentity");
		}
	}

	/**
	 * 获取表体值集
	 *
	 * @param index         levelindex
	 * @param ruleMapSorted ruleMapEntryEntity
	 */
	private TableValueSetter getTableValueSetter(int index, List<DynamicObject> ruleMapSorted) {
		// Read before clearEntity empties the rows, so the row that was default keeps that
		// position in the rebuilt list; with no earlier default, row 0 is used.
		int defShowIndex = getDefShowIndex();

		clearEntity();
		TableValueSetter vs = new TableValueSetter(new String[0]);

		// Column order here must match the value order given to addRow below.
		vs.addField("rulelevelnumber", new Object[0]);
		vs.addField("rulelevelname", new Object[0]);
		vs.addField("rulelevel", new Object[0]);
		vs.addField("levelrankshow", new Object[0]);
		vs.addField("leveldetail", new Object[0]);
		vs.addField("rulegrade", new Object[0]);

		RuleGradeEntityService RULE_GRADE_ENTITY_SERVICE = new RuleGradeEntityService();

		for (int i = 0; i < ruleMapSorted.size(); i++) {
			DynamicObject ruleGrade = ruleMapSorted.get(i).getDynamicObject("rulegrade");
			String number = ruleGrade.getString("number");
			String ruleGradeName = ruleGrade.getString("name");

			DynamicObjectCollection rulesubentryentity = ruleMapSorted.get(i)
					.getDynamicObjectCollection("rulesubentryentity");

			long ruleGradeId = ruleGrade.getLong("id");
			// The full grade record is loaded for its gradeconfigentry list.
			DynamicObject dynamicObject = RULE_GRADE_ENTITY_SERVICE.queryOne(ruleGradeId);
			DynamicObjectCollection gradeConfigEntry = dynamicObject.getDynamicObjectCollection("gradeconfigentry");

			// rulegradelevel is 1-based: a sub-entry value of 2 for the chosen level selects
			// gradeconfigentry index 1, whose rulegrade text becomes the row's rulelevel.
			int ruleGradeLevelIndex = rulesubentryentity.get(index).getInt("rulegradelevel") - 1;
			String rulegrade = gradeConfigEntry.get(ruleGradeLevelIndex).getString("rulegrade");

			// 设置级别不可编辑
			this.getView().setEnable(Boolean.FALSE, i, "levelrankshow");

			// 添加值至表体
			vs.addRow(new Object[]{number, ruleGradeName, rulegrade, i == defShowIndex, getDetailEntryKey("levelresultentity"),
					ruleGradeId});
		}

		return vs;
	}

	/**
	 * 获取默认显示的行索引
	 *
	 * @return
	 */
	private int getDefShowIndex() {
		// 未找到默认显示行时取第一行
		int defShowIndex = 0;
		DynamicObjectCollection levelResultEntity = this.getModel().getEntryEntity("levelresultentity");
		if (!ObjectUtils.isEmpty(levelResultEntity)) {
			for (int i = 0; i < levelResultEntity.size(); i++) {
				// The first row with levelrankshow set wins.
				if (levelResultEntity.get(i).getBoolean("levelrankshow")) {
					defShowIndex = i;
					break;
				}
			}
		}
		return defShowIndex;
	}

	/**
	 * 清空表体数据
	 */
	private void clearEntity() {
		DynamicObjectCollection levelResultEntity = this.getModel().getEntryEntity("levelresultentity");
		// The collection is cleared in place and passed back to the model cache, so the batch
		// insert starts from an empty entry.
		levelResultEntity.clear();
		this.getModel().updateEntryCache(levelResultEntity);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		switch (source.getOperateKey()) {
			case "ranknewentry":
				// isMaxLimit is true at 10 rows, so an 11th add is cancelled before the row
				// exists.
				if (isMaxLimit("rankresultentity")) {
					args.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("排名结果最多只能添加10行", "PerfResultEdit_2",
							"opmc-epa-formplugin"));
				}
				break;
			case "overallnewentry":
				if (isMaxLimit("overallresultentity")) {
					args.setCancel(true);
					this.getView()
							.showTipNotification(ResManager.loadKDString("总评结果最多能添加的行数：10。", "PerfResultEdit_3",
									"opmc-epa-formplugin"));
				}
				break;
			// Deleting is checked against the default-show flag of the current row.
			case RANK_DELETE_ENTRY:
				isCanDelRow(args, "rankresultentity");
				break;
			case OVERALL_DELETE_ENTRY:
				isCanDelRow(args, "overallresultentity");
				break;
			// Save-like operations repeat the activity uniqueness and score range checks; both
			// adjust field values and show messages.
			case "save":
			case "changesave":
			case "submit":
			case "auditconfirmchange":
				activityUniqueCheck(false);
				scoreCheck();
				break;
			default:
		}
	}

	/**
	 * 排名时,当总评或排名的数据大于一条时，默认数据不可删除
	 *
	 * @param args
	 */
	private void isCanDelRow(BeforeDoOperationEventArgs args, String entityKey) {
		DynamicObjectCollection resultEntity = this.getModel().getEntryEntity(entityKey);
		// A lone row may always be deleted; with two or more rows, the current row is protected
		// when its default-show field reads "true".
		if (resultEntity.size() > 1 && isDefShowRow(entityKey)) {
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("总评结果记录有多条时，“默认展示”的数据不支持删除。",
					"PerfResultEdit_4", "opmc-epa-formplugin"));
		}
	}

	/**
	 * 验证综合绩效得分区间
	 */
	private void scoreCheck(){
		BigDecimal newValue = (BigDecimal) this.getModel().getValue(SCORE);
		// An empty score skips the check.
		if (ObjectUtils.isEmpty(newValue)) {
			return;
		}

		// Both bounds are inclusive; a value outside them is reset to 0 and an error is shown.
		if (newValue.compareTo(PerformSummaryConstants.MIN_SCORE_BIG) < 0
				|| newValue.compareTo(PerformSummaryConstants.MAX_SCORE_BIG) > 0) {
			this.getModel().setValue(SCORE, new BigDecimal(BigInteger.ZERO));
			this.getView().showErrorNotification(
					ResManager.loadKDString("“综合绩效得分”已经超过限制范围：-10000~10000。", "PerfResultEdit_6", "opmc-epa-formplugin"));
		}
	}

	/**
	 * 当前行是否是默认显示行
	 *
	 * @return
	 */
	private boolean isDefShowRow(String entityKey) {
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
		DynamicObject entry = (DynamicObject) this.getModel().getEntryEntity(entityKey).get(currentRowIndex);
		// The flag is compared as the string "true", as in setDefShowOnEdit and switchDefShow.
		return entry.getString(RELATIONSHIP_MAP.get(entityKey)).equals("true");
	}

	/**
	 * 排名分录下：分录“排名维度：名称”组合字段值不能重复。
	 *
	 * @param name
	 */
	private void rankResultUniqueCheck(String name) {
		// Builds rankdimension id + "-" + dimensionname for every row where both parts are filled.
		// The second occurrence of a key clears the field that just changed and shows a tip. Rows
		// missing either part are ignored.
		Set<String> groupSet = new HashSet<>(16);
		DynamicObjectCollection rankResultList = this.getModel().getEntryEntity("rankresultentity");
		if (ObjectUtils.isEmpty(rankResultList)) {
			return;
		}
		for (DynamicObject row : rankResultList) {
			DynamicObject rankDimension = row.getDynamicObject("rankdimension");
			String dimensionName = row.getString("dimensionname");
			if (!ObjectUtils.isEmpty(rankDimension) && !HRStringUtils.isEmpty(dimensionName)) {
				String groupName = rankDimension.getString("id") + "-" + dimensionName;
				if (groupSet.contains(groupName)) {
					this.getModel().setValue(name, null);
					this.getView().showTipNotification(ResManager.loadKDString("分录中“排名维度”和“维度名称”组合值不能重复。",
							"PerfResultEdit_7", "opmc-epa-formplugin"));
				} else {
					groupSet.add(groupName);
				}
			}
		}
	}

	/**
	 * 总评结果 - 评估角色、评估人工号 组合值不可重复
	 */
	private void overallResultUniqueCheck(String name) {
		Set<String> groupSet = new HashSet<>(16);
		DynamicObjectCollection overAllResultList = this.getModel().getEntryEntity("overallresultentity");
		if (ObjectUtils.isEmpty(overAllResultList)) {
			return;
		}
		for (DynamicObject row : overAllResultList) {
			DynamicObject roleType = row.getDynamicObject("roletype");
			DynamicObject assessUser = row.getDynamicObject("assessuser");
			if (!ObjectUtils.isEmpty(roleType) && !ObjectUtils.isEmpty(assessUser)) {
				// The key is the role id + "-" + the assessuser number; rows missing either part
				// are ignored.
				String groupName = roleType.getString("id") + "-" + assessUser.getString("number");
				if (groupSet.contains(groupName)) {
					this.getModel().setValue(name, null);
					this.getView().showTipNotification(ResManager.loadKDString(
							"分录中“评估角色”、“评估人工号”的组合值重复，请至少修改一项。", "PerfResultEdit_8", "opmc-epa-formplugin"));
				} else {
					groupSet.add(groupName);
				}
			}
		}
	}

	/**
	 * 是否达到添加最大限制
	 *
	 * @param entityKey 表体标识
	 * @return 表体行数已达10行时返回true
	 */
	private boolean isMaxLimit(String entityKey) {
		// Checked before a row is added, so the entry stops at 10 rows.
		return this.getModel().getEntryRowCount(entityKey) >= 10;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
			// After a row is added, setDefShow gives it detail text and, if it is the first row,
			// makes it the locked default.
			case RANK_NEW_ENTRY:
				setDefShow("rankresultentity");
				break;
			case OVERALL_NEW_ENTRY:
				setDefShow("overallresultentity");
				break;
			case "save":
			case "changesave":
			case "submit":
			case "auditconfirmchange":
				// The score precision is applied again after each save-like operation, provided an
				// activity is set.
				DynamicObject activity=this.getModel().getDataEntity().getDynamicObject("activity");
				if(!HRObjectUtils.isEmpty(activity)) {
					updateScoreNumAccuracy(activity);
				}
				break;
			default :
		}
	}

	//更新综合得分精度
	private void updateScoreNumAccuracy(DynamicObject activity){
		// 默认精度
		int numAccuracy = 2;
		//是否是依赖整个流程的总评结果，若依赖则去总评环节定义获取,
		AssessActivityApplicationService service = new AssessActivityApplicationService();
		// Two workflow records are read: the one found through the activity id, for the summary
		// dependency and mpnumaccuracy, and the one from the activity's perfworkflow.id, for its
		// node list.
		DynamicObject workFlowDy = service.queryPerfWorkFlow(activity.getLong("id"));
		ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
		boolean dependentSummary = actEvalObjManageDomainService.isDependentSummary(workFlowDy.getLong("id"));
		long perfworkflowId = activity.getLong("perfworkflow.id");
		PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
		DynamicObject workflowById = perfWorkFlowDomainService.loadSingleWorkFlow(perfworkflowId);
		DynamicObjectCollection entryentity = workflowById.getDynamicObjectCollection("entryentity");
		// Precedence: a calibration node anywhere in the workflow gives 4; otherwise a
		// summary-dependent workflow gives its mpnumaccuracy; otherwise the assessment form's
		// numaccuracy applies; with no form the value stays 2.
		boolean containPerfCalibra = entryentity.stream().anyMatch(x -> PassNodeConstants.CARLIBRATE_PERFORMANCE.equals(x.getLong("node.id")));
		if (containPerfCalibra) {
			// 含绩效校准，则取绩效校准的精度
			numAccuracy = 4;
		}else if(dependentSummary) {
			// 取流程总评的精度
			numAccuracy = workFlowDy.getInt("mpnumaccuracy");
		} else {
			// 依赖考核表单
			long assessFormId = activity.getLong("assessform.id");
			if (assessFormId != 0L) {
				AssessFormEntityService ASSESS_FORM_ENTITY = new AssessFormEntityService();
				DynamicObject assessForm = ASSESS_FORM_ENTITY.queryOne(assessFormId);
				numAccuracy = assessForm.getInt("numaccuracy");
			}
		}
		Map<String, Object> pcScMap = new HashMap<>(16);
		// sc gets the accuracy and pc the accuracy plus 13; accuracy 4 gives pc 17 and sc 4.
		pcScMap.put("pc", numAccuracy + 13);
		pcScMap.put("sc", numAccuracy);
		Map<String, Object> itemMap = new HashMap<>(16);
		itemMap.put("item", pcScMap);
		// The values are pushed as control metadata under the item key of the score field.
		this.getView().updateControlMetadata(SCORE, itemMap);
	}

	/**
	 * 新增行时-设置本行默认显示不可编辑
	 *
	 * @param entityKey 排名表体或总评表体或等级表体标识
	 */
	private void setDefShow(String entityKey) {
		// Every new row gets its detail text, but only row 0 is made default and locked, so later
		// rows start non-default.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
		// 设置详情
		this.getModel().setValue(DETAIL_KEY_MAP.get(entityKey), getDetailEntryKey(entityKey), currentRowIndex);
		// 设置默认显示
		if (currentRowIndex == 0) {
			this.getModel().setValue(RELATIONSHIP_MAP.get(entityKey), Boolean.TRUE, currentRowIndex);
			this.getView().setEnable(Boolean.FALSE, currentRowIndex, RELATIONSHIP_MAP.get(entityKey));
		}

	}

	/**
	 * 获取key
	 *
	 * @param entityKey 排名表体或总评表体或等级表体标识
	 * @return
	 */
	private String getDetailEntryKey(String entityKey) {
		if ("rankresultentity".equals(entityKey)) {
			return ResManager.loadKDString("排名详情", "PerfResultEdit_9", "opmc-epa-formplugin");
		} else if ("levelresultentity".equals(entityKey)) {
			return ResManager.loadKDString("标尺等级详情", "PerfResultEdit_10", "opmc-epa-formplugin");
		} else {
			return ResManager.loadKDString("总评详情", "PerfResultEdit_11", "opmc-epa-formplugin");
		}
	}

	/**
	 * 单据修改时-设置默认显示行的值
	 *
	 * @param entityKey 排名表体或总评表体或等级表体标识
	 */
	private void setDefShowOnEdit(String entityKey) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);
		if (!ObjectUtils.isEmpty(entryEntity)) {
			// Only the first row whose flag reads "true" gets the detail text and the lock; an
			// entry with no flagged row is left unchanged.
			for (int i = 0; i < entryEntity.size(); i++) {
				String defShowName = RELATIONSHIP_MAP.get(entityKey);
				if ("true".equals(entryEntity.get(i).getString(defShowName))) {
					this.getModel().setValue(DETAIL_KEY_MAP.get(entityKey), getDetailEntryKey(entityKey), i);
					this.getView().setEnable(Boolean.FALSE, i, defShowName);
					this.getModel().setValue(defShowName, Boolean.TRUE, i);
					break;
				}
			}
		}
	}

	/**
	 * 切换默认显示行
	 *
	 * @param entityKey 排名表体或总评表体或等级表体标识
	 */
	private void switchDefShow(String entityKey) {
		// An empty entry key ends the switch at once.
		if(HRStringUtils.isEmpty(entityKey)){
			return;
		}
		BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
		BillOperationStatus billStatus = parameter.getBillStatus();
		// Audited and submitted bills keep their default rows.
		if (HRStringUtils.equals(BillOperationStatus.AUDIT.name(), billStatus.name()) || HRStringUtils
				.equals(BillOperationStatus.SUBMIT.name(), billStatus.name())) {
			return;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);
		if (ObjectUtils.isEmpty(entryEntity)) {
			return;
		}

		// Falls back to row 0 when no row is flagged.
		int defShowRowIndex = 0;
		for (int i = 0; i < entryEntity.size(); i++) {
			if (i != this.getModel().getEntryCurrentRowIndex(entityKey)
					&& entryEntity.get(i).getString(RELATIONSHIP_MAP.get(entityKey)).equals("true")) {
				defShowRowIndex = i;
				break;
			}
		}
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
		// The old default is unset and unlocked before the current row is flagged and locked, so
		// one locked default remains.
		this.getModel().setValue(RELATIONSHIP_MAP.get(entityKey), Boolean.FALSE, defShowRowIndex);
		this.getView().setEnable(Boolean.TRUE, defShowRowIndex, RELATIONSHIP_MAP.get(entityKey));
		this.getModel().setValue(RELATIONSHIP_MAP.get(entityKey), Boolean.TRUE, currentRowIndex);
		this.getView().setEnable(Boolean.FALSE, currentRowIndex, RELATIONSHIP_MAP.get(entityKey));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent closedEvent) {
		super.beforeClosed(closedEvent);
		// Clears the business-changed flag on name, number, headsculpture and every DY_MAP
		// property, so changes to them do not count as business changes when the form closes.
		DynamicObject dyo = this.getModel().getDataEntity(true);

		DynamicProperty nameProp = dyo.getDynamicObjectType().getProperty("name");
		dyo.getDataEntityState().setBizChanged(nameProp.getOrdinal(), false);

		DynamicProperty numberProp = dyo.getDynamicObjectType().getProperty("number");
		dyo.getDataEntityState().setBizChanged(numberProp.getOrdinal(), false);

		DynamicProperty sculptureProp = dyo.getDynamicObjectType().getProperty("headsculpture");
		dyo.getDataEntityState().setBizChanged(sculptureProp.getOrdinal(), false);

		for (String value : DY_MAP.values()) {
			DynamicProperty personProp = dyo.getDynamicObjectType().getProperty(value);
			dyo.getDataEntityState().setBizChanged(personProp.getOrdinal(), false);
		}

		// 编辑状态下忽略表体详情字段的变更
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// In edit mode, afterBindData writes the detail fields through setDefShowOnEdit, so those
		// writes are excluded too.
		if (OperationStatus.EDIT.equals(status)) {
			setBizChanged(dyo, "rankresultentity");
			setBizChanged(dyo, "levelresultentity");
			setBizChanged(dyo, "overallresultentity");
		}
	}

	/**
	 * 将表体详情字段标记为未发生业务变更
	 *
	 * @param dyo      dyo
	 * @param entryKey entryKey
	 */
	private void setBizChanged(DynamicObject dyo, String entryKey) {
		// Walks each row's properties and clears the flag only on the detail field that
		// DETAIL_KEY_MAP gives for entryKey; an empty entry is skipped.
		DynamicObjectCollection dynamicObjectCollection = dyo.getDynamicObjectCollection(entryKey);
		if (!ObjectUtils.isEmpty(dynamicObjectCollection)) {
			for (DynamicObject dyc : dynamicObjectCollection) {
				DataEntityState dycState = dyc.getDataEntityState();
				DataEntityPropertyCollection props = dyc.getDataEntityType().getProperties();
				for (IDataEntityProperty prop : props) {
					if (prop.getName().equals(DETAIL_KEY_MAP.get(entryKey))) {
						dycState.setBizChanged(prop.getOrdinal(), false);
					}
				}
			}
		}
	}
}
