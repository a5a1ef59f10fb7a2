/*
 * Runs the interview task page for an epa_interobj record, both for filling in the interview and
 * for confirming or auditing it. preOpenForm finds the object id and the task id, sets the
 * caption, and cancels opening when the task is expired, belongs to another handler or is locked
 * by someone else. initialize caches the node type, the reviewercanedit flag, the isAudit flag and
 * the task status display once per page; afterBindData then fills the model from the activity and
 * interview instance records, takes the edit lock on audit nodes and moves a waiting task to
 * processing. The save, interviewback, intersubmit and insertaudit operations write fields back
 * and drive the flow service, coordinating through page-cache keys such as nodeType, nodeindex,
 * isSubmit, isModify and changeConfirm.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessStatusEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.epa.formplugin.web.utils.permission.CommonUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;
import kd.opmc.pbs.business.external.hrpi.impl.EmployeeServiceImpl;

import org.apache.commons.collections.MapUtils;

/**
 * 面谈流程处理： 面谈填写、面谈结果确认
 */
public class InterviewTaskProcessPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Log log = LogFactory.getLog(InterviewTaskProcessPlugin.class);

	private static final String INTEROBJID = "interObjId";
	/**
	 * Page-cache key for the unsaved-change flag. propertyChanged sets it to "true", afterBindData
	 * resets it to "false", and it is removed after any operation and on a confirmed close;
	 * beforeClosed asks for confirmation only while it is "true".
	 */
	private static final String ISMODIFY = "isModify";

	/**
	 * 是否为平台级别的消息任务 1 为是
	 */
	public static final String IS_FROM_PLATFORM_TASK = "isFromPlatformTask";

	@Override
	public void initialize() {
		super.initialize();

		// Pages opened from the interviewed list with InteredList "true" are read-only views
		// without a task, so none of the task lookups below run for them.
		String isFromIntered = (String) this.getView().getFormShowParameter().getCustomParam("InteredList");
		if (HRStringUtils.isNotEmpty(isFromIntered) && "true".equals(isFromIntered)) {
			return;
		}

		// initialize can run again for the same page, so the notfirstEnter flag limits the
		// flow-service queries and status setup to the first run of each page session.
		IPageCache pageCache = this.getPageCache();
		String notfirstEnter = pageCache.get("notfirstEnter");
		if (HRStringUtils.isNotEmpty(notfirstEnter) && HRStringUtils.equals("true", notfirstEnter)) {
			return;
		}

		pageCache.put("notfirstEnter", "true");

		// The node type and the reviewercanedit flag must be cached before setTaskStatus, because
		// setTaskStatus reads both through setViewOperationStatus and setBtnVisible. setAuditCache
		// writes isAudit, which setMutex reads later in afterBindData.
		Long taskId = this.getTaskId();
		initNodeType(pageCache, taskId);
		initRoleDefReviewerCanEdit(pageCache, taskId);
		setTaskStatus();
		setAuditCache(taskId);
	}

	/**
	 *  beforeBindData里面的处理
	 *  
	 * @param e
	 * @see kd.bos.form.plugin.AbstractFormPlugin#beforeBindData(java.util.EventObject)
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// The performance result fields are hidden before binding, so they never appear when the
		// interaction settings turn them off.
		this.initShowPerfResult();
	}

	/**
	 * 展示绩效结果
	 */
	private void initShowPerfResult() {
		// Reads the flag through the interact reference on the data entity; when it is false the
		// score text and the level field (fsoptext, flop) are hidden.
		boolean isShow = this.getModel().getDataEntity().getBoolean("interact.isshowperfret");
		if (!isShow) {
			this.getView().setVisible(false, new String[] { "fsoptext", "flop" });
		}
	}

	/**
	 * 查询任务对应的节点角色，并缓存评估者能否修改
	 * @param pageCache
	 * @param taskId
	 */
	private void initRoleDefReviewerCanEdit(IPageCache pageCache, Long taskId) {
		FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
		// Looks up the role definition of the node that owns the task.
		DynamicObject roleDefDy = flowRuProcApplicationService.queryNodeRoleByTask(taskId);
		String reviewercanedit = roleDefDy.getString("reviewercanedit");
		// Kept as the raw string; setViewOperationStatus treats only the exact value "false" as
		// read-only for reviewers.
		pageCache.put("reviewercanedit", reviewercanedit);
	}

	/**
	 * 初始化nodeType填写
	 *
	 * @param pageCache
	 * @param taskId
	 */
	private void initNodeType(IPageCache pageCache, Long taskId) {
		// 初始化流程服务，查询任务对应的节点信息
		FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
		Long nodeType = flowRuProcApplicationService.queryDefNodeByTaskId(taskId);
		// An empty string stands for "no node type", so getNodeType can return null instead of
		// failing to parse.
		pageCache.put("nodeType", null == nodeType ? "" : Long.toString(nodeType));
	}

	/**
	 * Reverses initNodeType: an empty or missing cache entry gives null, and anything else is
	 * parsed, e.g. "5" gives 5L.
	 */
	private Long getNodeType() {
		IPageCache pageCache = this.getPageCache();
		String nodeType = pageCache.get("nodeType");
		if (HRStringUtils.isEmpty(nodeType)) {
			return null;
		}
		return Long.parseLong(nodeType);
	}

	/**
	 *
	 * 获取任务ID，当平台消息任务进入时，从另一个消息id获取
	 *
	 * @param formShowParameter
	 * @return
	 */
	private Object getTaskId(FormShowParameter formShowParameter) {
		// Platform message tasks carry the task id under perfTaskId and all other entries use
		// taskId. The value may be a String or a Long, and callers convert it.
		String isFromPlatformTask = (String) formShowParameter.getCustomParam(IS_FROM_PLATFORM_TASK);
		if ("1".equals(isFromPlatformTask)) {
			return formShowParameter.getCustomParam("perfTaskId");
		}
		return formShowParameter.getCustomParam("taskId");
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		CommonUtils.setHasRightForPlatformTask(e);

		FormShowParameter formShowParameter = e.getFormShowParameter();
		// The interview object id normally comes from the pkId custom parameter. For platform
		// message tasks it falls back to the bill show parameter's primary key, which assumes such
		// tasks open as bills.
		Object interObjId = formShowParameter.getCustomParam("pkId");
		if(interObjId == null) {
			String isFromPlatformTask = (String) formShowParameter.getCustomParam(IS_FROM_PLATFORM_TASK);
			if ("1".equals(isFromPlatformTask)) {
				BillShowParameter billShowParameter = (BillShowParameter) e.getFormShowParameter();
				interObjId = billShowParameter.getPkId();
			}
		}

		DynamicObject interObj = BusinessDataServiceHelper.loadSingle(interObjId,
				"epa_interobj");
		// The caption is set only when the object loads; otherwise the default caption stays.
		if (!HRObjectUtils.isEmpty(interObj)) {
			String name = new LocaleString(interObj.getString("perffile.name")).getLocaleValue();
			formShowParameter.setCaption(ResManager.loadKDString("{0}的面谈记录表", "InterviewTaskProcessPlugin_0",
					"opmc-epa-formplugin", name));
		}

		// The interviewed-list view skips the ownership, expiry and lock checks, because it has no
		// task to check.
		String isFromIntered = (String) formShowParameter.getCustomParam("InteredList");
		if (HRStringUtils.isNotEmpty(isFromIntered) && "true".equals(isFromIntered)) {
			return;
		}

		// 判断任务归属权、判断任务是否失效
		Object taskId = this.getTaskId(formShowParameter);
		// The task id may arrive as a String or a Long, e.g. "123" becomes 123L; any other type
		// fails the cast.
		long aLong;
		if (taskId instanceof String) {
			aLong = Long.parseLong((String) taskId);
		} else {
			aLong = (Long) taskId;
		}
		// Besides returning the status, getTaskStatus caches the task's node index, which
		// setBtnVisible later uses to decide whether the back button shows.
		String taskStatus = getTaskStatus(aLong);
		// An expired task cancels opening with a message, and no further checks run.
		if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())) {
			e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "InterviewTaskProcessPlugin_1", "opmc-epa-formplugin"));
			e.setCancel(true);
			return;
		}

		FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
		// Reloads the task to compare its handler with the logged-in user, so only the assigned
		// handler can open it.
		DynamicObject ruTask = flowRuSecondDomainService.queryTaskByPkValue(Long.parseLong(taskId.toString()));
		long handler = ruTask.getLong("handler.id");

		long currUserId = RequestContext.get().getCurrUserId();
		if (currUserId != handler) {
			e.setCancelMessage(
					ResManager.loadKDString("该任务已失效或不属于当前处理人。", "InterviewTaskProcessPlugin_2", "opmc-epa-formplugin"));
			e.setCancel(true);
			return;
		}
		// 检查是否有互斥锁
		this.checkMutex(e, ruTask);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The model must be filled before the lock is taken and before the modify flag is reset,
		// so the values loaded here are not counted as user edits.
		this.initInterObjInfo();

		//互斥
		this.setMutex();
		// Starts every bound page as unmodified, so closing right away shows no confirmation.
		this.getView().getPageCache().put(ISMODIFY, "false");

		// In view status the attachment panel is disabled as well, because attachments are not
		// part of the view-mode form fields.
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (status == OperationStatus.VIEW) {
			getView().setEnable(Boolean.FALSE, new String[]{"attachmentpanelap"});
		}
		// Opening a waiting task marks it as processing; this runs after the lock so the status
		// change comes after the page is committed to editing.
		this.changeTaskStatus();
		noShowCloseBtn();
		
	}

	/**
	 * 如果是平台消息任务，不显示关闭按钮
	 */
	public void noShowCloseBtn() {
		// Platform message tasks use "1" for this flag, and only in that case is the close button
		// hidden. setBtnVisible calls this again after showing close.
		String isFromPlatformTask = (String) getView().getFormShowParameter().getCustomParam(IS_FROM_PLATFORM_TASK);
		if ("1".equals(isFromPlatformTask)) {
			getView().setVisible(false, new String[] { "close" });
		}
	}

	/**
	 * 提示活动配置的个人相关的项。
	 *
	 * @param assessformDy
	 */
	private void showPersonInfoTips(DynamicObject assessformDy) {
		// 获取评估配置的个人信息关联关系
		DynamicObject empInfoConfDy = new EmpInfoConfigEntityService().queryOne(assessformDy.getLong("empinfoconf"));
		// Reads the rows of the employee-info configuration attached to the assess form.
		DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
		// Avatar, name and number are always shown in the header, so configuring them alone does
		// not trigger the tip.
		List<String> blackList = Arrays.asList("headsculpture", "name", "number");// 已经固定字段
		Boolean isShowPersonInfoTips = false;
		// The first row whose field is not blank, not in the fixed list and marked isshow enables
		// the tip. For example, rows for name and then a shown department field enable it, while
		// only name and number rows do not.
		for (DynamicObject empInfo : empInfoConfEntry) {
			DynamicObject field = empInfo.getDynamicObject("areafield");
			if (field == null) {
				continue;
			}
			String fieldKey = field.getString("number");
			if (blackList.contains(fieldKey)) {
				continue;
			}
			if (empInfo.getBoolean("isshow")) {
				isShowPersonInfoTips = true;
				break;
			}
		}
		if (isShowPersonInfoTips) {// 个人字段配置有个人相关字段
			// The tip shows on hover under the name label and renders the epa_personinfointer bill
			// with no title or icon.
			Tips tips = new Tips();
			tips.setTitle(null);
			tips.setTriggerType("hover");
			tips.setShowIcon(Boolean.FALSE);
			tips.setPlace("bottom");
			tips.setBillno("epa_personinfointer");
			tips.setType("bill");
			Label nameLab = (Label) this.getControl("namelab");
			nameLab.addTips(tips);
		}
	}

	/**
	 * 当任务状态为待处理，打开面谈页面修改任务状态为处理中
	 */
	private void changeTaskStatus() {
		// Interviewed-list views and pages without a task id leave the task untouched.
		String isFromIntered = (String) this.getView().getFormShowParameter().getCustomParam("InteredList");
		Object taskId = getTaskId(this.getView().getFormShowParameter());
		if ((HRStringUtils.isNotEmpty(isFromIntered) && "true".equals(isFromIntered)) || taskId == null) {
			return;
		}

		// 初始化流程服务，查询任务信息
		FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
		DynamicObject ruTask = flowRuSecondDomainService.queryTaskByPkValue(Long.parseLong(taskId.toString()));
		String taskStatus = ruTask.getString("taskstatus");
		// Only a waiting task moves to assessing and is saved; a task in any other status is left
		// as it is.
		if (AssessStatusEnum.ASSESS_WAITING.getCode().equals(taskStatus)) {
			// 修改任务
			ruTask.set("taskstatus", AssessStatusEnum.ASSESSING.getCode());
			flowRuSecondDomainService.saveTask(ruTask);
		}
	}

	/**
	 * 初始化面谈对象
	 */
	private void initInterObjInfo() {
		// The id may be null when neither pkId nor a platform bill key is present.
		Long interObjId = requireInterObjId();
		// Stores the id as a string, e.g. 1001 becomes "1001", and null becomes "null".
		this.getView().getPageCache().put(INTEROBJID, String.valueOf(interObjId));

		DynamicObject interObj = BusinessDataServiceHelper.loadSingle(interObjId,
				"epa_interobj");

		initPersonInfo(interObj);
		initOtherInterInfo(interObj);
		String isFromIntered = (String) this.getView().getFormShowParameter().getCustomParam("InteredList");
		// The interviewed-list view shows only the close button and hides the status area, because
		// no task status applies.
		if (HRStringUtils.isNotEmpty(isFromIntered) && "true".equals(isFromIntered)) {
			this.setBtnVisible("1");
			this.getView().setVisible(Boolean.FALSE, new String[] { "interstatusap" });
		}

		// The evaluation result is filled last, from the same loaded interview object.
		initEvaResultInfo(interObj);// 初始化评估结果
	}

	/**
	 * 校验参数
	 *
	 * @return
	 */
	private Long requireInterObjId() {
		// Returns null when there is no show parameter or no id, so callers must cope with a null
		// id.
		if (ObjectUtils.isEmpty(this.getView().getFormShowParameter())) {
			return null;
		}

		// Resolves the id in the same order as preOpenForm: pkId first, then the bill primary key
		// for platform message tasks.
		Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
		if(pkId == null) {
			String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam(IS_FROM_PLATFORM_TASK);
			if ("1".equals(isFromPlatformTask)) {
				BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
				pkId = billShowParameter.getPkId();
			}
		}
		log.info("InterviewTaskProcessPlugin-pkId: {}", pkId);
		if (ObjectUtils.isEmpty(pkId)) {
			return null;
		}

		// Converts the same way as getTaskId: a String is parsed and anything else is cast to
		// Long.
		long aLong;
		if (pkId instanceof String) {
			aLong = Long.parseLong((String) pkId);
		} else {
			aLong = (Long) pkId;
		}
		return aLong;
	}

	/**
	 * 初始化其他面谈信息
	 *
	 * @param interObj
	 */
	private void initOtherInterInfo(DynamicObject interObj) {
		// The interviewer defaults to the current user and is replaced by the user on the activity
		// instance in the cases below; the result is written to the user field after the loop.
		long currUserId = RequestContext.get().getCurrUserId();
		DynamicObjectCollection areaEntitys = interObj.getDynamicObjectCollection("areaentity");
		AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
		AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		// Each row of the areaentity collection references another record through areains. Rows
		// with area id 12 point to epa_actins records, rows with area id 13 point to epa_interins
		// records, and other rows are skipped.
		for (DynamicObject areaEntity : areaEntitys) {
			if (areaEntity.getLong("area.id") == 12) {
				DynamicObject actinsInfo = BusinessDataServiceHelper.loadSingle(areaEntity.getLong("areains"), "epa_actins");
				// Keeps a reference to the activity instance in the model, which saveInterviewTask
				// later reads to write place, time and user back.
				this.getModel().initValue("actins", actinsInfo.getLong("id"));
				if (actinsInfo != null) {
					this.getModel().initValue("interplace", actinsInfo.getString("interplace"));
					this.getModel().initValue("intertime", actinsInfo.getString("intertime"));

					// 添加等级翻译
					try {
						// 获取评估方案, 为获取打分表
						long activityId = getModel().getDataEntity().getLong("evalobj.activity.id");
						DynamicObject atcivityDy = activityEntityService.queryAssessFormByActivity(activityId); // 获取考核规则
						Long assessFormId = atcivityDy.getLong("assessform_id");
						DynamicObject assessForm = assessFormEntityService.queryAssessFormByPk(assessFormId); // 获取考核表

						DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
						String numAccuracy = assessForm.getString("numaccuracy");
						String scaleType = assessForm.getString("scaletype");
						// 设置等级名字，查出来的是等级配置ID
						if (sumperflevel != null) {
							Long sumPerfLevelId = (Long) sumperflevel.getPkValue();
							DynamicObject sumPerfLevel = assessActivityApplicationService.queryPerfLevelById(sumPerfLevelId);
							DynamicObjectCollection levelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
							Map<String, String> levelMap = new HashMap<>(16);
							for (DynamicObject dy : levelEntry) {
								int seq = dy.getInt("seq");
								levelMap.put(String.valueOf(seq), dy.getString("levelname"));
							}
							this.getModel().initValue("flop", levelMap.get(interObj.getString("flop")));
						} else {
							this.getModel().initValue("flop", interObj.getString("flop"));
						}
						BigDecimal sop = interObj.getBigDecimal("fsop");
						// The score is rounded to numaccuracy decimal places with the form's
						// rounding type; e.g. 87.456 with accuracy "1" and a half-up type gives
						// 87.5.
						sop = sop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
						this.getModel().initValue("fsoptext", sop);// 综合绩效得分
					} catch (Exception ex) {
						log.error("面谈任务页面赋值综合绩效等级和综合绩效得分报错：{}", ex.getMessage());
					}
				}

				// 从已面谈列表进入时，面谈人取活动实例上的用户
				String isFromIntered = (String) this.getView().getFormShowParameter().getCustomParam("InteredList");
				// The interviewed-list view shows the interviewer recorded on the activity
				// instance and skips the task status lookup for this row.
				if (HRStringUtils.isNotEmpty(isFromIntered) && "true".equals(isFromIntered)) {
					currUserId = actinsInfo.getLong("user.id");
					continue;
				}

				Long taskId = this.getTaskId();
				String taskStatus = this.getTaskStatus(taskId);
				// Status "40" is the handled state (see setTaskStatus). A handled task shows the
				// recorded interviewer when one exists; otherwise the current user is shown.
				if (HRStringUtils.isNotEmpty(taskStatus) && "40".equals(taskStatus)
						&& !ObjectUtils.isEmpty(actinsInfo.getDynamicObject("user"))) {
					currUserId = actinsInfo.getLong("user.id");
				}
			} else if (areaEntity.getLong("area.id") == 13) {
				DynamicObject interinsInfo = BusinessDataServiceHelper.loadSingle(areaEntity.getLong("areains"), "epa_interins");
				// Keeps a reference to the interview instance; saveInterviewTask reads its id to
				// reload the record before writing.
				this.getModel().initValue("interins", interinsInfo.getLong("id"));
				if (interinsInfo != null) {
					this.getModel().initValue("confirmation", interinsInfo.getString("confirmation"));
					this.getModel().initValue("confirmation_tag", interinsInfo.getString("confirmation_tag"));
					this.getModel().initValue("enhancement", interinsInfo.getString("enhancement"));
					this.getModel().initValue("enhancement_tag", interinsInfo.getString("enhancement_tag"));
					this.getModel().initValue("improvement", interinsInfo.getString("improvement"));
					this.getModel().initValue("improvement_tag", interinsInfo.getString("improvement_tag"));
					// The form field suggestion maps to the suggestionsuggestion column, and
					// saveInterviewTask writes it back with the same mapping.
					this.getModel().initValue("suggestion", interinsInfo.getString("suggestionsuggestion"));
					this.getModel().initValue("suggestion_tag", interinsInfo.getString("suggestionsuggestion_tag"));
				}
			}
		}
		// Set once after the loop, so if several area-12 rows exist, the last one that changed
		// currUserId wins.
		this.getModel().initValue("user", currUserId);
		//刷新字段业务
		this.getView().updateView("actinsflex");
		this.getView().updateView("interinsflex");
	}

	/**
	 * 初始化面谈对象的人员信息
	 *
	 * @param interObj
	 */
	private void initPersonInfo(DynamicObject interObj) {
		// 获取考核方案
		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		// Loads the activity of the evaluation object, whose assess form and period feed the
		// header.
		DynamicObject actObj = assessActivityApplicationService.queryOne(
				interObj.getLong("evalobj.activity.id"));

		// 获取人员配置参数
		long ruleId = actObj.getLong("assessform.id");
		ActivityEvaluationObjectApplicationService activityEvaluationOBJAppService = new ActivityEvaluationObjectApplicationService();
		// The assess form here supplies the employee-info configuration id used by
		// showPersonInfoTips.
		DynamicObject assessformDy = activityEvaluationOBJAppService.queryAssessForm(ruleId);
		// 个人信息提示
		showPersonInfoTips(assessformDy);

		// Asks the employee service for the company service age of this one employee as of now,
		// keyed by employee id.
		Map<String, Object> requestParam = Maps.newHashMapWithExpectedSize(3);
		// 根据人员信息获取人员的司龄
		Long employeeId = interObj.getLong("employee.id");
		List<Object> employeeIds = new ArrayList<Object>(10);
		if (employeeId != null) {
			employeeIds.add(employeeId);
		}
		requestParam.put("sign", "employee");
		requestParam.put("signList", employeeIds);
		requestParam.put("dateTime", new Date());

		// "-" stays on screen when the call throws, reports no success, or returns no entry with
		// companyWorkAge for this employee.
		String companyAge = "-";

		try {
			IEmployeeService employeeService = new EmployeeServiceImpl();
			Map<String, Object> queryResult = employeeService.listPersonServiceAgeWithIds(requestParam);
			Boolean success = (Boolean) queryResult.get("success");
			if (success) {
				Map<Long, Map> ageRetMap = (Map<Long, Map>) queryResult.get("data");
				Map map = ageRetMap.get(employeeId);
				if (map != null && map.containsKey("companyWorkAge")) {
					BigDecimal entservicelen = (BigDecimal) map.get("companyWorkAge");
					// 司龄为空时显示0
					entservicelen = entservicelen == null ? BigDecimal.ZERO : entservicelen;
					companyAge = entservicelen.stripTrailingZeros().toPlainString();
				}
			}
		} catch (Exception e) {
			log.error("InterviewTaskProcessPlugin.EMPLOYEE_SERVICE.listPersonServiceAgeWithIds   error, requestParam:"
					+ requestParam);
			log.error(e);
		}

		Label companyageLabel = (Label) this.getControl("companyage");
		companyageLabel.setText(companyAge);// 司龄

		Label periodLabel = (Label) this.getControl("activityperiod");
		periodLabel.setText(actObj.getString("period"));// 考核周期

		Label name = (Label) this.getControl("namelab");
		name.setText(interObj.getString("perffile.name"));// 考核对象名字

		Image image = (Image) this.getControl("headsculpture");
		// The stored avatar path goes through String.valueOf, so a missing value becomes the text
		// "null" before the URL is built.
		image.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(interObj.getString("person.headsculpture"))));// 头像

		// These three references link the form to the performance file, the administrative org and
		// the evaluation object of the interview.
		this.getModel().initValue("perffile", interObj.getLong("perffile.id"));// 绩效档案
		this.getModel().initValue("affiliateadminorg", interObj.getLong("affiliateadminorg.id"));// 隶属行政组织
		this.getModel().initValue("evalobj", interObj.getLong("evalobj.id"));// 评估对象
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		// Only the back and save operations are checked here; submit and audit are handled after
		// the operation in afterDoOperation.
		switch (source.getOperateKey()) {
			case "interviewback":
				// 退回操作，弹出退回原因填写框或校验退回原因
				this.showInterviewReturnDialog(args);

				break;
			case "save":
				// 保存操作，校验任务状态
				this.checkStatusBeforeSave(args);
				break;
			default:
				break;
		}
	}

	/**
	 * 显示面谈退回的弹框
	 *
	 * @param args
	 */
	private void showInterviewReturnDialog(BeforeDoOperationEventArgs args) {
		AbstractOperate source = (AbstractOperate) args.getSource();

		// The back operation runs twice. The first time it has no reason, so it is cancelled and
		// the reason dialog opens; closedCallBack then invokes it again with the reason, and that
		// run goes to validate.
		String reason = source.getOption().getVariableValue("reason", "");
		if (HRStringUtils.isEmpty(reason)) {
			args.setCancel(true);
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("epa_interviewreturndialog");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// The action id epa_returntaskdialog routes the dialog's result to closedCallBack.
			parameter.setCloseCallBack(new CloseCallBack(this, "epa_returntaskdialog"));
			parameter.setHasRight(true);
			CommonUtils.setHasRightForPlatformTask(getView().getFormShowParameter(), parameter);
			getView().showForm(parameter);
		} else {
			// 接着退回操作
			validate(reason, args);
		}
	}

	/**
	 * 弹框回调事件
	 *
	 * @param event
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		String actionId = event.getActionId();

		switch (actionId) {
			case "epa_returntaskdialog":
				// An empty result, for example from a dialog closed without input, ends the flow.
				// Otherwise the reason is passed as an operation option so the second run of
				// interviewback takes the validate branch.
				String reason = (String) event.getReturnData();
				if (HRStringUtils.isEmpty(reason)) {
					return;
				} else {
					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue("reason", reason);
					getView().invokeOperation("interviewback", operateOption);
				}

				break;
			default:
				break;
		}
	}

	/**
	 * 操作之后执行
	 *
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		OperationResult operationResult = args.getOperationResult();
		switch (source.getOperateKey()) {
			case "save":
				// A failed save removes isSubmit, so a submit waiting on this save never sees "0"
				// and does not call the flow service.
				if (HRObjectUtils.isEmpty(operationResult) || !operationResult.isSuccess()) {
					this.getView().getPageCache().remove("isSubmit");
					break;
				}
				// 保存之后，保存面谈信息和面谈任务
				this.saveInterviewTask();
				String isSubmit = (String) this.getView().getPageCache().get("isSubmit");
				// When submit triggered this save, the save message is suppressed and isSubmit is
				// set to "0". This tells sumbitInterviewTask, which is still running inside
				// invokeOperation, that the save succeeded.
				if ("1".equals(isSubmit)) {
					// 提交触发的保存不显示保存提示
					args.getOperationResult().setShowMessage(false);
					this.getView().getPageCache().put("isSubmit", "0");
				}
				break;

			case "interviewback":
				// 根据接口返回，提示成功或失败消息
				String reason = source.getOption().getVariableValue("reason", "");
				this.interviewBackTask(reason);
				break;
			case "intersubmit":
			case "insertaudit":
				// Submit and audit share one path and differ only in the success message.
				this.sumbitInterviewTask(operationResult, source.getOperateKey());
				break;
			default:
				break;
		}
		
		// Runs after every operation whatever its result, so after any operation a close asks no
		// unsaved-change question until a field changes again.
		this.getView().getPageCache().remove(ISMODIFY);
	}

	/**
	 * 保存操作之前，校验状态
	 *
	 * @param args
	 */
	private void checkStatusBeforeSave(BeforeDoOperationEventArgs args) {
		Long taskId = this.getTaskId();
		// 初始化流程服务，查询任务信息
		FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
		// Only waiting or processing tasks can be saved. An empty status, or any other code such
		// as handled or expired, blocks the save and switches the page to view mode.
		Map<Long, String> taskStatusMap = flowRuSecondDomainService.queryTasksStatusByIds(Collections.singletonList(taskId));
		String taskStatusCode = taskStatusMap.get(taskId);
		// 判断状态，如果不是待处理或处理中，提示消息
		if (HRStringUtils.isEmpty(taskStatusCode) || !FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatusCode) && !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatusCode)) {
			String taskStatusStr = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusCode).getText();
			String failMsg = ResManager.loadKDString("“{0}”的任务不能保存。", "InterviewTaskProcessPlugin_3",
					"opmc-epa-formplugin", taskStatusStr);
			this.getView().showErrorNotification(failMsg);
			// 设置页面为查看状态
			setViewOperationStatus(OperationStatus.VIEW);
			getView().setEnable(Boolean.FALSE, new String[]{"attachmentpanelap"});

			args.setCancel(true);
		}
	}

	/**
	 * 面谈任务退回
	 *
	 * @param reason 退回原因
	 */
	private void interviewBackTask(String reason) {
		Long taskId = this.getTaskId();
		FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
		// The flow service rolls back this single task with the given reason; a null result means
		// failure.
		FlowValidateResultBo flowValidateResultBo = flowRuSecondDomainService
				.batchRollbackTasks(Collections.singletonList(taskId), reason);
		String backFail = ResManager.loadKDString("退回失败", "InterviewTaskProcessPlugin_4",
				"opmc-epa-formplugin");
		if (null == flowValidateResultBo) {
			this.getView().showErrorNotification(backFail);
			return;
		}

		// 退回成功的code为1
		String code = flowValidateResultBo.getCode();
		Map<Long, String> validateMap = flowValidateResultBo.getValidateMap();
		// code不为1且存在校验信息时退回失败
		if (!HRStringUtils.equals("1", code) && !MapUtils.isEmpty(validateMap)) {
			this.getView().showErrorNotification(backFail);
			return;
		}

		this.getView().showSuccessNotification(ResManager.loadKDString("退回成功",
				"InterviewTaskProcessPlugin_5", "opmc-epa-formplugin"));
		// After a successful back, the status label and buttons are refreshed from the new task
		// status, attachments are locked and the audit lock is released.
		this.setTaskStatus();
		getView().setEnable(Boolean.valueOf(false), new String[]{"attachmentpanelap"});
		// 主动释放互斥锁
		this.releaseMutex();
	}

	private void setViewOperationStatus(OperationStatus operationStatus) {
		IPageCache pageCache = this.getPageCache();
		String reviewercanedit = pageCache.get("reviewercanedit");
		Long nodeType = this.getNodeType();
		// On an interview audit node where reviewercanedit is "false", the page is forced into
		// view mode whatever status was asked for; in every other case the requested status is
		// applied.
		if (null != nodeType && nodeType.compareTo(NodeTypeEnum.INTERVIEW_AUDIT.getValue()) == 0
				&& HRStringUtils.isNotEmpty(reviewercanedit) && HRStringUtils.equals(reviewercanedit, "false")) {
			this.getView().setStatus(OperationStatus.VIEW);
		} else {
			this.getView().setStatus(operationStatus);
		}
	}

	/**
	 * 面谈任务退回校验
	 *
	 * @param reason
	 * @param args
	 */
	private void validate(String reason, BeforeDoOperationEventArgs args) {
		// The reason must be 1 to 255 characters, e.g. a 256-character reason cancels the
		// operation with a length message.
		if (HRStringUtils.isEmpty(reason)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请填写退回原因。",
					"InterviewTaskProcessPlugin_6", "opmc-epa-formplugin"));
			args.setCancel(Boolean.TRUE);
			return;
		} else {
			if (reason.length() > 255) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("“退回原因”的输入长度已超出限定范围：0~255。",
								"InterviewTaskProcessPlugin_7",
								"opmc-epa-formplugin"));
				args.setCancel(Boolean.TRUE);
				return;
			}
		}
		Long taskId = this.getTaskId();
		log.info("InterviewTaskProcessPlugin-submitTask {} ", taskId);
		FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
		// 初始化流程服务，查询任务信息
		Map<Long, String> taskStatusMap = flowRuSecondDomainService.queryTasksStatusByIds(Collections.singletonList(taskId));
		String taskStatusCode = taskStatusMap.get(taskId);
		// 判断状态，如果不是待处理或处理中，提示消息
		if (!HRStringUtils.isEmpty(taskStatusCode)
				&& (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatusCode)
				|| FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatusCode))) {
			return;
		}
		String taskStatusStr = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusCode).getText();
		String failMsg = ResManager.loadKDString("{0}任务不能退回。", "InterviewTaskProcessPlugin_8",
				"opmc-epa-formplugin", taskStatusStr);
		this.getView().showErrorNotification(failMsg);
		args.setCancel(Boolean.TRUE);
	}

	/**
	 * 填写面谈任务提交
	 *
	 * @param operationResult
	 */
	private void sumbitInterviewTask(OperationResult operationResult, String operationKey) {
		// Runs only when the submit or audit operation itself succeeded; otherwise nothing
		// happens.
		boolean isOperationSuccess = !HRObjectUtils.isEmpty(operationResult) && operationResult.isSuccess();
		if (isOperationSuccess) {
			Long taskId = this.getTaskId();
			log.info("InterviewTaskProcessPlugin-submitTask {} ", taskId);

			FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
			// 初始化流程服务，查询任务信息
			Map<Long, String> taskStatusMap = flowRuSecondDomainService
					.queryTasksStatusByIds(Collections.singletonList(taskId));
			String taskStatusCode = taskStatusMap.get(taskId);
			// 判断状态，如果不是待处理或处理中，提示消息
			if (HRStringUtils.isEmpty(taskStatusCode) || !FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatusCode)
					&& !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatusCode)) {
				String taskStatusStr = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusCode).getText();
				String failMsg = ResManager.loadKDString("{0}的任务不能提交。", "InterviewTaskProcessPlugin_9",
						"opmc-epa-formplugin", taskStatusStr);
				this.getView().showErrorNotification(failMsg);
				// 设置页面为查看状态
				setViewOperationStatus(OperationStatus.VIEW);
				getView().setEnable(Boolean.FALSE, new String[]{"attachmentpanelap"});
				return;
			}

			// Sets the isSubmit flag and saves. afterDoOperation for the save sets the flag to "0"
			// on success and removes it on failure, so reading it afterwards shows whether the
			// save succeeded.
			this.getView().getPageCache().put("isSubmit", "1");
			this.getView().invokeOperation("save");

			String isSubmit = (String) this.getView().getPageCache().get("isSubmit");
			if ("0".equals(isSubmit)) {
				// 调用流程服务接口，提交任务
				FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
				// The task is submitted to the flow only after a successful save, so the flow
				// never advances on unsaved interview data.
				boolean submitTask = flowRuProcApplicationService.submitTask(taskId);
				log.info("InterviewTaskProcessPlugin-submitTask result {} ", submitTask);

				if (submitTask) {
					log.info(" after submitTask {} ", taskId);
					this.showSuccessNotification(operationKey);
					// On success, the status display is refreshed, attachments are locked and the
					// audit lock is released, just as after a successful back.
					this.setTaskStatus();
					getView().setEnable(Boolean.FALSE, new String[]{"attachmentpanelap"});
					// 主动释放互斥锁
					this.releaseMutex();
				} else {
					this.showFlowFailNotification();
				}
			}
		}
	}

	/**
	 * 获取任务状态
	 *
	 * @param taskId
	 * @return
	 */
	private String getTaskStatus(Long taskId) {
		// 初始化流程服务，查询任务信息
		FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
		// Looks up a single task and uses the first record found. An empty string is returned when
		// none is found, and callers treat that as "no known status".
		DynamicObject[] taskDyArr = flowRuSecondDomainService.queryTaskByIds(Collections.singletonList(taskId));
		if (null != taskDyArr && taskDyArr.length > 0) {
			DynamicObject taskDy = taskDyArr[0];
			String taskStatus = taskDy.getString("taskstatus");
			// Caches the node index as a side effect the first time any status lookup runs.
			this.setNodeIndex(taskDy);
			return taskStatus;
		}
		return "";
	}

	/**
	 * 缓存节点顺序
	 *
	 * @param taskDy
	 */
	private void setNodeIndex(DynamicObject taskDy) {
		// Skipped when there is no task or no page cache; otherwise the first index cached is kept
		// and later calls do not overwrite it.
		if (HRObjectUtils.isEmpty(taskDy) || HRObjectUtils.isEmpty(this.getPageCache())) {
			return;
		}

		IPageCache pageCache = this.getView().getPageCache();
		String nodeIndex = pageCache.get("nodeindex");
		if (HRStringUtils.isNotEmpty(nodeIndex)) {
			return;
		}
		pageCache.put("nodeindex", taskDy.getString("flowrunode.index"));
	}

	/**
	 * 根据任务status，设置执行状态信息
	 */
	private void setTaskStatus() {
		Long taskId = this.getTaskId();
		if (ObjectUtils.isEmpty(taskId)) {
			return;
		}

		String taskStatus = this.getTaskStatus(taskId);
		// An empty or unlisted status matches no case and leaves the label, styles, page status
		// and buttons as they were.
		switch (taskStatus) {
			// Codes 20 and 30 both show "processing" and keep the page editable; every other
			// listed code locks the page and leaves only the close button.
			case "20":
			case "30":// 处理中
				this.setLabelText("interstatustxt",
						ResManager.loadKDString("处理中", "InterviewTaskProcessPlugin_10",
								"opmc-epa-formplugin"));
				this.setAssessStatusStyles(AssessStatusEnum.ASSESSING.getForeColor(),
						AssessStatusEnum.ASSESSING.getBgColor(), AssessStatusEnum.ASSESSING.getBorderColor());
				this.setViewOperationStatus(OperationStatus.EDIT);
				this.setBtnVisible("0");
				break;
			case "40":// 已处理
				this.setLabelText("interstatustxt",
						ResManager.loadKDString("已处理", "InterviewTaskProcessPlugin_11",
								"opmc-epa-formplugin"));
				this.setAssessStatusStyles(AssessStatusEnum.ASSESSED.getForeColor(),
						AssessStatusEnum.ASSESSED.getBgColor(), AssessStatusEnum.ASSESSED.getBorderColor());
				this.setViewOperationStatus(OperationStatus.VIEW);
				this.setBtnVisible("1");
				break;
			case "60":// 已失效
				this.setLabelText("interstatustxt",
						ResManager.loadKDString("已失效", "InterviewTaskProcessPlugin_12",
								"opmc-epa-formplugin"));
				this.setAssessStatusStyles(AssessStatusEnum.EXPIRED.getForeColor(),
						AssessStatusEnum.EXPIRED.getBgColor(), AssessStatusEnum.EXPIRED.getBorderColor());
				this.setViewOperationStatus(OperationStatus.VIEW);
				this.setBtnVisible("1");
				break;
			case "80":// 已退回
				this.setLabelText("interstatustxt",
						ResManager.loadKDString("已退回", "InterviewTaskProcessPlugin_13",
								"opmc-epa-formplugin"));
				this.setAssessStatusStyles(AssessStatusEnum.RETURNED.getForeColor(),
						AssessStatusEnum.RETURNED.getBgColor(), AssessStatusEnum.RETURNED.getBorderColor());
				this.setViewOperationStatus(OperationStatus.VIEW);
				this.setBtnVisible("1");
				break;
			case "90":// 已挂起
				this.setLabelText("interstatustxt",
						ResManager.loadKDString("已挂起", "InterviewTaskProcessPlugin_14",
								"opmc-epa-formplugin"));
				this.setAssessStatusStyles(AssessStatusEnum.PENDING.getForeColor(),
						AssessStatusEnum.PENDING.getBgColor(), AssessStatusEnum.PENDING.getBorderColor());
				this.setViewOperationStatus(OperationStatus.VIEW);
				this.setBtnVisible("1");
				break;
			default:
				break;
		}
	}

	/**
	 * 进入页面时候对按钮的处理。
	 */
	private void setBtnVisible(String type) {
		// Type "1" shows only the close button, and noShowCloseBtn may hide even that for platform
		// message tasks.
		if (HRStringUtils.equals(type, "1")) {
			// 类型为1时，只显示关闭按钮，隐藏其他按钮
			this.getView().setVisible(Boolean.TRUE, new String[] { "close" });
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "print", "approved",
							"back", "save", "submit" });
			noShowCloseBtn();
			return;
		}

		// Without a cached node type the save, submit, approve and back buttons keep their layout
		// defaults.
		Long nodeType = this.getNodeType();
		if (null == nodeType) {
			return;
		}

		// 获取节点类型，如果是面谈填写节点，显示保存和提交
		if (nodeType.compareTo(NodeTypeEnum.INTERVIEW_FILL_IN.getValue()) == 0) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "close", "save", "submit" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "print", "approved" });
			this.noShowCloseBtn();
		} else {
			this.getView().setVisible(Boolean.TRUE,
					new String[] { "close", "approved", "save" });
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "print", "submit" });
			noShowCloseBtn();
		}
		// Checks the status the page was opened with, not the status set by
		// setViewOperationStatus.
		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		if (operationStatus == OperationStatus.VIEW) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "save" });
		}

		// 对退回操作处理
		String nodeindex = this.getView().getPageCache().get("nodeindex");
		if (HRStringUtils.isNotEmpty(nodeindex) && !HRStringUtils.equals(nodeindex, "1")) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "back" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "back" });
			noShowCloseBtn();
		}
	}

	/**
	 * 设置文字label
	 *
	 * @param label
	 * @param text
	 */
	private void setLabelText(String label, String text) {
		Label activityNameLab = (Label) this.getControl(label);
		activityNameLab.setText(text);
	}

	/**
	 * 设置考核状态样式
	 *
	 * @param foreColor
	 * @param bgColor
	 * @param borderColor
	 */
	private void setAssessStatusStyles(String foreColor, String bgColor, String borderColor) {
		// Sends the colours as control metadata: fc for the label text, bc for the panel
		// background, and a nested s.b map for the four borders. For example, border colour "#ccc"
		// becomes "1px_solid_#ccc" on each side.
		HashMap<String, Object> foreColorMap = new HashMap<>(16);
		foreColorMap.put("fc", foreColor);
		this.getView().updateControlMetadata("interstatustxt", foreColorMap);

		HashMap<String, Object> bgColorMap = new HashMap<>(16);
		bgColorMap.put("bc", bgColor);
		this.getView().updateControlMetadata("interstatusap", bgColorMap);

		HashMap<String, Object> borderMap = new HashMap<>(16);
		borderMap.put("r", "1px_solid_" + borderColor);
		borderMap.put("l", "1px_solid_" + borderColor);
		borderMap.put("t", "1px_solid_" + borderColor);
		borderMap.put("b", "1px_solid_" + borderColor);
		HashMap<String, Object> statusapMap = new HashMap<>(16);
		statusapMap.put("b", borderMap);
		HashMap<String, Object> styleMap = new HashMap<>(16);
		styleMap.put("s", statusapMap);
		this.getView().updateControlMetadata("interstatusap", styleMap);
	}

	/**
	 * 保存面谈任务
	 */
	private void saveInterviewTask() {
		// Writes the interviewer, place and time from the form into the activity instance
		// referenced by the model.
		DynamicObject actins = this.getModel().getDataEntity(true).getDynamicObject("actins");
		actins.set("user", this.getModel().getDataEntity(true).getLong("user.id"));
		actins.set("interplace", this.getModel().getDataEntity(true).getString("interplace"));
		actins.set("intertime", this.getModel().getDataEntity(true).getDate("intertime"));

		HRBaseServiceHelper actinsServiceHelper = new HRBaseServiceHelper(
				"epa_actins");
		actinsServiceHelper.updateOne(actins);

		// Reloads the interview instance from the database and then overwrites its eight text
		// fields with the form values.
		long interinsId = this.getModel().getDataEntity(true).getDynamicObject("interins").getLong("id");
		DynamicObject interins = BusinessDataServiceHelper.loadSingle(interinsId,
				"epa_interins");
		interins.set("confirmation", this.getModel().getValue("confirmation"));
		interins.set("confirmation_tag", this.getModel().getValue("confirmation_tag"));
		interins.set("enhancement", this.getModel().getValue("enhancement"));
		interins.set("enhancement_tag", this.getModel().getValue("enhancement_tag"));
		interins.set("improvement", this.getModel().getValue("improvement"));
		interins.set("improvement_tag", this.getModel().getValue("improvement_tag"));
		// The form field suggestion maps to the column suggestionsuggestion, the same mapping
		// initOtherInterInfo uses on load.
		interins.set("suggestionsuggestion", this.getModel().getValue("suggestion"));
		interins.set("suggestionsuggestion_tag", this.getModel().getValue("suggestion_tag"));

		HRBaseServiceHelper interinsServiceHelper = new HRBaseServiceHelper(
				"epa_interins");
		interinsServiceHelper.updateOne(interins);
	}

	/**
	 * 获取并校验参数taskId
	 *
	 * @return 任务ID
	 */
	private Long getTaskId() {
		// Returns null when there is no show parameter or no task id; otherwise a String is parsed
		// and any other value is cast to Long.
		if (ObjectUtils.isEmpty(this.getView().getFormShowParameter())) {
			return null;
		}

		Object taskId = getTaskId(this.getView().getFormShowParameter());
		log.info("InterviewTaskProcessPlugin-taskId: {}", taskId);
		if (ObjectUtils.isEmpty(taskId)) {
			return null;
		}

		long aLong;
		if (taskId instanceof String) {
			aLong = Long.parseLong((String) taskId);
		} else {
			aLong = (Long) taskId;
		}
		return aLong;
	}

	/**
	 * 流程调用成功提示
	 *
	 * @param operationKey
	 */
	private void showSuccessNotification(String operationKey) {
		// 提交
		if (HRStringUtils.equals(operationKey, "intersubmit")) {
			this.getView().showSuccessNotification(ResManager.loadKDString("提交成功",
					"InterviewTaskProcessPlugin_15", "opmc-epa-formplugin"));
		} else {
			this.getView().showSuccessNotification(ResManager.loadKDString("审核成功",
					"InterviewTaskProcessPlugin_16", "opmc-epa-formplugin"));
		}
	}

	/**
	 * 提交流程调用失败
	 */
	private void showFlowFailNotification() {
		this.getView().showErrorNotification(ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。",
				"InterviewTaskProcessPlugin_17", "opmc-epa-formplugin"));
	}

	/**
	 * 是否审核、编辑页面状态
	 *
	 * @param taskId
	 */
	private void setAuditCache(long taskId) {
		// 获取节点的类型
		FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
		// Looks up the node type of the task again to decide whether the page is an audit page.
		Long nodeType = flowRuProcApplicationService.queryDefNodeByTaskId(taskId);
		if (nodeType != null) {
			IPageCache pageCache = this.getView().getPageCache();
			// Fill-in nodes are not audit pages, and any other known node type is. When the node
			// type is unknown, isAudit stays unset, so setMutex and releaseMutex do nothing.
			if (nodeType.compareTo(NodeTypeEnum.INTERVIEW_FILL_IN.getValue()) == 0) {
				pageCache.put("isAudit", "false");
			} else {
				pageCache.put("isAudit", "true");
			}
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("获取节点类型失败，请联系IT管理员。",
					"InterviewTaskProcessPlugin_25", "opmc-epa-formplugin"));
		}
	}

	/**
	 * check任务互斥
	 *
	 * @param args
	 * @param ruTask
	 */
	private void checkMutex(PreOpenFormEventArgs args, DynamicObject ruTask) {
		// Resolves the interview object id the same way as preOpenForm, as a string for the lock
		// APIs.
		Object pkIdParam = args.getFormShowParameter().getCustomParam("pkId");
		String interObjId = pkIdParam == null ? null : String.valueOf(pkIdParam);
		if(interObjId == null) {
			String isFromPlatformTask = (String) args.getFormShowParameter().getCustomParam(IS_FROM_PLATFORM_TASK);
			if ("1".equals(isFromPlatformTask)) {
				BillShowParameter billShowParameter = (BillShowParameter) args.getFormShowParameter();
				interObjId = billShowParameter.getPkId() + "";
			}
		}
		// 获取节点的类型
		FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
		Long nodeType = flowRuProcApplicationService.queryDefNodeByTaskId(ruTask.getLong("id"));
		FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
		if (nodeType != null) {
			// A fill-in node releases any modify lock on this object, so a lock left by an audit
			// page does not block later use.
			if (nodeType.compareTo(NodeTypeEnum.INTERVIEW_FILL_IN.getValue()) == 0) {
				// 填写面谈：释放互斥锁
				MutexHelper.release("epa_intertaskprocess", "modify", interObjId);
			} else {
				// 面谈确认：获取互斥锁，检测互斥锁是否正在被占用
				DataMutex dataMutex = DataMutex.create();
				// 如果有人在其他窗口编辑，则提示已打开
				Map<String, String> lockInfo = dataMutex.getLockInfo(interObjId, "default_netctrl",
						"epa_intertaskprocess");
				// The mutex object is closed as soon as the lock info is read; a close failure is
				// only logged.
				try {
					// 关闭互斥锁对象
					dataMutex.close();
				} catch (IOException ex) {
					log.error(ex.getMessage());
				}

				// An existing lock blocks opening only when its holder still has an effective task
				// on this flow node and is not the current user.
				if (lockInfo != null && lockInfo.size() > 0) {
					long ruNodeId = ruTask.getLong("flowrunode.id");
					Long userId = Long.valueOf(lockInfo.get("userid"));
					// 判断互斥锁是否对应任务正确占用
					boolean isExistTask = flowRuSecondDomainService.queryEffectiveTask(ruNodeId, userId);

					long currUserId = RequestContext.get().getCurrUserId();
					if (isExistTask && userId.compareTo(currUserId) != 0) {
						StringBuilder builder = new StringBuilder();
						String client = lockInfo.get("client");
						// A holder id of -1 is shown as guest; otherwise the user's name is looked
						// up and prefixed to the message.
						if (userId.longValue() == -1) {
							builder.append("guest");
						} else {
							DynamicObject userObj = BusinessDataServiceHelper
									.loadSingleFromCache(userId, "bos_user");
							if (userObj != null) {
								builder.append(userObj.getString("name"));
							}
						}

						// A lock with client information gets the "editing on PC" message, and a
						// lock without it gets the "another window" message.
						if (StringUtils.isNotBlank(client)) {
							builder.append(ResManager.loadKDString("正在PC端编辑该记录，请稍后再试或联系系统管理员。",
									"InterviewTaskProcessPlugin_18", "opmc-epa-formplugin"));
						} else {
							builder.append(ResManager.loadKDString("该页面已在其他窗口编辑，请稍后再试。",
									"InterviewTaskProcessPlugin_19", "opmc-epa-formplugin"));
						}
						args.setCancel(true);
						args.setCancelMessage(builder.toString());
					} else {
						// A stale lock, or one the current user holds, is released by its own data
						// object id, so setMutex can take it again after binding.
						String mutexObjId = lockInfo.get("dataObjId");
						// 释放已有的互斥锁
						MutexHelper.release("epa_intertaskprocess", "modify", mutexObjId);
					}
				}
			}
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("获取节点类型失败，请联系IT管理员。",
					"InterviewTaskProcessPlugin_25", "opmc-epa-formplugin"));
		}
	}

	/**
	 * 获取互斥锁
	 */
	private void setMutex() {
		// Only audit pages opened in edit status take the lock, and only when no lock info exists,
		// so a lock already held is left in place.
		String isAudit = this.getView().getPageCache().get("isAudit");
		if ("true".equals(isAudit)) {
			Long interObjId = requireInterObjId();
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			if (OperationStatus.EDIT == status) {
				// 获取互斥锁
				DataMutex dataMutex = DataMutex.create();
				Map<String, String> lockInfo = dataMutex.getLockInfo(String.valueOf(interObjId), "default_netctrl",
						"epa_intertaskprocess");
				if (lockInfo == null || lockInfo.size() == 0) {
					// Requests a modify lock on epa_intertaskprocess for this object id in the
					// default group; checkMutex and releaseMutex work on the same entity and
					// operation.
					MutexLockInfo info = new MutexLockInfo(String.valueOf(interObjId), null, null,
							"epa_intertaskprocess", "modify", true, "default");
					StringBuilder msgBuilder = new StringBuilder();
					MutexHelper.require(info, msgBuilder);
				}

				// The mutex object is closed whether or not a lock was taken; a close failure is
				// only logged.
				try {
					// 关闭互斥锁对象
					dataMutex.close();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}
		}

	}

	/**
	 * 退出编辑，页面关闭释放互斥锁
	 */
	private void releaseMutex() {
		// Only audit pages release, matching setMutex. It runs on page release, after a successful
		// back and after a successful submit.
		String isAudit = this.getView().getPageCache().get("isAudit");
		if ("true".equals(isAudit)) {
			Long pkValue = requireInterObjId();
			MutexHelper.release("epa_intertaskprocess", "modify", String.valueOf(pkValue));
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		this.releaseMutex();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The user picker gets a filter hook, and the workflowshow control gets a click handler
		// that opens the flow chart.
		BasedataEdit userF7 = (BasedataEdit) this.getView().getControl("user");
		userF7.addBeforeF7SelectListener(this);
		this.addClickListeners("workflowshow");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fileKey = e.getProperty().getName();
		// Limits the interviewer picker to users that are enabled and not forbidden.
		if (HRStringUtils.isNotEmpty(fileKey) && "user".equals(fileKey)) {
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("isforbidden", "=", "0"));
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		Map<Integer, String> btnNameMaps = new HashMap<>(16);
		// changeConfirm "1" means the user already chose to leave without saving, so the second
		// close is not interrupted.
		String close = (String)this.getView().getPageCache().get("changeConfirm");
		String isModify = (String)this.getView().getPageCache().get(ISMODIFY);
		// With unsaved edits, the close is cancelled and a confirm with custom button texts opens.
		// With no edits, the model is marked unchanged so the close needs no further check.
		if (HRStringUtils.isNotEmpty(isModify) && "true".equals(isModify)) {
			if (!"1".equals(close)) {
				btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
						ResManager.loadKDString("返回编辑", "InterviewTaskProcessPlugin_20", "opmc-epa-formplugin"));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(),
						ResManager.loadKDString("直接退出", "InterviewTaskProcessPlugin_21", "opmc-epa-formplugin"));
				String msg = ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\r\n" +
						"如果不保存，将丢失这些更改。","InterviewTaskProcessPlugin_23", "opmc-epa-formplugin");
				// Replaces literal backslash-r-backslash-n sequences in the translated text with
				// real line breaks; the regex matches the escaped characters, not actual newlines.
				msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeConfirm", this);
				this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
				e.setCancel(Boolean.TRUE);
			}
		} else {
			this.getView().getModel().setDataChanged(false);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only the Yes button ("leave directly") acts. It clears the modify flag, records the
		// confirmation and closes again, and this time beforeClosed lets the close through; Cancel
		// leaves the page open.
		if ("changeConfirm".equals(evt.getCallBackId()) && MessageBoxResult.Yes == evt.getResult()) {
			this.getView().getModel().setDataChanged(false);
			this.getView().getPageCache().remove(ISMODIFY);
			this.getView().getPageCache().put("changeConfirm", "1");
			// The cache is saved before closing so the second beforeClosed can read changeConfirm.
			this.getView().getPageCache().saveChanges();
			this.getView().close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// These eleven fields are the ones saveInterviewTask writes back; changing any other field
		// does not mark the page as modified.
		if (HRStringUtils.isNotEmpty(name) && ("user".equals(name) || "interplace".equals(name)
				|| "intertime".equals(name) || "confirmation".equals(name) || "confirmation_tag".equals(name)
				|| "enhancement".equals(name) || "enhancement_tag".equals(name) || "improvement".equals(name)
				|| "improvement_tag".equals(name) || "suggestion".equals(name) || "suggestion_tag".equals(name))) {
			this.getView().getPageCache().put(ISMODIFY, "true");
		}
	}

	/**
	 * 初始化面谈对象的评估结果信息
	 *
	 * @param interObj
	 */
	private void initEvaResultInfo(DynamicObject interObj) {
		// Not every page layout has the evaluation result label; when it is missing, this step is
		// skipped.
		Label evaResultLab = (Label) this.getControl("evaresultlab");
		// 如果界面上存在面谈结果，则进行初始化赋值
		if (evaResultLab != null) {
			long perffileId = interObj.getLong("perffile.id");
			long activityId = interObj.getLong("evalobj.activity.id");
			InterviewObjApplication interviewObjApplication = new InterviewObjApplication();
			// Shows the audited evaluation result text for this employee's performance file in
			// this activity.
			String evaResult = interviewObjApplication
					.getAuditedEvaResultByPerffileAndActivity(activityId, perffileId);
			evaResultLab.setText(evaResult);
		}
	}

	@Override
		public void click(EventObject evt) {
			super.click(evt);
			Control source = (Control) evt.getSource();
			String key = source.getKey();
			if ("workflowshow".equals(key)) {
				// The id is resolved the same way as in preOpenForm; the flow chart is not opened
				// when the interview object cannot be loaded.
				Object interObjId = this.getView().getFormShowParameter().getCustomParam("pkId");
				if(interObjId == null) {
					String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam(IS_FROM_PLATFORM_TASK);
					if ("1".equals(isFromPlatformTask)) {
						BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
						interObjId = billShowParameter.getPkId();
					}
				}
				DynamicObject interObj = BusinessDataServiceHelper.loadSingle(interObjId, "epa_interobj");
				if (interObj == null) {
					log.info("打开面谈流程图失败，面谈对象为空");
					return;
				}

				FormShowParameter formShowParameter = new FormShowParameter();
				// The flow chart form receives the task id, the interview flow type and the
				// object's flow instance id, and opens as a 600 by 600 modal dialog.
				formShowParameter.setCustomParam("taskId", getTaskId());
				formShowParameter.setCustomParam("flowType", "interviewflow");
				formShowParameter.setCustomParam("evalflowinsId", interObj.getLong("interflowins.id"));

				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setFormId("epa_workflow_proc");
				formShowParameter.setCaption(ResManager.loadKDString("面谈信息流程", "InterviewTaskProcessPlugin_24", "opmc-epa-formplugin"));

				StyleCss styleCss = new StyleCss();
				styleCss.setWidth("600");
				styleCss.setHeight("600");

				formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

				formShowParameter.setHasRight(true);
				CommonUtils.setHasRightForPlatformTask(getView().getFormShowParameter(), formShowParameter);
				this.getView().showForm(formShowParameter);

			}
		}

}
