/*
 * Drives a filter dialog that opens over a parent task list. It limits and prefills the
 * administrative-org, job and position pickers from show parameters, and it builds the work-status
 * combo from the statuses of the parent's personcartentity rows. The node type of the first row
 * decides which status enum supplies the combo items and the default: formulation, audit or
 * confirmation. State passes through page caches: the default status goes into the parent's cache
 * under indstatus, and loadData later reads the three id lists and that status back from the
 * parent cache. Save, reset and cancel hand results to the parent with returnDataToParent and then
 * trigger the parent's filter_confirm, filter_reset or filter_cancel operation.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.indicator.enums.AuditStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.ConfStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.InDStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Holds no fields; all state lives in the form model and in the page caches of this view and the
 * parent view.
 */
public class IndicatorBatchFilterPlugin extends HRDataBaseEdit {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The orgId, jobId and positionId params only narrow what each picker may offer, through
		// an id-in filter. The affiliateadminorg, job and position params further down set what is
		// already selected. An empty or absent param leaves that control unfiltered or unset.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		// 显示行政组织的数据
		if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("orgId"))) {
			List<Long> orgIds = (List<Long>) formShowParameter.getCustomParam("orgId");
			BasedataEdit basedataEdit = this.getControl("affiliateadminorg");
			basedataEdit.setQFilter(new QFilter("id", "in", orgIds));
		}

		// 显示职务的数据
		if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("jobId"))) {
			List<Long> jobIds = (List<Long>) formShowParameter.getCustomParam("jobId");
			BasedataEdit basedataEdit = this.getControl("job");
			basedataEdit.setQFilter(new QFilter("id", "in", jobIds));
		}

		// 显示岗位的数据
		if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("positionId"))) {
			List<Long> positionIds = (List<Long>) formShowParameter.getCustomParam("positionId");
			BasedataEdit basedataEdit = this.getControl("position");
			basedataEdit.setQFilter(new QFilter("id", "in", positionIds));
		}

		// 显示行政组织的数据
		if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("affiliateadminorg"))) {
			List<Long> ids = (List<Long>) formShowParameter.getCustomParam("affiliateadminorg");
			// Copies the ids into an Object array, which is the form this multi-select setValue
			// call receives; for example, ids [101, 102] become {101L, 102L}, and updateView then
			// refreshes the control on the client.
			Object[] currencyIds = new Object[ids.size()];
			for (int i = 0; i < currencyIds.length; i++) {
				currencyIds[i] = ids.get(i);
			}
			this.getModel().setValue("affiliateadminorg", currencyIds);
			this.getView().updateView("affiliateadminorg");
		}
		// 显示职务的数据
		if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("job"))) {
			List<Long> ids = (List<Long>) formShowParameter.getCustomParam("job");
			Object[] currencyIds = new Object[ids.size()];
			for (int i = 0; i < currencyIds.length; i++) {
				currencyIds[i] = ids.get(i);
			}
			this.getModel().setValue("job", currencyIds);
			this.getView().updateView("job");
		}
		// 显示岗位的数据
		if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("position"))) {
			List<Long> ids = (List<Long>) formShowParameter.getCustomParam("position");
			Object[] currencyIds = new Object[ids.size()];
			for (int i = 0; i < currencyIds.length; i++) {
				currencyIds[i] = ids.get(i);
			}
			this.getModel().setValue("position", currencyIds);
			this.getView().updateView("position");
		}
		// Combo options are built before the default value is written, so the value set by
		// setDefaultStatus refers to the freshly built items.
		setStatusItems();
		setDefaultStatus();
		// The no-data label starts hidden and is shown only by the nodata operation.
		this.getView().setVisible(Boolean.FALSE, "nodatalabelap");
	}

	/**
	 * 根据任务的状态列表 设置工作状态下拉框的列表
	 */
	private void setStatusItems() {
		IFormView parentView = this.getView().getParentView();
		DynamicObjectCollection parentEntry = parentView.getModel().getEntryEntity("personcartentity");
		// 任务列表存在
		if (!parentEntry.isEmpty()) {
			// Collects one status per parent row and keeps duplicates; later code only tests
			// membership, so repeated statuses add no extra combo items.
			List<String> status = parentEntry.stream().map(dyc -> dyc.getString("status"))
					.collect(Collectors.toList());
			String allTaskStatus = parentView.getPageCache().get("allTaskStatus");
			// A non-empty allTaskStatus JSON array in the parent cache replaces the row statuses
			// entirely; a cached ["a","b"] wins even if the rows hold other values.
			if (!StringUtils.isEmpty(allTaskStatus)) {
				status = JSONObject.parseArray(allTaskStatus, String.class);
			}

			// Only the first row's node type is read, so all rows are treated as one node. A type
			// that matches none of the three constants leaves the list empty and the combo with no
			// items.
			Long nodeType = parentEntry.get(0).getLong("nodetype");
			List<ComboItem> list = new ArrayList<>(16);
			// 任务户口节点是制定单据页面
			if (NodeTypeConstants.INDICATOR_FORMULATE.equals(nodeType)) {
				getIndicatorItems(status, list);
			} else if (NodeTypeConstants.INDICATOR_AUDIT.equals(nodeType)) {
				// 任务户口节点是审核页面
				getAudioItems(status, list);
			} else if (NodeTypeConstants.INDICATOR_CONFIRM.equals(nodeType)) {
				// 任务户口节点是确认页面
				getConfirmItems(status, list);
			}
			ComboEdit indStatus = this.getControl("indstatus");
			indStatus.setComboItems(list);
			// status 放入页面缓存
			String statusStr = String.join(",", status);
			this.getPageCache().put("status", statusStr);
		}
	}

	/**
	 * 设置默认工作状态
	 */
	private void setDefaultStatus() {
		IFormView parentView = this.getView().getParentView();
		DynamicObjectCollection parentEntry = parentView.getModel().getEntryEntity("personcartentity");
		// 任务列表存在
		if (!parentEntry.isEmpty()) {
			// Builds the same status list as setStatusItems, with the same allTaskStatus override,
			// so both methods agree on which statuses exist.
			List<String> status = parentEntry.stream().map(dyc -> dyc.getString("status"))
					.collect(Collectors.toList());
			String allTaskStatus = parentView.getPageCache().get("allTaskStatus");
			if (!StringUtils.isEmpty(allTaskStatus)) {
				status = JSONObject.parseArray(allTaskStatus, String.class);
			}
			Long nodeType = parentEntry.get(0).getLong("nodetype");
			String indstatus="";
			// resource is the status show parameter. A value of done forces the done-and-returned
			// pair regardless of the task statuses.
			String resource = getPageResource();
			if(nodeType.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
				if("done".equals(resource)) {
					indstatus = InDStatusEnum.DONE_INDICATOR.getStatusCode() + ","
							+ InDStatusEnum.BACK_INDICATOR.getStatusCode();
				}else {
					// Outside the done view, any waiting or processing task selects only the to-do
					// code. Otherwise the default is the done and returned codes joined by a
					// comma; for example, statuses {PROCESSED, RETURNED} give DONE_INDICATOR code
					// + "," + BACK_INDICATOR code.
					if(status.contains(FlowRuTaskStatusEnum.WAITING.getCode()) || status.contains(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
						indstatus = InDStatusEnum.TO_INDICATOR.getStatusCode();
					}else {
						indstatus = InDStatusEnum.DONE_INDICATOR.getStatusCode() + ","
								+ InDStatusEnum.BACK_INDICATOR.getStatusCode();
					}
				}
				// Caching the default in the parent lets loadData restore the same value when the
				// dialog reloads.
				this.getView().getParentView().getPageCache().put("indstatus", indstatus);
				this.getModel().setValue("indstatus", indstatus);
			}
			else if(nodeType.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
				if("done".equals(resource)) {
					indstatus = AuditStatusEnum.DONE_AUDIT.getStatusCode() + ","
							+ AuditStatusEnum.BACK_AUDIT.getStatusCode();
				}else {
					if(status.contains(FlowRuTaskStatusEnum.WAITING.getCode()) || status.contains(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
						indstatus = AuditStatusEnum.TO_AUDIT.getStatusCode();
					}else {
						indstatus = AuditStatusEnum.DONE_AUDIT.getStatusCode() + ","
								+ AuditStatusEnum.BACK_AUDIT.getStatusCode();
					}
				}
				this.getView().getParentView().getPageCache().put("indstatus", indstatus);
				this.getModel().setValue("indstatus", indstatus);
			}
			else if(nodeType.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
				// Confirmation nodes pair DONE_CONFIRM with ConfStatusEnum.BACK_AUDIT as their
				// returned code.
				if("done".equals(resource)) {
					indstatus = ConfStatusEnum.DONE_CONFIRM.getStatusCode() + ","
							+ ConfStatusEnum.BACK_AUDIT.getStatusCode();
				}else {
					if(status.contains(FlowRuTaskStatusEnum.WAITING.getCode()) || status.contains(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
						indstatus = ConfStatusEnum.TO_CONFIRM.getStatusCode();
					}else {
						indstatus = ConfStatusEnum.DONE_CONFIRM.getStatusCode() + ","
								+ ConfStatusEnum.BACK_AUDIT.getStatusCode();
					}
				}
				this.getView().getParentView().getPageCache().put("indstatus", indstatus);
				this.getModel().setValue("indstatus", indstatus);
			}
			// Runs for every node type, including one that matched no branch and left the value
			// unchanged.
			this.getView().updateView("indstatus");
		}
	}

	/**
	 * Adds one confirm-status item for each task-status group present, in the order to-confirm,
	 * confirmed, returned, expired. WAITING and PROCESSING share the single to-confirm item, so at
	 * most four items result, and an empty status list adds none.
	 */
	private void getConfirmItems(List<String> status, List<ComboItem> list) {
		if (status.contains(FlowRuTaskStatusEnum.WAITING.getCode())
				|| status.contains(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(ConfStatusEnum.TO_CONFIRM.getName()));
			comboItem.setValue(ConfStatusEnum.TO_CONFIRM.getStatusCode());
			list.add(comboItem);
		}
		if (status.contains(FlowRuTaskStatusEnum.PROCESSED.getCode())) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(ConfStatusEnum.DONE_CONFIRM.getName()));
			comboItem.setValue(ConfStatusEnum.DONE_CONFIRM.getStatusCode());
			list.add(comboItem);
		}

		if (status.contains(FlowRuTaskStatusEnum.RETURNED.getCode())) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(ConfStatusEnum.BACK_AUDIT.getName()));
			comboItem.setValue(ConfStatusEnum.BACK_AUDIT.getStatusCode());
			list.add(comboItem);
		}

		if (status.contains(FlowRuTaskStatusEnum.EXPIRED.getCode())) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(ConfStatusEnum.LOSE_CONFIRM.getName()));
			comboItem.setValue(ConfStatusEnum.LOSE_CONFIRM.getStatusCode());
			list.add(comboItem);
		}
	}

	/**
	 * Uses the same mapping over AuditStatusEnum, but the returned item comes before the done
	 * item, so the combo order is to-audit, returned, done, expired.
	 */
	private void getAudioItems(List<String> status, List<ComboItem> list) {
		if (status.contains(FlowRuTaskStatusEnum.WAITING.getCode())
				|| status.contains(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(AuditStatusEnum.TO_AUDIT.getName()));
			comboItem.setValue(AuditStatusEnum.TO_AUDIT.getStatusCode());
			list.add(comboItem);
		}
		if (status.contains(FlowRuTaskStatusEnum.RETURNED.getCode())) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(AuditStatusEnum.BACK_AUDIT.getName()));
			comboItem.setValue(AuditStatusEnum.BACK_AUDIT.getStatusCode());
			list.add(comboItem);
		}
		if (status.contains(FlowRuTaskStatusEnum.PROCESSED.getCode())) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(AuditStatusEnum.DONE_AUDIT.getName()));
			comboItem.setValue(AuditStatusEnum.DONE_AUDIT.getStatusCode());
			list.add(comboItem);
		}
		if (status.contains(FlowRuTaskStatusEnum.EXPIRED.getCode())) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(AuditStatusEnum.LOSE_AUDIT.getName()));
			comboItem.setValue(AuditStatusEnum.LOSE_AUDIT.getStatusCode());
			list.add(comboItem);
		}
	}

	/**
	 * Uses the same mapping and order as the audit variant, with InDStatusEnum codes for
	 * formulation nodes.
	 */
	private void getIndicatorItems(List<String> status, List<ComboItem> list) {
		if (status.contains(FlowRuTaskStatusEnum.WAITING.getCode())
				|| status.contains(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(InDStatusEnum.TO_INDICATOR.getName()));
			comboItem.setValue(InDStatusEnum.TO_INDICATOR.getStatusCode());
			list.add(comboItem);
		}
		if (status.contains(FlowRuTaskStatusEnum.RETURNED.getCode())) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(InDStatusEnum.BACK_INDICATOR.getName()));
			comboItem.setValue(InDStatusEnum.BACK_INDICATOR.getStatusCode());
			list.add(comboItem);
		}
		if (status.contains(FlowRuTaskStatusEnum.PROCESSED.getCode())) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(InDStatusEnum.DONE_INDICATOR.getName()));
			comboItem.setValue(InDStatusEnum.DONE_INDICATOR.getStatusCode());
			list.add(comboItem);
		}
		if (status.contains(FlowRuTaskStatusEnum.EXPIRED.getCode())) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(InDStatusEnum.LOSE_INDICATOR.getName()));
			comboItem.setValue(InDStatusEnum.LOSE_INDICATOR.getStatusCode());
			list.add(comboItem);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// A missing or failed operation result ends handling, so none of the keyed branches below
		// run.
		if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
			return;
		}
		this.getView().setVisible(Boolean.FALSE, "nodatalabelap");
		FormOperate operate = (FormOperate) args.getSource();
		if ("reset".equals(operate.getOperateKey())) {
			// 清空筛选条件的值
			String[] ids = new String[] {};
			this.getModel().setValue("affiliateadminorg", ids);
			this.getModel().setValue("job", ids);
			this.getModel().setValue("position", ids);
			this.getModel().setValue("indstatus", null);

			this.getView().returnDataToParent(null);
			this.getView().getParentView().invokeOperation("filter_reset");
			this.getView().sendFormAction(this.getView().getParentView());
			// 将无数据文案隐藏
			this.getView().setVisible(Boolean.FALSE, "nodatalabelap");
		}
		if ("cancel".equals(operate.getOperateKey())) {
			this.getView().getParentView().invokeOperation("filter_cancel");
			this.getView().sendFormAction(this.getView().getParentView());
		}
		if (HRStringUtils.equals("save", operate.getOperateKey())) {
			// Each of the three keys is always present in the returned map. The value is null when
			// the picker is empty; otherwise it holds the selected ids in row order, so two
			// selected orgs give affiliateadminorg -> [id1, id2].
			Map<String, List<Long>> returnMap = new HashMap<>(16);
			DynamicObject dataEntity = this.getModel().getDataEntity();
			DynamicObjectCollection orGs = dataEntity.getDynamicObjectCollection("affiliateadminorg");
			if (orGs.size() == 0) {
				returnMap.put("affiliateadminorg", null);
			} else {
				// fbasedataid.id reads the id of the base data that each multi-select row
				// references.
				List<Long> ids = orGs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
				returnMap.put("affiliateadminorg", ids);
			}
			DynamicObjectCollection jobs = dataEntity.getDynamicObjectCollection("job");
			if (jobs.size() == 0) {
				returnMap.put("job", null);
			} else {
				List<Long> ids = jobs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
				returnMap.put("job", ids);
			}
			DynamicObjectCollection positions = dataEntity.getDynamicObjectCollection("position");
			if (positions.size() == 0) {
				returnMap.put("position", null);
			} else {
				List<Long> ids = positions.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
				returnMap.put("position", ids);
			}
			this.getView().returnDataToParent(returnMap);
			// The map is returned before filter_confirm is invoked, so the parent operation runs
			// after the data has been handed back.
			this.getView().getParentView().invokeOperation("filter_confirm");
			this.getView().sendFormAction(this.getView().getParentView());
		}
		// loaddata pulls the parent's cached filter state back into this form.
		if (HRStringUtils.equals("loaddata", operate.getOperateKey())) {
			loadData();
		}
		if (HRStringUtils.equals("nodata", operate.getOperateKey())) {
			// This is the only path that shows the no-data label; every successful operation hides
			// it first.
			this.getView().setVisible(Boolean.TRUE, "nodatalabelap");
		}
	}

	/**
	 * 加载页面数据
	 */
	private void loadData() {
		this.getView().setVisible(Boolean.FALSE, "nodatalabelap");
		// Reads from the parent's cache, not this view's, so values persist between dialog
		// openings for as long as the parent keeps them. Each id key holds a JSON array of longs,
		// and a missing or empty entry clears that picker.
		IPageCache pageCache = getView().getParentView().getPageCache();
		String affIdsStr = pageCache.get("affiliateadminorg");
		// 载入行政组织的值
		if (!StringUtils.isEmpty(affIdsStr)) {
			List<Long> ids = JSONObject.parseArray(affIdsStr, Long.class);
			Object[] currencyIds = new Object[ids.size()];
			for (int i = 0; i < currencyIds.length; i++) {
				currencyIds[i] = ids.get(i);
			}
			this.getModel().setValue("affiliateadminorg", currencyIds);
		} else {
			this.getModel().setValue("affiliateadminorg", null);
		}

		// 载入职务的值
		String jobsStr = pageCache.get("job");
		if (!StringUtils.isEmpty(jobsStr)) {
			List<Long> ids = JSONObject.parseArray(jobsStr, Long.class);
			Object[] currencyIds = new Object[ids.size()];
			for (int i = 0; i < currencyIds.length; i++) {
				currencyIds[i] = ids.get(i);
			}
			this.getModel().setValue("job", currencyIds);
		} else {
			this.getModel().setValue("job", null);
		}

		// 载入岗位的值
		String positionsStr = pageCache.get("position");
		if (!StringUtils.isEmpty(positionsStr)) {
			List<Long> ids = JSONObject.parseArray(positionsStr, Long.class);
			Object[] currencyIds = new Object[ids.size()];
			for (int i = 0; i < currencyIds.length; i++) {
				currencyIds[i] = ids.get(i);
			}
			this.getModel().setValue("position", currencyIds);
		} else {
			this.getModel().setValue("position", null);
		}

		// 载入工作状态的值
		String indStatus = pageCache.get("indstatus");
		if (!StringUtils.isEmpty(indStatus)) {
			this.getModel().setValue("indstatus", indStatus);
		} else {
			this.getModel().setValue("indstatus",null);
		}

		// 重新设置工作状态的列表
		setStatusItems();
	}
	/**
	 * 获取页面的来源
	 */
	private String getPageResource() {
		// Returns the status show parameter, which setDefaultStatus compares against done. A
		// missing param gives null, which fails that test and leads to the task-status path.
		return (String) this.getView().getFormShowParameter().getCustomParam("status");
	}

}
