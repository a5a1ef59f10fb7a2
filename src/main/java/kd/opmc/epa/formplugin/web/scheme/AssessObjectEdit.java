/*
 * Fills an assessment-object entry grid with rows built from performance-file records, giving each
 * row a group and that group's object scope. Rows come either from the rows selected in the parent
 * list when the custom param pageType is "notJoin", or from the perffilef7 picker. The groupf7
 * picker reassigns the group on selected grid rows. beforeF7Select narrows what every picker
 * offers, and beforeDoOperation runs menu and data-scope checks. After the "joinin" operation the
 * entries are saved, except on the "processjoinedlist" page, and the parent list is refreshed;
 * pageType and the parent page cache decide which checks and saves run.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;
import kd.opmc.epa.formplugin.web.utils.permission.AssessObjectPermissionUtils;

/**
 * 考核对象表单插件
 */
public class AssessObjectEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, ItemClickListener {

	private static final Log LOG = LogFactory.getLog(AssessObjectEdit.class);

	/**
	 * PERF_FILE_F7 and GROUP_F7 are pickers opened from toolbar buttons. Their selections are read
	 * back from the data entity under the same keys.
	 */
	private static final String PERF_FILE_F7 = "perffilef7";
	private static final String GROUP_F7 = "groupf7";
	private static final String ADD_ASSESS_OBJECT = "addassessobject";
	private static final String ASSESS_OBJECT_ENTRY_ENTITY = "assessobjectentryentity";
	private static final String ASSESSSCOPE = "assessscope";
	private static final String EMPENTRYENTITY = "empentryentity";
	private static final String ADDAOAP = "addaoap";
	private static final String DELETEAP = "deleteap";
	/**
	 * 设置考核小组按钮
	 */
	private static final String SET_GROUP = "setgroup";


