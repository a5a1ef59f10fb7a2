/*
 * Lists the evaluation objects of one assessment activity that are waiting for result
 * confirmation, using the "activity" and "nodeindex" custom parameters the form is opened with.
 * setFilter keeps only evaluated, in-progress objects at the node index before this one, and the
 * list's data and column hooks hand grade formatting and cycle columns to ListUtils. Every
 * operation first passes a ListUtils permission check, which can cancel it. After
 * "confirm_startup", the selected rows are validated and moved into the confirming node by
 * startUpHandle and updateEvalObj. After "refresh", the pending-confirmation count is
 * recalculated.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class ToBeConfirmedList extends EvalObjBaseList {
	private static final Log log = LogFactory.getLog(ToBeConfirmedList.class);

	/**
	 * Operation key matched in afterDoOperation and also passed to batchResponseHandle, so both
	 * must use the same value.
	 */
	private final static String CONFIRM_STARTUP = "confirm_startup";
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListUtils.filterContainerInit(this.getView(), args);
	}

	@Override
	public void setFilter(SetFilterEvent filterEvent) {
		// Lets ListUtils adjust the filters already in the event for the FLOP field; the activity
		// filter built below is appended after it.
		ListUtils.specialFilterHandle(this.getView(), filterEvent.getQFilters(), AssessScoreAbbrEnum.FLOP.getCode());
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		// Both parameters are cast without a check. A missing "nodeindex" throws a
		// NullPointerException when it is unboxed to int.
		int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
		// Base condition: objects of this activity whose node status is evaluated and whose
		// assessment status is in progress.
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("nodestatus", "=", AssessNodeStatusEnum.EVALUATED.getStatus())
				.and("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus());
		AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
		// Records whether the activity's process contains the calibration node; this is applied as
		// an extra condition further down.
		boolean isExistCalibration = activityEntityService.judgeIsExistSpecifiedActivity(activityId,
				PassNodeConstants.CARLIBRATE_PERFORMANCE);
		List<Long> nodeIdList = Arrays.asList(PassNodeConstants.EVALUATE_PERF, PassNodeConstants.CONFIRM_PERFRESULT,
				PassNodeConstants.SUMMARY_PERFORMANCE, PassNodeConstants.CARLIBRATE_PERFORMANCE);
		
		// Returns the subset of the four node ids that this activity's process actually contains.
		List<Long> existNodeIdList = activityEntityService.judgeIsExistSpecifiedActivitys(activityId,nodeIdList);
		
		// A process with evaluation and confirmation but without summary or calibration takes rows
		// from either of the two previous indexes. For example, nodeindex 3 becomes 4 and the
		// filter is "in (3, 2)". Otherwise only the index directly before is used, so 3 gives 2.
		// The increment changes only this local copy, not the custom parameter.
		if(existNodeIdList.contains(PassNodeConstants.EVALUATE_PERF) 
			&& existNodeIdList.contains(PassNodeConstants.CONFIRM_PERFRESULT)
			&& !existNodeIdList.contains(PassNodeConstants.SUMMARY_PERFORMANCE)
			&& !existNodeIdList.contains(PassNodeConstants.CARLIBRATE_PERFORMANCE)){
			nodeIndex = nodeIndex + 1;
			filter.and("nodeindex", "in", Arrays.asList(nodeIndex - 1,nodeIndex - 2));
		}else{
			filter.and("nodeindex", "=", nodeIndex - 1);
		}
		
		if (isExistCalibration) {
			// When calibration exists, rows still sitting on the evaluation node are excluded,
			// even if their index matches.
			filter.and(new QFilter("assessnode.id", "!=", PassNodeConstants.EVALUATE_PERF));
		}
		filterEvent.getQFilters().add(filter);
		// Newest modifications come first, and ties are ordered by performance file bill number.
		filterEvent.setOrderBy("modifytime desc,perffile.billno  asc");
	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// Hands the grade columns to ListUtils, pairing the FLOP code with "floplevel.id" and the
		// FSOP code with "fsopisnull".
		ListUtils.listGradeFormatHandle(
				args, 
				this.getView(), 
				AssessScoreAbbrEnum.FLOP.getCode(),
				"floplevel.id",
				AssessScoreAbbrEnum.FSOP.getCode(), 
				"fsopisnull");
	}
	

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		ListUtils.cycleTypeHandle(args, this.getView());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// A non-empty message from the permission check cancels every operation on this list and
		// shows the message; otherwise the operation proceeds.
		String resultMsg = ListUtils.permCheck();
		if (!HRStringUtils.isEmpty(resultMsg)) {
			this.getView().showErrorNotification(resultMsg);
			args.setCancel(true);
			return;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		final String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
		case CONFIRM_STARTUP:
			// If the selected rows yield no evaluation objects, the method returns without any
			// notification.
			DynamicObject[] evaluationObjects = ListUtils.getEvaluationObjects(this.getSelectedRows());
			if (ObjectUtils.isEmpty(evaluationObjects)) {
				return;
			}
			startUpHandle(evaluationObjects);
			break;
		case "refresh":
			ActManageUtils.refreshConfirmCount(this.getView());
			break;
		default:
			break;
		}
	}
	
	private void startUpHandle(DynamicObject[] evaluationObjects) {
		// ListUtils runs the validator below on each object and applies updateEvalObj to those
		// that pass. The returned map and the success text then go to batchResponseHandle to
		// report the outcome.
		Map<Long, String> validateMap = ListUtils.doStartConfirm(
				evaluationObjects, 
				(evalObj)->{
					// An object still at the evaluation-process node whose type has an "isincalc"
					// property set to true is rejected with a "recalculating" message. The
					// containsKey check avoids reading that property on types that lack it. An
					// empty string means the object passes.
					if (evalObj.getLong("assessnode.id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId() &&
							evalObj.getDynamicObjectType().getProperties().containsKey("isincalc") &&
							evalObj.getBoolean("isincalc")) {
						return ResManager.loadKDString("员工考核评估重算中，请稍后启动确认。","ToBeConfirmedList_0","opmc-epa-formplugin");
					}
					return "";
				}, 
				this::updateEvalObj);
		ListUtils.batchResponseHandle(
				this.getView(), 
				validateMap, 
				CONFIRM_STARTUP, 
				ResManager.loadKDString("启动确认成功。","ToBeConfirmedList_1","opmc-epa-formplugin"));
	}
	
	/**
	 * Moves one object into the confirming node and seeds its confirm-stage score fields (CFSOP,
	 * CFLOP, level, source, score system, null flag) from the matching final-stage values.
	 */
	private void updateEvalObj(DynamicObject evaluationObj) {
		// Uses the original "nodeindex" parameter, not the value incremented in setFilter, as the
		// object's new index.
		int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
		log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
				AssessNodeStatusEnum.CONFIRMING.getNodeId(), nodeIndex, AssessNodeStatusEnum.CONFIRMING.getStatus());
		evaluationObj.set("modifier", UserServiceHelper.getCurrentUserId());
		evaluationObj.set("modifytime", new Date());
		evaluationObj.set("assessnode", AssessNodeStatusEnum.CONFIRMING.getNodeId());
		evaluationObj.set("nodeindex", nodeIndex);
		evaluationObj.set("nodestatus", AssessNodeStatusEnum.CONFIRMING.getStatus());
		// The copied values are read from fields this method never writes, so the order of these
		// assignments does not matter.
		evaluationObj.set(AssessScoreAbbrEnum.CFSOP.getCode(), evaluationObj.get(AssessScoreAbbrEnum.FSOP.getCode()));
		evaluationObj.set("cfsopisnull", evaluationObj.get("fsopisnull"));
		evaluationObj.set(AssessScoreAbbrEnum.CFLOP.getCode(), evaluationObj.get(AssessScoreAbbrEnum.FLOP.getCode()));
		evaluationObj.set("cfsopsource", evaluationObj.get("fsopsource"));
		evaluationObj.set("cfloplevel", evaluationObj.get("floplevel"));
		evaluationObj.set("cfsopscoresystem", evaluationObj.get("fsopscoresystem"));
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		ListUtils.billListHyperLinkClick(args, this.getView());
	}


}
