/*
 * Host page for the assessment objects of one scheme. It embeds two list views in container panes:
 * epa_assessobject records in joinpage and epa_assessobject_perffile records in notjoinpage. It
 * keeps their page ids in the page cache so later events can reach them. Picking a group or
 * responsible persons in the F7 fields rewrites the rows selected in the joined list, saves them
 * and refreshes that list. Switching tabs or running a refreshobjnum operation reloads the
 * matching embedded list. Group changes pass a manager permission check when the page is opened
 * under scheme management.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;

public class AssessObjectHomePlugin extends HRDataBaseEdit implements AfterF7SelectListener, TabSelectListener {

	private static final Log LOG = LogFactory.getLog(AssessObjectHomePlugin.class);
	/**
	 * Tab keys compared in tabSelected to choose which embedded list to refresh.
	 */
	private static final String JOIN_TAB = "jointab";
	private static final String NOT_JOIN_TAB = "notjointab";
	private static final String GROUP_F7 = "groupf7";
	/**
	 * Page-cache keys for the page ids of the two embedded lists; they are written when the lists
	 * are shown and read by the F7 and tab handlers.
	 */
	private static final String JOIN_PAGE_ID = "joinPageId";
	private static final String NOT_JOIN_PAGE_ID = "notJoinPageId";

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		// Both F7 fields and the tab container report to this plugin; afterF7Select tells the two
		// F7 fields apart by control key.
		BasedataEdit groupF7 = this.getView().getControl(GROUP_F7);
		groupF7.addAfterF7SelectListener(this);
		BasedataEdit resPersonF7 = this.getView().getControl("respersonf7");
		resPersonF7.addAfterF7SelectListener(this);
		Tab tab = this.getView().getControl("datatabap");
		tab.addTabSelectListener(this);
	}

	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		// Shows both embedded lists after binding, so the cached page ids exist before any F7 or
		// tab event reads them.
		loadListView();

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		if (HRStringUtils.equals("refreshobjnum", args.getOperateKey())) {
			// The operation option names the list that asked for the refresh; the default "false"
			// matches no case, so an unset option does nothing.
			String sourceView = source.getOption().getVariableValue("refreshView", "false");
			switch (sourceView) {
				case "epa_assessobject_perffile":
					// A refresh requested by the performance-file list reloads the joined list,
					// and a request from the joined list reloads the other one.
					showJoinView();
					break;
				case "epa_assessobject":
					showNotJoinView();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 加载绩效档案、考核组构成列表
	 */
	private void loadListView() {
		// 显示绩效档案列表
		showNotJoinView();

		// 显示考核组构成列表
		showJoinView();
	}

	/**
	 * 已加入考核组构成
	 */
	private void showJoinView() {
		// Each call builds a new list parameter and stores its page id under JOIN_PAGE_ID,
		// replacing any earlier value, so later handlers reach the list shown most recently.
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bos_list");
		showParameter.setBillFormId("epa_assessobject");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
		// The scheme id from this page's own parameters is passed down to the embedded list.
		showParameter.setCustomParam("schemeId", schemeId);
		this.getPageCache().put(JOIN_PAGE_ID, showParameter.getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("joinpage");
		this.getView().showForm(showParameter);
	}

	/**
	 * 未加入考核组构成
	 */
	private void showNotJoinView() {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.setFormId("bos_list");
		showParameter.setBillFormId("epa_assessobject_perffile");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
		showParameter.setCustomParam("schemeId", schemeId);
		this.getPageCache().put(NOT_JOIN_PAGE_ID, showParameter.getPageId());
		showParameter.getOpenStyle().setTargetKey("notjoinpage");
		this.getView().showForm(showParameter);
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		String fieldKey = ((Control) evt.getSource()).getKey();
		AssessObjectApplicationService ASSESS_OBJECT = new AssessObjectApplicationService();
		if (GROUP_F7.equals(fieldKey)) {
			// The group just picked in the F7 field becomes the new assgroup of every row selected
			// in the joined list.
			DynamicObject group = this.getModel().getDataEntity().getDynamicObject(GROUP_F7);
			String childPageId = this.getPageCache().get(JOIN_PAGE_ID);
			IListView childView = (IListView) this.getView().getView(childPageId);
			ListSelectedRowCollection selectedRows = childView.getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			// Rows are reloaded by primary key so their current group and performance-file org are
			// available to the permission check.
			DynamicObject[] assessObjectData = (DynamicObject[])ASSESS_OBJECT.loadDynamicObjectArrayByIds(primaryKeyValues);
			// If any row's org or group, or the new group, lies outside the manager's scope,
			// nothing is saved and only a tip is shown.
			if (!checkPermission(assessObjectData, group)) {
				this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。", "AssessObjectHomePlugin_0",
						"opmc-epa-formplugin", new Object[0]));
				return;
			}
			for (DynamicObject assessObjectDatum : assessObjectData) {
				assessObjectDatum.set("assgroup", group.getLong("id"));
			}
			ASSESS_OBJECT.save(assessObjectData);
			childView.refresh();
			childView.showSuccessNotification(
					ResManager.loadKDString("修改考核组成功", "AssessObjectHomePlugin_1", "opmc-epa-formplugin", new Object[0]));
			// After saving, changegroup runs on the child list with systeminvoke set to true in
			// its option.
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("systeminvoke", "true");
			childView.invokeOperation("changegroup", operateOption);
			// Pushes the child view's refresh, notification and operation to the client.
			this.getView().sendFormAction(childView);
		} else if (HRStringUtils.equals("respersonf7", fieldKey)) {
			String childPageId = this.getPageCache().get(JOIN_PAGE_ID);
			IListView childView = (IListView) this.getView().getView(childPageId);
			ListSelectedRowCollection selectedRows = childView.getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			// Primary keys are cast to Long, so the joined list's keys must be Long values.
			List<Long>idList = new ArrayList<Long>(10);
			for (Object primaryKeyValue : primaryKeyValues) {
				idList.add((Long) primaryKeyValue);
			}
			DynamicObjectCollection personF7 = (DynamicObjectCollection) this.getModel().getValue("respersonf7");
			DynamicObject[]  assessObjects = (DynamicObject[])ASSESS_OBJECT.queryListByIds(idList);
			for (DynamicObject assessObject : assessObjects) {
				// Every selected object gets the same responsible persons, replacing its earlier
				// ones.
				DynamicObjectCollection personColl = getResPersonColl(personF7, assessObject);
				assessObject.set("resperson", personColl);
			}
			ASSESS_OBJECT.save(assessObjects);
			getView().showSuccessNotification(ResManager.loadKDString("设置考核责任人成功", "AssessObjectHomePlugin_2",
					"opmc-epa-formplugin", new Object[0]));
			// Runs confirm and then refresh on the child list; sendFormAction below sends both to
			// the client.
			childView.invokeOperation("confirm");
			childView.invokeOperation("refresh");
			this.getView().sendFormAction(childView);

		}
	}

	/**
	 * Empties the object's resperson collection in place and refills it with one new row per
	 * person picked in the F7, copying only fbasedataid. For example, two picked persons leave
	 * exactly two rows, whatever was there before. New rows take the collection's own type so they
	 * match its entries.
	 */
	private DynamicObjectCollection getResPersonColl(DynamicObjectCollection personF7, DynamicObject assessObject) {
		DynamicObjectCollection personColl = assessObject
				.getDynamicObjectCollection("resperson");
		personColl.clear();
		for (DynamicObject person : personF7) {
			DynamicObject newPerson = new DynamicObject(personColl.getDynamicObjectType());
			newPerson.set("fbasedataid", person.get("fbasedataid"));
			personColl.add(newPerson);
		}
		return personColl;
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		String itemKey = evt.getTabKey();
		// Only the tab being activated has its list refreshed; a missing cached page id or a
		// missing view is skipped.
		if (JOIN_TAB.equals(itemKey)) {
			String joinPageId = this.getPageCache().get(JOIN_PAGE_ID);
			if (HRStringUtils.isNotEmpty(joinPageId)) {
				IListView page = (IListView) this.getView().getView(joinPageId);
				if (!HRObjectUtils.isEmpty(page)) {
					page.refresh();
					this.getView().sendFormAction(page);
				}
			}
		} else if (NOT_JOIN_TAB.equals(itemKey)) {
			String joinPageId = this.getPageCache().get(NOT_JOIN_PAGE_ID);
			if (HRStringUtils.isNotEmpty(joinPageId)) {
				IListView page = (IListView) this.getView().getView(joinPageId);
				if (!HRObjectUtils.isEmpty(page)) {
					page.refresh();
					this.getView().sendFormAction(page);
				}
			}
		}
	}

	/**
	 * 组织与考核组的关系构成权限校验
	 * 
	 * @param dys 考核档案集合
	 * @param group 考核组
	 * @return boolean true 校验成功 false校验失败
	 */
	private boolean checkPermission(DynamicObject[] dys, DynamicObject group) {
		// The check applies only when the parent page id contains epa_schememanagement; with any
		// other parent or none, it returns true.
		IFormView parentView = this.getView().getParentView();
		String pageId = parentView != null ? this.getView().getParentView().getPageId() : "";
		if (pageId.contains("epa_schememanagement")) {
			List<Long> chooseOrgIds = new ArrayList<>(10);
			List<Long> chooseGroupIds = new ArrayList<>(10);
			for (DynamicObject dy : dys) {
				// Collects each row's performance-file admin org and current group; for example,
				// two rows in groups 1 and 2 moved to group 3 give group ids [1, 2, 3], and all of
				// them must be allowed.
				chooseOrgIds.add(dy.getLong("perfile.affiliateadminorg.id"));
				chooseGroupIds.add(dy.getLong("assgroup.id"));
			}
			// Adding the target group means the user needs rights to both the old and the new
			// groups.
			chooseGroupIds.add((Long)group.getPkValue());
			Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
			long sysUserId = RequestContext.get().getCurrUserId();
			AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE = new AssignManagerApplicationService();
			DynamicObject manager = ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(schemeId, sysUserId);
			// A user with no manager record for this scheme passes the check.
			if (!ObjectUtils.isEmpty(manager)) {
				boolean orgPermiss = true;
				boolean groupPermiss = true;
				boolean orgCheck = manager.getBoolean("isorgcheck");
				// A true isorgcheck skips the org test; otherwise every chosen org must be among
				// the manager's org entries.
				if (!orgCheck) {
					DynamicObjectCollection orgs = manager.getDynamicObjectCollection("org");
					List<Long> orgIds = orgs.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
					orgPermiss = orgIds.containsAll(chooseOrgIds);
				}
				boolean groupCheck = manager.getBoolean("isgroupcheck");
				// Works the same way for groups: unless isgroupcheck is true, every old and new
				// group must be among the manager's assessgroup entries.
				if (!groupCheck) {
					DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
					List<Long> groupIds = groups.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
					groupPermiss = groupIds.containsAll(chooseGroupIds);
				}
				return (orgPermiss && groupPermiss);
			}
		}
		return true;
	}

}
