/*
 * Backs a form that shows the members of one calibration group inside a calibration activity. The
 * form has header labels for the activity, the group and the data status, previous and next paging
 * over the activity's groups, a toolbar whose buttons depend on the status, and an entry grid
 * rebuilt from queried member records. Almost every handler reloads the group by the id in the
 * model's calibgroup field and then calls updateCalibGroupInfo, which fills the header, the
 * toolbar and the grid in that order. After binding, the form takes two mutex locks, one on the
 * group and one on the activity. Flags in the page cache record whether each lock was taken, and
 * pageRelease reads them to free the locks.
 */
package kd.opmc.epa.formplugin.web.calibration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupObjApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.EvalProcStepEnum;
import kd.opmc.epa.formplugin.web.calibration.task.CalibOpmcCalibHelper;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @Description 校准组数据维护插件
 */

public class CalibGrpMemList extends HRDataBaseEdit implements PagerClickListener, EntryGridBindDataListener, BeforeF7SelectListener {

	/**
	 * Control and operation keys. Several keys, such as RATIOQUOTA, WFSETUP and PREV, serve both
	 * as operation keys in the do-operation switches and as control keys passed to setVisible and
	 * setEnable.
	 */
	private static final String TOOLBAR = "toolbarap";

	private static final String RATIOQUOTA = "ratioquota";

	private static final String WFSETUP = "wfsetup";

	private static final String WFVIEW = "wfview";

	private static final String CRVIEW = "crview";

	private static final String STARTCALIB = "startcalib";

	private static final String PUSH = "push";

	private static final String RESET = "reset";

	private static final String REFRESH = "refresh";

	private static final String OPMCCALIB = "opmccalib";

	private static final String CALIBACT = "calibact";

	private static final String CALIBGROUP = "calibgroup";

	private static final String STATUSPANEL = "statuspanel";

	private static final String DATASTATUS = "datastatus";

	private static final String PREV = "prev";

	private static final String NEXT = "next";

	private static final String CURRINDEX = "currindex";

	private static final String TOTAL = "total";

	/**
	 * Close-callback action id for the ratio-quota config dialog opened in afterDoOperation;
	 * closedCallBack matches on it.
	 */
	private static final String CLOSECALLBACK_RATIOQUOTA = "closecallback_ratioquota";

	/**
	 * Name of the custom event that customEvent handles as a performance-level filter on the grid.
	 */
	private static final String CUSTOM_EVENT_FILTER = "filter";

	/**
	 * Key of the grid's operation column. The package-data listeners lock or unlock this column's
	 * items.
	 */
	private static final String OPERATION = "operation";

	/**
	 * Close-callback id registered by showChangeHandlerPage. closedCallBack has no case for it, so
	 * only its generic return-data check applies.
	 */
	private static final String CHANGE_HANDLER = "changehandler";

	/**
	 * Close-callback action id that makes closedCallBack invoke the refresh operation.
	 */
	private static final String SET_WORKFLOW = "setworkflow";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Item clicks on the toolbar and on the prev/next buttons then arrive as operations
		// handled in beforeDoOperation.
		this.addItemClickListeners(TOOLBAR);
		this.addItemClickListeners(PREV, NEXT);
		EntryGrid entry = this.getControl("entryentity");
		entry.addPagerClickListener(this);
		entry.addDataBindListener(this);
		BasedataEdit calibGroupCtrl = (BasedataEdit) this.getView().getControl(CALIBGROUP);
		calibGroupCtrl.addBeforeF7SelectListener(this);

