/*
 * Runs the process-execution page of an assessment activity. On bind it rebuilds one card per
 * time-plan node with live counts, fills the header summary panels, the info tip and the edit/view
 * links, and then picks a lab and a right-hand tab to show. A lab is either a node card, keyed by
 * node id, or a fixed panel keyed by a negative id. showTabAndRefresh decides which tabs are
 * visible for a lab and records the choice. refreshTab rewrites tab captions and opens or
 * refreshes the embedded list for a tab. Counts come from assemblePageTabCount, and tab lists come
 * from getTabsByLabId. Both go through an extension proxy whose default is ActAddPageTabExtImpl.
 * Clicks, card rows, tab switches, F7 picks and close callbacks all re-enter this flow. They share
 * state through the page cache keys lastSelectRow, tabkey and epa_actevalobjjoined.
 */
package kd.opmc.epa.formplugin.web.activitymanage.process;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.outservice.IActAddPageTabExtService;
import kd.opmc.epa.business.domain.outservice.entity.ProcessManageApBo;
import kd.opmc.epa.business.domain.outservice.impl.ActAddPageTabExtImpl;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.per.PassessNodeEnum;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * @desc 过程执行编辑插件
 */
public class ProcessExecuteEditPlugin extends HRDataBaseEdit implements RowClickEventListener, TabSelectListener,
		AfterF7SelectListener, BeforeF7SelectListener {

	/**
	 * 日志组件
	 */
	private static final Log LOG = LogFactory.getLog(ProcessExecuteEditPlugin.class);

	/**
	 * 换行符
	 */
	private static final String NULL_LINE_STR = "\n";

	/**
	 * 是否禁用字段
	 */
	private static final String ISFORBIDDEN = "isforbidden";

	/**
	 * Key of the custom control that hosts the embedded activity, workflow and permission pages.
	 * It is also their open-style target key and the prefix of the elementId passed to them.
	 */
	private static final String CUSTOMCONTROLAP = "customcontrolap";

	/**
	 * Custom parameter set to true only when the workflow page is opened for revision.
	 */
	private static final String SKIP_HIS_VERSION_CHANGE_TIPS = "skipHisVersionChangeTips";

	/**
	 * Parameter-config key read by setActivityCountShow; a value of "0" hides the count panels and
	 * the per-card counts.
	 */
	private static final String EPA_ISSHOWACTIVITY_COUNT = "EPA_ISSHOWACTIVITY_COUNT";

	/**
	 * This and the next three panel keys are always shown or hidden together by
	 * setActivityCountShow.
	 */
	private static final String COUNTPANEL = "countpanel";

	private static final String COUNTACTIVEPANEL = "countactivepanel";

	/**
	 * Child control inside each node card; its visibility is set per row rather than through the
	 * view.
	 */
	private static final String COUNTCARD = "countcard";

	private static final String FINISHPANEL = "finishpanel";

	private static final String FINISHACTIVEPANEL = "finishactivepanel";

	/**
	 * Hooks the right-hand tab strip and the node card entry to this plugin, and registers click
	 * listeners for every part of the header summary panels. Any part of a panel then routes to
	 * the same lab through the substring tests in beforeClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getView().getControl("righttabap");
		tab.addTabSelectListener(this);
		CardEntry nodeEntry = this.getView().getControl("activityentry");
		nodeEntry.addRowClickListener(this);
		// 新增
		this.addClickListeners("addtext", "addseq", "addcount", "addflex", "addflexleft", "addflexright", "addlabright");
		// 协办人
		this.addClickListeners("cootext", "cooflexright", "coocount", "coolabright", "cooflex");
		// 已完成
		this.addClickListeners("finishtext", "finishseq", "finishcount", "finishflex", "finishflexleft", "finishflexright",
				"finishlabright", "activitydetailflex");
		// 已参与考核
		this.addClickListeners("joinflex", "joinflexflex", "joinflextext", "joinflexparticipated", "joinflexrightlab");
		// 进展缓慢
		this.addClickListeners("missflex", "missflexflex", "missflextext");
		// 未启动
		this.addClickListeners("notjoinflex", "notjoinflexflex", "notjoinflextext");
		// 考核组
		BasedataEdit groupF7 = this.getView().getControl("objassessgroup");
		// The group F7 only needs the after-select hook, because the change is applied in
		// afterF7Select; the responsible-person F7 also needs before-select to filter its list.
		groupF7.addAfterF7SelectListener(this);
		// 责任人
		BasedataEdit resPersonF7 = this.getView().getControl("respersonf7");
		resPersonF7.addAfterF7SelectListener(this);
		resPersonF7.addBeforeF7SelectListener(this);
		// These edit and info keys match none of beforeClick's substring tests, so there they only
		// pass the existence and permission checks; click() then opens the matching embedded page.
		addClickListeners("workflowedit");
		addClickListeners("dynpermissionedit");
		addClickListeners("activityedit");
		addClickListeners("dynperminfolabel");
		addClickListeners("activityinfolabel");
		addClickListeners("workflowinfolabel");
	}

	/**
	 * Clears the dirty flag before closing. Rebuilding the activityentry rows and writing
	 * selectlab change the model, and those changes are not user edits to be saved.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		getModel().setDataChanged(false);
	}

	/**
	 * Order matters: initData builds the node cards and selects a lab first, then the tip, the
	 * edit/view links and the co-organizer panel are set up on the populated view.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initData();
		initTips();
		initBaseInfo();
		dealCoopInfo();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		args.getOperateKey();
	}

	/**
	 * 初始化展示数据
	 */
	private void initData() {
		// activitystatus decides the default lab when nothing is cached and the caller gives no
		// tab key.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String status = dataEntity.getString("activitystatus");

		// lastSelectRow survives re-binding within the same page. When present it takes priority
		// over every custom parameter, so a refresh returns to the lab the user last chose.
		String lastSelectRowStr = (String) this.getView().getPageCache().get("lastSelectRow");
		CardEntry assGroupCard = this.getControl("activityentry");
		// assessstaus is a caller-supplied custom parameter. With a tabkey present, "10" opens the
		// given tab and lab, "30" opens the completed panel, and "20" is treated like having no
		// tabkey.
		String assesstatus = (String) this.getView().getFormShowParameter().getCustomParam("assessstaus");

		ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = new ProcessExecuteApplicationService();

		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
		// The count map is computed once here and passed down, so card badges and header numbers
		// in this bind come from the same snapshot.
		Map<String, Integer> joinInCountMap = assemblePageTabCount(activityId, entryEntity);
		DynamicObjectCollection activityEntry = this.getModel().getEntryEntity("activityentry");
		// Node cards are rebuilt before a lab is selected, because selecting a card by index needs
		// the rows to exist.
		if (StringUtils.isNotBlank(lastSelectRowStr)) {
			// 根据上一次缓存的选择位置 进行显示
			addNodeCard(joinInCountMap);
			// A negative cached value is a fixed panel id such as "-1" or "-6"; anything else is
			// parsed as a node id. parseInt therefore requires the cached value to be numeric.
			int lastSelect = Integer.parseInt(lastSelectRowStr);
			// 小于0时为固定页签，否则为节点id
			if (lastSelect < 0) {
				// isInit false re-activates the tab cached under tabkey instead of the lab's first
				// tab, so the user stays on the tab they had open.
				showTabAndRefresh(lastSelectRowStr, false, joinInCountMap);
			} else {
				// 根据节点id去进行选中
				DynamicObject object = (DynamicObject) activityEntry.stream()
						.filter(obj -> lastSelectRowStr.equals(obj.getDynamicObject("activitynode").getPkValue().toString()))
						.findFirst().orElse(null);
				// Converts the cached node id back into a card position by finding the
				// activityentry row whose activitynode key equals it.
				int index = activityEntry.indexOf(object);
				assGroupCard.selectCard(index);
			}
		} else if (HRStringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam("tabkey"))
				|| HRStringUtils.equalsIgnoreCase(assesstatus, "20")) {
			// Index of the activity's current node. Only the executing branch below uses it.
			int index = PROCESS_EXECUTE_APPLICATION_SERVICE.getNowNodeIndex(activityId);
			// 根据不同的活动状态进行跳转显示
			if (ActivityStatusEnum.TO_BE_EXECUTE.getValue().equals(status)) {
				// An activity that has not started opens on the new-add panel, lab "-6".
				showTabAndRefresh("-6", true, joinInCountMap);
			} else if (ActivityStatusEnum.COMPLETED.getValue().equals(status)) {
				// 已完成
				showTabAndRefresh("-1", true, joinInCountMap);
			} else if (ActivityStatusEnum.EXECUTING.getValue().equals(status)) {
				// 进行中
				addNodeCard(joinInCountMap);
				// Unboxed without a null check, so the count map must contain "completed".
				int completeCount = joinInCountMap.get("completed");
				// 当未有任何节点被流过时 直接跳转到已参与考核页签
				if (index == 0 && completeCount == 0) { // 当前处于第一个节点时
					// Uses the overload that takes an explicit tab key: lab "-6" is recorded, but
					// joinedap is activated rather than the lab's first tab.
					showTabAndRefresh("joinedap", "-6", joinInCountMap);
				} else if (index == 0 && completeCount != 0) {
					showTabAndRefresh("-1", true, joinInCountMap);
				} else {
					// Walks back from node number index+1 to 1 and selects the nearest node that
					// has a positive count. For example, with index 2 and counts {"3":0, "2":5},
					// it checks "3" and then "2", giving selectIndex 1, the second card. If no
					// node has a count, the first card is selected.
					int selectIndex = 0;
					for (int i = index + 1; i > 0; i--) {
						Integer nodeCount = joinInCountMap.get(String.valueOf(i));
						if (nodeCount != null && nodeCount > 0) {
							selectIndex = i - 1;// 前端下标从0开始
							break;
						}
					}
					// 其他时 默认聚焦当前节点页签
					assGroupCard.selectCard(selectIndex);
				}
			}
		} else {
			// Any other assessstaus value with a tabkey present leaves the selection untouched.
			if (HRStringUtils.equalsIgnoreCase(assesstatus, "10")) {
				String tabkey = (String) this.getView().getFormShowParameter().getCustomParam("tabkey");
				String labid = (String) this.getView().getFormShowParameter().getCustomParam("labid");
				showTabAndRefresh(tabkey, labid, joinInCountMap);
			} else if (HRStringUtils.equalsIgnoreCase(assesstatus, "30")) {
				// assessstaus "30" always lands on the completed panel, whatever tabkey was
				// supplied.
				showTabAndRefresh("-1", true, joinInCountMap);
			}
		}

		ActivityStatusEnum status1 = ActivityStatusEnum.getActivityStatusEnum(status);
		setStatusColor(status1);
	}

	private void setStatusColor(ActivityStatusEnum status) {
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		// 需要判断当前考核活动是否存在
		if (!isExistsWithCurrentAct()) {
			// Cancelling the click stops the header panels from switching lab when the activity
			// has been deleted since the page opened; isExistsWithCurrentAct already showed the
			// error.
			evt.setCancel(true);
			return;
		}
		// The permission check runs before the key is examined, so a user without permission gets
		// no lab change from any registered control.
		boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());

		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
		Map<String, Integer> joinInCountMap = assemblePageTabCount(activityId, entryEntity);
		if (!permission) {
			evt.setCancel(true);
			return;
		}
		Control source = (Control) evt.getSource();
		String key = source.getKey();

		// The order of the substring tests matters. "notjoinflex" contains "joinflex", so the
		// not-started test must come before the joined test; otherwise not-started clicks would
		// open the joined panel "-2". Keys that match nothing do nothing here.
		if (key.contains("finish")) {
			// 已完成
			showTabAndRefresh("-1", true, joinInCountMap);
		} else if (key.contains("notjoinflex")) {
			// 未启动
			showTabAndRefresh("-5", true, joinInCountMap);
		} else if (key.contains("joinflex")) {
			// 已参与考核
			showTabAndRefresh("-2", true, joinInCountMap);
		} else if (key.contains("missflex")) {
			// 进展缓慢
			showTabAndRefresh("-3", true, joinInCountMap);
		} else if (key.contains("add")) {
			// 新增
			showTabAndRefresh("-6", true, joinInCountMap);
			// 刷新过程标头新增界面
			refreshAddTab(joinInCountMap);
		} else if (key.contains("coo")) {
			// The co-organizer keys all contain "coo" and open lab "-7", then recount
			// co-organizers so the card and caption show current numbers.
			showTabAndRefresh("-7", true, joinInCountMap);
			// 刷新过程标头协办人界面
			refreshCooTab();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		// Only container controls can be activitydetailflex. It opens the activity bill for
		// editing in a new main tab, not in the side drawer.
		if (source instanceof Container) {
			Container fieldEdit = (Container) source;
			String fieldKey = fieldEdit.getKey();
			if ("activitydetailflex".equals(fieldKey)) { // 跳转到活动修改页面
				// 1.打开单据编辑界面
				BaseShowParameter showParameter = new BaseShowParameter();
				// The page id joins this page id, the app id and the activity pk, so it is the
				// same each time for a given page and activity.
				showParameter.setFormId("epa_evalactivity");
				showParameter.setPkId(this.getModel().getDataEntity().getPkValue());
				showParameter.setBillStatus(BillOperationStatus.EDIT);
				showParameter.setStatus(OperationStatus.EDIT);
				showParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId()
						+ this.getModel().getDataEntity().getPkValue());
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(showParameter);
			}
		}
		// Every other registered control is matched by key below. Keys not listed fall through
		// with no effect.
		Control con = ((Control) source);
		// Workflow revision needs the permission item shown, checked through OpmcPermissionUtils.
		// Without it the click does nothing, because no later branch matches this key.
		if ("workflowedit".equals(con.getKey()) && OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "41QGVNN=M9PQ")) {
			// 流程修订
			showWorkFlowDrow(OperationStatus.EDIT);
			this.openWorkFlowDraw();
		} else if ("dynpermissionedit".equals(con.getKey()) && PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "epa", "epa_activity","41QGUMQT=JKC")) {
			// 动态权限修订
			showDynPermissionSettingPage(OperationStatus.EDIT);
			this.openDynPermissionSettingDraw();
		} else if ("activityedit".equals(con.getKey())) {
			//活动修订
			showActivityDrow(OperationStatus.EDIT,BillOperationStatus.EDIT);
		} else if ("workflowinfolabel".equals(con.getKey())) {
			// 流程查看
			showWorkFlowDrow(OperationStatus.VIEW);
			this.openWorkFlowDraw();
		} else if ("dynperminfolabel".equals(con.getKey())) {
			showDynPermissionSettingPage(OperationStatus.VIEW);
			this.openDynPermissionSettingDraw();
		} else if ("activityinfolabel".equals(con.getKey())) {
			//活动查看
			showActivityDrow(OperationStatus.VIEW, BillOperationStatus.VIEW);
		}
	}

	/**
	 * 动态权限设置
	 */
	private void showDynPermissionSettingPage(OperationStatus operationStatus) {

		// The permission scheme reference is optional. With none set, permissId stays 0 and the
		// settings page receives 0 as processpermsetting.
		DynamicObject dynamicpermission = (DynamicObject) this.getModel().getValue("dynamicpermission");
		Long permissId = 0L;
		if (!ObjectUtils.isEmpty(dynamicpermission)) {
			permissId = dynamicpermission.getLong("id");
		}
		Long activityId = this.getModel().getDataEntity().getLong("id");
		FormShowParameter baseShowParameter = new FormShowParameter();
		baseShowParameter.setFormId("epa_act_permissionsetting");
		// The page id embeds the permission scheme id, so each scheme gets its own page id under
		// this parent.
		baseShowParameter.setPageId(getPageCache().getPageId() + String.valueOf(permissId));
		baseShowParameter.setCustomParam("status", operationStatus.toString());
		// These parameters tell the settings page it is editing one activity's scheme (not a
		// batch) and was opened from the process page.
		baseShowParameter.setCustomParam("BATCH_SETTING", false);
		baseShowParameter.setCustomParam("processpermsetting", permissId);
		baseShowParameter.setCustomParam("activityId", activityId);
		baseShowParameter.setCustomParam("FromWhere", "Process");
		// The callback id epa_act_permissionsetting is handled in closedCallBack, which only
		// closes the drawer.
		baseShowParameter.setCloseCallBack(new CloseCallBack(this,"epa_act_permissionsetting"));
		baseShowParameter.setShowTitle(false);
		// InContainer with target customcontrolap embeds the page in the custom control; the
		// elementId tells the control which page instance it hosts.
		baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		baseShowParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
		Map<String, String> customParams = new HashMap<>();
		customParams.put("elementId", CUSTOMCONTROLAP + this.getView().getPageId());
		baseShowParameter.getOpenStyle().setCustParam(customParams);
		baseShowParameter.setHasRight(true);
		this.getView().showForm(baseShowParameter);
	}

	/**
	 * Tells the custom control to open its drawer. It sends the current time along with show=true,
	 * so repeated open requests do not carry identical data.
	 */
	private void openDynPermissionSettingDraw() {

		Map<String, Object> map = new HashMap<>();
		CustomControl customcontrol = this.getView().getControl(CUSTOMCONTROLAP);
		map.put("show", "true");
		map.put("date", new Date());
		customcontrol.setData(map);
	}


	/**
	 * Opens the activity's performance workflow inside the custom-control drawer. It requires the
	 * activity to reference a perfworkflow, whose id becomes the pk and part of the page id.
	 */
	private void showWorkFlowDrow(OperationStatus operationStatus) {

		long pkId = (long) this.getModel().getDataEntity().getDynamicObject("perfworkflow").getLong("id");
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("epa_activity_perfworkflow");
		showParameter.setPkId(pkId);
		showParameter.setStatus(operationStatus);
		showParameter.setPageId(this.getView().getPageId() + "epa_activity_perfworkflow" + pkId);
		// Only revision mode passes the version-data parameters; view mode opens the workflow
		// plainly.
		if (OperationStatus.EDIT == operationStatus) {
			showParameter.setCustomParam("isVersionDataPage", "1");
			showParameter.setCustomParam("fromPage", "revise");
			showParameter.setCustomParam("his_action", "open_revise_page");
			showParameter.setCustomParam("currentDataId", pkId);
			showParameter.setCustomParam("boid", pkId);
			showParameter.setCustomParam(SKIP_HIS_VERSION_CHANGE_TIPS, true);
		}
		showParameter.setCustomParam("activity.id", this.getModel().getValue("id"));
		// The dynamic-permission id is passed only when the activity has a scheme, so the workflow
		// page receives it only in that case.
		if (this.getModel().getDataEntity().getDynamicObject("dynamicpermission") != null) {
			showParameter.setCustomParam("dynamicpermission.id", this.getModel().getDataEntity().getDynamicObject("dynamicpermission").getLong("id"));
		}
		// The flow_revise callback makes closedCallBack re-run refreshTab, because revising the
		// flow can change node counts and headers.
		showParameter.setCloseCallBack(new CloseCallBack(this,"flow_revise"));
		showParameter.setShowTitle(false);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
		Map<String, String> customParams = new HashMap<>();
		customParams.put("elementId", CUSTOMCONTROLAP + this.getView().getPageId());
		showParameter.getOpenStyle().setCustParam(customParams);
		showParameter.setHasRight(true);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("100vh");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		this.getView().showForm(showParameter);
	}

	/**
	 * Same drawer-open payload as openDynPermissionSettingDraw; the embedded page must already
	 * have been shown into customcontrolap.
	 */
	private void openWorkFlowDraw() {

		Map<String, Object> map = new HashMap<>();
		CustomControl customcontrol = this.getView().getControl("customcontrolap");
		map.put("show", "true");
		map.put("date", new Date());
		customcontrol.setData(map);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// 选中节点卡片后显示该节点的页签
		boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
		// Without permission, a card click changes nothing: no selection flag and no tab switch.
		if (!permission) {
			return;
		}
		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
		Map<String, Integer> joinInCountMap = assemblePageTabCount(activityId, entryEntity);

		Object source = evt.getSource();
		if (source instanceof CardEntry) {
			CardEntry cardEntry = (CardEntry) source;
			if (HRStringUtils.equals("activityentry", cardEntry.getKey())) {
				int row = evt.getRow();
				DynamicObjectCollection activityEntry = this.getModel().getEntryEntity("activityentry");
				// Card rows are built by addNodeCard in time-plan order, so the row index maps
				// straight to the node entry at that position.
				Object pkValue = activityEntry.get(row).getDynamicObject("activitynode").getPkValue();
				String lastSelectRowStr = (String) this.getView().getPageCache().get("lastSelectRow");
				// Clicking the card that is already selected returns early, so an active list is
				// not reloaded for nothing. The node pk must parse as an int for this comparison.
				if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
					int lastSelectRow = Integer.parseInt(lastSelectRowStr);
					int rowId = Integer.parseInt(String.valueOf(pkValue));
					if (lastSelectRow == rowId) {
						return;
					}
				}
				// 清除其他行的选中状态
				for (int i = 0; i < activityEntry.size(); i++) {
					// Clears isselected on every card before marking the clicked row, so at most
					// one card shows as selected.
					this.getView().getModel().setValue("isselected", false, i);
				}
				this.getView().getModel().setValue("isselected", true, row);
				// isInit true activates the first tab of the node's tab list, not the previously
				// cached tab.
				showTabAndRefresh(String.valueOf(pkValue), true, joinInCountMap);
			}
		}
	}

	/**
	 * The operation donothing_refreshtab only switches the right-hand tabs to the evaluating tab;
	 * every other operation passes through untouched.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
			case "donothing_refreshtab":
				refreshTabBySubPage();
				break;
			default:
				break;
		}
	}

	private void refreshTabBySubPage() {
		Tab tab = this.getView().getControl("righttabap");
		tab.activeTab("evaluatingap");
	}

	/**
	 * 判断当前考核活动是否存在
	 */
	private boolean isExistsWithCurrentAct() {
		// Checks the activity by pk in storage rather than trusting the loaded model, because the
		// activity can be deleted while this page stays open.
		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		// 验证当前考核活动是否存在
		boolean isExistsWithAct = new AssessActivityEntityService().isExists(activityId);
		// A missing activity triggers the error notice here, so callers only need to stop what
		// they are doing.
		if (!isExistsWithAct) {
			String message = ResManager.loadKDString("考核活动已不存在，请关闭页面。", "ProcessExecuteEditPlugin_33", "opmc-epa-formplugin");
			this.getView().showErrorNotification(message);
		}
		return isExistsWithAct;
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		if (!isExistsWithCurrentAct()) {
			return;
		}
		// This variant of the permission check shows no message itself; the flag below controls
		// when one is shown.
		boolean permission = ProcessExecutePermissionUtils.checkPermissionNotMsg();
		if (!permission) {
			// SEL_TAB_NOT_PERMISSION alternates between states. A denied selection while the flag
			// is not "true" sets it and switches back to the cached tab. The next denied selection
			// finds "true", resets it and shows the error.
			String firstSelectTab = (String) this.getView().getPageCache().get("SEL_TAB_NOT_PERMISSION");
			if ("true".equals(firstSelectTab)) {
				this.getView().getPageCache().put("SEL_TAB_NOT_PERMISSION", "false");
				String message = ResManager.loadKDString("无“考核活动”的“查询”和“执行过程管理”权限，请联系管理员。", "ProcessExecuteEditPlugin_0", "opmc-epa-formplugin");
				this.getView().showErrorNotification(message);
			} else {
				// Falls back to the tab cached under tabkey; this requires a previously allowed
				// tab selection to have stored one.
				this.getView().getPageCache().put("SEL_TAB_NOT_PERMISSION", "true");
				String cacheTabKey = (String) this.getView().getPageCache().get("tabkey");
				Tab tab = this.getView().getControl("righttabap");
				tab.activeTab(cacheTabKey);
			}
			return;
		}
		// Caching the selected tab lets showTabAndRefresh with isInit false, and closedCallBack,
		// restore it later.
		String tabKey = tabSelectEvent.getTabKey();
		getView().getPageCache().put("tabkey", tabKey);
		// Resolves the tab key to its tab name, lab id and list form id, falling back to the
		// joined-evaluation descriptor.
		ProcessManageApBo processManageApBo = reqProcessManageABoByTab(tabKey);
		// 头部选中了新增页签 且右侧点击的已参与考核时，右侧改成新增
		String curLabId = (String) getView().getPageCache().get("lastSelectRow");
		// While the header add panel "-6" is active, the joinedap tab is served by the add
		// descriptor instead, so its list and counts belong to the add panel.
		if (HRStringUtils.equals("-6", curLabId) && HRStringUtils.equals(tabKey, "joinedap")) {
			ProcessManageApEnum addApEnum = ProcessManageApEnum.ADD;
			processManageApBo = new ProcessManageApBo(addApEnum.getTab(), addApEnum.getLabId(), addApEnum.getFormId());
		}
		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
		Map<String, Integer> joinInCountMap = assemblePageTabCount(activityId, entryEntity);
		refreshTab(processManageApBo, joinInCountMap);
	}

	/**
	 * Asks the extension services for the descriptor of a tab and uses the first answer. If none
	 * answers, it returns the JOINED descriptor, so every tab key resolves to some descriptor.
	 */
	public ProcessManageApBo reqProcessManageABoByTab(String tab) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = getiActAddPageTabPluginProxy();
		List<ProcessManageApBo> result = pluginProxy.callReplaceIfPresent(proxy -> proxy.reqProcessManageABoByTab(tab));
		ProcessManageApEnum apEnum = ProcessManageApEnum.JOINED;
		return CollectionUtils.isNotEmpty(result) ? result.get(0) : new ProcessManageApBo(apEnum.getTab(), apEnum.getLabId(), apEnum.getFormId());
	}

	/**
	 * Returns the keys of the right-hand tabs that belong to a lab. With no proxy it calls the
	 * default implementation directly; an empty answer gives an empty list, which hides every tab
	 * in showTabAndRefresh.
	 */
	public List<String> getTabsByLabId(String tabId) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = getiActAddPageTabPluginProxy();
		if (null == pluginProxy) {
			return new ActAddPageTabExtImpl().getTabsByLabId(tabId);
		}
		List<List<String>> result = pluginProxy.callReplaceIfPresent(proxy -> proxy.getTabsByLabId(tabId));
		return CollectionUtils.isNotEmpty(result) && CollectionUtils.isNotEmpty(result.get(0)) ? result.get(0) : Lists.newArrayListWithExpectedSize(10);
	}

	/**
	 * Builds the count map used everywhere on this page. Callers unbox "all", "exited",
	 * "completed", "joined", "coorCount" and the node sequence numbers "1", "2", … without null
	 * checks, so the map must contain them. An empty proxy answer yields an empty map.
	 */
	public Map<String, Integer> assemblePageTabCount(Long activityId, DynamicObjectCollection entryEntity) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = getiActAddPageTabPluginProxy();
		if (null == pluginProxy) {
			return new ActAddPageTabExtImpl().assemblePageTabCount(activityId, entryEntity);
		}

		List<Map<String, Integer>> result = pluginProxy.callReplaceIfPresent(proxy -> proxy.assemblePageTabCount(activityId, entryEntity));
		return CollectionUtils.isNotEmpty(result) ? result.get(0) : Maps.newHashMapWithExpectedSize(16);
	}


	/**
	 * The proxy falls back to ActAddPageTabExtImpl and loads extensions registered under the
	 * IActAddPageTabExtService interface name, with no plugin filter.
	 */
	private HRPluginProxy<IActAddPageTabExtService> getiActAddPageTabPluginProxy() {
		return HRPlugInProxyFactory.create(new ActAddPageTabExtImpl(), IActAddPageTabExtService.class, IActAddPageTabExtService.class.getName(), (PluginFilter) null);
	}

	/**
	 * The public IFormView overloads let extension services decorate a tab after the private
	 * overloads of the same name have set their captions. Each does nothing when the proxy is
	 * null.
	 */
	public void refreshAddTab(IFormView view, Map<String, Integer> joinInCountMap) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = getiActAddPageTabPluginProxy();
		if (null == pluginProxy) {
			return;
		}
		pluginProxy.callReplaceIfPresent(proxy -> proxy.refreshAddTab(view, joinInCountMap));
	}

	public void refreshTargetFormulateTab(IFormView view, Integer nodeIndex, String labId) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = getiActAddPageTabPluginProxy();
		if (null == pluginProxy) {
			return;
		}
		pluginProxy.callReplaceIfPresent(proxy -> proxy.refreshTargetFormulateTab(view, nodeIndex, labId));
	}

	public void refreshTobeEvaluatedTab(IFormView view, Integer nodeIndex, String labId) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = getiActAddPageTabPluginProxy();
		if (null == pluginProxy) {
			return;
		}
		pluginProxy.callReplaceIfPresent(proxy -> proxy.refreshTobeEvaluatedTab(view, nodeIndex, labId));
	}

	/**
	 * Called from the private summary overload with the same preNode and currNodeId that were used
	 * for the caption counts.
	 */
	public void refreshPerformSummaryTab(IFormView view, Long preNode, Long currNodeId) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = getiActAddPageTabPluginProxy();
		pluginProxy.callReplaceIfPresent(proxy -> proxy.refreshPerformSummaryTab(view, preNode, currNodeId));
	}

	public void refreshPerfCalibrationTab(IFormView view, Long preNode, Long currNodeId) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = getiActAddPageTabPluginProxy();
		if(null == pluginProxy) {
			return;
		}
		pluginProxy.callReplaceIfPresent(proxy -> proxy.refreshPerfCalibrationTab(view, preNode, currNodeId));
	}

	public void refreshConfirmTab(IFormView view, Integer nodeIndex, String labId) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = getiActAddPageTabPluginProxy();
		if (null == pluginProxy) {
			return;
		}
		pluginProxy.callReplaceIfPresent(proxy -> proxy.refreshConfirmTab(view, nodeIndex, labId));
	}

	public void showOrRefreshRightList(IFormView view) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = getiActAddPageTabPluginProxy();
		if (null == pluginProxy) {
			return;
		}
		pluginProxy.callReplaceIfPresent(proxy -> proxy.showOrRefreshRightList(view));
	}

	/**
	 * 显示并刷新某个指定的节点的页签
	 */
	private void showTabAndRefresh(String labId, boolean isInit, Map<String, Integer> joinInCountMap) {
		// 记录当前选择的标签id
		this.getModel().setValue("selectlab", labId);
		// The lab is written both to the selectlab field and to the lastSelectRow cache. initData,
		// entryRowClick, tabSelected, closedCallBack and dealWithSetter read the cache to restore
		// the lab and to mark the selected card.
		this.getView().getPageCache().put("lastSelectRow", labId);
		Tab tab = this.getView().getControl("righttabap");
		// The lab's tab list decides which right-hand tabs exist for it; its first entry is the
		// default tab.
		List<String> tabs = getTabsByLabId(labId);
		// 1.设置页签的可见性
		for (Control control : tab.getItems()) {
			// Every tab item outside the lab's list is hidden, so tabs left over from the previous
			// lab never stay visible.
			if (tabs.contains(control.getKey())) {
				this.getView().setVisible(Boolean.TRUE, new String[]{control.getKey()});
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[]{control.getKey()});
			}
		}
		// 2.激活并选中页签
		if (!ObjectUtils.isEmpty(tabs)) {
			// isInit picks the lab's first tab. Otherwise the tab cached under tabkey is
			// re-activated; that tab must belong to this lab to be visible.
			String key = isInit ? tabs.get(0) : (String) getView().getPageCache().get("tabkey");

			// Only the add panel "-6" and the co-organizer lab refresh their header numbers here;
			// node labs get their captions from refreshTab.
			if (labId.equals("-6")) {
				// 刷新新增的页签
				refreshAddTab(joinInCountMap);
			} else if (ProcessManageApEnum.COOPERATOR.getLabId().equals(labId)) {
				refreshCooTab();
			}
			// Activation runs after the counts are refreshed, so the tab appears with up-to-date
			// captions.
			tab.activeTab(key);
		}
	}

	/**
	 * 显示TAB页面及指定页签赋值
	 */
	private void refreshTab(ProcessManageApBo processManageApBo, Map<String, Integer> joinInCountMap) {
		// "-1" is tested in a separate if and matches none of the else-if branches below, so for
		// the completed panel only the list refresh runs before the cards are rebuilt.
		if ("-1".equals(processManageApBo.getLabId())) {
			// 已完成
			showOrRefreshRightList(processManageApBo, 0);
		}
		// Fixed panels "-6", "-5", "-3" and "-7" always open their list with node index 0; only
		// node labs pass a real sequence number.
		if ("-6".equals(processManageApBo.getLabId())) {
			// 将新增tab下的信息赋值
			refreshAddTab(joinInCountMap);
			showOrRefreshRightList(processManageApBo, 0);
		} else if ("-5".equals(processManageApBo.getLabId())) {
			showOrRefreshRightList(processManageApBo, 0);
		} else if ("-3".equals(processManageApBo.getLabId())) {
			showOrRefreshRightList(processManageApBo, 0);
		} else if (String.valueOf(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()).equals(processManageApBo.getLabId())) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
			Integer nodeIndex = (Integer) entryEntity.stream()
					.filter(row -> row.getDynamicObject("activity").getString("id").equals(processManageApBo.getLabId()))
					.map(row -> row.getInt("seq")).findFirst().orElse(0);
			refreshTargetFormulateTab(nodeIndex, processManageApBo.getLabId());
			showOrRefreshRightList(processManageApBo, nodeIndex);
		} else if (String.valueOf(NodeTabMapEnum.EVAL_PROCESS.getNodeId()).equals(processManageApBo.getLabId())) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
			Integer nodeIndex = (Integer) entryEntity.stream()
					.filter(row -> row.getDynamicObject("activity").getString("id").equals(processManageApBo.getLabId()))
					.map(row -> row.getInt("seq")).findFirst().orElse(0);
			refreshTobeEvaluatedTab(nodeIndex, processManageApBo.getLabId());
			showOrRefreshRightList(processManageApBo, nodeIndex);
		} else if (String.valueOf(NodeTabMapEnum.PERF_CALIBRATION.getNodeId()).equals(processManageApBo.getLabId())) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
			Integer nodeIndex = (Integer) entryEntity.stream()
					.filter(row -> row.getDynamicObject("activity").getString("id").equals(processManageApBo.getLabId()))
					.map(row -> row.getInt("seq")).findFirst().orElse(0);
			// preNode is the node id of the time-plan row whose seq is nodeIndex−1. For example,
			// nodeIndex 3 gives the node on seq 2. It stays 0 when the node is first or missing.
			Long preNode = 0L;
			if (nodeIndex > 1) {
				Iterator iterator = entryEntity.iterator();
				while (iterator.hasNext()) {
					DynamicObject dynamicObject = (DynamicObject) iterator.next();
					// 此处默认-获取上一个节点
					if (dynamicObject.getInt("seq") == nodeIndex - 1) {
						preNode = dynamicObject.getLong("activity.id");
						break;
					}
				}
			}
			// The calibration counts are taken between the previous node and the calibration node,
			// so the captions depend on which node feeds calibration.
			refreshPerfCalibrationTab(preNode, NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
			showOrRefreshRightList(processManageApBo, nodeIndex);
		} else if (String.valueOf(NodeTabMapEnum.PERF_INTERVIEW.getNodeId()).equals(processManageApBo.getLabId())) {
			// 绩效面谈节点无需刷新页签
		} else if (String.valueOf(NodeTabMapEnum.RESULT_CONFIRM.getNodeId()).equals(processManageApBo.getLabId())) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
			Integer nodeIndex = (Integer) entryEntity.stream()
					.filter(row -> row.getDynamicObject("activity").getString("id").equals(processManageApBo.getLabId()))
					.map(row -> row.getInt("seq")).findFirst().orElse(0);

			refreshConfirmTab(nodeIndex, processManageApBo.getLabId());
			showOrRefreshRightList(processManageApBo, nodeIndex);
		} else if (String.valueOf(NodeTabMapEnum.PERF_SUM.getNodeId()).equals(processManageApBo.getLabId())) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
			Integer nodeIndex = (Integer) entryEntity.stream()
					.filter(row -> row.getDynamicObject("activity").getString("id").equals(processManageApBo.getLabId()))
					.map(row -> row.getInt("seq")).findFirst().orElse(0);
			Long preNode = 0L;
			if (nodeIndex > 1) {
				Iterator iterator = entryEntity.iterator();
				while (iterator.hasNext()) {
					DynamicObject dynamicObject = (DynamicObject) iterator.next();
					// 此处默认-获取上一个节点
					if (dynamicObject.getInt("seq") == nodeIndex - 1) {
						preNode = dynamicObject.getLong("activity.id");
						break;
					}
				}
			}
			// The summary counts use the previous node worked out above and the fixed current-node
			// id shown.
			refreshPerformSummaryTab(preNode, 5L);
			showOrRefreshRightList(processManageApBo, nodeIndex);
		} else if ("-7".equals(processManageApBo.getLabId())) {
			// 将协办人tab下的信息赋值
			refreshCooTab();
			showOrRefreshRightList(processManageApBo, 0);
		}

		// The cards are rebuilt after every tab refresh, so their badges match the counts just
		// shown on the tabs.
		addNodeCard(joinInCountMap);
	}

	/**
	 * 刷新过程标头新增界面
	 */
	private void refreshAddTab(Map<String, Integer> joinInCountMap) {
		// 新增卡片上的数量
		Label addCountLab = this.getControl("addcount");
		// The add card and its hover copy both show the total "all" from the count map.
		Label addCountHoverLab = this.getControl("addcounthover");
		//已参与部分数量
		int all = joinInCountMap.get("all");
		addCountLab.setText(String.valueOf(all));
		addCountHoverLab.setText(String.valueOf(all));
		//已退出
		TabPage planpartAp = this.getControl("planpartap");
		// The exited tab caption shows the "exited" count, formatted into the localized caption.
		planpartAp.setText(new LocaleString(ResManager.loadKDString("已退出（%s）", "ProcessExecuteEditPlugin_1", "opmc-epa-formplugin"
				, joinInCountMap.get("exited"))));
		//已参与考核
		int joined = all;
		// The joined tab caption on the add panel uses the same total "all", so it equals the add
		// card number.
		TabPage joinedAp = this.getControl("joinedap");
		joinedAp.setText(new LocaleString(ResManager.loadKDString("已参与考核（%s）",
				"ProcessExecuteEditPlugin_2", "opmc-epa-formplugin", joined)));
		// Hands over to the public overload last, so extensions see the captions already set.
		refreshAddTab(getView(), joinInCountMap);
	}

	private void refreshCooTab() {
		// The co-organizer number is queried fresh from the service, unlike drawPanel, which
		// writes "coorCount" from the shared count map onto the same labels.
		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = new ProcessExecuteApplicationService();
		// 获取协办人数量
		int count = PROCESS_EXECUTE_APPLICATION_SERVICE.countCoorganizerByActivityId(activityId);
		Label cooCountLab = this.getControl("coocount");
		Label cooCountHoverLab = this.getControl("coocounthover");
		cooCountLab.setText(String.valueOf(count));
		cooCountHoverLab.setText(String.valueOf(count));
		TabPage coorganizerAp = this.getControl("coorganizerap");
		coorganizerAp.setText(new LocaleString(ResManager.loadKDString("协办人",
				"ProcessExecuteEditPlugin_32", "opmc-epa-formplugin")));
	}

	/**
	 * 刷新成员评估节点的页签
	 */
	private void refreshTobeEvaluatedTab(Integer nodeIndex, String labId) {
		// Looks up counts for this node using nodeIndex and the lab id parsed as a node id; labId
		// must be numeric.
		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = new ProcessExecuteApplicationService();
		// The result map is keyed by AssessNodeStatusEnum label names, and each of the three
		// counts read below must be present to unbox.
		Map<String, Integer> map = PROCESS_EXECUTE_APPLICATION_SERVICE.queryNodeCountByActId(activityId, nodeIndex, Long.parseLong(labId));
		// 待评估
		int tobeevaluatedCount = map.get(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName());
		// 评估中
		int evaluatingCount = map.get(AssessNodeStatusEnum.EVALUATING.getLabelName());
		//已完成
		int completedCount = map.get(AssessNodeStatusEnum.EVALUATED.getLabelName());

		// 刷新待评估 评估中 评估完成的页签上的数量
		TabPage evaluatedAp = this.getControl("evaluatedap");
		TabPage tobeEvaluatedAp = this.getControl("tobeevaluatedap");
		TabPage evaluatingAp = this.getControl("evaluatingap");

		tobeEvaluatedAp.setText(new LocaleString(ResManager.loadKDString("待评估（%s）",
				"ProcessExecuteEditPlugin_7", "opmc-epa-formplugin", tobeevaluatedCount)));
		evaluatingAp.setText(new LocaleString(ResManager.loadKDString("评估中（%s）",
				"ProcessExecuteEditPlugin_8", "opmc-epa-formplugin", evaluatingCount)));
		evaluatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）",
				"ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", completedCount)));
		evaluatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）",
				"ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", completedCount)));
		refreshTobeEvaluatedTab(getView(), nodeIndex, labId);
	}

	/**
	 * 刷新绩效校准节点的页签
	 * @param preNode 上一个节点id
	 * @param currNodeId 当前节点id
	 */
	private void refreshPerfCalibrationTab(Long preNode, Long currNodeId) {
		// The service returns notcompletedCount and completedCount for objects between preNode and
		// currNodeId; both are unboxed.
		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		// A new service instance is created for each call; it holds no state between refreshes.
		Map<String, Integer> result = new ProcessExecuteApplicationService().queryPerfCalibrationCountByActId(activityId, preNode, currNodeId);
		// 校准中
		int perfCalibratingCount = result.get("notcompletedCount");
		// 已完成
		int perfCalibratedCount = result.get("completedCount");

		// 刷新页签上的数量
		TabPage perfCalibratingAp = this.getControl("perfcalibrating");
		TabPage perfCalibratedAp = this.getControl("perfcalibrated");
		perfCalibratingAp.setText(new LocaleString(ResManager.loadKDString("校准中（%s）",
				"ProcessExecuteEditPlugin_27", "opmc-epa-formplugin", perfCalibratingCount)));
		perfCalibratedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）",
				"ProcessExecuteEditPlugin_28", "opmc-epa-formplugin", perfCalibratedCount)));
		refreshPerfCalibrationTab(getView(), preNode, currNodeId);
	}

	/**
	 * 刷新绩效汇总节点的页签
	 * @param preNode 上一个节点id
	 * @param currNodeId 当前节点id
	 */
	private void refreshPerformSummaryTab(Long preNode, Long currNodeId) {
		// Same count contract as calibration: notcompletedCount becomes the pending caption and
		// completedCount the done caption.
		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = new ProcessExecuteApplicationService();
		// Passing preNode 0 queries with no previous node, which happens when summary is the first
		// node.
		Map<String, Integer> result = PROCESS_EXECUTE_APPLICATION_SERVICE.queryPerformSummaryCountByActId(activityId, preNode, currNodeId);
		// 待汇总
		int toBePerformSummaryCount = result.get("notcompletedCount");
		// 已完成
		int performSummaryedCount = result.get("completedCount");

		// 刷新页签上的数量
		TabPage toperformsumAp = this.getControl("toperformsum");
		TabPage performsumedAp = this.getControl("performsumed");
		toperformsumAp.setText(new LocaleString(ResManager.loadKDString("待汇总（%s）",
				"ProcessExecuteEditPlugin_9", "opmc-epa-formplugin", toBePerformSummaryCount)));
		performsumedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）",
				"ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", performSummaryedCount)));
		refreshPerformSummaryTab(getView(), preNode, currNodeId);
	}

	private void refreshTargetFormulateTab(Integer nodeIndex, String labId) {
		// 显示目标制定相关页签
		getView().setVisible(Boolean.TRUE, new String[]{"formulatingap", "formulatedap", "tobeformulatedap"});
		// The three target-setting tabs are forced visible before their captions are set, whatever
		// showTabAndRefresh decided for the lab.
		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = new ProcessExecuteApplicationService();
		// The node query supplies only the in-progress and finished counts for target setting.
		Map<String, Integer> map = PROCESS_EXECUTE_APPLICATION_SERVICE.queryNodeCountByActId(activityId, nodeIndex, Long.parseLong(labId));
		// 待制定
		Map<String, Integer> joinInCountMap = PROCESS_EXECUTE_APPLICATION_SERVICE.queryJoinInCountByActId(activityId);
		// The to-be-formulated number is the activity-wide "joined" count, not a per-node status
		// count.
		int tobeFormulatedCount = joinInCountMap.get("joined");

		// 制定中
		int formulatingCount = map.get(AssessNodeStatusEnum.TARGET_FORMULATING.getLabelName());
		// 已完成
		int formulatedCount = map.get(AssessNodeStatusEnum.TARGET_FORMULATED.getLabelName());
		// 刷新待制定 制定中 已完成的页签上的数量
		TabPage tobeFormulatedAp = this.getControl("tobeformulatedap");
		TabPage formulatingAp = this.getControl("formulatingap");
		TabPage formulatedAp = this.getControl("formulatedap");
		tobeFormulatedAp.setText(new LocaleString(ResManager.loadKDString("待制定（%s）",
				"ProcessExecuteEditPlugin_11", "opmc-epa-formplugin", tobeFormulatedCount)));
		formulatingAp.setText(new LocaleString(ResManager.loadKDString("制定中（%s）",
				"ProcessExecuteEditPlugin_30", "opmc-epa-formplugin", formulatingCount)));
		formulatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）",
				"ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", formulatedCount)));
		refreshTargetFormulateTab(getView(), nodeIndex, labId);
	}

	private void refreshConfirmTab(Integer nodeIndex, String labId) {
		// 显示结果确认相关页签
		getView().setVisible(Boolean.TRUE, new String[]{"tobeconfirmedap", "confirmingap", "confirmedap"});
		// The result-confirmation tabs are forced visible in the same way before the counts are
		// read.
		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = new ProcessExecuteApplicationService();
		// Six status counts are read by enum label name. Each must be present in the returned map.
		Map<String, Integer> map = PROCESS_EXECUTE_APPLICATION_SERVICE.queryNodeCountByActId(activityId, nodeIndex, Long.parseLong(labId));
		// 待确认
		int tobeConfirmedCount = map.get(AssessNodeStatusEnum.TO_BE_CONFIRMED.getLabelName());
		// 确认中
		int confirmingCount = map.get(AssessNodeStatusEnum.CONFIRMING.getLabelName());
		// 待申诉
		int tobeAppealCount = map.get(AssessNodeStatusEnum.TO_BE_APPEAL.getLabelName());
		// 申诉中
		int appealingCount = map.get(AssessNodeStatusEnum.APPEALING.getLabelName());
		// 终止
		int terminateCount = map.get(AssessNodeStatusEnum.TERMINATE.getLabelName());
		// 已完成
		int confirmedCount = map.get(AssessNodeStatusEnum.CONFIRMED.getLabelName());

		// 刷新待确认 确认中 已完成的页签上的数量
		TabPage toConfirmedAp = this.getControl("tobeconfirmedap");
		TabPage confirmingAp = this.getControl("confirmingap");
		TabPage confirmedAp = this.getControl("confirmedap");
		// The to-be-confirmed caption shows that single status alone.
		toConfirmedAp.setText(new LocaleString(ResManager.loadKDString("待确认（%s）",
				"ProcessExecuteEditPlugin_12", "opmc-epa-formplugin", tobeConfirmedCount)));
		// The confirming caption folds four statuses into one number. For example, confirming 2,
		// to-be-appealed 1, appealing 0 and terminated 1 shows "(4)".
		confirmingAp.setText(new LocaleString(ResManager.loadKDString("确认中（%s）",
				"ProcessExecuteEditPlugin_13", "opmc-epa-formplugin", confirmingCount + tobeAppealCount + appealingCount + terminateCount)));
		confirmedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）",
				"ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", confirmedCount)));
		// Extensions receive the same node index and lab id after the captions are set.
		refreshConfirmTab(getView(), nodeIndex, labId);

	}

	/**
	 * Shows the list for a tab inside that tab's container, or refreshes it when it already
	 * exists.
	 */
	private void showOrRefreshRightList(ProcessManageApBo processManageApBo, Integer nodeIndex) {
		// The tab name maps to the page id of the list opened for that tab earlier in this page's
		// life.
		String rightListViewPageId = (String) getView().getPageCache().get(processManageApBo.getTabName());
		IFormView rightListView = getView().getView(rightListViewPageId);
		// If that list view is still alive, only its refresh operation runs, sent to the client
		// with sendFormAction; no new list is created.
		if (rightListView != null) {
			rightListView.invokeOperation("refresh");
			getView().sendFormAction(rightListView);
			return;
		}
		// bos_list is the default list form. Four descriptor form ids are swapped for dedicated
		// list templates, which keeps the bill form id below.
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		// 若进入已评估 应该是先进入 评估中列表 而非关注对象列表；
		if (HRStringUtils.equals(processManageApBo.getFormId(), ProcessManageApEnum.EVALUATING.getFormId())) {
			// The evaluating descriptor opens the evaluating list template rather than the generic
			// list.
			parameter.setFormId("epa_evallisttemplate");
		}
		if (ProcessManageApEnum.TO_BE_EVALUATED.getFormId().equals(processManageApBo.getFormId())) {
			parameter.setFormId("epa_tobeevaltemplate");
		}
		if (ProcessManageApEnum.TO_BE_FORMULATED.getFormId().equals(processManageApBo.getFormId())) {
			parameter.setFormId("epa_tobeformaletemplate");
		}
		if (ProcessManageApEnum.TARGET_FORMULATING.getFormId().equals(processManageApBo.getFormId())) {
			parameter.setFormId("epa_formalingtemplate");
		}
		// The descriptor's form id is always the bill the list shows, whichever list template is
		// used.
		parameter.setBillFormId(processManageApBo.getFormId());
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		// The list is embedded in the container named after the tab, which is also the cache key
		// used above.
		parameter.getOpenStyle().setTargetKey(processManageApBo.getTabName());
		// 设置参数值 --> 考核活动id、评估范围id
		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		// The activity id, node index and bill form id are passed for the list to filter and label
		// with.
		parameter.setCustomParam("activity", activityId);
		parameter.setCustomParam("nodeindex", nodeIndex);
		parameter.setCustomParam("billFormId", processManageApBo.getFormId());

		// 用于过滤评估组
		Long scopeId = this.getModel().getDataEntity().getLong("executescheme.assessscope.id");
		// The assessment scope of the execution scheme goes to the list as objectscope.
		parameter.setCustomParam("objectscope", scopeId);
		String status = this.getModel().getDataEntity().getString("activitystatus");
		parameter.setCustomParam("activitystatus", status);
		String caption = ResManager.loadKDString("评估对象管理", "ProcessExecuteEditPlugin_29", "opmc-epa-formplugin");
		//将已参与考核的列表页对象存入到缓存中
		if ("epa_actevalobjjoined".equals(processManageApBo.getFormId())) {
			// The joined-objects list page id is cached under its form id. afterF7Select and
			// setResponsePerson use it to find the selected rows, so those F7 actions need this
			// list to have been opened.
			getPageCache().put("epa_actevalobjjoined", parameter.getPageId());
			parameter.setCaption(caption);
		}
		if ("epa_actevalobjexited".equals(processManageApBo.getFormId())) {
			parameter.setCaption(caption);
		}
		// prenode is worked out with the same seq−1 rule as refreshTab and defaults to 0 for the
		// first node or a node index of 0.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
		// The 0 default is set first and replaced only when a row with seq nodeIndex−1 is found.
		parameter.setCustomParam("prenode", 0L);
		// Only node indexes above 1 can have a predecessor row.
		if (nodeIndex > 1) {
			Iterator iterator = entryEntity.iterator();
			while (iterator.hasNext()) {
				DynamicObject dynamicObject = (DynamicObject) iterator.next();
				//此处默认-获取上一个节点
				if (dynamicObject.getInt("seq") == nodeIndex - 1) {
					parameter.setCustomParam("prenode", dynamicObject.getLong("activity.id"));
					break;
				}
			}
		}
		// Extensions are notified before the new list is shown.
		showOrRefreshRightList(getView());
		getView().showForm(parameter);
		getView().setVisible(Boolean.TRUE, new String[]{"righttabap"});
		// The new page id is cached under the tab name, so the next call for this tab takes the
		// refresh-only path.
		getView().getPageCache().put(processManageApBo.getTabName(), parameter.getPageId());
	}

	/**
	 * 动态添加节点卡片
	 *
	 * @param joinInCountMap
	 */
	private void addNodeCard(Map<String, Integer> joinInCountMap) {

		// The cast to AbstractFormDataModel is needed for beginInit, endInit and batch row
		// creation.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// 批量构建序列
		model.beginInit();
		// The setter collects every card row first, so the entry is replaced in one batch.
		TableValueSetter setter = new TableValueSetter();
		dealWithSetter(setter, joinInCountMap);
		// Existing cards are deleted and recreated between beginInit and endInit, so the whole
		// rebuild happens as one initialization.
		model.deleteEntryData("activityentry");
		model.batchCreateNewEntryRow("activityentry", setter);
		// updateView sends the rebuilt entry to the client; without it the front end would keep
		// the old cards.
		model.endInit();
		// 加载到前端
		this.getView().updateView("activityentry");
	}

	/**
	 * 处理setter中的数据
	 *
	 * @param setter
	 * @param joinInCountMap
	 */
	private void dealWithSetter(TableValueSetter setter, Map<String, Integer> joinInCountMap) {
		// seq numbers the cards from 1 in time-plan order. After the loop it holds the node count
		// plus one, which drawPanel uses.
		int seq = 1;
		// The fields are added in the same order as the addRow arguments below; changing one order
		// without the other would put values in the wrong columns.
		setter.addField("activitynode");
		setter.addField("nodename");
		setter.addField("nodeseq");
		setter.addField("nodeseqselected");
		setter.addField("nodecount");
		setter.addField("istop");
		setter.addField("isselected");
		// Cards follow the time-plan entry one for one, so card position and plan position match.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
		// 1.批量查询节点信息
		List<Long> nodeIds = new ArrayList<>(10);
		// nodeIds holds the plan's node ids and nodeIndexes holds 1..n in the same order, for one
		// batch count query instead of one query per node.
		List<Long> nodeIndexes = new ArrayList<>(10);
		Map<String, Object> nodeIndexMap = new HashMap<>();
		Long index = 1L;
		for (DynamicObject obj : entryEntity) {
			// Each node id starts at 0 in nodeIndexMap. Only nodes 1, 4 and the
			// result-confirmation node get real totals below; the rest keep 0.
			nodeIndexMap.put(obj.getDynamicObject("activity").getString("id"), 0);
			nodeIds.add(obj.getDynamicObject("activity").getLong("id"));
			nodeIndexes.add(index);
			index++;
		}
		// 执行批量查询
		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
		// The batch result is keyed by node id; a node with no data has no entry.
		Map<Long, Map<String, Integer>> allNodeCountMap = actEvalObjManageDomainService.batchQueryNodeCountByActId(activityId, nodeIndexes, nodeIds);
		// 目标制定节点：待制定与制定中数量之和
		Map<String, Integer> formulatingMap = allNodeCountMap.get(1L);
		// The target-setting total adds the activity-wide "joined" count to the in-progress count.
		// For example, joined 10 and formulating 3 gives 13.
		int tobeFormulatedCount = joinInCountMap.get("joined");
		int formulatingCount = 0;
		if (formulatingMap != null) {
			formulatingCount = formulatingMap.get(AssessNodeStatusEnum.TARGET_FORMULATING.getLabelName()) == null ? 0 : formulatingMap.get(AssessNodeStatusEnum.TARGET_FORMULATING.getLabelName());
		}
		// Stored under node id "1" so the card loop can look it up by id.
		nodeIndexMap.put("1", tobeFormulatedCount + formulatingCount);
		// 4.成员评估
		Map<String, Integer> nodeCountMap = allNodeCountMap.get(4L);
		// 待评估
		int tobeEvaluatedCount = 0;
		// 评估中
		int evaluatingCount = 0;
		// Member evaluation (node 4) shows pending plus in-progress; missing statuses count as 0.
		if (nodeCountMap != null) {
			tobeEvaluatedCount = nodeCountMap.get(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName()) == null ? 0 : nodeCountMap.get(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName());
			evaluatingCount = nodeCountMap.get(AssessNodeStatusEnum.EVALUATING.getLabelName()) == null ? 0 : nodeCountMap.get(AssessNodeStatusEnum.EVALUATING.getLabelName());
		}
		//评估中的数量
		nodeIndexMap.put("4", tobeEvaluatedCount + evaluatingCount);
		//考核结果确认
		for (int nodexIndex = 1; nodexIndex < entryEntity.size() + 1; nodexIndex++) {
			// Scans the plan for the result-confirmation node. Its total is to-be-confirmed,
			// confirming, to-be-appealed, appealing and terminated, and all five must be present
			// to unbox.
			DynamicObject nodeDyn = entryEntity.get(nodexIndex - 1);
			Long nodeId = nodeDyn.getDynamicObject("activity").getLong("id");
			// The node id is compared to the enum value with equals, so the match depends on both
			// being the same boxed type.
			if (PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(nodeId)) {
				Map<String, Integer> tabCountMap = allNodeCountMap.get(nodeId);
				// 待确认
				int tobeConfirmedCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_CONFIRMED.getLabelName());
				// 确认中
				int confirmingCount = tabCountMap.get(AssessNodeStatusEnum.CONFIRMING.getLabelName());
				// 待申诉
				int tobeAppealCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_APPEAL.getLabelName());
				// 终止
				int terminateCount = tabCountMap.get(AssessNodeStatusEnum.TERMINATE.getLabelName());
				// 申诉中
				int appealingCount = tabCountMap.get(AssessNodeStatusEnum.APPEALING.getLabelName());
				// Stored under that node's id string for the per-card lookup below.
				nodeIndexMap.put(nodeId.toString(),tobeConfirmedCount + confirmingCount + tobeAppealCount + appealingCount + terminateCount);
			}
		}

		// 判断当前缓存的位置并进行设置
		String lastSelectRowStr = (String) this.getView().getPageCache().get("lastSelectRow");
		// The activity is reloaded to read its workflow, whose entries give the display names of
		// the cards.
		AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
		DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne((Long) this.getModel().getDataEntity().getPkValue());
		// This requires the activity to reference a workflow; its id loads the entries used for
		// card names.
		long perfWorkFlowId = activityDynObj.getLong("perfworkflow.id");
		PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
		DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
		DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
		// Only entries marked isshow give a name; a later duplicate node overrides an earlier one,
		// and a node without a shown entry gets a null card name.
		Map<Long, String> nodeNameMap = workEntryEntity.stream().filter(data -> data.getBoolean("isshow")).collect(Collectors.toMap(data -> data.getDynamicObject("node").getLong("id"), data -> data.getString("customname"), (key1, key2) -> key2));
		// 设置数据
		for (DynamicObject obj : entryEntity) {
			// The default card count is the count map value for the card's sequence number, so the
			// map must hold every seq from 1 to n.
			int count = joinInCountMap.get(String.valueOf(seq));
			long id = obj.getDynamicObject("activity").getLong("id");
			// For these three node ids the count is replaced by the totals computed above.
			if (id == PassNodeConstants.SET_INDICATOR || id == PassNodeConstants.EVALUATE_PERF || id == PassNodeConstants.CONFIRM_PERFRESULT) {
				count = (Integer) nodeIndexMap.get(String.valueOf(id));
			}
			// A summary node in first place has no predecessor, so "joined" is added to its own
			// count instead of querying a range.
			if (seq == 1 && id == PassNodeConstants.SUMMARY_PERFORMANCE) {
				count = joinInCountMap.get("joined") + count;
			} else if (id == PassNodeConstants.SUMMARY_PERFORMANCE) {
				Map<String, Integer> perfSummaryMap;
				// seq is 1-based, so entry index seq−2 is the previous row. For example, seq 3
				// uses row 1, the second plan row, as preNode. The pending count of the range
				// replaces the card count.
				if (seq - 2 >= 0) {
					perfSummaryMap = actEvalObjManageDomainService.queryPerformSummaryLabCount(activityId, ((DynamicObject) entryEntity.get(seq - 2)).getLong("activity.id"), id);
					count = perfSummaryMap.get("notcompletedCount");
				}
				// Negative counts from the range queries are clamped to 0 before display.
				if (count < 0) {
					count = 0;
				}
			} else if (id == PassNodeConstants.CARLIBRATE_PERFORMANCE) { // 3.绩效校准
				// Calibration is only recounted when the previous row is the summary node or the
				// evaluation node. Otherwise it keeps its count from the sequence number.
				Map<String, Integer> result;
				if (seq - 2 >= 0 && ((DynamicObject) entryEntity.get(seq - 2)).get("activity.id").equals(PassNodeConstants.SUMMARY_PERFORMANCE)) {
					result = new ProcessExecuteApplicationService().queryPerfCalibrationCountByActId(activityId, PassNodeConstants.SUMMARY_PERFORMANCE, NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
					count = result.get("notcompletedCount");
				} else if (seq - 2 >= 0 && ((DynamicObject) entryEntity.get(seq - 2)).get("activity.id").equals(PassNodeConstants.EVALUATE_PERF)) {
					result = new ProcessExecuteApplicationService().queryPerfCalibrationCountByActId(activityId, PassNodeConstants.EVALUATE_PERF, NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
					count = result.get("notcompletedCount");
				}

				if (count < 0) {
					count = 0;
				}
			} else if (id == PassNodeConstants.CONFIRM_PERFRESULT) { // 4.绩效结果确认
				// Result confirmation is recounted by seq, and the to-be-confirmed plus confirming
				// total replaces the count set earlier. Both keys must be present.
				Map<String, Integer> result = new ActEvalObjManageDomainService().queryNodeCountByActId(activityId, seq, PassNodeConstants.CONFIRM_PERFRESULT);
				// 待确认和 确认中数量之和
				count = result.get("tobeconfirmed") + result.get("confirming");
				if (count < 0) {
					count = 0;
				}
			}
			// A card is marked selected when its node id equals the cached lab; fixed panel ids
			// never match a node.
			boolean isSelected = StringUtils.equals(String.valueOf(id), lastSelectRowStr);
			// The values follow the field order declared above, and istop is true only for the
			// first card.
			setter.addRow(id, nodeNameMap.get(id), seq, seq, count, seq == 1, isSelected);
			seq++;
		}
		// Once the cards are built, the header panels and count visibility are brought up to date
		// in the same pass.
		drawPanel(seq, joinInCountMap);
		// 是否显示活动中的对象统计
		setActivityCountShow();
	}

	/**
	 * Shows or hides the header count panels and each card's count block from one config value.
	 * Only the exact value "0" hides them; null or any other value shows them.
	 */
	private void setActivityCountShow() {
		PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
		String isShowActCount = perfParamConfAppService.getPerfCustomerParamConfig(EPA_ISSHOWACTIVITY_COUNT);
		// Read once per call and used for both the panels and every card row, so the two always
		// agree.
		if ("0".equals(isShowActCount)) {
			this.getView().setVisible(Boolean.FALSE, new String[]{COUNTPANEL, COUNTACTIVEPANEL, FINISHPANEL, FINISHACTIVEPANEL});
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[]{COUNTPANEL, COUNTACTIVEPANEL, FINISHPANEL, FINISHACTIVEPANEL});
		}
		// 设置节点卡片上统计数量的可见性
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("activityentry");
		// Card children are hidden per row index, because a card entry repeats its child controls
		// for each row.
		CardEntry cardEntry = this.getView().getControl("activityentry");
		for (int i = 0; i < entryEntity.size(); i++) {
			if ("0".equals(isShowActCount)) {
				cardEntry.setChildVisible(false, i, new String[]{COUNTCARD});
			} else {
				cardEntry.setChildVisible(true, i, new String[]{COUNTCARD});
			}

		}
	}

	/**
	 * seq arrives as one past the last node, so with four nodes the completed panel is labelled 5
	 * and comes after the node cards in the sequence.
	 */
	private void drawPanel(int seq, Map<String, Integer> map) {
		Label finishLab = this.getControl("finishseq");
		Label finishHoverLab = this.getControl("finishseqhover");
		finishLab.setText(String.valueOf(seq));
		finishHoverLab.setText(String.valueOf(seq));
		//已完成
		int completed = map.get("completed");
		// The completed number comes from "completed" in the shared count map and is written to
		// the panel and its hover copy.
		Label finishCountLab = this.getControl("finishcount");
		Label finishCountHoverLab = this.getControl("finishcounthover");
		finishCountLab.setText(String.valueOf(completed));
		finishCountHoverLab.setText(String.valueOf(completed));
		//已参与考核
		int participated = map.get("all");
		// "all" fills the participated label and its hover copy.
		Label partLab = this.getControl("joinflexparticipated");
		Label partHoverLab = this.getControl("participatedhover");
		partLab.setText(String.valueOf(participated));
		partHoverLab.setText(String.valueOf(participated));

		// The add card shows the same "all" total as participated, matching refreshAddTab.
		Label addCountLab = this.getControl("addcount");
		Label addCountHoverLab = this.getControl("addcounthover");
		addCountLab.setText(String.valueOf(participated));
		addCountHoverLab.setText(String.valueOf(participated));
		// 协办人
		int count = map.get("coorCount");
		// The co-organizer labels take "coorCount" from the map here; refreshCooTab writes a
		// freshly queried number to the same labels.
		Label cooCountLab = this.getControl("coocount");
		Label cooCountHoverLab = this.getControl("coocounthover");
		cooCountLab.setText(String.valueOf(count));
		cooCountHoverLab.setText(String.valueOf(count));
	}

	/**
	 * 初始化考核活动信息提示
	 */
	private void initTips() {
		// Builds the "more info" tip from text the service produces for the vectorap region.
		// Nothing is shown when that text is blank.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = new ProcessExecuteApplicationService();
		// The service output is line-based, and the trimming below relies on each removable label
		// ending in a newline.
		String tipContent = PROCESS_EXECUTE_APPLICATION_SERVICE.getTips("vectorap", dataEntity);
		if (StringUtils.isNotBlank(tipContent)) {
			String no = ResManager.loadKDString("否", "ProcessExecuteEditPlugin_14", "opmc-epa-formplugin");
			String yes = ResManager.loadKDString("是", "ProcessExecuteEditPlugin_15", "opmc-epa-formplugin");
			String title = ResManager.loadKDString("考核活动信息", "ProcessExecuteEditPlugin_16", "opmc-epa-formplugin");
			// Boolean words in the raw text are replaced with the localized no/yes.
			tipContent = tipContent.replace("false", no);
			tipContent = tipContent.replace("true", yes);
			// When the scheme's sum type equals the localized summary label, two lines are
			// removed. The code expects both labels to be present whenever this branch runs.
			if (ResManager.loadKDString("汇总", "ProcessExecuteEditPlugin_26", "opmc-epa-formplugin").equals(
					dataEntity.getString("executescheme.assesssumtype"))) {
				// 去掉评估表单这一行
				int formFirstInd = tipContent.indexOf(ResManager.loadKDString("评估表单", "ProcessExecuteEditPlugin_27", "opmc-epa-formplugin"));
				// The cut runs from the label to its newline inclusive, so the whole line
				// disappears without leaving an empty line.
				int formLastInd = tipContent.indexOf(NULL_LINE_STR, formFirstInd);
				// replace removes every occurrence of the cut text, not only the first.
				tipContent = tipContent.replace(tipContent.substring(formFirstInd, formLastInd + 1), "");
				// 去掉得分计算方式这一行
				int wayFirstInd = tipContent.indexOf(ResManager.loadKDString("得分计算方式", "ProcessExecuteEditPlugin_28", "opmc-epa-formplugin"));
				int wayLastInd = tipContent.indexOf(NULL_LINE_STR, wayFirstInd);
				tipContent = tipContent.replace(tipContent.substring(wayFirstInd, wayLastInd + 1), "");
			}
			Map<String, Object> props = new HashMap<>(16);
			Tips tips = new Tips();
			tips.setPlace("right");
			tips.setType("text");
			tips.setShowIcon(false);
			tips.setTitle(new LocaleString(title));
			tips.setContent(new LocaleString(tipContent));
			props.put("tips", tips);
			// The tip is attached by updating the moreinfo control's metadata, so it appears
			// without a new control.
			this.getView().updateControlMetadata("moreinfo", props);
		}
	}

	/**
	 * F7选择后回调
	 * <p>
	 * 用于变更考核组及设置考核责任人
	 */
	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		// Both F7 fields act on rows selected in the joined-objects list cached by
		// showOrRefreshRightList.
		String fieldKey = ((Control) evt.getSource()).getKey();
		ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
		// 变更所选评估对象的考核组
		if ("objassessgroup".equals(fieldKey)) {
			// Only the group change is permission-checked here; the responsible-person branch is
			// not.
			boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
			if (!permission) {
				return;
			}
			// A cleared selection leaves the group null and changes nothing.
			DynamicObject group = this.getModel().getDataEntity().getDynamicObject("objassessgroup");
			if (group == null) {
				return;
			}

			// The child list must exist under the cached page id, because its selected rows give
			// the objects to update.
			String childPageId = (String) getPageCache().get("epa_actevalobjjoined");
			IListView childView = (IListView) this.getView().getView(childPageId);
			// 获取过程管理界面的选中行
			ListSelectedRowCollection selectedRows = childView.getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
			// The service receives the activity id, the new group id and the primary keys of the
			// selected rows.
			ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.updateAssessObjGroup(pkValue, group.getLong("id"), primaryKeyValues);
			childView.refresh();
			childView.showSuccessNotification(ResManager.loadKDString("变更考核组成功",
					"ProcessExecuteEditPlugin_20", "opmc-epa-formplugin"));
			// 以系统调用方式触发子页面的变更考核组操作
			OperateOption operateOption = OperateOption.create();
			// systeminvoke marks the changegroup operation as triggered by this page rather than
			// by a user on the list.
			operateOption.setVariableValue("systeminvoke","true");
			childView.invokeOperation("changegroup", operateOption);
			this.getView().sendFormAction(childView);
		} else if (HRStringUtils.equals("respersonf7", fieldKey)) {
			// The responsible persons are saved first, so the child operations run against updated
			// data.
			setResponsePerson();
			// 以系统调用方式触发子页面的设置责任人操作并刷新
			String childPageId = (String) getPageCache().get("epa_actevalobjjoined");
			// The child list is looked up again from the same cache key used inside
			// setResponsePerson.
			IListView childView = (IListView) this.getView().getView(childPageId);
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("systeminvoke","true");
			// The same system-invoke flag goes with setresperson, then the list is refreshed and
			// the queued actions are sent to the client.
			childView.invokeOperation("setresperson", operateOption);
			childView.invokeOperation("refresh");
			this.getView().sendFormAction(childView);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fileKey = e.getProperty().getName();
		// The check uses the field's property name, not the control key, to decide when to add the
		// filter.
		if (HRStringUtils.isNotEmpty(fileKey) && "respersonf7".equals(fileKey)) {
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(new QFilter(ISFORBIDDEN, "=", false));
		}
	}

	/**
	 * 显示指定标签下的页签并激活指定页签
	 *
	 * @param tabkey
	 */
	private void showTabAndRefresh(String tabkey, String labId, Map<String, Integer> joinInCountMap) {
		// A blank tab key exits before anything is recorded, so neither the lab nor the cache
		// changes.
		if (StringUtils.isBlank(tabkey)) {
			return;
		}
		// 记录当前选择的标签id
		this.getModel().setValue("selectlab", labId);
		// Records the lab the same way as the boolean overload, so later card clicks and rebinds
		// see it.
		this.getView().getPageCache().put("lastSelectRow", labId);
		Tab tab = this.getView().getControl("righttabap");
		List<String> tabs = getTabsByLabId(labId);
		// 1.设置页签的可见性
		for (Control control : tab.getItems()) {
			if (tabs.contains(control.getKey())) {
				this.getView().setVisible(Boolean.TRUE, new String[]{control.getKey()});
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[]{control.getKey()});
			}
		}
		// 2.激活并选中页签
		if (!ObjectUtils.isEmpty(tabs)) {
			// Only the add panel refreshes its header numbers here; unlike the other overload
			// there is no co-organizer refresh.
			if (labId.equals("-6")) {
				refreshAddTab(joinInCountMap);
			}
			// Activates the caller's tab key directly instead of the lab's first tab; it shows
			// only if it is in the lab's tab list.
			tab.activeTab(tabkey);
		}
	}

	/**
	 * 设置考核责任人
	 */
	private void setResponsePerson() {

		// The joined-objects list must have been opened for its page id to be cached; its selected
		// rows are the objects to update.
		String childPageId = (String) getPageCache().get("epa_actevalobjjoined");
		IListView childView = (IListView) this.getView().getView(childPageId);
		IFormView parentView = this.getView();
		// Primary keys are cast to Long, so the list's keys must be Long.
		ListSelectedRowCollection selectedRows = childView.getSelectedRows();
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		List<Long> idList = new ArrayList<>(10);
		for (Object primaryKeyValue : primaryKeyValues) {
			idList.add((Long) primaryKeyValue);
		}
		// 1.需要到对应的单据中进行更新
		DynamicObjectCollection personF7 = (DynamicObjectCollection) parentView.getModel().getValue("respersonf7");
		// respersonf7 holds a multi-select collection; each of its rows carries the chosen person
		// in fbasedataid.
		ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = new ActivityEvaluationObjectEntityService();
		// Only the fields needed for the update are loaded for the selected evaluation objects.
		DynamicObject[] evaluationObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActivityEvaluationObjectById(
				"id,perffile.id, resperson,assessstaus, nodeindex, assessnode, nodestatus",
				idList);
		Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
		AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
		// The activity is loaded to find its scheme, whose assessment objects also store
		// responsible persons.
		DynamicObject curActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(pkValue);

		AssessObjectEntityService ASSESS_OBJECT_ENTITY_SERVICE = new AssessObjectEntityService();
		// Scheme assessment objects are keyed by their perfile.id; if two share an id, the later
		// one wins.
		DynamicObject[] assessObjects = ASSESS_OBJECT_ENTITY_SERVICE.queryListBySchemeId("id,perfile.id,resperson", curActivity.getLong("scheme.id"));
		// Sized to the number of assessment objects, since one map entry is made per object.
		Map<Long, DynamicObject> assessObjMap = new HashMap<>(assessObjects.length);
		List<DynamicObject> assessObjsToSave = new ArrayList<>();
		for (DynamicObject obj : assessObjects) {
			assessObjMap.put(obj.getLong("perfile.id"), obj);
		}
		// 清空原考核责任人， 将所选考核主体设置到考核责任人中
		for (DynamicObject evaluationObject : evaluationObjects) {
			// Each selected evaluation object has its responsible persons replaced with the F7
			// selection.
			DynamicObjectCollection personColl = getResPersonColl(personF7, evaluationObject);
			evaluationObject.set("resperson", personColl);
			Long personId = evaluationObject.getLong("perffile.id");
			// The matching scheme assessment object is found through the evaluation object's
			// perffile.id and gets the same persons; objects with no match are skipped.
			DynamicObject assessObj = assessObjMap.get(personId);
			if (assessObj != null) {
				DynamicObjectCollection personCollOfAssessobj = getResPersonColl(personF7, assessObj);
				assessObj.set("resperson", personCollOfAssessobj);
				assessObjsToSave.add(assessObj);
			}
		}
		// Both saves share one required transaction. Any exception is logged, marked for
		// rollback and rethrown, so neither write is kept and no success message is shown.
		TXHandle required = TX.required();
		try {
			if (assessObjsToSave.size() > 0) {
				ASSESS_OBJECT_ENTITY_SERVICE.save(assessObjsToSave.toArray(new DynamicObject[0]));
			}
			ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evaluationObjects);
			parentView.showSuccessNotification(ResManager.loadKDString("设置考核责任人成功",
					"ProcessExecuteEditPlugin_21", "opmc-epa-formplugin"));
		} catch (Exception e) {
			// 提交过程中出现了异常
			LOG.error("resperson save fail:", e);
			// markRollback undoes both saves in the transaction; close in finally runs on success
			// and on failure.
			required.markRollback();
			throw new KDBizException(ResManager.loadKDString("设置考核责任人失败",
					"ProcessExecuteEditPlugin_34", "opmc-epa-formplugin"));
		} finally {
			//关闭事务
			required.close();
		}
	}

	/**
	 * Replaces the contents of the target's resperson collection in place and returns that same
	 * collection, so callers setting it back write the edited instance.
	 */
	private DynamicObjectCollection getResPersonColl(DynamicObjectCollection personF7, DynamicObject evaluationObject) {
		DynamicObjectCollection personColl = evaluationObject.getDynamicObjectCollection("resperson");
		// Clearing first means the result is exactly the F7 selection; an empty selection leaves
		// no responsible persons.
		personColl.clear();
		for (DynamicObject dynamicObject : personF7) {
			// A new row is created with the collection's own type, and only fbasedataid is copied
			// from the F7 row.
			DynamicObject newCurrency = new DynamicObject(personColl.getDynamicObjectType());
			newCurrency.set("fbasedataid", dynamicObject.get("fbasedataid"));

			personColl.add(newCurrency);
		}
		return personColl;
	}

	/**
	 * Restores the right-hand tab state after an embedded page closes, then reacts by callback id.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Tab tab = this.getView().getControl("righttabap");
		// The current tab is taken from the tab control, not from the cache, and then cached
		// again.
		String tabKey = tab.getCurrentTab();
		getView().getPageCache().put("tabkey", tabKey);
		ProcessManageApBo processManageApBo = reqProcessManageABoByTab(tabKey);
		// 头部选中了新增页签 且右侧点击的已参与考核时，右侧改成新增
		String curLabId = (String) getView().getPageCache().get("lastSelectRow");
		Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
		Map<String, Integer> joinInCountMap = assemblePageTabCount(activityId, entryEntity);
		// Applies the same add-panel override as tabSelected when lab "-6" is active and joinedap
		// is the current tab.
		if (HRStringUtils.equals("-6", curLabId) && HRStringUtils.equals(tabKey, "joinedap")) {
			ProcessManageApEnum addApEnum = ProcessManageApEnum.ADD;
			processManageApBo = new ProcessManageApBo(addApEnum.getTab(), addApEnum.getLabId(), addApEnum.getFormId());
		}
		// Closing the permission page only closes the drawer. Closing the activity page closes it
		// and refreshes the tabs. A flow revision refreshes the tabs but leaves the drawer open.
		switch (actionId) {

			// Permission changes do not affect counts, so no refresh is done here.
			case "epa_act_permissionsetting":
				closeCustomDraw();
				break;
			case "epa_evalactivity":
				//修改完活动后，关闭自定义区域
				closeCustomDraw();
				//刷新当前页签
				refreshTab(processManageApBo, joinInCountMap);
				break;
			case "flow_revise":
				// 存在标头上的高亮数量也变化的情况，
				// 所以需要刷新标头
				refreshTab(processManageApBo, joinInCountMap);
				break;
			default:
				break;
		}
	}

	/*关闭自定义区域*/
	private void closeCustomDraw() {
		// Sends show=false with a timestamp to close the drawer; the null check skips this when
		// the control cannot be found.
		CustomControl customcontrol = this.getView().getControl(CUSTOMCONTROLAP);
		if (customcontrol != null) {
			Map<String, Object> map = new HashMap<>();
			map.put("show", "false");
			map.put("date", new Date());
			customcontrol.setData(map);
		}

	}


	/*初始化编辑状态的基本信息*/
	private void initBaseInfo() {
		// Each section has an edit label and an info label, and both get the same text whichever
		// panel ends up visible.
		Label activityeditlabel = this.getView().getControl("activityeditlabel");
		Label activityinfolabel = this.getView().getControl("activityinfolabel");
		Label workfloweditlabel = this.getView().getControl("workfloweditlabel");
		Label workflowinfolabel = this.getView().getControl("workflowinfolabel");
		Label dynpermeditlabel = this.getView().getControl("dynpermeditlabel");
		Label dynperminfolabel = this.getView().getControl("dynperminfolabel");

		activityeditlabel.setText(this.getModel().getDataEntity().getString("name"));
		activityinfolabel.setText(this.getModel().getDataEntity().getString("name"));
		workfloweditlabel.setText(this.getModel().getDataEntity().getString("perfworkflow.name"));
		workflowinfolabel.setText(this.getModel().getDataEntity().getString("perfworkflow.name"));
		String permName = ResManager.loadKDString("权限方案", "ProcessExecuteEditPlugin_22", "opmc-epa-formplugin");
		dynpermeditlabel.setText(permName);
		dynperminfolabel.setText(permName);

		DynamicObject dataEntity = this.getModel().getDataEntity();
		String status = dataEntity.getString("activitystatus");
		//当状态为已完成时，不允许编辑，只允许查看
		if (ActivityStatusEnum.COMPLETED.getValue().equals(status)) {
			// A completed activity shows only the view panels for all three sections.
			this.getView().setVisible(Boolean.FALSE, new String[]{"floweditpanel", "permissioneditpanel", "activityeditpanel"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"flowinfopanel", "permissioninfopanel", "activityinfopanel"});
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[]{"floweditpanel", "permissioneditpanel", "activityeditpanel"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"flowinfopanel", "permissioninfopanel", "activityinfopanel"});
		}

		// The permission checks run after the status rule and can only turn edit panels into view
		// panels. For a completed activity they change nothing.
		long currUserId = RequestContext.get().getCurrUserId();
		/** 流程修订权限标识 */
		boolean hasWorkflowPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "41QGVNN=M9PQ");
		/** 动态权限修订权限标识 */
		boolean hasDynPermPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "41QGUMQT=JKC");

		// 无操作权限只给查看不给修订
		if (!hasWorkflowPermission) {
			// Without workflow-revision permission the flow section is view-only. The activity
			// section has no permission check here.
			this.getView().setVisible(Boolean.FALSE, new String[]{"floweditpanel"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"flowinfopanel"});
		}
		if (!hasDynPermPermission) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"permissioneditpanel"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"permissioninfopanel"});
		}
	}

	/**
	 * Shows the co-organizer panel unless the EPA_ISENABLE_COOP setting holds something other than
	 * "1". An empty or missing setting keeps it visible.
	 */
	private void dealCoopInfo() {
		PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
		String isenableCoop = perfParamConfAppService.getPerfCustomerParamConfig("EPA_ISENABLE_COOP");
		// Only a non-empty value other than "1" hides the panel.
		if (!HRStringUtils.isEmpty(isenableCoop) && !isenableCoop.equals("1")) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"cooflexpanelap270528"});
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[]{"cooflexpanelap270528"});
		}
	}

	/**
	 * Opens the activity bill inside the drawer in the given mode. Unlike the other two drawer
	 * pages, it opens the drawer in the same call.
	 */
	private void showActivityDrow(OperationStatus operationStatus, BillOperationStatus billOperationStatus) {
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("epa_evalactivity");
		showParameter.setPkId(this.getModel().getDataEntity().getPkValue());
		showParameter.setBillStatus(billOperationStatus);
		showParameter.setStatus(operationStatus);
		// The page id is built the same way as in click()'s detail link, from page id, app id and
		// pk.
		showParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId()
				+ this.getModel().getDataEntity().getPkValue());
		// The epa_evalactivity callback closes the drawer and refreshes the current tab when the
		// bill closes.
		showParameter.setCloseCallBack(new CloseCallBack(this,"epa_evalactivity"));
		// The source parameter tells the activity bill it was opened from the process management
		// page.
		showParameter.getShowParameter().setCustomParam("source", "epa_processmanage");
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("1100");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		showParameter.setShowTitle(false);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
		Map<String, String> customParams = new HashMap<>();
		customParams.put("elementId", CUSTOMCONTROLAP + this.getView().getPageId());
		showParameter.getOpenStyle().setCustParam(customParams);
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);

		// Opens the drawer right after showForm, with the same show-plus-timestamp payload used by
		// the other open methods.
		Map<String, Object> map = new HashMap<>();
		// 自定义控件标识
		CustomControl customcontrol = this.getView().getControl(CUSTOMCONTROLAP);
		map.put("show", "true");
		map.put("date", new Date());
		customcontrol.setData(map);
	}

}
