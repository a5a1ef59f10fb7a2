/*
 * Form plugin for the pop-up list of evaluated objects that have exited an assessment activity. It
 * limits the list to the activity passed in the show parameters and to the exited assessment
 * status. It blocks the readd operation when the parent form's activity has completed. After a
 * readd, it refreshes the parent's joined tab, the parent and this list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.notjoin;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;

/**
 * 已退出被考评对象弹窗的表单插件
*/
public class ActEvalObjExitedList extends EvalObjBaseList {

	@Override
	public void setFilter(SetFilterEvent filterEvent) {
		// The activity custom parameter must already be a Long, because it is cast, not parsed.
		Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
		QFilter filter = new QFilter("activity", "=", activityId).and("assessstaus", "=",  AssessStausEnum.Exited.getStatus());
		filterEvent.getQFilters().add(filter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// The status is read from the parent form's pkId, not from the activity parameter used in
		// setFilter, and the parent's show parameter must be a BaseShowParameter. This lookup runs
		// before every operation, not only readd.
		BaseShowParameter showParameter = (BaseShowParameter) getView().getParentView().getFormShowParameter();
		Object pkId = showParameter.getPkId();
		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		DynamicObject activityDynObj = assessActivityApplicationService.queryOne(pkId);
		String activityStatus = activityDynObj.getString("activitystatus");
		// 已结束且操作为重新加入，则提示错误，不允许操作
		if(HRStringUtils.equalsIgnoreCase("readd", operateKey) 
				&& ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
			// Cancelling here stops the readd before it runs, so afterDoOperation never refreshes
			// for a blocked attempt.
			getView().showErrorNotification(ResManager.loadKDString("考核活动“已结束”，不支持此操作。",
                    "ActEvalObjExitedList_0", "opmc-epa-formplugin"));
			args.setCancel(true);
			return;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if(HRStringUtils.equalsIgnoreCase("readd", operateKey)) {
			getView().getParentView().invokeOperation("refreshjoinedtab");
			getView().getParentView().invokeOperation("refresh");
			getView().invokeOperation("refresh");
			// Sends the actions queued on the parent view, since its refreshes were invoked from
			// this pop-up's request.
			getView().sendFormAction(getView().getParentView());
		}
	}
}