	// ========================页面事件=========================

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		// All three pickers route through this class, so beforeF7Select filters their lists and
		// afterF7Select applies the choice. "group" is the per-row group field of the entry grid.
		BasedataEdit perfFileF7 = getView().getControl(PERF_FILE_F7);
		BasedataEdit groupF7 = getView().getControl(GROUP_F7);
        BasedataEdit group = this.getView().getControl("group");
		groupF7.addBeforeF7SelectListener(this);
		groupF7.addAfterF7SelectListener(this);
		group.addBeforeF7SelectListener(this);
        group.addAfterF7SelectListener(this);
		perfFileF7.addBeforeF7SelectListener(this);
		perfFileF7.addAfterF7SelectListener(this);
	}

	/**
	 * The pageType custom param picks the set-up. "notJoin" prefills rows from the parent list
	 * selection, "processjoinedlist" only sets groupenable to "1", and any other value leaves the
	 * new data as created.
	 */
	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		String pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
		if("notJoin".equals(pageType)) {
			showNotJoinPage();
		}else if("processjoinedlist".equals(pageType)){
			this.getModel().setValue("groupenable","1");
		}
	}

	/**
	 * 不带考核分组：进行各个字段的初始化处理
	 */
	private void showNotJoinPage() {
		// 初始化考核对象分录的行
		IListView parentView = (IListView)getView().getParentView();
		// The parent view is cast to a list view. Its selected primary keys become the
		// performance-file ids, and keys that are not Long are silently dropped.
		ListSelectedRowCollection selectedRows = parentView.getSelectedRows();
		List<Long> perfFileIds = new ArrayList<>(10);
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		for (Object primaryKeyValue : primaryKeyValues) {
			if(primaryKeyValue instanceof Long) {
				perfFileIds.add((Long)primaryKeyValue);
			}
		}
		// The default group is the first group of the scheme whose isdefault is true, or null when
		// there is none.
		Long schemeId = getSchemeId();
		AssessGroupApplicationService ASSESS_GROUP = new AssessGroupApplicationService();
		DynamicObject[] assessGroup = ASSESS_GROUP.queryObjectScopeListBySchemeId(schemeId);
		DynamicObject defaultAssessGroup = Arrays.stream(assessGroup).filter(group -> group.get("isdefault").equals(Boolean.TRUE)).findFirst().orElse(null);
		AbstractFormDataModel model = (AbstractFormDataModel)getModel();
		// Rows are written in bulk between beginInit and endInit, so the batch counts as
		// initialization rather than as field-by-field edits.
		model.beginInit();
		DynamicObject[] perfFileList = queryPerfFileListByIds(perfFileIds);
		TableValueSetter setter = new TableValueSetter();
		Map<Long, DynamicObject[]> perfFileMap = getPerfFileMapAndTableSetter(perfFileList, setter);
		for (DynamicObject perfFile : perfFileList) {
			long id = perfFile.getLong("id");
			// Rows are added only when the scheme has a default group. For example, three selected
			// files and no default group leave the grid empty.
			if(!HRObjectUtils.isEmpty(defaultAssessGroup)){
				// Values must follow the field order registered in getPerfFileMapAndTableSetter:
				// perffile, group, assessscope, person, empposorgrel, employee. Missing person,
				// position or employee data becomes null.
				setter.addRow(new Object[]{
						perfFile.getLong("id"), defaultAssessGroup.getLong("id"),
						defaultAssessGroup.getDynamicObject("objectscope").getLong("id"),
						perfFileMap.get(id)[0] != null ? perfFileMap.get(id)[0].getLong("id") : null,
						perfFileMap.get(id)[1] != null ? perfFileMap.get(id)[1].getLong("id") : null,
						perfFileMap.get(id)[2] != null ? perfFileMap.get(id)[2].getLong("id") : null
				});
			}
		}
		model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);
		// Hides the ADDAOAP and DELETEAP controls on this page, so the rows stay those taken from
		// the parent selection.
		getView().setVisible(Boolean.FALSE, new String[]{ADDAOAP, DELETEAP});
		getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
		model.endInit();
	}

	/**
	 * Registers the six setter columns in the order the callers' row arrays use. It then maps each
	 * file id to a three-slot array: [0] person, [1] empposorgrel of the first empentryentity row
	 * or null if there is none, [2] employee. A repeated id overwrites the earlier entry.
	 */
	private Map<Long, DynamicObject[]> getPerfFileMapAndTableSetter(DynamicObject[] perfFileList, TableValueSetter setter) {
		setter.addField("perffile");
		setter.addField("group");
		setter.addField("assessscope");
		setter.addField("person");
		setter.addField("empposorgrel");
		setter.addField("employee");

		Map<Long, DynamicObject[]> perfFileMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : perfFileList) {
			DynamicObject[] perfFileMapInfo = new DynamicObject[3];
			perfFileMapInfo[0] = dynamicObject.getDynamicObject("person");
			DynamicObjectCollection empEntryEntity = dynamicObject.getDynamicObjectCollection(EMPENTRYENTITY);
			if(CollectionUtils.isNotEmpty(empEntryEntity)) {
				DynamicObject firstEmpEntry = empEntryEntity.get(0);
				perfFileMapInfo[1] = firstEmpEntry.getDynamicObject("empposorgrel");
			}
			perfFileMap.put(dynamicObject.getLong("id"), perfFileMapInfo);
			// Filling slot 2 after the put still reaches the map, because the map holds the same
			// array reference.
			perfFileMapInfo[2] = dynamicObject.getDynamicObject("employee");
		}
		return perfFileMap;
	}

	/**
	 * Loads every requested file in a single service call.
	 */
	private DynamicObject[] queryPerfFileListByIds(List<Long> ids){
		AssessObjectApplicationService ASSESS_OBJECT = new AssessObjectApplicationService();
		return ASSESS_OBJECT.getPerffileListByIds(ids);
	}

	// ========================按钮事件=========================
	@Override
	public void addItemClickListeners(String... itemKeys) {
		// Adds click listeners for the set-group and add-object buttons on top of those the base
		// class registers.
		super.addItemClickListeners(itemKeys);
		// 注册设置考核组、添加考核对象按钮
		this.addClickListeners(new String[]{SET_GROUP, ADD_ASSESS_OBJECT});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Steps run in order: menu permission check, scheme status check, then the handler for the
		// operation key. The first two may cancel the operation.
		super.beforeDoOperation(args);
		// 点击按钮传递的参数，可以传递FormOperation对象
		FormOperate source = (FormOperate)args.getSource();
		// 参与按钮菜单权限控制
		this.checkItemPermission(args);
		// 校验方案状态
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args,getView());

		// 获取按钮标识，即operationKey属性
		switch (source.getOperateKey()) {
			case "joinin":
				this.checkAssessObjectForJoinIn(args);
				break;
			case ADD_ASSESS_OBJECT:
				this.createPerfFileF7Select();
				break;
			case SET_GROUP:
				this.createGroupF7Select();
				break;
			default:
				break;
		}
		// Clears the dirty flag after each operation, so rows added or changed by these handlers
		// do not mark the form as modified.
		getModel().setDataChanged(false);
	}

	/**
	 * Cancels join-in when the grid is empty. Otherwise, except on the "processjoinedlist" page,
	 * it cancels when the operation permission or the admin-org scope check fails.
	 */
	private void checkAssessObjectForJoinIn(BeforeDoOperationEventArgs args) {
		DynamicObjectCollection assessObject = getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
		// 没有需要保存的数据
		if (CollectionUtils.isEmpty(assessObject)) {
			getView().showTipNotification(ResManager.loadKDString("没有需要保存的数据，请添加数据","AssessObjectEdit_0","opmc-epa-formplugin"));
			args.setCancel(true);
			return;
		}
		// 校验参与考核对象的管控范围
		String pageType = (String)getView().getFormShowParameter().getCustomParam("pageType");
		if(!"processjoinedlist".equals(pageType)) {
			// "notJoin" pages check the join-in permission; every other page type checks the add
			// permission.
			boolean permission = "notJoin".equals(pageType)?AssessObjectPermissionUtils.checkJoinInPermissionNotMsg():AssessObjectPermissionUtils
					.checkAddPermissionNotMsg();
			if(!permission) {
				getView()
						.showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面","AssessObjectEdit_1","opmc-epa-formplugin"));
				args.setCancel(true);
				return;
			}
			// Collects each row's performance-file affiliate admin org. checkPermission passes
			// only if the manager's org list covers all of them.
			List<Long> ids = assessObject.stream().map(obj -> (Long)(obj.getDynamicObject("perffile.affiliateadminorg")).getPkValue())
					.collect(Collectors.toList());
			if (!this.checkPermission(ids)) {
				getView()
						.showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面","AssessObjectEdit_1","opmc-epa-formplugin"));
				args.setCancel(true);
			}
		}
	}

	/**
	 * Only the "joinin" operation triggers the save and refresh.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		if ("joinin".equals(source.getOperateKey())) {
			this.savePerfFile2AssessObject();
		}
	}

	/**
	 * Saves the grid rows against the scheme unless the page is "processjoinedlist". The parent
	 * list is refreshed in every case.
	 */
	private void savePerfFile2AssessObject() {
		DynamicObjectCollection assessObject = getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
		String pageType = (String)getView().getFormShowParameter().getCustomParam("pageType");
		// 如果是实施库参与，则不走这段逻辑
		if(!"processjoinedlist".equals(pageType)) {
			Long schemeId = (Long)getView().getFormShowParameter().getCustomParam("schemeId");
			// 保存
			AssessObjectApplicationService ASSESS_OBJECT = new AssessObjectApplicationService();
			ASSESS_OBJECT.saveAssessObject(schemeId, assessObject, null);
		}
		IListView parentView = (IListView)getView().getParentView();
		parentView.invokeOperation("refresh");
		// Sends the queued refresh to the parent page so its list redraws at once.
		getView().sendFormAction(parentView);
	}

	// =================================自定义方法==================================

	/**
	 * 设置考核组按钮事件
	 */
	private void createGroupF7Select() {
		// Needs at least one selected grid row. On pages other than "processjoinedlist", the admin
		// orgs of the selected rows must also pass checkPermission.
		EntryGrid entryGrid = getView().getControl(ASSESS_OBJECT_ENTRY_ENTITY);
		int[] rows = entryGrid.getSelectRows();
		if (rows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","AssessObjectEdit_2","opmc-epa-formplugin"));
			return;
		}
		// 校验管控范围
		String pageType = (String)getView().getFormShowParameter().getCustomParam("pageType");
		if(!"processjoinedlist".equals(pageType)) {
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
			List<Long> ids = new ArrayList<Long>(10);
			// Only the selected row indexes are checked, so rows that will not be changed cannot
			// block the action.
			for (int index : rows) {
				long orgId = ((DynamicObject)entryEntity.get(index)).getLong("perffile.affiliateadminorg.id");
				ids.add(orgId);
			}
			if (!this.checkPermission(ids)) {
				getView()
						.showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面","AssessObjectEdit_1","opmc-epa-formplugin"));
				return;
			}
		}
		BasedataEdit assessRule = getView().getControl(GROUP_F7);
		// Opens the group picker. The chosen group is applied in afterF7Select through
		// changeAssessGroup.
		assessRule.click();
	}

	/**
	 * 添加考核对象按钮事件
	 */
	private void createPerfFileF7Select() {
		// Opens the performance-file picker. addAssessObjects runs on the selection in
		// afterF7Select.
		BasedataEdit assessRule = getView().getControl(PERF_FILE_F7);
		assessRule.click();

	}

	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		// Dispatches on the key of the picker that raised the event. Each key maps to one handler,
		// and unknown keys do nothing.
		Control source = (Control)evt.getSource();
		String fieldKey = source.getKey();
		if (PERF_FILE_F7.equals(fieldKey)) {
			this.addAssessObjects();
		}
		if (GROUP_F7.equals(fieldKey)) {
			this.changeAssessGroup();
		}

        if("group".equals(fieldKey)){
            // For the per-row group field, copies the chosen group's objectscope id into
            // assessscope of the current row. A cleared selection leaves the scope unchanged.
            DynamicObject group = (DynamicObject)this.getModel().getValue("group");
            if (group != null) {
                this.getModel().setValue("assessscope", group.getDynamicObject("objectscope").getLong("id"), this.getModel().getEntryCurrentRowIndex("assessobjectentryentity"));
                this.getView().updateView("assessobjectentryentity");
            }
        }
	}

	/**
	 * 修改考核组按钮事件
	 * 选中数据与修改成后的lbd都有范围数据权限之分
	 */
	private void changeAssessGroup() {

		// Reads the group chosen in groupf7 and, when opened from scheme management, stops with a
		// tip if the manager's group list is non-empty and lacks it. An empty list means no group
		// restriction.
		DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("groupf7");
		long groupId = dynamicObject.getLong("id");
		String pageId = this.getView().getParentView().getPageCache().get("epa_schememanagement");
		if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
			//过滤可操作考核小组
			List<Long> groupIds = getGroupIds();
			if (!ObjectUtils.isEmpty(groupIds) && !groupIds.contains(groupId)) {
				getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面","AssessObjectEdit_1","opmc-epa-formplugin"));
				return;
			}
		}
		EntryGrid entryGrid = getView().getControl(ASSESS_OBJECT_ENTRY_ENTITY);
		int[] rows = entryGrid.getSelectRows();
		AbstractFormDataModel model = (AbstractFormDataModel)getModel();
		model.beginInit();
		// Sets the group and its object scope on every selected row and enables the row's group
		// cell. For example, with rows {0, 2} selected, row 1 is left unchanged.
		for (int i = 0; i < rows.length; i++) {
			getModel().setValue("group", groupId, rows[i]);
			getModel().setValue("assessscope", dynamicObject.getDynamicObject("objectscope").getLong("id"), rows[i]);
			getView().setEnable(Boolean.TRUE, rows[i], new String[]{"group"});
		}
		model.endInit();
		getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
	}

	/**
	 * 添加考核对象
	 */
	private void addAssessObjects() {
		// 获取方案下参与人员和方案的参与人员进行比较，已经参与不能再次参与
		DynamicObjectCollection perfFileF7Selected = getModel().getDataEntity().getDynamicObjectCollection(PERF_FILE_F7);


		// The ids of files already in the grid are gathered so that picking them again adds no
		// duplicate rows.
		Set<Long> entryIds = getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY).stream()
				.filter(assessObject -> assessObject.getDynamicObject("perffile") != null)
				.map(assessObject -> assessObject.getDynamicObject("perffile").getLong("id")).collect(Collectors.toSet());
		String pageType = (String)getView().getFormShowParameter().getCustomParam("pageType");
		AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
		// The default group is looked up once and applied to every new row.
		DynamicObject defaultAssessGroup = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryDefaultGroup(getSchemeId());
		AbstractFormDataModel model = (AbstractFormDataModel)getModel();
		model.beginInit();
		TableValueSetter setter = new TableValueSetter();
		try {
			// The reference base-data cache is switched off while the files are loaded. The
			// finally block switches it back on even if a step fails.
			CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
			// The multi-select picker value keeps each chosen record under fbasedataid.
			List<Long> perfFileSelectedIdList = perfFileF7Selected.stream().map(perfFile -> perfFile.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toList());

			DynamicObject[] perfFileList = queryPerfFileListByIds(perfFileSelectedIdList);
			Map<Long, DynamicObject[]> perfFileMap = getPerfFileMapAndTableSetter(perfFileList, setter);
			for (DynamicObject perfFile : perfFileF7Selected) {
				long id = perfFile.getDynamicObject("fbasedataid").getLong("id");
				if (entryIds.contains(id)) {
					continue;
				}
				// Without a default group, only the "processjoinedlist" page adds rows, and it
				// leaves group and scope null. Other pages skip every file.
				if(HRObjectUtils.isEmpty(defaultAssessGroup)&&!"processjoinedlist".equals(pageType)) {
					continue;
				}
				setter.addRow(new Object[]{
						perfFile.getDynamicObject("fbasedataid").getLong("id"),
						HRObjectUtils.isEmpty(defaultAssessGroup)?null:defaultAssessGroup.getLong("id"),
						HRObjectUtils.isEmpty(defaultAssessGroup)?null:defaultAssessGroup.getLong("objectscope.id"),
						perfFileMap.get(id)[0] != null ? perfFileMap.get(id)[0].getLong("id") : null,
						perfFileMap.get(id)[1] != null ? perfFileMap.get(id)[1].getLong("id") : null,
						perfFileMap.get(id)[2] != null ? perfFileMap.get(id)[2].getLong("id") : null
				});
			}
			model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);
			model.endInit();
			getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
			// Clears the picker after the rows are written, so the next selection starts empty.
			getModel().setValue(PERF_FILE_F7, null);
		} finally {
			CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
		}

	}

	/**
	 * The scheme id comes from the caller's custom param and is null when the caller did not pass
	 * it.
	 */
	private Long getSchemeId() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		return (Long)formShowParameter.getCustomParam("schemeId");
	}

	/**
	 * 获取管理员的小组数据
	 */
	private DynamicObject getManagerData(){
		// Looks up the manager record that links the current user to this scheme. Callers treat an
		// empty result as carrying no restriction.
		Long schemeId = getSchemeId();
		// 当前登录用户
		long sysUserId = RequestContext.get().getCurrUserId();
		AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE = new AssignManagerApplicationService();
		DynamicObject managerData = ASSIGN_MANAGER_APPLICATION_SERVICE
				.queryBySchmeIdAndUserId(schemeId, sysUserId);
		return managerData;
	}

	/**
	 * 过滤可操作人
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// The property name tells which picker is opening. Each branch only changes that picker's
		// list parameters.
		String fieldKey = evt.getProperty().getName();
		if(HRStringUtils.isNotEmpty(fieldKey)) {
			Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
			Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
			String pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
			// Builds the exclusion list from files already taking part: the activity's evaluation
			// objects on the "processjoinedlist" page, otherwise the scheme's participants. Files
			// already in the grid are added to it.
			if (PERF_FILE_F7.equals(fieldKey)) {
				List<Long> joinInPerfFileIds;
				if ("processjoinedlist".equals(pageType)) {
					ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
					DynamicObject[] allJoinInList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvaObjByActivityId(activityId);
					joinInPerfFileIds = Arrays.stream(allJoinInList).map(perfFile -> perfFile.getDynamicObject("perffile").getLong("id"))
							.collect(Collectors.toList());
				} else {
					// 查询所有参与的人员
					AssessObjectApplicationService ASSESS_OBJECT = new AssessObjectApplicationService();
					DynamicObject[] allJoinInList = ASSESS_OBJECT.queryPerffileBySchemeId(schemeId);
					joinInPerfFileIds = Arrays.stream(allJoinInList).map(perfFile -> perfFile.getDynamicObject("perfile").getLong("id"))
							.collect(Collectors.toList());
				}
				ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();

				// Rows with no performance file are skipped, so only real ids reach the filter.
				DynamicObjectCollection filteredEmptyObject = getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY).stream()
						.filter(org -> !HRObjectUtils.isEmpty(org.getDynamicObject("perffile")))
						.collect(Collectors.toCollection(DynamicObjectCollection::new));
				List<Long> emptyIds = filteredEmptyObject.stream()
						.map(org -> org.getDynamicObject("perffile").getLong("id"))
						.collect(Collectors.toList());
				joinInPerfFileIds.addAll(emptyIds);
				// The "not in" filter is added only when there is at least one id to exclude.
				if (CollectionUtils.isNotEmpty(joinInPerfFileIds)) {
					showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", joinInPerfFileIds));
				}
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("archivesstatus", "=", "1"));

				// Asks the HR permission service for a data rule on pmd_perffile. When it returns
				// null, the rule from DataValidateServiceHelper is used instead.
				QFilter dataRule = (QFilter)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
						"getDataRule", new Object[]{RequestContext.get()
								.getCurrUserId(), "24E05ECYZ6K0", "pmd_perffile", "47150e89000000ac", new HashMap<>()});
				QFilter date_pmd = DataValidateServiceHelper.getDataRule("pmd_perffile", "47150e89000000ac",
						new HashMap<>());
				if (dataRule != null) {
					showParameter.getListFilterParameter().setFilter(dataRule);
				}else {
					showParameter.getListFilterParameter().setFilter(date_pmd);
				}
				// These params are set on this form's show parameter, and cacheFormShowParameter
				// keeps them for later requests.
				getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "affiliateadminorg");
				getView().getFormShowParameter().setCustomParam("customHREntityNumber", "pmd_perffile");
				getView().cacheFormShowParameter();
			}else if(GROUP_F7.equals(fieldKey) || "group".equals(fieldKey)){
				// On the "processjoinedlist" page, both group pickers list only the groups in the
				// activity's assgroupentry. Otherwise they list the scheme's groups, narrowed
				// further by the manager's groups.
				ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
					if("processjoinedlist".equals(pageType)) {
						AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
						DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
						DynamicObjectCollection col = activity.getDynamicObjectCollection("assgroupentry");
						List<Long> groupIds = col.stream().map(dy->(dy.getLong("assgroup.id"))).collect(Collectors.toList());
						QFilter filter = new QFilter("id", "in", groupIds);
						showParameter.getListFilterParameter().getQFilters().add(filter);
					}else {
						showParameter.getListFilterParameter().getQFilters().add(new QFilter("scheme", "=", schemeId));
						// 设置管理员数据权限小组
						setFilterParameter(showParameter);
					}
			}
		}
	}


	/**
	 * 设置考核组不同管理员的数据权限（分录过滤）
	 * @param showParameter 列表显示参数
	 */
	private void setFilterParameter(ListShowParameter showParameter){
		// Adds a group-id filter only when opened from scheme management and the manager is
		// limited to specific groups. An empty id list adds no filter.
		String pageId = this.getView().getParentView().getPageCache().get("epa_schememanagement");
		if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
			//过滤可操作考核小组
			List<Long> groupIds = getGroupIds();
			if (!ObjectUtils.isEmpty(groupIds)) {
				QFilter filter = new QFilter("id", "in", groupIds);
				showParameter.getListFilterParameter().getQFilters().add(filter);
			}
		}
	}

	/**
	 * 获得考核小组Id列表
	 */
	private List<Long> getGroupIds() {
		// Returns an empty list when there is no manager record or isgroupcheck is true. Callers
		// read an empty list as "all groups allowed".
		List<Long> groupIds = new ArrayList<>(10);
		DynamicObject manager = getManagerData();
		if (!ObjectUtils.isEmpty(manager)) {
			//是否允许操作所有考核小组
			boolean groupCheck = manager.getBoolean("isgroupcheck");
			if (!groupCheck) {
				//获得可操作的小组信息
				DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
				groupIds = groups.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
			}
		}
		return groupIds;
	}

	/**
	 * 权限校验
	 * @param ids 行政组织ids
	 */
	private boolean checkPermission(List<Long> ids){
		// Returns false only when opened from scheme management by a manager with isorgcheck false
		// whose org list misses some id. For example, orgs {10, 20} with ids [10, 30] gives false,
		// and an empty ids list gives true.
		String pageId =this.getView().getParentView().getPageCache().get("epa_schememanagement");
		if(StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")){
			DynamicObject manager = getManagerData();
			if (!ObjectUtils.isEmpty(manager)) {
				//是否可操作所有行政组织
				boolean orgCheck = manager.getBoolean("isorgcheck");
				if (!orgCheck) {
					//获得可操作的行政组织信息
					DynamicObjectCollection orgColl = manager.getDynamicObjectCollection("org");
					List<Long> orgIds = orgColl.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
					return  orgIds.containsAll(ids);
				}
			}
		}
		return true;
	}

	/**
	 * 校验按钮权限
	 */
	private void checkItemPermission(BeforeDoOperationEventArgs args) {
		// When opened from scheme management, cancels the operation unless the manager's
		// manageitems string contains "1". The test is a substring match, and there is no check
		// when no manager record exists.
		String pageId =this.getView().getParentView().getPageCache().get("epa_schememanagement");
		if(StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")){
			DynamicObject manager = getManagerData();
			if (!ObjectUtils.isEmpty(manager)) {
				//管理事项
				String manageItems = manager.getString("manageitems");
				if (!manageItems.contains("1")) {
					getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面","AssessObjectEdit_1","opmc-epa-formplugin"));
					args.setCancel(true);
				}
			}
		}
	}

}
