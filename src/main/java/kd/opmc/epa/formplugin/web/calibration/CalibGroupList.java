/*
 * Backs a list of calibration groups for a single calibration activity, whose id arrives as a
 * custom parameter under two keys: "calibactivityid" as a Long for filtering and column setup, and
 * "calibActivityId" as a String everywhere else. Before each page is rendered, beforePackageData
 * runs batched queries for node info, member rows and distribution-rule values and stores them in
 * instance maps, and packageData then reads those maps once per cell. Custom operations pass
 * through beforeDoOperation, which checks the activity state and edit locks, then opens a child
 * form or a confirm box and cancels the platform operation. confirmCallBack acts on Yes answers,
 * and closedCallBack and afterDoOperation refresh the list.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListOperationColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupDeleteResBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleColValBO;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupConformToEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;

/**
 * The three map fields are per-page caches: beforePackageData replaces them and packageData reads
 * them, so their contents only match the page most recently packaged.
 */
public class CalibGroupList extends HRDataBaseList {
	private static final Log LOG = LogFactory.getLog(CalibGroupList.class);
	/**
	 * 按行政组织新建校准组回调
	 */
	public static final String CLOSECALLBACK_NEW_GROUP_BY_ADMINORG = "CLOSECALLBACK_NEW_GROUP_BY_ADMINORG";
	/**
	 * 复制校准组回调
	 */
	public static final String CLOSECALLBACK_COPYGROUP = "CLOSECALLBACK_COPYGROUP";
	/**
	 * 删除校准组回调
	 */
	public static final String CONFIRM_CALLBACK_DELETEGROUP = "CONFIRM_CALLBACK_DELETEGROUP";
	/**
	 * Close-callback id of the single new-group form; closedCallBack refreshes the list when it
	 * fires.
	 */
	public static final String CALLBACK_NEWGROUP = "callback_newgroup";

	/**
	 * Serves both as an operation key in beforeDoOperation and as the close-callback id of the
	 * change-handler form.
	 */
	private static final String CHANGE_HANDLER = "changehandler";
	/**
	 * Only matched in closedCallBack, where it refreshes the list together with CHANGE_HANDLER.
	 */
	private static final String SET_WORKFLOW = "setworkflow";
	/**
	 * Group id mapped to field key mapped to display text, for keys such as currentnode, duration
	 * and currcalibperson; beforePackageData replaces the whole map.
	 */
	private Map<Long, Map<String, String>> CUR_NODE_MAP = new HashMap<>(16);

	/**
	 * Group id mapped to the group's member rows; packageData only uses the list size, as the
	 * person count.
	 */
	private Map<Long, List<DynamicObject>> groupidPesonCountMap = new HashMap<>(16);

	/**
	 * Group id mapped to distribution-rule values, read by the planpercent, realpercent and
	 * isconformstr cells.
	 */
	private Map<Long, CalibNorDisRuleColValBO> norDisRuleColValBoMap = new HashMap<>(16);