		// The group is reloaded from storage rather than trusted from the model, so a group
		// deleted since the page opened shows an error and gets no column listener.
		DynamicObject calibGroupObj = this.getModel().getDataEntity().getDynamicObject(CALIBGROUP);
		Long calibGroupId = calibGroupObj.getLong("id");
		CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
		DynamicObject calibGroup = appService.loadCalibGroup(calibGroupId);
		if (HRObjectUtils.isEmpty(calibGroup)) {
			this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CalibGrpMemList_1",
					"opmc-epa-formplugin"));
		} else {
			String dataStatus = calibGroup.getString(DATASTATUS);
			// dataStatus is captured once, here. This listener therefore keeps locking the CR view
			// item according to the status seen at registration, even after the status changes.
			entry.addPackageDataListener(pkEvent -> {
				if (pkEvent.getSource() instanceof OperationColumn) {
					if (OPERATION.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
						List<OperationColItem> operationColItems = (List) pkEvent.getFormatValue();
						for (OperationColItem operationColItem : operationColItems) {
							// Only the crview item can be locked, and only while the group is
							// waiting for calibration; every other item is unlocked on each
							// packaging pass.
							if (CRVIEW.equalsIgnoreCase(operationColItem.getOperationKey())) {
								if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(dataStatus)) {
									operationColItem.setLocked(true);
									continue;
								}
							}
							operationColItem.setLocked(false);
						}
					}
				}
			});
		}
	}

	/**
	 * Limits the group picker to groups of the same calibration activity. The filter is built on
	 * the calibactivity id of the freshly loaded current group.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		DynamicObject calibGroupObj = this.getModel().getDataEntity().getDynamicObject(CALIBGROUP);
		Long calibGroupId = calibGroupObj.getLong("id");
		CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
		DynamicObject calibGroup = appService.loadCalibGroup(calibGroupId);
		if (calibGroup != null){
			Long calibActivityId = calibGroup.getLong("calibactivity.id");
			QFilter qFilter = new QFilter("calibactivity", "=", calibActivityId);
			ListShowParameter showParameter =  (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
		}else{
			this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CalibGrpMemList_1",
					"opmc-epa-formplugin"));
		}
	}

	/**
	 * On any page switch of the grid, the whole header, toolbar and entry are rebuilt from the
	 * reloaded group.
	 */
	@Override
	public void pagerClick(PagerClickEvent pagerClickEvent) {
		pagerClickEvent.getPageRows();
		DynamicObject calibGroupObj = this.getModel().getDataEntity().getDynamicObject(CALIBGROUP);
		Long calibGroupId = calibGroupObj.getLong("id");
		CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
		DynamicObject calibGroup = appService.loadCalibGroup(calibGroupId);
		if (calibGroup != null) {
			updateCalibGroupInfo(calibGroup);
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CalibGrpMemList_1",
					"opmc-epa-formplugin"));
		}
	}

	/**
	 * Runs on every grid bind and re-applies toolbar visibility. It also adds one more
	 * operation-column listener through setOperationColumn.
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		EntryGridBindDataListener.super.entryGridBindData(e);
		DynamicObject calibGroupObj = this.getModel().getDataEntity().getDynamicObject(CALIBGROUP);
		Long calibGroupId = calibGroupObj.getLong("id");
		CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
		DynamicObject calibGroup = appService.loadCalibGroup(calibGroupId);
		if (calibGroup != null) {
			setToolBarAndOperationVisibility(calibGroup);
			setOperationColumn(calibGroup);
		}
	}

	/**
	 * Locks are taken before any data is shown. If the group lock is held by someone else,
	 * addMutexLock closes the view.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		addMutexLock();
		addCalibActMutexLock();
		// This page-cache key turns off auto-adding rows when row data is set by number, so the
		// grid keeps only the rows that updateEntryData creates.
		this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The group id here comes from the custom parameter, which is expected as a Long, not from
		// the model field used by the other handlers.
		Long calibGroupId = (Long) formShowParameter.getCustomParam(CALIBGROUP);
		CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
		DynamicObject calibGroup = appService.loadCalibGroup(calibGroupId);
		if (calibGroup != null) {
			updateCalibGroupInfo(calibGroup);
		}
	}

	/**
	 * 添加校准组互斥锁
	 */
	private void addMutexLock(){
		String isLocked = this.getView().getPageCache().get("isLocked");
		if(!"true".equals(isLocked)) {
			Long calibGroupId = calibGroupid();
			CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
			DynamicObject calibActInfo = appService.loadCalibGroup(calibGroupId);
			String number = calibActInfo.getString("number");
			// The lock id is the group id as a string. It is also cached under "id".
			String lockId = calibGroupId + "";
			getPageCache().put("id", lockId);
			MutexLockInfo lockInfo = new MutexLockInfo(lockId, number, "process_netctrl",
					"epa_calibgrpmemlist", "modify", true, "default");
			DataMutex dataMutex = DataMutex.create();
			boolean require = dataMutex.require(lockInfo);
			if (!require) {
				this.getView().getPageCache().put("isLocked","false");
				Map<String, String> currLockInfo = dataMutex.getLockInfo(lockId,
						"process_netctrl", "epa_calibgrpmemlist");

				// The lock holder's user id comes from the lock info. The user's name is loaded
				// from the bos_user cache and is only prefixed to the message when that user is
				// found.
				MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
				long userId = Long.parseLong(currLockInfo.get("userid"));
				Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId},dt);
				DynamicObject userObj = cacheUserObjs.get(userId);
				StringBuilder errMsg = new StringBuilder();
				if(userObj != null){
					errMsg.append(userObj.getString("name"));
				}
				errMsg.append(ResManager.loadKDString("正在PC端编辑该记录，请稍后再试或联系系统管理员。",
						"CalibGrpMemList_12", "opmc-epa-formplugin"));
				this.getView().getParentView().showErrorNotification(errMsg.toString());
				// The error is shown on the parent view, and the parent's pending actions are sent
				// explicitly because this view closes on the next lines.
				this.getView().sendFormAction(this.getView().getParentView());
				// Clearing the dirty flag lets close proceed without prompting about unsaved
				// changes.
				this.getModel().setDataChanged(false);
				this.getView().close();
			}else{
				this.getView().getPageCache().put("isLocked","true");
			}
		}
	}

	/**
	 * 添加静态校准互斥锁
	 */
	private void addCalibActMutexLock() {
		String isLocked = this.getView().getPageCache().get("isCalibActLocked");
		if (!"true".equals(isLocked)) {
			Long calibActId = calibactivityid();
			CalibActivityApplicationService calibActivityAppService = new CalibActivityApplicationService();
			DynamicObject calibActInfo = calibActivityAppService.queryCalibActivityByPkValue(calibActId);
			String number = calibActInfo.getString("number");
			String lockId = calibActId + "";
			MutexLockInfo lockInfo = new MutexLockInfo(lockId, number, "process_netctrl", "epa_calibgroup", "modify",
					true, "default");
			DataMutex dataMutex = DataMutex.create();
			boolean require = dataMutex.require(lockInfo);
			if (!require) {
				this.getView().getPageCache().put("isCalibActLocked", "false");
			} else {
				this.getView().getPageCache().put("isCalibActLocked", "true");
			}
		}
	}

	/**
	 * The "calibActivityId" custom parameter is expected as a String. Long.parseLong throws
	 * NumberFormatException if it is null or not numeric.
	 */
	private Long calibactivityid() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		return Long.parseLong((String) formShowParameter.getCustomParam("calibActivityId"));
	}

	/**
	 * The calibgroup custom parameter is expected to already be a Long; it is cast, not parsed.
	 */
	private Long calibGroupid() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		return (Long) formShowParameter.getCustomParam(CALIBGROUP);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String eventName = e.getProperty().getName();
		CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
		// A description edit is saved at once for the row under the cursor, so grid edits persist
		// without a separate save.
		if (HRStringUtils.equals(eventName, "description")) {
			DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
			int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject rowObj = (DynamicObject) entries.get(currentRow);
			appService.saveCalibGroupObj(rowObj);
		} else if (HRStringUtils.equals(eventName, CALIBGROUP)) {
			//处理校准组切换
			DynamicObject calibGroupObj = this.getModel().getDataEntity().getDynamicObject(CALIBGROUP);
			Long calibGroupId = calibGroupObj.getLong("id");
			DynamicObject calibGroup = appService.loadCalibGroup(calibGroupId);
			if (calibGroup != null) {
				updateCalibGroupInfo(calibGroup);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		DynamicObject calibGroupObj = this.getModel().getDataEntity().getDynamicObject(CALIBGROUP);
		Long calibGroupId = calibGroupObj.getLong("id");
		CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
		DynamicObject calibGroup = appService.loadCalibGroup(calibGroupId);
		// Every operation is cancelled if the group no longer exists in storage.
		if (HRObjectUtils.isEmpty(calibGroup)) {
			this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CalibGrpMemList_1",
					"opmc-epa-formplugin"));
			args.setCancel(true);
			return;
		}
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
		// Ratio quota and workflow setup are refused while this group still has an unfinished
		// calibration-start task, or once the group is completed. The service is given a
		// one-element id list, and its result is checked for the same id.
		case RATIOQUOTA:
		case WFSETUP:
			BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();

			List<Long> cannotStartEvaObjList = batchStartEvalEntityService.getActevaobjUnCompletedTask(
					Collections.singletonList(calibGroupId), TaskTypeEnum.CALIBRATION_START.getValue());
			if (cannotStartEvaObjList.contains(calibGroupId)) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("绩效校准流程正在启动，请稍后再试。", "CalibGroupList_15", "opmc-epa-formplugin"));
					args.setCancel(true);
					return;
			}
			String datastatus = calibGroup.getString(DATASTATUS);
			if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(datastatus)) {
				this.getView()
						.showErrorNotification(
								ResManager.loadKDString("校准组“已完成”，不支持此操作。", "CalibGroupList_19",
										"opmc-epa-formplugin"));
				args.setCancel(true);
				return;
			}
			break;
		// Only opens a modal process view; the operation itself is always cancelled. A ruproc id
		// of zero is treated as no process and yields a tip instead.
		case WFVIEW:
			FormShowParameter parameter = new FormShowParameter();
			Long ruProcId = calibGroup.getLong("ruproc.id");
			if (ruProcId == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("流程不存在，请稍后重试。", "CalibGrpMemList_14", "opmc-epa-formplugin"));
			} else {
				parameter.setCustomParam("evalflowinsId",ruProcId);
				parameter.setCustomParam("taskId",null);
				parameter.setCustomParam("OP_SOURCE",EvalProcStepEnum.CALIBRATION.getCode());
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setFormId("epa_workflow_proc");
				StyleCss styleCss = new StyleCss();
				styleCss.setWidth("600");
				styleCss.setHeight("600");
				parameter.getOpenStyle().setInlineStyleCss(styleCss);
				parameter.setHasRight(true);
				parameter.setCaption(ResManager.loadKDString("校准流程信息",
						"CalibGrpMemList_15", "opmc-epa-formplugin"));
				this.getView().showForm(parameter);
			}
			args.setCancel(true);
			break;
		// Opens the calibration records of the selected row's evaluation object within this group.
		// Only records whose task status is processed are shown, newest modifytime first, with the
		// perffile name in the caption. The operation is then cancelled.
		case CRVIEW:
			int currentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObjectCollection rowObjs = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			DynamicObject rowObj = (DynamicObject) rowObjs.get(currentIndex);
			DynamicObject actEvalObj = rowObj.getDynamicObject("actevalobj");
			Long actEvalObjId = actEvalObj.getLong("id");
			DynamicObject perffileObj = rowObj.getDynamicObject("perffile");
			String name = perffileObj.getString("name");
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setBillFormId("epa_calibrecordlist");
			listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			QFilter actEvalObjFiter = new QFilter("actevalobj.id", "=", actEvalObjId);
			QFilter calibGorupFilter = new QFilter("calibgroupobj.calibgroup.id", "=", calibGroupId);
			QFilter taskstatusFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
			List<QFilter> qFilters = Collections.singletonList(actEvalObjFiter.and(calibGorupFilter).and(taskstatusFilter));
			listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, "modifytime desc"));
			listShowParameter.setCaption(ResManager.loadKDString("{0}的校准记录",
					"CalibGrpMemList_11", "opmc-epa-formplugin", name));
			StyleCss inlineStyleCss = new StyleCss();
			inlineStyleCss.setHeight("580");
			inlineStyleCss.setWidth("1100");
			listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
			this.getView().showForm(listShowParameter);
			args.setCancel(true);
			break;
		// Prev/next are not cancelled. Navigation happens here by changing the calibgroup field,
		// and propertyChanged then rebuilds the view.
		case PREV:
			updateCalibGroup(PREV);
			break;
		case NEXT:
			updateCalibGroup(NEXT);
			break;
		// These keys pass through unchanged; their screen refresh happens in afterDoOperation.
		case STARTCALIB:
		case PUSH:
		case REFRESH:
		case RESET:
		default:
		}
	}

    /**
     * 变更处理人
     */
	private void showChangeHandlerPage(Long calibGroupId){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("epa_changehandler");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("calibgroupid", String.valueOf(calibGroupId));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CHANGE_HANDLER));
		formShowParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId());
		formShowParameter.setHasRight(true);
		this.getView().showForm(formShowParameter);

	}
	/**
	 * 设置校准流程
	 */
	private void showSetWorkFlowPage(Long calibGroupId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epa_calibgroupproc");
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("calibGroupId", String.valueOf(calibGroupId));
		showParameter.setCloseCallBack(new CloseCallBack(this, SET_WORKFLOW));
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);
	}


	/**
	 * Moves one step through the activity's groups, starting from the id that setActiveCalibGroup
	 * cached. For groups [A, B, C] with B active, at index 1, PREV selects A and NEXT selects C.
	 * With A active, PREV does nothing.
	 */
	private void updateCalibGroup(String op) {
		String calibGroupIdStr = getView().getPageCache().get("cache_calibgroup_id");
		if(!HRStringUtils.isEmpty(calibGroupIdStr)){
			Long activeCalibGroupId = Long.parseLong(calibGroupIdStr);
			CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
			DynamicObject activeCalibGroup = appService.loadCalibGroup(activeCalibGroupId);
			Long calibActivityId = activeCalibGroup.getLong("calibactivity.id");
			DynamicObject[] calibGroups = appService.queryGroupByCalibActivityId(calibActivityId);
			// The position is looked up in the same query order that setCalibGroupPage uses, so
			// the step matches the displayed index. If the active group is missing from the list,
			// nothing changes.
			OptionalInt indexOptionalInt = IntStream.range(0, calibGroups.length).filter(
					i -> activeCalibGroupId.equals(calibGroups[i].getLong("id")))
					.findFirst();
			if(indexOptionalInt.isPresent()) {
				int currentIndex = indexOptionalInt.getAsInt();
				if (HRStringUtils.equals(PREV, op) && currentIndex > 0) {
					activeCalibGroup = calibGroups[currentIndex - 1];
					Long prevCalibGroupId = activeCalibGroup.getLong("id");
					this.getModel().setValue(CALIBGROUP, prevCalibGroupId);

				}
				if (HRStringUtils.equals(NEXT, op) && currentIndex < calibGroups.length - 1) {
					activeCalibGroup = calibGroups[currentIndex + 1];
					Long prevCalibGroupId = activeCalibGroup.getLong("id");
					this.getModel().setValue(CALIBGROUP, prevCalibGroupId);
				}
			}
		}
	}

	/**
	 * Reloads the group after the operation. On success it opens the follow-up dialog for ratio
	 * quota or workflow setup, or refreshes the screen for start, push, reset and refresh. On
	 * failure it always refreshes the screen.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		DynamicObject calibGroupObj = this.getModel().getDataEntity().getDynamicObject(CALIBGROUP);
		Long calibGroupId = calibGroupObj.getLong("id");
		CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
		DynamicObject calibGroup = appService.loadCalibGroup(calibGroupId);
		String dataStatus = calibGroup == null ? null : calibGroup.getString(DATASTATUS);
		OperationResult operationResult = args.getOperationResult();
		if (operationResult.isSuccess()) {
			switch (operateKey) {
			case RATIOQUOTA:
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("epa_calibratioconfig");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setCustomParam("calibGroupId", calibGroupId);
				showParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_RATIOQUOTA));
				showParameter.setHasRight(true);
				this.getView().showForm(showParameter);
				break;
			// Workflow setup opens process setup while the group waits for calibration and
			// change-handler while it is calibrating. For a completed group it opens nothing,
			// though beforeDoOperation already refuses that case.
			case WFSETUP:
					if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(dataStatus)){
						//设置校准流程
						showSetWorkFlowPage(calibGroupId);
					}else if (CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus)){
						//变更处理人
						showChangeHandlerPage(calibGroupId);
					}
				break;
			case STARTCALIB:
			case PUSH:
			case RESET:
			case REFRESH:
				if (calibGroup != null) {
					updateCalibGroupInfo(calibGroup);
				}
			default:
			}
		} else {
			if (calibGroup != null) {
				updateCalibGroupInfo(calibGroup);
			}
		}
	}

	/**
	 * The ratio dialog's close reloads only the custom opmccalib control. SET_WORKFLOW re-runs
	 * refresh through the normal operation path. Any dialog that returns data then triggers a full
	 * view update.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId){
			case CLOSECALLBACK_RATIOQUOTA:
				DynamicObject calibGroupObj = this.getModel().getDataEntity().getDynamicObject(CALIBGROUP);
				Long calibGroupId = calibGroupObj.getLong("id");
				CalibOpmcCalibHelper.reloadCustomControl(calibGroupId, this.getView(), OPMCCALIB);
				break;
			case SET_WORKFLOW:
					this.getView().invokeOperation(REFRESH);
				break;
			default:
		}
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		this.getView().updateView();
	}

	/**
	 * The event arguments are expected to be a JSON array of level strings, such as ["A","B"],
	 * which keeps rows whose level is A or B. Empty or malformed arguments give an empty list, and
	 * an empty list means no filtering.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		if (HRStringUtils.equals(CUSTOM_EVENT_FILTER, e.getEventName())) {
			String param = e.getEventArgs();
			List<String> perfLevelFilterList = new ArrayList<>(10);
			if (!HRStringUtils.isEmpty(param)) {
				try {
					JSONArray filterParam = JSON.parseArray(param);
					perfLevelFilterList = filterParam.toJavaList(String.class);
				} catch (JSONException err) {
					perfLevelFilterList = new ArrayList<>(10);
				}
			}
			DynamicObject calibGroupObj = this.getModel().getDataEntity().getDynamicObject(CALIBGROUP);
			if (!HRObjectUtils.isEmpty(calibGroupObj)) {
				Long calibGroupId = calibGroupObj.getLong("id");
				CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
				DynamicObject calibGroup = appService.loadCalibGroup(calibGroupId);
				if (calibGroup != null) {
					setCalibrationGroupHeaderInfo(calibGroup);
					setToolBarAndOperationVisibility(calibGroup);
					// Unlike updateCalibGroupInfo, this path uses the filtering overload, which
					// neither rebuilds the level combo items nor adds an operation-column
					// listener.
					setCalibGroupObjEntry(calibGroup, perfLevelFilterList);
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString(
							"数据已不存在，请刷新页面。", "CalibGrpMemList_1", "opmc-epa-formplugin"));
				}
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString(
						"数据已不存在，请刷新页面。", "CalibGrpMemList_1", "opmc-epa-formplugin"));
			}
		}
	}

	/**
	 * Order matters: the header step caches the active group id that prev/next depend on, and then
	 * the toolbar and grid follow the group's status.
	 */
	private void updateCalibGroupInfo(DynamicObject calibGroup) {
		setCalibrationGroupHeaderInfo(calibGroup);
		setToolBarAndOperationVisibility(calibGroup);
		setCalibGroupObjEntry(calibGroup);
	}

	private void setCalibrationGroupHeaderInfo(DynamicObject calibGroup) {
		setCalibActivity(calibGroup);
		setCalibGroup(calibGroup);
		setDataStatus(calibGroup);
	}

	/**
	 * Everything is hidden first, so an unrecognised status leaves all these buttons hidden.
	 * Waiting shows ratio, setup and start with an editable grid. Calibrating shows view, push,
	 * reset and refresh with a locked grid. Completed shows only view.
	 */
	private void setToolBarAndOperationVisibility(DynamicObject calibGroup) {
		this.getView().setVisible(false, RATIOQUOTA, WFSETUP, STARTCALIB, WFVIEW, PUSH, RESET, REFRESH);
		String dataStatus = calibGroup.getString(DATASTATUS);
		CalibGroupDataStatusEnum dataStatusEnum = CalibGroupDataStatusEnum.getCalibGroupDataStatus(dataStatus);
		if (dataStatusEnum != null) {
			switch (dataStatusEnum) {
				// 待校准
			case TO_BE_CAILB:
				this.getView().setVisible(true, RATIOQUOTA, WFSETUP, STARTCALIB);
				this.getView().setVisible(false, WFVIEW,RESET, PUSH,REFRESH);
				this.getView().setEnable(true, "entryentity");
				break;
			// 校准中
			case CALIBING:
				this.getView().setVisible(true, WFVIEW, PUSH, RESET, REFRESH);
				this.getView().setVisible(false, RATIOQUOTA, WFSETUP, STARTCALIB);
				this.getView().setEnable(false, "entryentity");
				break;
			// 已完成
			case COMPLETED:
				this.getView().setVisible(true, WFVIEW);
				this.getView().setVisible(false, RATIOQUOTA, WFSETUP, STARTCALIB, PUSH, RESET, REFRESH);
				this.getView().setEnable(false, "entryentity");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Rebuilds the grid from the group's member records, then sets the level combo items and
	 * reloads the custom calibration control, which all reflect the reloaded group.
	 */
	private void setCalibGroupObjEntry(DynamicObject calibGroup) {
		setOperationColumn(calibGroup);
		Long calibGroupId = calibGroup.getLong("id");
		IFormView formView = getView();
		CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
		DynamicObject[] calibGroupObjs = appService.queryCalibGroupObjById(calibGroupId);
		List<LinkedHashMap<String, Object>> recordList = assembleData(calibGroup, calibGroupObjs);
		updateEntryData(recordList);
		setEntryPerfLevel(calibGroup, calibGroupObjs);
		CalibOpmcCalibHelper.reloadCustomControl(calibGroupId, formView, OPMCCALIB);
	}

	/**
	 * Each call adds one more package-data listener holding the status at call time; none are
	 * removed. Each listener walks all operation items and sets their locked state.
	 */
	private void setOperationColumn(DynamicObject calibGroup){
		String dataStatus = calibGroup.getString(DATASTATUS);
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addPackageDataListener(pkEvent -> {
			if (pkEvent.getSource() instanceof OperationColumn) {
				if (OPERATION.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
					List<OperationColItem> operationColItems = (List) pkEvent.getFormatValue();
					for (OperationColItem operationColItem : operationColItems) {
						if (CRVIEW.equalsIgnoreCase(operationColItem.getOperationKey())) {
							if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(dataStatus)) {
								operationColItem.setLocked(true);
								continue;
							}
						}
						operationColItem.setLocked(false);
					}
				}
			}
		});
	}

	/**
	 * The oclop combo gets items from the group's perflevel. The clop combo gets items from the
	 * first member's csoplevel only. With no members, both combos are left untouched.
	 */
	private void setEntryPerfLevel(DynamicObject calibGroup, DynamicObject[] calibGroupObjs) {
		if (calibGroupObjs != null && calibGroupObjs.length > 0) {
			if (calibGroup != null) {
				Long ocsopLevelId = calibGroup.getLong("perflevel.id");
				setEntryComboField(ocsopLevelId, "oclop");
			}
			DynamicObject calibGroupObj = calibGroupObjs[0];
			Long csopLevelId = calibGroupObj.getLong("csoplevel.id");
			setEntryComboField(csopLevelId, "clop");
		}
	}

	/**
	 * Replaces the items of the given combo control with the levels the service returns for that
	 * level id.
	 */
	private void setEntryComboField(Long ocsopLevelId, String comboId) {
		CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
		List<ComboItem> perfLevelItems = appService.queryPerfLevelItem(ocsopLevelId);
		ComboEdit comboEdit = this.getControl(comboId);
		comboEdit.setComboItems(perfLevelItems);
	}

	/**
	 * Filters on the calibrated level clop once the process's first node, the one with the lowest
	 * index, is finished. Otherwise it filters on the original level oclop. If no node is found,
	 * the filter also uses oclop.
	 */
	private void setCalibGroupObjEntry(DynamicObject calibGroup, List<String> perfLevelFilterList) {
		Long calibGroupId = calibGroup.getLong("id");
		CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
		DynamicObject[] calibGroupObjs = appService.queryCalibGroupObjById(calibGroupId);
		List<LinkedHashMap<String, Object>> recordList = assembleData(calibGroup, calibGroupObjs);
		long ruProcId = calibGroup.getLong("ruproc.id");
		DynamicObject[] flowNodes = appService.queryAllNodeByProcIds(new Long[]{ruProcId});
		DynamicObject firstNode = Arrays.stream(flowNodes)
				.min(Comparator.comparingInt(obj -> obj.getInt("index")))
				.orElse(null);
		if (perfLevelFilterList != null && !perfLevelFilterList.isEmpty()) {
			recordList = recordList.stream().filter(obj -> {
				String clop;
				if (firstNode != null && FlowRuNodeStatusEnum.FINISHED.getCode().equals(firstNode.getString("nodestatus"))) {
					clop = (String) obj.get("clop");
				} else {
					clop = (String) obj.get("oclop");
				}
				return perfLevelFilterList.contains(clop);
			}).collect(Collectors.toList());
		}
		updateEntryData(recordList);
		CalibOpmcCalibHelper.reloadCustomControl(calibGroupId, this.getView(), OPMCCALIB);
	}

	/**
	 * Clears the grid, then bulk-inserts all rows. The first record's keys become the field list,
	 * and each row's values are matched by position. This relies on every record having the same
	 * key insertion order, which assembleData's LinkedHashMap gives.
	 */
	private void updateEntryData(List<LinkedHashMap<String, Object>> recordList) {
		AbstractFormDataModel model =  (AbstractFormDataModel) this.getModel();
		model.deleteEntryData("entryentity");
		if (recordList != null && !recordList.isEmpty()) {
			TableValueSetter vs = new TableValueSetter();
			for (Map.Entry<String, Object> record : recordList.get(0).entrySet()) {
				vs.addField(record.getKey());
			}
			for (LinkedHashMap<String, Object> recordMap : recordList) {
				vs.addRow(recordMap.values().toArray());
			}
			int count = vs.getCount();
			if (count > 0) {
				// The bulk row creation runs in init mode, between beginInit and endInit.
				model.beginInit();
				model.batchCreateNewEntryRow("entryentity", vs);
				model.endInit();
			}
		}
		// The grid is refreshed even when the record list is empty, so an empty result shows an
		// empty grid.
		this.getView().updateView("entryentity");
	}

	/**
	 * Key insertion order here sets the column order that updateEntryData uses. The activity id is
	 * read through actevalobj rather than from the member itself.
	 */
	private List<LinkedHashMap<String, Object>> assembleData(DynamicObject calibGroup, DynamicObject[] calibGroupObjs){
		List<LinkedHashMap<String, Object>> recordList = new ArrayList<>(10);
		String dataStatus = calibGroup.getString(DATASTATUS);
		if (calibGroupObjs != null) {
			for (DynamicObject calibGroupObj : calibGroupObjs) {
				LinkedHashMap<String, Object> record = new LinkedHashMap<>(16);
				record.put("actevalobj", calibGroupObj.getLong("actevalobj.id"));
				record.put("perffile", calibGroupObj.getLong("perffile.id"));
				record.put("activity", calibGroupObj.getDynamicObject("actevalobj").getLong("activity.id"));
				record.put("calibactivity", calibGroupObj.getLong("calibactivity.id"));
				record.put("calibactobj", calibGroupObj.getLong("calibactobj.id"));
				record.put("calibgroupobj", calibGroupObj.getLong("id"));
				record.put("description", calibGroupObj.getString("description"));
				// The "isnull" flags, not the decimal values, decide whether a score is blank.
				// Non-null scores drop trailing zeros, so 85.500 shows as 85.5.
				boolean ocsopisnull = calibGroupObj.getBoolean("ocsopisnull");
				if (ocsopisnull){
					record.put("ocsop", null);
				}else {
					record.put("ocsop", calibGroupObj.getBigDecimal("ocsop").stripTrailingZeros());
				}
				record.put("oclop", calibGroupObj.getString("oclop"));
				boolean csopisnull = calibGroupObj.getBoolean("csopisnull");
				// The calibrated score shows only when its flag is false and the group is neither
				// waiting nor calibrating. For a calibrating group with csop 90, the cell stays
				// empty.
				if (!csopisnull && !CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(dataStatus) && !CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus)) {
					record.put("csop", calibGroupObj.getBigDecimal("csop").stripTrailingZeros());
				} else {
					record.put("csop", null);
				}
				record.put("clop", calibGroupObj.getString("clop"));
				recordList.add(record);
			}
		}
		return recordList;
	}

	private void setCalibActivity(DynamicObject calibGroup) {
		String calibActivityName = calibGroup.getString("calibactivity.name");
		Label calibActLabel = this.getControl(CALIBACT);
		calibActLabel.setText(calibActivityName);
	}

	/**
	 * Header paging is set only when the activity has at least one group, so setCalibGroupPage
	 * never sees an empty array.
	 */
	private void setCalibGroup(DynamicObject calibGroup) {
		Long calibActivityId = calibGroup.getLong("calibactivity.id");
		CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
		DynamicObject[] calibGroups = appService.queryGroupByCalibActivityId(calibActivityId);
		if (calibGroups != null && calibGroups.length > 0) {
			setActiveCalibGroup(calibGroup);
			setCalibGroupPage(calibGroup, calibGroups);
		}
	}

	/**
	 * Writes the id as a String into the calibgroup field and caches it under cache_calibgroup_id
	 * for updateCalibGroup.
	 */
	private void setActiveCalibGroup(DynamicObject calibGroup) {
		String currCalibGroupId = calibGroup.getString("id");
		this.getModel().setValue(CALIBGROUP, currCalibGroupId);
		this.getView().updateView(CALIBGROUP);
		Long calibGroupId = calibGroup.getLong("id");
		getPageCache().put("cache_calibgroup_id",String.valueOf(calibGroupId));
	}

	/**
	 * Shows a 1-based position, defaulting to 1 if the group is not found. With three groups and
	 * the current one at array index 2, the label shows 3 of 3, PREV is enabled and NEXT is
	 * disabled. A single group disables both.
	 */
	private void setCalibGroupPage(DynamicObject calibGroup, DynamicObject[] calibGroups) {
		String currCalibGroupId = calibGroup.getString("id");
		int currentIndex = 1;
		int total = calibGroups.length;
		OptionalInt index = IntStream.range(0, total)
				.filter(i -> currCalibGroupId.equals(calibGroups[i].getString("id")))
				.findFirst();
		if(index.isPresent()){
			currentIndex = index.getAsInt() + 1;
		}
		if (total == 1) {
			this.getView().setEnable(false, PREV);
			this.getView().setEnable(false, NEXT);
		} else if (currentIndex == 1) {
			this.getView().setEnable(false, PREV);
			this.getView().setEnable(true, NEXT);
		} else if (currentIndex == total) {
			this.getView().setEnable(true, PREV);
			this.getView().setEnable(false, NEXT);
		} else {
			this.getView().setEnable(true, PREV);
			this.getView().setEnable(true, NEXT);
		}
		Label currIndexLabel = this.getControl(CURRINDEX);
		currIndexLabel.setText(String.valueOf(currentIndex));
		this.getView().updateView(CURRINDEX);
		Label totalLabel = this.getControl(TOTAL);
		totalLabel.setText(String.valueOf(total));
		this.getView().updateView(TOTAL);
	}

	/**
	 * Each known status gets its own text and foreground, background and border colours. An
	 * unrecognised status leaves the label text and style unchanged.
	 */
	private void setDataStatus(DynamicObject calibGroup) {
		String dataStatus = calibGroup.getString(DATASTATUS);
		CalibGroupDataStatusEnum dataStatusEnum = CalibGroupDataStatusEnum.getCalibGroupDataStatus(dataStatus);
		Label dataStatusLabel = this.getControl(DATASTATUS);
		if (dataStatusEnum != null) {
			switch (dataStatusEnum) {
				// 待校准
			case TO_BE_CAILB:
				setStatusStyle("#FF8F0F", "#FFFBF1", "#FF8F0F");
				dataStatusLabel.setText(ResManager.loadKDString("待校准", "CalibGrpMemList_7",
										"opmc-epa-formplugin"));
				break;
			// 校准中
			case CALIBING:
				setStatusStyle("#2068ED", "#EDF6FF", "#2068ED");
				dataStatusLabel.setText(ResManager.loadKDString("校准中", "CalibGrpMemList_8",
										"opmc-epa-formplugin"));
				break;
			// 已完成
			case COMPLETED:
				setStatusStyle("#1DB363", "#EDFFF3", "#1DB363");
				dataStatusLabel.setText(ResManager.loadKDString("已完成", "CalibGrpMemList_9",
										"opmc-epa-formplugin"));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sends the foreground colour to the status label and the background colour to the panel. It
	 * then sends a border style nested under "s" then "b", with "1px_solid_" plus the colour for
	 * each of the four sides.
	 */
	private void setStatusStyle(String foreColor, String bgColor, String borderColor) {
		HashMap<String, Object> foreColorMap = new HashMap<>(16);
		foreColorMap.put("fc", foreColor);
		this.getView().updateControlMetadata(DATASTATUS, foreColorMap);
		HashMap<String, Object> bgColorMap = new HashMap<>(16);
		bgColorMap.put("bc", bgColor);
		this.getView().updateControlMetadata(STATUSPANEL, bgColorMap);
		HashMap<String, Object> borderMap = new HashMap<>(16);
		borderMap.put("t", "1px_solid_" + borderColor);
		borderMap.put("r", "1px_solid_" + borderColor);
		borderMap.put("l", "1px_solid_" + borderColor);
		borderMap.put("b", "1px_solid_" + borderColor);
		HashMap<String, Object> statusapMap = new HashMap<>(16);
		statusapMap.put("b", borderMap);
		HashMap<String, Object> styleMap = new HashMap<>(16);
		styleMap.put("s", statusapMap);
		this.getView().updateControlMetadata(STATUSPANEL, styleMap);
	}

	/**
	 * Frees both locks when the page is released.
	 */
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		this.releaseMutex();
	}
	/**
	 * A lock is released whenever its page-cache flag is anything other than "false", including
	 * when the flag is absent.
	 */
	private void releaseMutex() {
		String isLocked = this.getView().getPageCache().get("isLocked");
		String isCalibActLocked = this.getView().getPageCache().get("isCalibActLocked");
		if(!"false".equals(isLocked)) {
			Long calibGroupId = calibGroupid();
			String lockId = calibGroupId + "";
			MutexHelper.release("epa_calibgrpmemlist", "modify", lockId);
		}
		if(!"false".equals(isCalibActLocked)) {
			Long calibActId = calibactivityid();
			String calibActlockId = calibActId + "";
			MutexHelper.release("epa_calibgroup", "modify", calibActlockId);
		}
	}
}
