/*
 * Static helpers for activity-management pages, in two groups. The first group writes per-status
 * counts into tab captions on a parent form for one assessment node. The second remembers which
 * list rows were selected before an operation and selects them again afterwards. Each count
 * refresh reads its counts from ProcessExecuteApplicationService, writes localized captions into
 * the parent view's TabPage controls, and runs the IActAddPageTabExtService extension hook before
 * the parent view is sent. The row helpers share the page cache key beforeOpRows, so
 * cacheRowBeforeOp must run before the operation and locationOriginalRowAfterOp after it.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.IFormView;
import kd.bos.form.container.TabPage;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.outservice.IActAddPageTabExtService;
import kd.opmc.epa.business.domain.outservice.impl.ActAddPageTabExtImpl;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class ActManageUtils {

	/** 私有化工具类构造函数 */
	private ActManageUtils() {

	}

	/**
	 * 考核目标制定：在tab选项卡加入数量
	 *
	 * @param iFormView
	 */
	public static void refreshFormulatedCount(IFormView iFormView, Long activityId) {
		IFormView parentView = iFormView.getParentView();
		// The tabs belong to the parent form, so without a parent there is nothing to label and
		// the method returns before any query.
		if (ObjectUtils.isEmpty(parentView)) {
			return;
		}
		Map<String, Integer> tabCountMap = getTabCountMap(iFormView, parentView,
				NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId());

		ProcessExecuteApplicationService processExecuteApplicationService = new ProcessExecuteApplicationService();
		Map<String, Integer> joinInCountMap = processExecuteApplicationService.queryJoinInCountByActId(activityId);
		// The to-be-formulated count is the joined count from the join-in query, not a node status
		// count. Unboxing to int throws NullPointerException if the map has no joined key.
		int tobeFormulatedCount = joinInCountMap.get("joined");
		// Each status label must be a key of the map, because a missing entry unboxes null and
		// throws.
		int formulatingCount = tabCountMap.get(AssessNodeStatusEnum.TARGET_FORMULATING.getLabelName());
		int completedCount = tabCountMap.get(AssessNodeStatusEnum.TARGET_FORMULATED.getLabelName());

		final TabPage tobeFormulatedAp = parentView.getControl("tobeformulatedap");
		final TabPage formulatingAp = parentView.getControl("formulatingap");
		final TabPage formulatedAp = parentView.getControl("formulatedap");
		tobeFormulatedAp.setText(new LocaleString(
				ResManager.loadKDString("\u5f85\u5236\u5b9a\uff08%s\uff09", "ActManageUtils_0", "opmc-epa-formplugin", tobeFormulatedCount)));
		formulatingAp.setText(new LocaleString(
				ResManager.loadKDString("\u5236\u5b9a\u4e2d\uff08%s\uff09", "ActManageUtils_1", "opmc-epa-formplugin", formulatingCount)));
		formulatedAp.setText(new LocaleString(
				ResManager.loadKDString("\u5df2\u5b8c\u6210\uff08%s\uff09", "ActManageUtils_2", "opmc-epa-formplugin", completedCount)));

		// The hook runs after the default captions are set and before the parent is sent, so an
		// extension can overwrite them and its changes go out in the same push.
		refreshFormulatedCountExt(iFormView, activityId);

		// The tabs live in the parent view, so the current view sends the parent's pending control
		// updates.
		iFormView.sendFormAction(parentView);
	}

	/**
	 * 绩效结果评估：在tab选项卡加入数量
	 *
	 * @param iFormView
	 */
	public static void refreshEvaluateCount(IFormView iFormView) {
		IFormView parentView = iFormView.getParentView();
		if (ObjectUtils.isEmpty(parentView)) {
			return;
		}
		Map<String, Integer> tabCountMap = getTabCountMap(iFormView, parentView,
				NodeTabMapEnum.EVAL_PROCESS.getNodeId());
		// Each of these status labels must be a key in the node count map, or the unboxing throws.
		int tobeevaluatedCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName());
		int evaluatingCount = tabCountMap.get(AssessNodeStatusEnum.EVALUATING.getLabelName());
		int completedCount = tabCountMap.get(AssessNodeStatusEnum.EVALUATED.getLabelName());

		final TabPage tobeEvaluatedAp = parentView.getControl("tobeevaluatedap");
		final TabPage evaluatingAp = parentView.getControl("evaluatingap");
		final TabPage evaluatedAp = parentView.getControl("evaluatedap");
		tobeEvaluatedAp.setText(new LocaleString(
				ResManager.loadKDString("\u5f85\u542f\u52a8\uff08%s\uff09", "ActManageUtils_3", "opmc-epa-formplugin", tobeevaluatedCount)));
		evaluatingAp.setText(new LocaleString(
				ResManager.loadKDString("\u8bc4\u4f30\u4e2d\uff08%s\uff09", "ActManageUtils_4", "opmc-epa-formplugin", evaluatingCount)));
		// The completed caption reuses resource key ActManageUtils_2, the same key used by the
		// formulation, confirmation and summary pages.
		evaluatedAp.setText(new LocaleString(
				ResManager.loadKDString("\u5df2\u5b8c\u6210\uff08%s\uff09", "ActManageUtils_2", "opmc-epa-formplugin", completedCount)));

		refreshEvaluateCountExt(iFormView);

		iFormView.sendFormAction(parentView);
	}

	/**
	 * Looks up per-status counts for one node of the activity shown in the parent form. The step
	 * position comes from the child form's parameters.
	 */
	private static Map<String, Integer> getTabCountMap(IFormView iFormView, IFormView parentView, Long nodeId) {
		IDataModel parentModel = parentView.getModel();
		// The activity id is the parent data entity's primary key, which must be a Long for this
		// cast.
		Long activityId = (Long) parentModel.getDataEntity().getPkValue();
		// The child form must be opened with an Integer nodeindex custom parameter, because a
		// missing one unboxes null and throws.
		int nodeIndex = (Integer) iFormView.getFormShowParameter().getCustomParam("nodeindex");

		ProcessExecuteApplicationService processExecuteApplicationService = new ProcessExecuteApplicationService();
		Map<String, Integer> tabCountMap = processExecuteApplicationService.queryNodeCountByActId(activityId, nodeIndex,
				nodeId);
		return tabCountMap;
	}

	/**
	 * 绩效结果确认：在tab选项卡加入数量
	 *
	 * @param iFormView
	 */
	public static void refreshConfirmCount(IFormView iFormView) {
		IFormView parentView = iFormView.getParentView();
		if (ObjectUtils.isEmpty(parentView)) {
			return;
		}

		Map<String, Integer> tabCountMap = getTabCountMap(iFormView, parentView,
				NodeTabMapEnum.RESULT_CONFIRM.getNodeId());
		int tobeConfirmedCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_CONFIRMED.getLabelName());
		int confirmingCount = tabCountMap.get(AssessNodeStatusEnum.CONFIRMING.getLabelName());
		int tobeAppealCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_APPEAL.getLabelName());
		int appealingCount = tabCountMap.get(AssessNodeStatusEnum.APPEALING.getLabelName());
		int terminateCount = tabCountMap.get(AssessNodeStatusEnum.TERMINATE.getLabelName());
		int confirmedCount = tabCountMap.get(AssessNodeStatusEnum.CONFIRMED.getLabelName());

		final TabPage toConfirmedAp = parentView.getControl("tobeconfirmedap");
		final TabPage confirmingAp = parentView.getControl("confirmingap");
		final TabPage confirmedAp = parentView.getControl("confirmedap");
		toConfirmedAp.setText(new LocaleString(
				ResManager.loadKDString("\u5f85\u786e\u8ba4\uff08%s\uff09", "ActManageUtils_5", "opmc-epa-formplugin", tobeConfirmedCount)));
		// The confirming tab adds four statuses together. For example, 2 confirming, 1
		// to-be-appeal, 0 appealing and 3 terminated show a count of 6.
		confirmingAp.setText(new LocaleString(ResManager.loadKDString("\u786e\u8ba4\u4e2d\uff08%s\uff09", "ActManageUtils_6", "opmc-epa-formplugin",
				confirmingCount + tobeAppealCount + appealingCount + terminateCount)));
		confirmedAp.setText(new LocaleString(
				ResManager.loadKDString("\u5df2\u5b8c\u6210\uff08%s\uff09", "ActManageUtils_2", "opmc-epa-formplugin", confirmedCount)));

		refreshConfirmCountExt(iFormView);

		iFormView.sendFormAction(parentView);
	}

	/**
	 * 绩效执行汇总：在tab选项卡加入数量
	 *
	 * @param view
	 */
	public static void refreshPerformSummaryCount(IFormView view, IFormView parentView, Long preNode, Long activityId) {

		if (ObjectUtils.isEmpty(parentView)) {
			return;
		}
		int toBePerformSummaryCount, performSummaryedCount;
		// 入参：本期活动ID，上一节点ID，本节点ID
		ProcessExecuteApplicationService processExecuteApplicationService = new ProcessExecuteApplicationService();
		// This passes the literal 5L as the current node id, whereas the calibration refresh takes
		// its node id from NodeTabMapEnum.
		Map<String, Integer> result = processExecuteApplicationService.queryPerformSummaryCountByActId(activityId,
				preNode, 5L);
		// The service result must contain notcompletedCount and completedCount, or the unboxing
		// throws.
		toBePerformSummaryCount = result.get("notcompletedCount");
		performSummaryedCount = result.get("completedCount");
		// 将数量填入标签
		final TabPage toperformsumAp = parentView.getControl("toperformsum");
		final TabPage performsumedAp = parentView.getControl("performsumed");
		toperformsumAp.setText(new LocaleString(
				ResManager.loadKDString("\u5f85\u6c47\u603b\uff08%s\uff09", "ActManageUtils_7", "opmc-epa-formplugin", toBePerformSummaryCount)));
		performsumedAp.setText(new LocaleString(
				ResManager.loadKDString("\u5df2\u5b8c\u6210\uff08%s\uff09", "ActManageUtils_2", "opmc-epa-formplugin", performSummaryedCount)));

		// The extension runs before the push so that any caption changes it makes are included.
		refreshPerformSummaryCountExt(view, preNode, activityId);

		view.sendFormAction(parentView);
	}

	/**
	 * 绩效执行校准：在tab选项卡加入数量
	 *
	 * @param view
	 */
	public static void refreshPerfCalibrationCount(IFormView view, IFormView parentView, Long preNode, Long activityId) {

		if (ObjectUtils.isEmpty(parentView)) {
			return;
		}
		int perfCalibratingCount, perfCalibratedCount;
		// 入参：本期活动ID，上一节点ID，本节点ID

		ProcessExecuteApplicationService processExecuteApplicationService = new ProcessExecuteApplicationService();
		// The current node id comes from NodeTabMapEnum.PERF_CALIBRATION, and the previous node
		// comes from the caller.
		Map<String, Integer> result = processExecuteApplicationService.queryPerfCalibrationCountByActId(activityId,
				preNode, NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
		perfCalibratingCount = result.get("notcompletedCount");
		perfCalibratedCount = result.get("completedCount");
		// 将数量填入标签
		final TabPage perfCalibratingAp = parentView.getControl("perfcalibrating");
		final TabPage perfCalibratedAp = parentView.getControl("perfcalibrated");
		perfCalibratingAp.setText(new LocaleString(
				ResManager.loadKDString("\u6821\u51c6\u4e2d\uff08%s\uff09", "ActManageUtils_8", "opmc-epa-formplugin", perfCalibratingCount)));
		// This completed caption uses its own resource key, ActManageUtils_9, rather than the
		// shared ActManageUtils_2.
		perfCalibratedAp.setText(new LocaleString(
				ResManager.loadKDString("\u5df2\u5b8c\u6210\uff08%s\uff09", "ActManageUtils_9", "opmc-epa-formplugin", perfCalibratedCount)));

		refreshPerfCalibrationCountExt(view, preNode, activityId);

		view.sendFormAction(parentView);
	}

	/**
	 * Records the primary keys of the selected rows in billlistap, but only when the running
	 * operation's key is one of opKeys.
	 */
	public static void cacheRowBeforeOp(ListView view, BeforeDoOperationEventArgs args, String... opKeys) {
		// With no operation keys given, nothing is cached and a later locationOriginalRowAfterOp
		// call does nothing.
		if (ObjectUtils.isEmpty(opKeys)) {
			return;
		}
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();

		// The comparison goes through HRStringUtils.equals, and any single match is enough to
		// continue.
		if (Arrays.stream(opKeys).noneMatch(opKey -> HRStringUtils.equals(opKey, key))) {
			return;
		}
		BillList billList = (BillList) view.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Primary keys must be Long values for this cast to succeed.
		List<Long> rows = selectedRows.stream().map(row -> ((Long) row.getPrimaryKeyValue()))
				.collect(Collectors.toList());
		// Any earlier cached selection for this page is overwritten.
		view.getPageCache().put("beforeOpRows", SerializationUtils.toJsonString(rows));
	}

	/**
	 * Selects rows again after an operation, using the keys cached by cacheRowBeforeOp. Rows that
	 * still exist are selected; otherwise the newest rows by key are chosen.
	 */
	public static void locationOriginalRowAfterOp(ListView view) {
		BillList billList = (BillList) view.getControl("billlistap");
		String beforeOpRows = view.getPageCache().get("beforeOpRows");
		// Without a cached selection the current selection is left unchanged.
		if (StringUtils.isEmpty(beforeOpRows)) {
			return;
		}
		// The array holds one slot per originally selected key.
		List<?> rows = SerializationUtils.fromJsonStringToList(beforeOpRows, Long.class);
		int[] rowArr = new int[rows.size()];
		ListSelectedRowCollection selectedRows = billList.getCurrentListAllRowCollection();
		// If even one original key is still listed, only the rows that still exist are selected
		// again.
		boolean existOriginalRow = selectedRows.stream()
				.anyMatch(row -> rows.contains(row.getPrimaryKeyValue()));
		if (existOriginalRow) {
			int i = 0;
			for (ListSelectedRow selectedRow : selectedRows) {
				if (rows.contains(selectedRow.getPrimaryKeyValue())) {
					// The row key is the row's position within the list, which is what selectRows
					// expects, not the primary key.
					rowArr[i++] = selectedRow.getRowKey();
				}
			}
			rowArr = Arrays.copyOf(rowArr, i);
		} else {
			// 原行已不在列表中时，选中主键最大的若干行
			List<ListSelectedRow> sortedRowByIdList = selectedRows.stream()
					.sorted(Comparator.comparingLong(row -> (Long) row.getPrimaryKeyValue()))
					.collect(Collectors.toList());
			// Rows are sorted ascending and read from the end, so the largest keys come first. For
			// example, with cached keys [7, 9] and listed keys 3, 5 and 8, the rows for 8 and 5
			// are selected. The loop stops early if the list has fewer rows than were cached.
			for (int i = 0; i < rows.size() && i < sortedRowByIdList.size(); i ++) {
				rowArr[i] = sortedRowByIdList.get(sortedRowByIdList.size() - 1 - i).getRowKey();
			}
			rowArr = Arrays.copyOf(rowArr, Math.min(rows.size(), sortedRowByIdList.size()));
		}
		billList.selectRows(rowArr);
		// The entry is removed so that the next operation without a fresh cache does not reselect
		// these rows.
		view.getPageCache().remove("beforeOpRows");
	}
	
	/**
	 * Builds a new proxy on every call, with ActAddPageTabExtImpl as the default and no plugin
	 * filter, for the IActAddPageTabExtService extension point.
	 */
	private static HRPluginProxy<IActAddPageTabExtService> getiActAddPageTabPluginProxy() {
		final HRPluginProxy<IActAddPageTabExtService> iActAddPageTabPluginProxy = HRPlugInProxyFactory.create(new ActAddPageTabExtImpl(),
				IActAddPageTabExtService.class,
				"kd.opmc.epa.business.domain.outservice.IActAddPageTabExtService", (PluginFilter) null);
		return iActAddPageTabPluginProxy;
	}

	// 考核目标制定：在tab选项卡加入数量（插入点）
	public static void refreshFormulatedCountExt(IFormView view, Long activityId) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = ActManageUtils.getiActAddPageTabPluginProxy();
		if (null == pluginProxy) {
			return;
		}
		// Hands the refresh to the extension through the proxy. Each Ext method is public, so it
		// can also be called directly.
		pluginProxy.callReplaceIfPresent(p -> p.refreshFormulatedCount(view, activityId));
	}

	// 绩效结果评估：在tab选项卡加入数量（插入点）
	public static void refreshEvaluateCountExt(IFormView view) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = ActManageUtils.getiActAddPageTabPluginProxy();
		if (null == pluginProxy) {
			return;
		}
		pluginProxy.callReplaceIfPresent(p -> p.refreshEvaluateCount(view));
	}

	// 绩效结果确认：在tab选项卡加入数量（插入点）
	public static void refreshConfirmCountExt(IFormView view) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = ActManageUtils.getiActAddPageTabPluginProxy();
		if (null == pluginProxy) {
			return;
		}
		pluginProxy.callReplaceIfPresent(p -> p.refreshConfirmCount(view));
	}

	// 绩效执行汇总：在tab选项卡加入数量（插入点）
	public static void refreshPerformSummaryCountExt(IFormView view, Long preNode, Long activityId) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = ActManageUtils.getiActAddPageTabPluginProxy();
		if (null == pluginProxy) {
			return;
		}
		pluginProxy.callReplaceIfPresent(p -> p.refreshPerformSummaryCount(view, preNode, activityId));
	}

	// 绩效执行校准：在tab选项卡加入数量（插入点）
	public static void refreshPerfCalibrationCountExt(IFormView view, Long preNode, Long activityId) {
		HRPluginProxy<IActAddPageTabExtService> pluginProxy = ActManageUtils.getiActAddPageTabPluginProxy();
		if (null == pluginProxy) {
			return;
		}
		pluginProxy.callReplaceIfPresent(p -> p.refreshPerfCalibrationCount(view, preNode, activityId));
	}

}