	/**
	 * Only delegates to the base class; this plugin registers no listeners of its own.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	/**
	 * Limits the list to groups of the current activity. The cast requires the parameter to be
	 * stored as a Long; a String value would throw ClassCastException.
	 */
	@Override
	public void setFilter(SetFilterEvent filterEvent) {
		Long calibactivityid = (Long) getView().getFormShowParameter().getCustomParam("calibactivityid");
		QFilter currFilter = new QFilter("calibactivity", QCP.equals, calibactivityid);
		filterEvent.getQFilters().add(currFilter);
		// Newest groups are listed first.
		filterEvent.setOrderBy("createtime desc");
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Columns to pin on the left. Names that are not in the list layout are skipped by the
		// null check below.
		List<String> fixedColumnList = Arrays.asList("name", "datastatus", "org.name", "number", "fseq", "adminorg.name");
		LOG.info("CalibGroupList.beforeCreateListColumns fixedColumnList : {}", fixedColumnList);
		fixedColumnList.forEach(column -> {
			LOG.info("CalibGroupList.beforeCreateListColumns  column : {}", column);
			if (args.getListColumn(column) != null) {
				LOG.info("CalibGroupList.beforeCreateListColumns  args.getListColumn(column) != null : {}", column);
				args.getListColumn(column).setFixed(true);
			}
		});

		// The activity's status decides whether the operation column stays usable.
		Long calibactivityid = (Long) getView().getFormShowParameter().getCustomParam("calibactivityid");
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibactivity");
		DynamicObject dynamicObject = baseServiceHelper.queryOriginalOne("datastatus", new QFilter("id", QCP.equals, calibactivityid));

		// If the activity cannot be found, the columns are left exactly as configured.
		if (null == dynamicObject) {
			return;
		}

		String dataStatus = dynamicObject.getString("datastatus");
		//	 已完成状态 校准组的附加信息中的操作列 要锁定
		if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(dataStatus)) {
			// The cast assumes the layout has a column under this key and that it is a
			// ListOperationColumn.
			ListOperationColumn  listoperationcolumnap = (ListOperationColumn ) args.getListColumn("listoperationcolumnap");
			List<OperationColItem> operationColItems = listoperationcolumnap.getOperationColItems();
			for (OperationColItem operationColItem : operationColItems) {
				operationColItem.setLocked(true);
			}
		}
	}

	@Override
	public void beforePackageData(BeforePackageDataEvent dataEvent) {
		super.beforePackageData(dataEvent);
		DynamicObjectCollection pageData = dataEvent.getPageData();
		// An empty page, or a state where all rows are selected, triggers no queries, so the
		// caches keep what the previous page loaded.
		boolean selectedAllRows = ((ListModel) dataEvent.getSource()).isSelectedAllRows();
		if (pageData.isEmpty() || selectedAllRows) {
			return;
		}
		CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
		//组织活动中的过程管理列表中的一些字段
		List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
		CUR_NODE_MAP = CALIB_GROUP_APPLICATION_SERVICE.queryEvaluatingCurNodeByObjIds(actObjIds);

		//组内人数
		CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
		groupidPesonCountMap = CALIB_GROUP_OBJ_DOMAIN_SERVICE.queryPersonCountByGroupid(actObjIds);

		//查询分布规则的字段
		Map<Long, CalibNorDisRuleColValBO> norDisRuleColValBOMap = new HashMap<>(16);
		//查询分布规则的字段
		List<CalibNorDisRuleColValBO> norDisCols = CALIB_GROUP_APPLICATION_SERVICE.getNorDisColValue(actObjIds);
		if (norDisCols != null) {
			for (CalibNorDisRuleColValBO norDisCol : norDisCols) {

				// Null results are skipped. A later result for the same group id overwrites an
				// earlier one.
				if (norDisCol == null) {
					continue;
				}

				norDisRuleColValBOMap.put(norDisCol.getCalibGroupId(), norDisCol);
			}
		}

		norDisRuleColValBoMap = norDisRuleColValBOMap;

	}

	@Override
	public void packageData(PackageDataEvent evt) {
		// Called once per cell; the source is the descriptor of the column being filled.
		Object source = evt.getSource();

		// Dynamic text columns are tested first. They get the node fields, the person count and
		// the rule columns, while any other ColumnDesc only gets the three rule columns.
		if (source instanceof DynamicTextColumnDesc) {

			DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;

			long pkid = evt.getRowData().getLong("id");
			// May be null when the service returned no node info for this group;
			// setNodeFormatValue then leaves the cell untouched.
			Map<String, String> map = CUR_NODE_MAP.get(pkid);
			// 阶段、耗时、校准人
			// 要添加的字段map的key分别为 currentnode duration currcalibperson
			String columnDescKey = columnDesc.getKey();
			// Each column key is also the key inside the node map, so every case passes its own
			// key through.
			switch (columnDescKey) {
				case "currentnode":
					setNodeFormatValue(evt, map, "currentnode");
					break;
				case "duration":
					setNodeFormatValue(evt, map, "duration");
					break;
				case "currcalibperson":
					setNodeFormatValue(evt, map, "currcalibperson");
					break;
				case "calibprocess":
					setNodeFormatValue(evt, map, "calibprocess");
					break;
				case "procstatus":
					setNodeFormatValue(evt, map, "procstatus");
					break;
				case "processinfo":
					setNodeFormatValue(evt, map, "processinfo");
					break;
				case "personcount":
					//组内人数
					evt.setFormatValue(groupidPesonCountMap.get(pkid) == null ? 0 : groupidPesonCountMap.get(pkid).size());
					break;
				case "isconformstr":
					String str = getIsConformStr(pkid);
					evt.setFormatValue(str);
					break;
				case "planpercent":
					// With no rule values for the group, the cell keeps its packaged value.
					CalibNorDisRuleColValBO colValBO1 = norDisRuleColValBoMap.get(pkid);
					if(colValBO1!=null){
						evt.setFormatValue(colValBO1.getPlanPercent());
					}
					break;
				case "realpercent":
					CalibNorDisRuleColValBO colValBO2 = norDisRuleColValBoMap.get(pkid);
					if(colValBO2!=null){
						evt.setFormatValue(colValBO2.getRealPercent());
					}
					break;
				default:
					break;
			}
		} else if (source instanceof ColumnDesc) {
			ColumnDesc columnDesc = (ColumnDesc) source;
			long pkid = evt.getRowData().getLong("id");
			String columnDescKey = columnDesc.getKey();
			switch (columnDescKey) {
				case "isconformstr":
					String str = getIsConformStr(pkid);
					evt.setFormatValue(str);
					break;
				case "planpercent":
					CalibNorDisRuleColValBO colValBO1 = norDisRuleColValBoMap.get(pkid);
					if(colValBO1!=null){
						evt.setFormatValue(colValBO1.getPlanPercent());
					}
					break;
				case "realpercent":
					CalibNorDisRuleColValBO colValBO2 = norDisRuleColValBoMap.get(pkid);
					if(colValBO2!=null){
						evt.setFormatValue(colValBO2.getRealPercent());
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 是否符合分布规则
	 */
	private String getIsConformStr(long pkid) {
		// A missing rule entry and a NONE or null enum both give an empty string; YES and NO map
		// to localized yes and no texts.
		String str  = "";
		CalibNorDisRuleColValBO colValBO = norDisRuleColValBoMap.get(pkid);
		if(colValBO!=null){
			CalibGroupConformToEnum conformToEnum = colValBO.getGroupConformToEnum();
			if (conformToEnum == null) {
				conformToEnum = CalibGroupConformToEnum.NONE;
			}

			if (conformToEnum == CalibGroupConformToEnum.NONE) {
				str = "";
			} else if (conformToEnum == CalibGroupConformToEnum.YES) {
				str = ResManager.loadKDString("是", "CalibGroupList_3", "opmc-epa-formplugin");
			} else if (conformToEnum == CalibGroupConformToEnum.NO) {
				str = ResManager.loadKDString("否", "CalibGroupList_4", "opmc-epa-formplugin");
			}
		}

		return str;
	}

	/**
	 * Writes the node value only when the map exists and the value is not empty, so empty values
	 * never overwrite the cell.
	 */
	private void setNodeFormatValue(PackageDataEvent evt, Map<String, String> map, String fieldKey) {
		if (map == null || ObjectUtils.isEmpty(map.get(fieldKey))) {
			return;
		}
		evt.setFormatValue(map.get(fieldKey));
	}

	/**
	 * Opens the group form in a new main tab in add mode. It passes the activity id string and
	 * isFromList=true, and the CALLBACK_NEWGROUP close callback refreshes the list.
	 */
	public void newGroup() {
		String calibActivityIdStr = (String) getView().getFormShowParameter().getCustomParam("calibActivityId");

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("epa_calibgroup");
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setHasRight(true);
		formShowParameter.setCustomParam("calibActivityId", calibActivityIdStr);
		formShowParameter.setCustomParam("isFromList",true);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_NEWGROUP));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Same pattern as newGroup, but opens a modal form for creating groups by administrative
	 * organization.
	 */
	public void batchNewGroupByAdminOrg() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("epa_newgroupbyadmin");
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setHasRight(true);
		String calibActivityIdStr = (String) getView().getFormShowParameter().getCustomParam("calibActivityId");
		formShowParameter.setCustomParam("calibActivityId", calibActivityIdStr);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_NEW_GROUP_BY_ADMINORG));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Runs all checks for deletion and asks for confirmation; the rows are actually deleted later,
	 * in confirmCallBack, under CONFIRM_CALLBACK_DELETEGROUP.
	 */
	public void confirmDeleteCalibGroup(BeforeDoOperationEventArgs args) {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		// With no selection, a tip is shown and the operation is cancelled.
		if (selectedRows == null || selectedRows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先勾选数据", "CalibGroupList_0", "opmc-epa-formplugin"));
			args.setCancel(true);
			return;
		}
		// Null rows are skipped; each primary key must be a Long, or the cast throws.
		List<Long> delIds = new ArrayList<>(10);
		for (ListSelectedRow selectedRow : selectedRows) {
			if (selectedRow == null) {
				continue;
			}

			delIds.add((Long) selectedRow.getPrimaryKeyValue());
		}

		// The %s placeholder is later filled with the joined group names.
		String msg = ResManager.loadKDString("确定删除校准组“%s”?", "CalibGroupList_10", "opmc-epa-formplugin");

		CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
		DynamicObject[] groupDys = CALIB_GROUP_APPLICATION_SERVICE.queryGroupById(delIds);

		// Fewer rows returned than ids selected means at least one group no longer exists, so the
		// user is asked to refresh.
		if(delIds.size()!= groupDys.length){
			this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CalibGroupList_11", "opmc-epa-formplugin"));
			args.setCancel(true);
			return;
		}

		//正在启动任务的校准组不能删除
		List<Long> cannotStartEvaObjList = new BatchStartEvalEntityService().getActevaobjUnCompletedTask(
				delIds, TaskTypeEnum.CALIBRATION_START.getValue());
		// Names every selected group that still has an unfinished calibration-start task; any such
		// group blocks the whole delete.
		List<String> validCalibGroupList = new ArrayList<>(10);
		for (Long cannotStartEvaObjId : cannotStartEvaObjList) {
			// Finds the loaded group row whose id matches the blocked id.
			DynamicObject caligGroup = Stream.of(groupDys).filter(obj -> cannotStartEvaObjId.equals(obj.getLong("id"))).findFirst().get();
			validCalibGroupList.add(caligGroup.getString("name"));
		}
		if(!validCalibGroupList.isEmpty()){
			this.getView().showErrorNotification(ResManager.loadKDString("{0}：绩效校准流程正在启动，请稍后再试。", "CalibGroupList_12", "opmc-epa-opplugin", 
					String.join("，", validCalibGroupList.toArray(new String[validCalibGroupList.size()]))));
			args.setCancel(true);
			return;
		}

		// Joins names with "、" and then drops the trailing separator, so groups A and B give
		// "A、B、" and then "A、B".
		StringBuilder nameBuilder = new StringBuilder();
		if (groupDys != null) {
			for (DynamicObject groupDy : groupDys) {
				if (groupDy == null) {
					continue;
				}
				String groupName = groupDy.getString("name");
				nameBuilder.append(groupName).append("、");
			}
		}
		String names = nameBuilder.toString();
		if (!HRStringUtils.isBlank(names)) {
			names = names.substring(0, names.length() - 1);
		}
		String formatMsg = String.format(msg, names);
		this.getView().showConfirm(formatMsg, MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETEGROUP, this));
	}

	/**
	 * Shows an error and returns false when the activity is missing or its datastatus equals
	 * COMPLETED; callers cancel the operation on false.
	 */
	public boolean isCalibActValid() {
		boolean isValid = true;
		DynamicObject calibActivityDy = getCalibActivityDy();

		if (calibActivityDy == null) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("校准活动已删除，不支持此操作。", "CalibGroupList_8", "opmc-epa-formplugin"));
			isValid = false;
		} else if (CalibActivityDataStatusEnum.COMPLETED.getValue().equals(calibActivityDy.getString("datastatus"))) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("校准活动已结束，不支持此操作。", "CalibGroupList_9", "opmc-epa-formplugin"));
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Hides the new, delete, urge and baritemap3 buttons under the same conditions that make
	 * isCalibActValid fail.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject calibActivityDy = getCalibActivityDy();

		if (calibActivityDy == null || CalibActivityDataStatusEnum.COMPLETED.getValue().equals(calibActivityDy.getString("datastatus"))) {
			this.getView().setVisible(false, "tblnew", "delete", "urge", "baritemap3");
		}

	}

	/**
	 * A blank parameter leaves the id at 0 for the lookup. A non-numeric value throws
	 * NumberFormatException.
	 */
	private DynamicObject getCalibActivityDy() {
		String calibActivityIdStr = (String) getView().getFormShowParameter().getCustomParam("calibActivityId");
		long calibActId = 0;
		if (!HRStringUtils.isBlank(calibActivityIdStr)) {
			calibActId = Long.parseLong(calibActivityIdStr);
		}

		CalibActivityApplicationService CALIB_ACTVITY_APPLICATION_SERVICE = new CalibActivityApplicationService();
		DynamicObject calibActivityDy = CALIB_ACTVITY_APPLICATION_SERVICE.queryCalibActivityByPkValue(calibActId);
		return calibActivityDy;
	}

	/**
	 * The switch handles operations implemented here; each one cancels the platform operation once
	 * its form or confirm box is shown. The if-chain after it handles status-changing operations.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate formOpt = (AbstractOperate) args.getSource();
		String operateKey = formOpt.getOperateKey();
		switch (operateKey) {
			//新建
			case "newgroup":
				//如果校准活动已结束，则不再允许新建校准组。
				if (!isCalibActValid()) {
					args.setCancel(true);
					return;
				}
				newGroup();
				args.setCancel(true);
				break;
			case "copygroup":
				//如果校准活动已结束，则不再允许操作
				if (!isCalibActValid()) {
					args.setCancel(true);
					return;
				}
				copyGroup();
				args.setCancel(true);
				break;
			case "newbyadminorg":
				//如果校准活动已结束，则不再允许操作
				if (!isCalibActValid()) {
					args.setCancel(true);
					return;
				}
				batchNewGroupByAdminOrg();
				args.setCancel(true);
				break;
			case "deletegroup":
				//当前校准组未被校准人占用，才可操作。
				if (CalibUtils.checkMutexWithOutCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibgrpmemlist")) {
					args.setCancel(true);
					return;
				}

				//如果校准活动已结束，则不再允许操作
				if (!isCalibActValid()) {
					args.setCancel(true);
					return;
				}

				confirmDeleteCalibGroup(args);
				args.setCancel(true);
				break;
			case "urge":
				//当前校准组未被校准人占用
				if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibgrpmemlist")) {
					args.setCancel(true);
					return;
				}
				break;
			default:
				break;
		}

		//开始校准、暂停校准
		if ("beginprocess".equals(operateKey) || "paused".equals(operateKey)) {
			//无需额外校验
		} else if ("finish".equals(operateKey)) {//结束校准
			// Same lock check as urge, made on the focused row.
			if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibgrpmemlist")) {
				args.setCancel(true);
				return;
			}
			// On the first click isconfirm is missing and defaults to "0", so a confirm box is
			// shown. confirmCallBack then invokes finish again with isconfirm="1", which returns
			// here and lets the platform run finish.
			String isconfirm = ((DefaultEntityOperate) args.getSource()).getOption().getVariableValue("isconfirm", "0");
			if("1".equals(isconfirm)){
				return;
			}
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			// The status check only runs for a single selection; it rejects a group whose stored
			// datastatus is the literal "10". With several rows selected, the confirm box is shown
			// directly.
			if (listSelectedData.size() == 1) {
				Object primaryKeyValue = args.getListSelectedData().get(0).getPrimaryKeyValue();
				HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibgroup");
				boolean exists = baseServiceHelper.isExists(new QFilter[]{
						new QFilter("id", QCP.equals, primaryKeyValue),
						new QFilter("datastatus", QCP.equals, "10")
				});
				if (exists) {
					this.getView().showErrorNotification(ResManager
							.loadKDString("校准组的状态为“待校准”，不支持此操作。", "CalibGroupList_13", "opmc-epa-formplugin"));
					args.setCancel(true);
					return;
				}
			}

			// The operation is cancelled here and resumed only through the finishconfirm callback.
			this.getView().showConfirm(
					ResManager.loadKDString("校准组的状态为“校准中”，提前结束将以最新的校准结果为准，确定结束？", "CalibGroupList_1", "opmc-epa-formplugin"),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("finishconfirm", this));
			args.setCancel(true);
		} else if ("prereset".equals(operateKey)) {//操作重置
			// Shows a confirm box without cancelling prereset. On Yes, confirmCallBack invokes
			// reset and updates the view.
			if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibgrpmemlist")) {
				args.setCancel(true);
				return;
			}

			this.getView().showConfirm(
					ResManager.loadKDString("重置后校准结果将清除，校准组将退回到“待校准”状态，确定重置？", "CalibGroupList_14", "opmc-epa-formplugin"),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("resetconfirm", this));
		} else if (CHANGE_HANDLER.equals(operateKey)) {
			// Only the first selected row is used; its primary key must be a Long.
			Long primaryKeyValue = (Long) args.getListSelectedData().get(0).getPrimaryKeyValue();
			HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibgroup");
			DynamicObject dynamicObject = baseServiceHelper.queryOriginalOne("datastatus", primaryKeyValue);

			if (dynamicObject == null) {
				this.getView().showErrorNotification(ResManager
						.loadKDString("数据已不存在，请刷新页面。", "CalibGroupList_18", "opmc-epa-formplugin"));
				args.setCancel(true);
				return;
			}
			String dataStatus = dynamicObject.getString("datastatus");

			//正在启动任务的校准组不能设置工作流
			List<Long> cannotStartEvaObjList = new BatchStartEvalEntityService().getActevaobjUnCompletedTask(
					Collections.singletonList(primaryKeyValue), TaskTypeEnum.CALIBRATION_START.getValue());
			// While a calibration-start task is pending, an error is shown and no form is opened.
			if (cannotStartEvaObjList.contains(primaryKeyValue)) {
				this.getView().showErrorNotification(ResManager
						.loadKDString("绩效校准流程正在启动，请稍后再试。", "CalibGroupList_15", "opmc-epa-formplugin"));
				return;
			}

			// A stored datastatus equal to the literal "30" is rejected with an error.
			if ("30".equals(dataStatus)) {
				this.getView().showErrorNotification(ResManager
						.loadKDString("校准组“已完成”，不支持此操作。", "CalibGroupList_19", "opmc-epa-formplugin"));
				args.setCancel(true);
				return;
			}

			// TO_BE_CAILB opens the workflow setup form and CALIBING opens the change-handler
			// form; any other status opens nothing.
			if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(dataStatus)) {//待校准
				showSetWorkFlowPage(primaryKeyValue);
			} else if (CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus)) {//校准中
				showChangeHandlerPage(primaryKeyValue);
			}
		}
	}

	/**
	 * Requires exactly one selected row; zero or several rows only produce a tip.
	 */
	public void copyGroup() {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		if (selectedRows == null || selectedRows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先勾选数据", "CalibGroupList_0", "opmc-epa-formplugin"));
			return;
		}
		if (selectedRows.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请勾选一条数据", "CalibGroupList_16", "opmc-epa-formplugin"));
			return;
		}

		Long primaryKeyValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
		showCopyGroupForm(primaryKeyValue);
	}

	/**
	 * A null id becomes 0 and is passed as a string. The activity id goes to the copy form under
	 * the key "calibActivityIdSTR".
	 */
	public void showCopyGroupForm(Long calibGroupId) {
		if (calibGroupId == null) {
			calibGroupId = 0L;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("epa_calibgroupcopy");
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setHasRight(true);
		formShowParameter.setCustomParam("calibGroupId", "" + calibGroupId);
		String calibActivityIdStr = (String) getView().getFormShowParameter().getCustomParam("calibActivityId");
		formShowParameter.setCustomParam("calibActivityIdSTR", calibActivityIdStr);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_COPYGROUP));
		this.getView().showForm(formShowParameter);
	}

	// 切换处理人
	private void showChangeHandlerPage(Long calibGroupId) {
		// Opens the change-handler form in edit mode. Its page id joins this page id, the app id
		// and the focused row id, so opening it again for the same row gives the same page id.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("epa_changehandler");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("calibgroupid", String.valueOf(calibGroupId));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CHANGE_HANDLER));
		formShowParameter.setPageId(
				String.valueOf(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId() + this.getFocusRowPkId()));
		formShowParameter.setHasRight(true);
		this.getView().showForm(formShowParameter);
	}

	// 设置工作流
	private void showSetWorkFlowPage(Long calibGroupId) {
		// Opens the workflow setup form modally in add mode, passing the group id as a string; no
		// close callback is set.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epa_calibgroupproc");
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("calibGroupId", String.valueOf(calibGroupId));
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);
	}

	/**
	 * Acts only when the user answered Yes; any other answer does nothing.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String actionId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult resultValue = messageBoxClosedEvent.getResult();

		MessageBoxResult result = messageBoxClosedEvent.getResult();
		if (MessageBoxResult.Yes.equals(resultValue)) {
			switch (actionId) {
				case "resetconfirm":
					// Runs reset, then redraws the view so the new state shows at once.
					this.getView().invokeOperation("reset");
					this.getView().updateView();
					break;
				case "finishconfirm":
					// Marks the rerun as confirmed so that beforeDoOperation lets finish proceed.
					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue("isconfirm", "1");
					this.getView().invokeOperation("finish", operateOption);
					break;
				case CONFIRM_CALLBACK_DELETEGROUP:
					// An empty message means the user may delete; otherwise the message is shown
					// and nothing is deleted.
					String permMsg = CalibUtils.calibGroupDeletePermCheck( );
					if(HRStringUtils.isEmpty(permMsg)){
						if (MessageBoxResult.Yes == result) {
							deleteCalibGroup();
						}
					}else{
						this.getView().showErrorNotification(permMsg);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reads the current selection again instead of reusing the ids checked in
	 * confirmDeleteCalibGroup. Several rows give a summary message; a single row gives a tip or a
	 * success notice.
	 */
	public void deleteCalibGroup() {
		List<Long> delIds = new ArrayList<>(10);
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		for (ListSelectedRow selectedRow : selectedRows) {
			if (selectedRow == null) {
				continue;
			}
			delIds.add((Long) selectedRow.getPrimaryKeyValue());
		}

		int failSize = 0;
		CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
		List<CalibGroupDeleteResBO> deleteResBOS = CALIB_GROUP_APPLICATION_SERVICE.deleteCalibGroup(delIds);
		if (delIds.size() > 1) {
			StringBuilder messageBuilder = new StringBuilder();
			if (deleteResBOS != null && !deleteResBOS.isEmpty()) {
				for (CalibGroupDeleteResBO deleteResBO : deleteResBOS) {
					if (deleteResBO == null) {
						continue;
					}
					// A null success flag counts as a failure.
					Boolean deleteSuccess = deleteResBO.getDeleteSuccess() == null ? Boolean.FALSE : deleteResBO.getDeleteSuccess();
					if (!deleteSuccess) {
						failSize++;
						String message = deleteResBO.getMessage();
						messageBuilder.append(message).append("\r\n");
					}
				}
			}
			// Total and success counts come from the ids sent, for example 5 ids with 2 failed
			// results give total 5, succeeded 3, failed 2.
			String title = ResManager.loadKDString("数据总条数：{0}，删除成功：{1}，失败：{2}。", "CalibGroupList_2", "opmc-epa-formplugin", delIds.size(), delIds.size() - failSize,
					failSize);

			this.getView().showMessage(title, messageBuilder.toString(), MessageTypes.Default);
		} else {
			if (deleteResBOS != null && !deleteResBOS.isEmpty()) {
				CalibGroupDeleteResBO calibGroupDeleteResBO = deleteResBOS.get(0);
				if (calibGroupDeleteResBO != null) {
					Boolean deleteSuccess = calibGroupDeleteResBO.getDeleteSuccess() == null ? Boolean.FALSE : calibGroupDeleteResBO.getDeleteSuccess();
					if (!deleteSuccess) {
						// Returns early, so a single failed delete writes no log entry and does
						// not refresh the list.
						this.getView().showTipNotification(calibGroupDeleteResBO.getMessage());
						return;
					}
				}
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CalibGroupList_5", "opmc-epa-formplugin"));
		}

		// Reached after every multi-row delete, whatever the failures, and after a single-row
		// delete only when it succeeded.
		OperateLogService.commonWriteLog("24E05ECYZ6K0", "epa_calibgrouplist",
				"deletegroup", new MultiLangEnumBridge("删除", "CalibGroupList_20", "opmc-epa-formplugin"),
				new MultiLangEnumBridge("删除校准组成功", "CalibGroupList_21", "opmc-epa-formplugin"), new String[0]);

		this.getView().invokeOperation("refresh");

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (HRStringUtils.equals(actionId, "importmpresult")) {
			this.getView().invokeOperation("refresh");
			ActManageUtils.refreshEvaluateCount(this.getView());
			return;
		}

		//回调后刷新列表
		switch (actionId) {
			case CLOSECALLBACK_COPYGROUP:
				this.getView().invokeOperation("refresh");
				break;
			case CLOSECALLBACK_NEW_GROUP_BY_ADMINORG:
				this.getView().invokeOperation("refresh");
				break;
			case CALLBACK_NEWGROUP:
				this.getView().invokeOperation("refresh");
				break;
			case CHANGE_HANDLER:
			case SET_WORKFLOW:
				this.getView().invokeOperation("refresh");
				break;
			default:
				break;
		}

		// The view is redrawn only when the closed form returned data.
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}

		this.getView().updateView();
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		switch (fieldName) {
			case "name":
				args.setCancel(true);
				if (checkMutex()) {
					return;
				}

				//打开过程管理页面
				showProcessManagePage(args);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns true, after showing the holder's name, when the focused row's lock belongs to a user
	 * other than the current one; otherwise it returns false.
	 */
	private boolean checkMutex() {
		DataMutex dataMutex = DataMutex.create();
		String lockId = getFocusRowPkId() + "";

		Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "process_netctrl", "epa_calibgrpmemlist");

		long currUserId = RequestContext.get().getCurrUserId();
		// Lock user ids are compared as strings with the current user's id.
		if (lockInfo != null && lockInfo.size() > 0 && !HRStringUtils.equals(String.valueOf(currUserId), lockInfo.get("userid"))) {
			MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
			long userId = Long.parseLong(lockInfo.get("userid"));
			Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
			// If the user is not found in the cache, the message shows an empty name.
			DynamicObject userObj = cacheUserObjs.get(userId);
			String personName = "";
			if (userObj != null) {
				personName = userObj.getString("name");
			}
			// 提示占用该记录的用户名
			String errMsg = ResManager.loadKDString("“{0}”正在PC端编辑该记录，请稍后再试或联系系统管理员。", "CalibGroupList_17", "opmc-epa-formplugin", personName);
			this.getView().showErrorNotification(errMsg);
			return true;
		}

		return false;
	}

	/**
	 * Opens the member-list page for the focused group in a new tab. It uses the same page-id
	 * scheme as the change-handler form, so each row gets its own page id.
	 */
	private void showProcessManagePage(HyperLinkClickArgs args) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("epa_calibgrpmemlist");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("calibgroup", (Long) getFocusRowPkId());
		formShowParameter.setCustomParam("calibActivityId", this.getView().getFormShowParameter().getCustomParam("calibActivityId"));

		formShowParameter.setPageId(
				String.valueOf(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId() + this.getFocusRowPkId()));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * A refresh raises this event too, so returning on refresh keeps a successful refresh from
	 * triggering another one. Every other successful operation refreshes the list.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("refresh".equals(operateKey)) {
			return;
		}
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		boolean success = operationResult.isSuccess();
		if (success) {
			this.getView().invokeOperation("refresh");
		}
	}
}
