/*
 * Hosts the process page of one calibration activity: a header with the activity name and a
 * coloured status badge, a tab container whose tabs load the calibration group list or the
 * activity's object page, and a link that opens the activity's base information. Every step reads
 * the activity id from the custom parameter "calibactivityid". beforeBindData fills the header;
 * afterBindData first takes a mutex lock on the activity and then activates the tab named by
 * "defaultTab". If the lock is refused, the parent is notified and this view closes. pageRelease
 * frees the lock unless the page cache key "isLocked" records a refused attempt.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;

public class CalibProcessExecuteEditPlugin extends HRDynamicFormBasePlugin implements TabSelectListener, ClickListener {

	/**
	 * Key under which the tab lists get the activity id as a string, in addition to the Long under
	 * "calibactivityid".
	 */
	public static final String CALIB_ACTIVITY_ID = "calibActivityId";

	public static final String VIEWBASEINFO = "viewbaseinfo";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Tab switches and clicks on the base information label are both routed to this plugin.
		Tab tab = this.getView().getControl("tabap");
		tab.addTabSelectListener(this);

		Label viewBaseInfo = this.getView().getControl(VIEWBASEINFO);
		viewBaseInfo.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Only the base information label is handled; other control keys do nothing.
		switch (key) {
			case VIEWBASEINFO://查看基本信息
				Long activityId=calibactivityid();
				BaseShowParameter showParameter = new BaseShowParameter();
				showParameter.setFormId("epa_calibactivity");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.EDIT);
				showParameter.setPkId(activityId);
				// The activity form opens in EDIT status on a new main tab, with "showtabkey" and
				// "iseditform" passed as string parameters.
				showParameter.setCustomParam("showtabkey","tab1");
				showParameter.setCustomParam("iseditform", "true");
				this.getView().showForm(showParameter);
		}

	}

	private Long calibactivityid() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The parameter is cast to Long, so it returns null when absent and throws if it was
		// stored as another type.
		Long activityId= (Long)formShowParameter.getCustomParam("calibactivityid");
		return activityId;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The header is filled before binding, so the name and status show on the first render.
		initActivityInfo();

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The lock comes before the tab choice; if it is refused, the view is closed inside
		// addMutexLock.
		addMutexLock();
		showDefaultTab();
	}

	private void showDefaultTab() {
		String defaultTab = (String)this.getView().getFormShowParameter().getCustomParam("defaultTab");
		Tab tab=(Tab) this.getControl("tabap");
		tab.activeTab(defaultTab);

	}

	private void initActivityInfo() {
		Long activityId=calibactivityid();
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibactivity");
		// Only id, datastatus and name are loaded, which is all the header needs.
		DynamicObject dynamicObject=baseServiceHelper.queryOriginalOne("id,datastatus,name",activityId);
		Label nameControl = (Label)this.getControl("activitynamelab");
		String name=dynamicObject.getString("name");
		nameControl.setText(name);

		setDataStatus(dynamicObject);
	}

	/**
	 * 根据数据状态设置样式，文字
	 */
	private void setDataStatus(DynamicObject calibGroup) {
		String dataStatus = calibGroup.getString("datastatus");

		// A status that maps to no enum value leaves the label text and the panel style unchanged.
		CalibGroupDataStatusEnum dataStatusEnum = CalibGroupDataStatusEnum.getCalibGroupDataStatus(dataStatus);
		Label dataStatusLabel = this.getControl("datastatus");
		if(dataStatusEnum!=null) {
			switch (dataStatusEnum) {
				case TO_BE_CAILB://待启动
					// Each case sets the label text colour, the panel background and the panel
					// border colour, then loads the label text from a resource key.
					setStatusStyle("#FF8F0F", "#FFFBF1", "#FF8F0F");

					dataStatusLabel.setText(ResManager.loadKDString("待启动", "CalibProcessExecuteEditPlugin_1", "opmc-epa-formplugin"));
					break;
				case CALIBING://已启动
					setStatusStyle("#2068ED", "#EDF6FF", "#2068ED");
					dataStatusLabel.setText(ResManager.loadKDString("已启动", "CalibProcessExecuteEditPlugin_3", "opmc-epa-formplugin"));
					break;
				case COMPLETED://已结束
					setStatusStyle("#1DB363", "#EDFFF3", "#1DB363");
					dataStatusLabel.setText(ResManager.loadKDString("已结束", "CalibProcessExecuteEditPlugin_2", "opmc-epa-formplugin"));
					break;
			}
		}
	}


	/**
	 * Makes three metadata updates: "fc" on the datastatus label, then "bc" and a nested "s" style
	 * on statuspanel.
	 */
	private void setStatusStyle(String foreColor, String bgColor, String borderColor) {
		HashMap<String, Object> foreColorMap = new HashMap<>(16);
		foreColorMap.put("fc", foreColor);
		this.getView().updateControlMetadata("datastatus", foreColorMap);

		HashMap<String, Object> bgColorMap = new HashMap<>(16);
		bgColorMap.put("bc", bgColor);
		this.getView().updateControlMetadata("statuspanel", bgColorMap);

		HashMap<String, Object> borderMap = new HashMap<>(16);
		// For example, borderColor "#2068ED" gives "1px_solid_#2068ED" for the top, right, left
		// and bottom sides.
		borderMap.put("t", "1px_solid_" + borderColor);
		borderMap.put("r", "1px_solid_" + borderColor);
		borderMap.put("l", "1px_solid_" + borderColor);
		borderMap.put("b", "1px_solid_" + borderColor);

		HashMap<String, Object> statusapMap = new HashMap<>(16);
		// The four sides are nested as s → b → {t,r,l,b}.
		statusapMap.put("b", borderMap);

		HashMap<String, Object> styleMap = new HashMap<>(16);
		styleMap.put("s", statusapMap);
		this.getView().updateControlMetadata("statuspanel", styleMap);
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		ListShowParameter showParameter = new ListShowParameter();
		Long calibActId=calibactivityid();
		// The id is sent both as a Long and as a string under two different keys.
		showParameter.setCustomParam("calibactivityid", calibActId );
		showParameter.setCustomParam(CALIB_ACTIVITY_ID,""+calibActId);
		showParameter.setFormId("bos_list");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		// The list is embedded in the container whose key equals the tab key, so tab keys must
		// match container keys.
		showParameter.getOpenStyle().setTargetKey(tabKey);
		// Only the "calibgroup" and "calibobj" tabs load content; any other tab shows nothing new.
		switch (tabKey) {
			case "calibgroup"://校准组管理
				showParameter.setBillFormId("epa_calibgrouplist");
				this.getView().showForm(showParameter);
				break;
			case "calibobj"://被校准对象
				showObjManagePage();
				break;
		}

	}

	/**
	 * 跳转到被校准对象管理页面
	 */
	private void showObjManagePage() {
		Long activityId=calibactivityid();
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("epa_calibactivity");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setPkId(activityId);
		// This InContainer setting replaces the MainNewTabPage set above, so the activity form is
		// embedded in the calibobj container, opened at "tab2".
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("calibobj");
		showParameter.setCustomParam("showtabkey","tab2");
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);
	}

	/**
	 * 加锁
	 */
	private void addMutexLock(){

		// The cache guard means a page that already holds the lock ("true") does not lock again on
		// a later bind.
		String isLocked = (String)this.getView().getPageCache().get("isLocked");
		if (!"true".equals(isLocked)){

			Long calibActId = calibactivityid();
			CalibActivityApplicationService CALIB_ACTIVITY_APPLICATION_SERVICE = new CalibActivityApplicationService();
			DynamicObject calibActInfo = CALIB_ACTIVITY_APPLICATION_SERVICE.queryCalibActivityByPkValue(calibActId);

			//获取校准活动的编码
			String number = calibActInfo.getString("number");

			// The lock id is the activity id as text; the activity number is the lock's
			// description.
			String lockId=calibActId+"";
			this.getPageCache().put("id",lockId);
			// The group "process_netctrl", the entity "epa_calibactivityprocess" and the operation
			// "modify" are the same keys that getLockInfo and releaseMutex use.
			MutexLockInfo lockInfo = new MutexLockInfo(lockId, number,"process_netctrl","epa_calibactivityprocess","modify",true,"default");

			DataMutex dataMutex = DataMutex.create();
			// require returns false when another session already holds the lock.
			boolean require = dataMutex.require(lockInfo);
			if (!require) {
				IFormView parentView = this.getView().getParentView();
				if (parentView != null) {
					// "false" tells releaseMutex not to free a lock that belongs to another
					// holder.
					this.getView().getPageCache().put("isLocked", "false");

					Map<String, String> currLockInfo = dataMutex.getLockInfo( lockId,"process_netctrl","epa_calibactivityprocess");
					MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
					// The holder's name comes from the cached bos_user record; if that record is
					// not found, the message starts without a name.
					long userId = Long.parseLong(currLockInfo.get("userid"));
					Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[] { userId }, dt);
					DynamicObject userObj = cacheUserObjs.get(userId);
					StringBuilder errMsg = new StringBuilder();
					if (userObj != null) {
						errMsg.append(userObj.getString("name"));
					}
					errMsg.append(ResManager.loadKDString("正在PC端编辑该记录",
							"CalibProcessExecuteEditPlugin_4", "opmc-epa-formplugin"))
							.append(ResManager.loadKDString("，请稍后再试或联系系统管理员。",
									"CalibProcessExecuteEditPlugin_5",
									"opmc-epa-formplugin"));
					this.getView().getParentView().showErrorNotification(errMsg.toString());
					// The notification is sent through the parent's client actions, because this
					// view is about to close.
					this.getView().sendFormAction(this.getView().getParentView());
				}
				// The data is marked unchanged before close, so closing is not held up by
				// unsaved-change handling.
				this.getModel().setDataChanged(false);
				this.getView().close();
			}else{
				this.getView().getPageCache().put("isLocked", "true");
			}
		}




	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		releaseMutex();
	}

	private void releaseMutex(){
		String isLocked = (String)this.getView().getPageCache().get("isLocked");
		// The lock is released when the flag is "true" or absent; only "false" skips the release.
		if (!"false".equals(isLocked)){
			Long calibActId = calibactivityid();
			String lockId=calibActId+"";
			MutexHelper.release("epa_calibactivityprocess","modify",lockId);
		}

	}



}
