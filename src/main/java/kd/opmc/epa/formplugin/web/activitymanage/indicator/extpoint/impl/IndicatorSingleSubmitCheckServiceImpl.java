/*
 * Runs the checks made before a single evaluated object's indicators are submitted, cancelling the
 * operation and showing messages when any of them fails. It reads node, area and node-type ids
 * from the page cache and loads the evaluation object behind the form's data entity. It then
 * checks for duplicate indicator names within an area and for an expired workflow task. Last, it
 * runs either the full indicator check (formulate node, or audit node with editing) or the
 * area-equality check followed by the comprehensive-area check. It returns the args' cancel flag,
 * so a failure in an early check is still reported even when later checks pass.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleSubmitCheckService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 单据提交时的校验
 *
 */
public class IndicatorSingleSubmitCheckServiceImpl implements IndicatorSingleSubmitCheckService {
	private static final Log LOG = LogFactory.getLog(IndicatorSingleSubmitCheckServiceImpl.class);
	/**
	 * Callback id given with the expired-task message box, so the confirm callback on iFormPlugin
	 * can tell which dialog closed.
	 */
	private static final String CHECK_EXPIRED = "checkExpired";

	@Override
	public boolean checkSingleIndicatorSubmit(BeforeDoOperationEventArgs args,IFormPlugin iFormPlugin ,IFormView view,boolean isIndicatorLastNode,boolean canEdit) {
		DynamicObject billObj = view.getModel().getDataEntity();
		List<Long> objIds = new ArrayList<>(16);
		objIds.add((Long) billObj.getPkValue());
		String attachAreaConfIdStr = (String)view.getPageCache().get("attachAreaConfId");
		String currentNodeIdStr = (String)view.getPageCache().get("currentNodeId");
		// index stays 0 when no current node id is cached; otherwise it is the value the domain
		// service returns for that node, and it scopes the duplicate-name check below.
		int index = 0;
		if(!HRStringUtils.isEmpty(currentNodeIdStr)) {
			Long nodeId = Long.parseLong(currentNodeIdStr);
			ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
			index = actEvalObjManageDomainService.getIndexByNodeId(nodeId);
		}
		//提交时校验如果有重复名称的指标返回并提示不能提交
		long attachAreaConfId = 0L;
		// attachAreaConfId likewise stays 0 when nothing is cached.
		if(!HRStringUtils.isEmpty(attachAreaConfIdStr)) {
			attachAreaConfId = Long.parseLong(attachAreaConfIdStr);
		}

		// Only the current bill's primary key is passed, and the resulting array is reused by
		// every later check.
		DynamicObject[] evalObjArr = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
		ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
		String duAreaName = activityEvaluationObjectDomainService.checkIndicatorNameInArea(evalObjArr,attachAreaConfId,index);
		// A duplicate name cancels without returning, so the expiry and area checks still run and
		// may show more messages.
		if(!HRStringUtils.isEmpty(duAreaName)) {
			String duText = ResManager.loadKDString("{0}中有重复名称的指标，请修改", "IndicatorSingleSubmitCheckServiceImpl_1", "opmc-epa-formplugin", new Object[] {duAreaName});
			view.showTipNotification(duText);
			args.setCancel(true);
		}

		/*
		 * 任务超时了之后，界面不做更新，即界面仍然展示为待处理
		 * 当提交时提示过期了，则不允许提交
		 * 通过任务id查询任务状态来判断是否过期
		 */
		Long taskId = getTaskId(view);
		// A missing or zero taskId skips the expiry check.
		if (taskId != null && taskId != 0L) {
			DynamicObject task = activityEvaluationObjectDomainService.getTask(taskId);
			int taskStatus = task.getInt("taskstatus");
			// The enum code is a string while taskstatus is read as an int, so the code is parsed
			// before comparing.
			if (Integer.parseInt(FlowRuTaskStatusEnum.EXPIRED.getCode()) == taskStatus) {
				String text = ResManager.loadKDString("提交失败，该任务已失效。","IndicatorSingleSubmitCheckServiceImpl_2", "opmc-epa-formplugin");
				// A message box with a callback is used here instead of a tip, so the plugin is
				// told when the user closes it.
				view.showMessage(text, "", MessageTypes.Default, new ConfirmCallBackListener(CHECK_EXPIRED, iFormPlugin));
				args.setCancel(true);
			}
		}

		//for 单条指标校验提交
		String nodeTypeId = (String) view.getPageCache().get("nodeTypeId");
		ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
		List<Long> hasNormalobjIds = appService.hasNormalArea(evalObjArr);
		//当前领域状态全部为待定的，直接忽略
		if(hasNormalobjIds == null || hasNormalobjIds.size() == 0) {
			// When no object has a normal area (all areas pending), no indicator check applies,
			// and only the results of the earlier checks are returned.
			return args.isCancel();
		}
		//指标形成、指标确认（编辑）,全部校验
		boolean isIndFormulate = HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_FORMULATE));
		// The audit node counts only when canEdit is true; a read-only audit node falls through to
		// the area checks.
		boolean isIndAuditEdit = HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) && canEdit;
		if(isIndFormulate || isIndAuditEdit) {
			LOG.info("checkSubmitIndicator {}",hasNormalobjIds);
			List<String> msgList = appService.checkSubmitIndicator(evalObjArr);
			LOG.info("checkSubmitIndicator result {} ",msgList);
			if(!ObjectUtils.isEmpty(msgList)) {
				for (String msg : msgList) {
					view.showTipNotification(msg);
				}
				args.setCancel(true);
			}
			// This branch always returns here, so formulate nodes and editable audit nodes never
			// reach the area-equality or comprehensive checks.
			return args.isCancel();
		}
		//其他节点，校验领域数据
		LOG.info("checkAreaEqual {}",hasNormalobjIds);
		List<String> areaMsgList = appService.checkAreaEqual(evalObjArr);
		LOG.info("checkAreaEqual result {} ",areaMsgList);
		if(!ObjectUtils.isEmpty(areaMsgList)) {
			for (String msg : areaMsgList) {
				view.showTipNotification(msg);
			}
			args.setCancel(true);
			// A failed area-equality check returns before the comprehensive check, so the user
			// sees only one group of messages at this stage.
			return args.isCancel();
		}
		//校验综合领域数据
		LOG.info("checkSurpassSubmitIndicator {}",hasNormalobjIds);
		// Reached only when area equality passed, for nodes other than formulate and editable
		// audit.
		List<String> msgList = appService.checkSurpassSubmitIndicator(evalObjArr);
		LOG.info("checkSurpassSubmitIndicator result {} ",msgList);
		if(!ObjectUtils.isEmpty(msgList)) {
			for (String msg : msgList) {
				view.showTipNotification(msg);
			}
			args.setCancel(true);
		}
		return args.isCancel();
	}

	/**
	 * Reads the taskId custom parameter and returns null when the show parameter or the value is
	 * absent or empty. A String is parsed, for example "42" becomes 42L; any other value is cast
	 * to Long.
	 */
	private Long getTaskId(IFormView view) {
		if (ObjectUtils.isEmpty(view.getFormShowParameter())) {
			return null;
		}
		Object taskId = view.getFormShowParameter().getCustomParam("taskId");
		LOG.info("taskId: {}", taskId);
		if (ObjectUtils.isEmpty(taskId)) {
			return null;
		}
		long taskIdValue;
		if (taskId instanceof String) {
			taskIdValue = Long.parseLong((String)taskId);
		} else {
			taskIdValue = (Long) taskId;
		}
		return taskIdValue;
	}

}
