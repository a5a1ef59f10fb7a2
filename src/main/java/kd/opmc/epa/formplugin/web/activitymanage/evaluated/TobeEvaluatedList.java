/*
 * Drives the list of evaluation objects that are waiting for evaluation to start within one
 * assessment activity, where the activity id and node index arrive as custom parameters of the
 * form. Rows are narrowed in setFilter, and toolbar operations either dispatch a realtime
 * background job that starts evaluation or open modal dialogs for switching the evaluation flow,
 * setting evaluators and marking objects as not taking part. Every dialog and job returns through
 * closedCallBack or confirmCallBack, which route on the callback action id. Page-cache flags
 * ("startType", "setdealter", "goquery", "datachange") carry state between a dialog and its
 * callback. The per-object flow text is fetched once per page in beforePackageData and read row by
 * row in packageData.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessStatusEnum;
import kd.opmc.epa.common.enums.evaluat.EvalStartBoxEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.OpmcJobForm;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

import org.apache.commons.collections.MapUtils;

public class TobeEvaluatedList extends EvalObjBaseList {



	/**
	 * 切换评估流程的页面标识及回调标识
	 */
	private static final String EPA_ACTIVITY_GROUP_FLOW_SINGLE = "epa_addassgroupflowsingle";
	//设置处理人
	private static final String SET_EVALUATOR_AP = "setevaluatorap";
	//设置处理人标签
	private static final String SET_EVALUATOR_LAP = "setevaluatorlab";
	//启动任务后的回调事件
	private static final String TASK_CLOSE_BACK = "taskcloseback";
	//验证任务后的回调事件
	private static final String VALIDATE_TASK_CLOSE_BACK = "validateTaskcloseback";
	//启动评估的后台任务类
	private static final String CLASSNAME_START_EVALUATED_TASK = "kd.opmc.epa.business.task.StartEvaluatedTask";
	
	/**
	 * Callback id for the confirm box that follows validation: Yes dispatches the start job, and
	 * Cancel opens the performance workflow page and then dispatches as well.
	 */
	private static final String VALIDATE_TASK_COMFIRM_BACK = "validateTaskComfirmback";
	
	/**
	 * Close-callback id for the result dialog of a validation run; closedCallBack reads the
	 * "startType" and "setdealter" page-cache flags under this id.
	 */
	private static final String VALIDATE_TASK_CLOSE_BACK_BYMODEL = "validateTaskclosebackByModel";
	/**
	 * Close-callback id for the result dialog of a start run; closing it always refreshes the
	 * list, and it also refreshes the parent tab when "goquery" is set.
	 */
	private static final String START_TASK_CLOSE_BACK_BYMODEL = "startTaskclosebackByModel";
	//不参与评估的回调
	private static final String NO_PARTEVAL_CLOSE_BACK_BYMODEL = "noPartEvalCloseBackByModel";
	
	private static final String EPA_PERFWORKFLOW = "epa_perfworkflow";
	
	private static final String EPA_ASSESSWORKFLOW = "epa_assessworkflow";
	
	private static final String EPA_DIALOGTPL_MIDDLE = "epa_dialogtpl_middle";
	
	private static final String EPA_NOTPARTICIPATEEVAL = "epa_notparticipateeval";
	
	/**
	 * Operation-type marker for validation results; showMessageByPref compares against it to
	 * choose the callback id and the dialog size.
	 */
	private static final String VALIDATE_TASK = "validatetask";
	
	/**
	 * Key in a job dialog's return map that holds the serialized TaskInfo as a JSON string.
	 */
	private static final String TASK_INFO = "taskinfo";
	
	/**
	 * Custom-parameter key under which the selected object ids are passed to the result dialog.
	 */
	private static final String EVALOBJECTIDLIST = "evalObjectIdList";
	
	/**
	 * Operation key that opens the not-participating dialog from afterDoOperation.
	 */
	private static final String NOPARTEVAL = "donothing_noparteval";
	
	/**
	 * <h5>任务评估流程</h5>
	 */
	private Map<Long,String> OBJ_FLOWINFO_MAP=new HashMap<>(16);

	/**
	 * Limits the evaluation-flow F7 to the flows of the activity's performance workflow, falling
	 * back to the workflow of the activity's execute scheme when the activity has none of its own
	 * (id 0).
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		if("evalflow.name".equals(fieldName)){
			List<QFilter> qFilters = args.getQfilters();
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			// The cast assumes the caller stored the activity id as a Long.
			Long activityId = (Long)customParams.get("activity");
			AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
			//获取流程方案ID
			DynamicObject activityDy = assessActivityApplicationService.queryOne(activityId);
			long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
			if(perfWorkFlowId==0L){
				perfWorkFlowId = activityDy.getLong("executescheme.perfworkflow.id");
			}
			PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
			// If this returns no ids, no filter is added, so the picker is not restricted by this
			// method.
			List<Long> ids = perfWorkFlowDomainService.queryFlowById(perfWorkFlowId,"2");
			if(CollectionUtils.isEmpty(ids)){
				return;
			}
			qFilters.add(new QFilter("id", "in", ids));
		}
	}
	/**
	 * Makes the "set evaluator" button and its label both clickable; click maps either one to the
	 * same operation.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(SET_EVALUATOR_AP,SET_EVALUATOR_LAP);

	}

	/**
	 * Limits rows to the current activity at the target-formulation node with that node's status;
	 * when the activity has no indicator-setting node, it also accepts rows at node 0 and index 0
	 * that are neither assessed nor being assessed.
	 */
	@Override
	public void setFilter(SetFilterEvent filterEvent) {

		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		QFilter filter = new QFilter("activity", "=", activityId).and("nodestatus", "=",
				AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()).and("assessnode", "=",
				Long.valueOf(ProcessManageApEnum.TARGET_FORMULATED.getLabId())).and("nodeindex", "=",
					AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
		AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
		boolean isExistIndicatorNode = assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId,
				PassNodeConstants.SET_INDICATOR);
		if (!isExistIndicatorNode) {
			QFilter filter2 = new QFilter("activity", "=", activityId).and("assessnode", "=", 0L)
					.and("nodeindex", "=", 0L).and("assessstaus", "!=", AssessStatusEnum.ASSESSED.getCode())
					.and("assessstaus", "!=", AssessStatusEnum.ASSESSING.getCode());
			// The second condition is ORed in, so either row shape is listed.
			filter.or(filter2);
		}
		// 将评估流程过滤条件替换为按流程boid过滤
		List<QFilter> qFilters = filterEvent.getQFilters();
		QFilter evalFlowFilter = null;
		// Replaces an "evalflow.id" filter from the filter panel with the same operator and value
		// on "evalflow.boid", so rows match on the flow's boid rather than on one exact version
		// id.
		for (int index = 0; index < qFilters.size(); index++) {
			QFilter qFilter = qFilters.get(index);
			if (HRStringUtils.equals(qFilter.getProperty(), "evalflow.id")) {
				evalFlowFilter = new QFilter("evalflow.boid", qFilter.getCP(), qFilter.getValue());
				// Removing while iterating is safe only because the loop breaks right after, so no
				// index is skipped.
				qFilters.remove(index);
				break;
			}
		}
		if (!Objects.isNull(evalFlowFilter)) {
			filterEvent.getQFilters().add(evalFlowFilter);
		}
		// The activity and node filter is always added last, whether or not a flow filter was
		// swapped.
		filterEvent.getQFilters().add(filter);

	}

	/**
	 * The button and the label both invoke "setevaluator", which then passes through
	 * beforeDoOperation and afterDoOperation like a toolbar click.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		if(SET_EVALUATOR_AP.equals(source.getKey()) || SET_EVALUATOR_LAP.equals(source.getKey())) {
			this.getView().invokeOperation("setevaluator");
		}

	}

	/**
	 * Runs checks before the operation and cancels it on failure: editing is refused if any
	 * selected object's activity has ended, and setting evaluators is refused when the activity
	 * has no objects waiting at this node index.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
		switch (operateKey) {
			case "editevaluated":
				DynamicObject[] evaluationObjects = getEvaluationObjects();
				if (ObjectUtils.isEmpty(evaluationObjects)) {
					return;
				}
				// The first ended activity found shows one error, cancels the operation and stops
				// the loop.
				for(DynamicObject evaluationObj : evaluationObjects) {
					String activityStatus = evaluationObj.getString("activity.activitystatus");
					if (HRStringUtils.equals(activityStatus, AssessStausEnum.Exited.getStatus())) {
						String errMsg = ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "TobeEvaluatedList_0", "opmc-epa-formplugin");
						this.getView().showErrorNotification(errMsg);
						args.setCancel(true);
						break;
					}

				}
				break;
			case "setevaluator":
				Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
				Object nodeIndex = this.getView().getFormShowParameter().getCustomParam("nodeindex");
				DynamicObject[] objects = actEvalObjManageApplicationService.queryToBeEvalObjs(activityId, nodeIndex);
				if(ObjectUtils.isEmpty(objects)) {
					this.getView().showTipNotification(ResManager.loadKDString("暂无数据","TobeEvaluatedList_1", "opmc-epa-formplugin"));
					args.setCancel(true);
					break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Runs after an operation succeeds and opens the matching page or job; start and edit do
	 * nothing when no rows are selected.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
			case "startevaluated":
				DynamicObject[] evaluationObjects = getEvaluationObjects();
				if(ObjectUtils.isEmpty(evaluationObjects)){
					return;
				}
				startEvalBussiness(evaluationObjects);
				break;
			case "editevaluated":
				DynamicObject[] evaluationObjectList = getEvaluationObjects();
				if(ObjectUtils.isEmpty(evaluationObjectList)){
					return;
				}
				// The group and activity are taken from the first selected object only.
				long assGroupId = evaluationObjectList[0].getLong("assgroup.id");
				long activityId = evaluationObjectList[0].getLong("activity.id");
				showAssFlowPage(assGroupId,activityId);
				break;

			case "setevaluator":
				showSetEvaluatorPage();
				break;
			case NOPARTEVAL:
				showNoPartEvalPage();
				break;
			case "refresh":
				ActManageUtils.refreshEvaluateCount(this.getView());
				// Flags a data change in the page cache so that other code reading "datachange"
				// knows the list was touched.
				this.getView().getPageCache().put("datachange", "true");
				break;
			default:
				break;
		}


	}

	/**
	 * <h2>启动评估</h2>
	 *
	 * @param evaluationObjects 被评估人
	 */
	private void startEvalBussiness (DynamicObject[] evaluationObjects) {
		// Evaluation is started by a background job without a prior validation pass; validation
		// results can still come back through VALIDATE_TASK_CLOSE_BACK.
		this.dispatch(evaluationObjects);
	}

	/**
	 * Opens the evaluator setup page in a new main tab, passing the activity and node index on.
	 */
	private void showSetEvaluatorPage() {
		Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
		FormShowParameter baseShowParameter = new FormShowParameter();
		baseShowParameter.setFormId("epa_setevaluator_base");
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		baseShowParameter.setStatus(OperationStatus.EDIT);
		// The page id carries the activity id, so reopening for the same activity reuses one tab
		// instead of stacking copies.
		baseShowParameter.setPageId("epa_setevaluator_base"+(Objects.isNull(activityId)?"":activityId.toString()));
		baseShowParameter.setCustomParam("activity", activityId);
		Object nodeIndex = this.getView().getFormShowParameter().getCustomParam("nodeindex");
		baseShowParameter.setCustomParam("nodeindex", nodeIndex);
		this.getView().showForm(baseShowParameter);
	}

	/**
	 * <h2>切换流程</h2>
	 *
	 * @param assGroupId 考核活动配置评估对象组Id
	 */
	private void showAssFlowPage(long assGroupId, long activityId) {

		FormShowParameter parameter = new FormShowParameter();
		// The dialog returns the chosen flow through a close callback whose action id equals the
		// form id, and closedCallBack matches on it.
		parameter.setFormId(EPA_ACTIVITY_GROUP_FLOW_SINGLE);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.getCustomParams().put("activityId", activityId);
		parameter.setCloseCallBack(new CloseCallBack(this, EPA_ACTIVITY_GROUP_FLOW_SINGLE));

		this.getView().showForm(parameter);
	}

	/**
	 * <h2>启动评估的调度任务</h2>
	 *
	 * @param evaluationObjects 被评估对象列表
	 */
	private void dispatch(DynamicObject[] evaluationObjects) {
		// Builds a realtime job that runs the start-evaluation task class as the current user and
		// in the current language; the random UUID gives each run its own job id.
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("epa");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname(CLASSNAME_START_EVALUATED_TASK);
		jobInfo.setRunByLang(Lang.get());

		Map<String, Object> params = new HashMap<>(16);
		// The task receives the primary keys of the selected objects plus the page's node index.
		List<Long> evalObjectIdList = Arrays.stream(evaluationObjects).map(row->row.getLong("id")).collect(Collectors.toList());
		params.put("evalObjectIds", evalObjectIdList);
		// The node index custom parameter must be an Integer here, since it is unboxed to int.
		int nodeIndex = (Integer)getView().getFormShowParameter().getCustomParam("nodeindex");
		params.put("nodeindex", nodeIndex);
		jobInfo.setParams(params);
		CloseCallBack closeCallBack = new CloseCallBack(this, TASK_CLOSE_BACK);
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCaption(ResManager.loadKDString("启动中", "TobeEvaluatedList_3", "opmc-epa-formplugin"));
		jobFormInfo.setCloseCallBack(closeCallBack);
		// The progress dialog can be sent to the background but cannot be stopped, and closing it
		// fires TASK_CLOSE_BACK, which taskCallBack handles.
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setCanStop(false);

		OpmcJobForm.dispatch(jobFormInfo, this.getView());
	}

	/**
	 * Routes every closed dialog or job by action id. The page-cache flags are checked first and
	 * cleared before they are acted on, so each flag fires only once.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String startType = (String)this.getPageCache().get("startType");
		// After a validation dialog, startType "1" means the user chose to start anyway, so the
		// job is dispatched again for the current selection.
		if(StringUtils.equals(VALIDATE_TASK_CLOSE_BACK_BYMODEL,closedCallBackEvent.getActionId())&&StringUtils.isNotEmpty(startType)&&StringUtils.equals(startType, "1")) {
			this.getPageCache().remove("startType");
			DynamicObject[] evaluationObjects = getEvaluationObjects();
			this.dispatch(evaluationObjects);
			return ;
		}
		String setdealter = (String)this.getPageCache().get("setdealter");
		if(StringUtils.equals(VALIDATE_TASK_CLOSE_BACK_BYMODEL,closedCallBackEvent.getActionId())&&StringUtils.isNotEmpty(setdealter)&&StringUtils.equals(setdealter, "1")) {
			this.getPageCache().remove("setdealter");
			this.showSetDealerPage();
			return ;
		}
		String goquery = (String)this.getPageCache().get("goquery");
		// The goquery branch does not return, so it always falls through to the refresh below for
		// the same action id.
		if(StringUtils.equals(START_TASK_CLOSE_BACK_BYMODEL,closedCallBackEvent.getActionId())&&StringUtils.isNotEmpty(goquery)&&StringUtils.equals(goquery, "1")) {
			this.getPageCache().remove("goquery");
			this.showGoQueryPage();
		}
		if(StringUtils.equals(START_TASK_CLOSE_BACK_BYMODEL,closedCallBackEvent.getActionId())) {
			this.getView().invokeOperation("refresh");
			return ;
		}
		// Every later branch needs the dialog's return data as a map; a null or non-map return
		// ends handling here.
		Object returnData = closedCallBackEvent.getReturnData();
		Map<String,Object> returnMap = getReturnMap(returnData);
		if (returnMap == null) {
			return;
		}
		if (StringUtils.equals(closedCallBackEvent.getActionId(), NO_PARTEVAL_CLOSE_BACK_BYMODEL)) {
			this.noPartEvalBack(returnMap);
		} else if (StringUtils.equals(closedCallBackEvent.getActionId(), TASK_CLOSE_BACK)) {
			taskCallBack(returnMap);
		} else if(StringUtils.equals(closedCallBackEvent.getActionId(),VALIDATE_TASK_CLOSE_BACK)){
			String taskInfoStr = (String)returnMap.get(TASK_INFO);
			TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
			// A job dialog closed before the task ended is ignored, and so is a finished task that
			// reports no data.
			if (!taskInfo.isTaskEnd()) {
				return ;
			}

			String data = taskInfo.getData();
			if(HRStringUtils.isEmpty(data)){
				return ;
			}
			//如果可以启动任务，则启动任务
			Boolean isStartTask = validateIsStartTask(data);
			// The start job is dispatched only when the validation data reports no failures;
			// otherwise the detailed result dialog is shown.
			if(isStartTask){
				DynamicObject[] evaluationObjects = getEvaluationObjects();
				this.dispatch(evaluationObjects);
			}else{
				showMessageByPref(data,VALIDATE_TASK);
			}

		} else if(StringUtils.equals(closedCallBackEvent.getActionId(), EPA_ACTIVITY_GROUP_FLOW_SINGLE)) {
			DynamicObject[] evaluationObjects = getEvaluationObjects();
			if(ObjectUtils.isEmpty(evaluationObjects)) {
				return;
			}
			// Switching the flow is also subject to the process-execution permission check;
			// without permission nothing changes.
			boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
			if(!permission) {
				return;
			}
			List<String> errorMsg = new ArrayList<>(16);
			List<DynamicObject> statusSuccessObj = Lists.newArrayList();
			Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
			int nodeIndex = (Integer)this.getView().getFormShowParameter().getCustomParam("nodeindex");

			ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
			// Looks up the node before the current one. With an indicator node, a row is eligible
			// only at that previous index and in that node's status; for example, on a page with
			// nodeindex 2, a row must have nodeindex 1.
			long lastNodeId = actEvalObjManageApplicationService.getNodeIdByActIdAndIndex(activityId, nodeIndex-1);
			String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();
			AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
			boolean isExistIndicatorNode = assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId,
					PassNodeConstants.SET_INDICATOR);

			for (DynamicObject evaluationObj : evaluationObjects) {
				int index = evaluationObj.getInt("nodeindex");
				String nodeStatus = evaluationObj.getString("nodestatus");
				if(isExistIndicatorNode && (index != nodeIndex-1 || !HRStringUtils.equals(lastNodeStatus, nodeStatus))){
					errorMsg.add(ResManager.loadKDString("{0}（{1}）：“绩效评估>待启动”列表找不到该数据，请检查后再执行。", "TobeEvaluatedList_4", "opmc-epa-formplugin",
									evaluationObj.getString("perffile.name"), evaluationObj.getString("perffile.billno")));
				} else {
					statusSuccessObj.add(evaluationObj);
				}
			}

			// The new flow version id is read as the first value of the dialog's return map.
			Long flowVid = (Long)returnMap.values().toArray()[0];
			DynamicObject[] successObjs = statusSuccessObj.toArray(new DynamicObject[0]);
			// Pre-creates a process instance for each eligible object with flow type "2"; the
			// returned map links an object id to its process instance id and drives
			// updateEvalObjFlowInfo.
			Map<Long, Long> evalsAndProIdParam = EvalObjUtils.preCreateProcessInstance(successObjs, flowVid, "2");
			updateEvalObjFlowInfo(flowVid,successObjs,evalsAndProIdParam);

			ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
			// Only the objects that passed the node check are saved; the rest keep their stored
			// flow.
			activityEvaluationObjectEntityService.save(successObjs);

			// If every row passed, a short success notice is shown; otherwise a summary title such
			// as "total 5, success 3, fail 2" is shown with one line per failed row.
			if (evaluationObjects.length == successObjs.length) {
				this.getView().showSuccessNotification(ResManager.loadKDString("切换成功","TobeEvaluatedList_5", "opmc-epa-formplugin"));
			} else {
				String title = ResManager.loadKDString("数据总条数：{0}，切换流程成功：{1}，失败：{2}。","TobeEvaluatedList_6",
						"opmc-epa-formplugin", evaluationObjects.length , successObjs.length, errorMsg.size());
				String msg = String.join("\n", errorMsg);
				this.getView().showMessage(title, msg, MessageTypes.Default);
			}
			this.getView().getPageCache().put("datachange", "true");
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 *
	 * @description: 验证是否可以启动任务
	 * @param data 任务返回数据
	 * @return: 是否可以启动
	 */

	private Boolean validateIsStartTask(String data){

		// Returns false when the job data is not JSON, has no "data" map, or reports a failcount
		// above zero; a missing failcount counts as success.
		JSONObject resultDate = JSONObject.parseObject(data);
		if(Objects.isNull(resultDate)){
			return Boolean.FALSE;
		}

		Map<String, Object> dataMap = MapUtils.getMap(resultDate, "data");
		if(HRObjectUtils.isEmpty(dataMap)){
			return Boolean.FALSE;

		}
		Integer failcount = MapUtils.getInteger(dataMap, "failcount");
		if(!Objects.isNull(failcount)&&failcount>0){
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * <h2>设置不参与评估任务回调</h2>
	 *
	 * @param returnMap 回调参数
	 */
	private void noPartEvalBack(Map<String, Object> returnMap) {
		// Reloads the selected objects together with their score fields, because the
		// not-participating path overwrites scores and levels.
		DynamicObject[] evaluationObjects = getEvalObjsWithScore();
		if (ObjectUtils.isEmpty(evaluationObjects)){
			return ;
		}

		List<String> failMessage = new ArrayList<>(16);
		int notSuitCount = dealPartEvalBackResultData(evaluationObjects, returnMap, failMessage);


		if (notSuitCount == 0) {
			this.getView().showSuccessNotification(ResManager.loadKDString("不参与评估设置成功","TobeEvaluatedList_7",
					"opmc-epa-formplugin"));
		} else {
			// The counts are derived from the returned failure count, so 5 selected with 2 failed
			// shows 5, 3, 2.
			String title = MessageFormat.format(ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。","TobeEvaluatedList_8",
					"opmc-epa-business"), evaluationObjects.length,evaluationObjects.length-notSuitCount , notSuitCount);
			Tuple<String, String> message = Tuple.create(title, String.join("\n",failMessage));
			this.getView().showMessage(String.valueOf(message.item1), String.valueOf(message.item2), MessageTypes.Default);
		}

		// The data-change flag is set only when at least one object was updated, but the list is
		// refreshed and the evaluation count recounted either way.
		if (evaluationObjects.length-notSuitCount > 0) {
			this.getView().getPageCache().put("datachange", "true");
		}
		this.getView().invokeOperation("refresh");
		ActManageUtils.refreshEvaluateCount(this.getView());
	}

	/**
	 * Applies the dialog's score, level and reason to each eligible object, advances it one node
	 * and records the step, then writes everything in one transaction. It returns how many
	 * selected objects were not eligible.
	 */
	private int dealPartEvalBackResultData(DynamicObject[] evaluationObjects, Map<String, Object> returnMap, List<String> failMessage) {
		Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
		AssessActivityEntityService  activityEntityService = new AssessActivityEntityService();
		DynamicObject activityDy = activityEntityService.queryActivityPAssessNode(activityId);
		// The activity's score system and overall performance level are looked up once and copied
		// onto every eligible object.
		Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activityDy);
		int allSize = evaluationObjects.length;
		int successSize = allSize;
		BigDecimal score = (BigDecimal)returnMap.get("score");
		String level = (String)returnMap.get("level");
		Object reason = returnMap.get("reason");
		Date date = new Date();
		List<Long> ids = Lists.newArrayListWithCapacity(10);
		DynamicObjectCollection dyColl = new DynamicObjectCollection();
		DynamicObjectCollection recodeDyColl = new DynamicObjectCollection();
		AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
		boolean isExistIndicatorNode = assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId,
				PassNodeConstants.SET_INDICATOR);
		for (int index = 0; index < evaluationObjects.length; index++) {
			DynamicObject evalObj = evaluationObjects[index];
			// An object qualifies when it sits at the target-formulation node in that node's
			// status, or whenever the activity has no indicator node at all.
			if((evalObj.getLong("assessnode.id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())&& (HRStringUtils.equals(evalObj.getString("nodestatus"),AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())) || !isExistIndicatorNode) {
				// Keeps the current flow instance id so its running process can be deleted inside
				// the transaction; the object's own link is cleared just below.
				ids.add(evalObj.getLong("evalflowins_id"));
				evalObj.set("evalflowins", null);
				// The same score and level fill each score stage, and each "source" field names
				// the stage it was copied from: soat from SATCS, sop from SOAC, fsop from SOP.
				evalObj.set(AssessScoreAbbrEnum.SATCS.getCode(), score);
				evalObj.set(AssessScoreAbbrEnum.SATCL.getCode(), level);
				evalObj.set(AssessScoreAbbrEnum.SOAT.getCode(), score);
				evalObj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), level);
				evalObj.set("soatsource", AssessScoreAbbrEnum.SATCS.getCode());
				evalObj.set(AssessScoreAbbrEnum.SOAC.getCode(), score);
				evalObj.set(AssessScoreAbbrEnum.LOAC.getCode(), level);
				evalObj.set(AssessScoreAbbrEnum.SOP.getCode(), score);
				evalObj.set(AssessScoreAbbrEnum.LOP.getCode(), level);
				evalObj.set("sopsource", AssessScoreAbbrEnum.SOAC.getCode());
				evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
				evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
				evalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
				evalObj.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
				evalObj.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));

				//判断提交的节点是否是最后一个节点
				DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
				// The object is on the last node when the time plan has exactly nodeindex + 1
				// entries; for example, 3 entries with nodeindex 2 is the last node.
				boolean isLastNode =  timeplanEntry.size() == evalObj.getInt("nodeindex") + 1;
				long userId = UserServiceHelper.getCurrentUserId();
				evalObj.set("modifier", userId);
				evalObj.set("modifytime", date);
				// The finish type marks the result as not-participating rather than as a normal
				// evaluation.
				evalObj.set("evalfinishtype",EvalfinishtypeEnum.NOPART_EVAL.getType());
				evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));
				// A last-node object gets no node status, because it is marked completed below.
				evalObj.set("nodestatus", isLastNode ? null : AssessNodeStatusEnum.EVALUATED.getStatus());
				evalObj.set("assessstaus",AssessStausEnum.HAVE_IN_HAND.getStatus());

				evalObj.set("assessnode",NodeTabMapEnum.EVAL_PROCESS.getNodeId());
				// 流程节点index
				evalObj.set("nodeindex",evalObj.getInt("nodeindex") + 1);

				// 添加执行记录
				DynamicObject recodeDy = EvalObjUtils.addActivityRecord(evalObj.getInt("nodeindex"), evalObj, date, userId);
				recodeDyColl.add(recodeDy);

				//最后一个节点：完成
				if (isLastNode) {
					evalObj.set("assessstaus",AssessStausEnum.COMPLETED.getStatus());
					evalObj.set("assessnode",null);
					evalObj.set("nodeindex", null);
					evalObj.set("completetime", date);
				}
				dyColl.add(evalObj);
			} else {
				// Ineligible objects are reported by person name and number, and each one lowers
				// successSize.
				failMessage.add(MessageFormat.format(ResManager.loadKDString("{0}（{1}）：“绩效评估>待启动”列表找不到该数据，请检查后再执行。",
								"TobeEvaluatedList_9", "opmc-epa-business"),
						evalObj.getString("person.name"),evalObj.getString("person.number")));
                successSize--;
			}

		}

		// Record insert, process deletion, score record and object save share one transaction; any
		// exception marks it for rollback, and the failure count is still returned from the loop
		// above.
		TXHandle txhandle = TX.required();
		try {
			// 保存执行记录
			EvalObjUtils.saveRecordEntityColl(recodeDyColl);

			FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
			flowRuSecondDomainService.deleteRunProc(ids);

			ObjsetScoreRecordDomainService objsetScoreRecordDomainService = new ObjsetScoreRecordDomainService();
			objsetScoreRecordDomainService.saveEntityByEval(dyColl, score, level, reason,
					AssessNodeStatusEnum.EVALUATED.getNodeId());

			// 保存被评估对象
			ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
			// Saves the whole selected array; objects that were not eligible are saved unchanged.
			activityEvaluationObjectEntityService.save(evaluationObjects);
		} catch (Exception exc) {
			txhandle.markRollback();
			throw exc;
		} finally {
			txhandle.close();
		}
		// allSize - successSize is the count of ineligible objects; with 5 selected and 2
		// ineligible it returns 2.
		return allSize - successSize;
	}

	/**
	 * <h2>更新被考核对象的流程信息</h2>
	 *
	 * @param flowVid 流程ID
	 * @param evalObjs 被评估对象列表
	 * @param evalsAndProIdParam 流程实例ID
	 *
	 */
	private static void updateEvalObjFlowInfo(Long flowVid, DynamicObject[] evalObjs, Map<Long, Long> evalsAndProIdParam) {
		// Points each object at its pre-created process instance and the new flow version, then
		// rebuilds its flow-step entry. Nothing is done for a null or empty array.
		if (null == evalObjs || evalObjs.length < 1) {
			return;
		}
		AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
		// The indicator-node check uses the first object's activity for the whole batch.
		boolean isExistIndicatorNode = assessActivityEntityService.judgeIsExistSpecifiedActivity(evalObjs[0]
				.getLong("activity.id"), PassNodeConstants.SET_INDICATOR);
		Map<Long,Long> procFlowDefMap = new HashMap<>(16);
		if (null != evalsAndProIdParam && !evalsAndProIdParam.isEmpty()) {
			List<Long> procIdList = new ArrayList<>(evalsAndProIdParam.values());
			FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
			// Loads the pre-created process rows to learn which flow version each instance was
			// created from.
			DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcByPkIds(procIdList);
			procFlowDefMap = Arrays.stream(ruProcDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowv.id")));

		}
		for (DynamicObject evaluationObj : evalObjs) {
			// Objects without a pre-created instance are skipped and keep their current flow.
			if ( MapUtils.isEmpty(evalsAndProIdParam) ||
					(null == evalsAndProIdParam.get(evaluationObj.getLong("id")))) {
				continue;
			}
			String activityStatus = evaluationObj.getString("activity.activitystatus");
			String assessStatus = evaluationObj.getString("assessstaus");
			long assessNode = evaluationObj.getLong("assessnode.id");
			String nodeStatus = evaluationObj.getString("nodestatus");
			boolean isAssessEvaluation = AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId() == assessNode && HRStringUtils.equals(AssessNodeStatusEnum.TARGET_FORMULATED.getStatus(), nodeStatus);
			// When the activity has an indicator node, only objects of an executing activity that
			// are in progress and at the target-formulation node in that status are switched.
			if (isExistIndicatorNode && !(HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), activityStatus) &&
					HRStringUtils.equals(AssessStausEnum.HAVE_IN_HAND.getStatus(), assessStatus) && isAssessEvaluation)) {
				continue;
			}
			OpmcLogUtils.info("TobeEvaluatedList.updateEvalObjFlowInfo", MessageFormat.format("Before update actevaObj,evalflowins.id={0},evalflow.id={1}", evaluationObj.getLong("evalflowins.id"), evaluationObj.getLong("evalflow.id")));
			Long procId = evalsAndProIdParam.get(evaluationObj.getLong("id"));
			// The instance's flow version and flowVid are compared as strings, so a missing map
			// entry becomes "null" and never matches a non-null flowVid.
			if(String.valueOf(procFlowDefMap.get(procId)).equals(String.valueOf(flowVid))){
				evaluationObj.set("evalflowins", evalsAndProIdParam.get(evaluationObj.getLong("id")));
				evaluationObj.set("evalflow", flowVid);
			}else{
				continue;
			}
			OpmcLogUtils.info("TobeEvaluatedList.updateEvalObjFlowInfo", MessageFormat.format("After update actevaObj,evalflowins.id={0},evalflow.id={1}", evaluationObj.getLong("evalflowins.id"), evaluationObj.getLong("evalflow.id")));
			DynamicObjectCollection evalFlowEntry = evaluationObj.getDynamicObjectCollection("evalflowentry");
			// The old step rows are cleared and one row is added per step of the new flow, holding
			// that step's flowdefproc id.
			evalFlowEntry.clear();

			WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
			// The flow definition is loaded again for each object that qualifies.
			DynamicObject workflow = workFlowEntityService.loadSingle(flowVid);
			DynamicObjectCollection workflowDynamicObjectCollection = workflow.getDynamicObjectCollection("entryentity");

			for (DynamicObject workflowDy:workflowDynamicObjectCollection) {
				DynamicObject evalFlow = evalFlowEntry.addNew();
				evalFlow.set("evalflowdef", workflowDy.getLong("flowdefproc"));
			}
		}

	}

	/**
	 * Handles the confirm box shown after validation; both answers end by dispatching the start
	 * job for the current selection, and Cancel first opens the performance workflow page.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if(StringUtils.equals(VALIDATE_TASK_COMFIRM_BACK, callBackId)&&MessageBoxResult.Yes==messageBoxClosedEvent.getResult()){
			DynamicObject[] evaluationObjects = getEvaluationObjects();
			this.dispatch(evaluationObjects);
		} else if(StringUtils.equals(VALIDATE_TASK_COMFIRM_BACK, callBackId)&&MessageBoxResult.Cancel==messageBoxClosedEvent.getResult()){
			this.transferSetDealer();

			DynamicObject[] evaluationObjects = getEvaluationObjects();
			this.dispatch(evaluationObjects);

		}

	}

	/**
	 *
	 * @description: 打开绩效流程页面
	 */
	private void transferSetDealer() {

		// Opens the performance workflow list read-only in a new main tab; no parameters are
		// passed.
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId(EPA_PERFWORKFLOW);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		getView().showForm(showParameter);
	}

	/**
	 * <h2>获取被评估对象列表Dynamic</h2>
	 */
	private DynamicObject[] getEvaluationObjects() {
		// Reads the primary keys of the selected rows, parsing each through its string form, and
		// loads the full evaluation objects for them.
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row->Long.parseLong(row.toString())).toArray(Long[]::new);
		ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
		return activityEvaluationObjectDomainService.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
	}

	/**
	 * <h2>获取被评估对象列表</h2>
	 */
	private DynamicObject[] getEvalObjsWithScore() {
		// Same selection as getEvaluationObjects, loaded through a query that also returns score
		// fields.
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row->Long.parseLong(row.toString())).toArray(Long[]::new);
		ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
		return activityEvaluationObjectDomainService.queryEvalObjWithScoreById(Arrays.asList(evalObjectIdList));
	}

	/**
	 * <h2>处理任务完成回调参数</h2>
	 */
	private void taskCallBack(Map<String, Object> returnMap) {
		// Returns without action unless the job dialog returned a non-blank taskinfo for a
		// finished task with data; then it records any success and shows the result.
		if (!returnMap.containsKey(TASK_INFO)) {
			return;
		}
		String taskInfoStr = (String)returnMap.get(TASK_INFO);
		if (StringUtils.isBlank(taskInfoStr)) {
			return;
		}

		TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
		if (!taskInfo.isTaskEnd()) {
			return ;
		}

		String data = taskInfo.getData();
		if(HRStringUtils.isEmpty(data)){
			return ;
		}
		this.checkIfSuccess(data);
		showMessageByPref(data,"starttask");
	}

	/**
	 * Sets the data-change flag when the job's "data.sucesscount" is above zero.
	 */
	private void checkIfSuccess(String data) {
		JSONObject jsonObject = JSONObject.parseObject(data);
		JSONObject message = (JSONObject)jsonObject.get("data");
		Integer sucesscount = (Integer)message.get("sucesscount");

		if(sucesscount > 0) {
			this.getView().getPageCache().put("datachange", "true");
		}
	}

	/**
	 * Returns the dialog's return data only when it is a Map; any other type gives null.
	 */
	private Map<String, Object> getReturnMap(Object returnData) {
		if(returnData == null){
			return null;
		}
		if(returnData instanceof Map){
			Map<String,Object> result = (Map)returnData;

			return result;

		}
		return null;
	}

	/**
	 * 点击评估流程名称时查看流程
	 *
	 * @param args 超链接点击参数
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The default hyperlink handling is always cancelled; only the evaluation-flow name column
		// opens a page.
		args.setCancel(true);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		if ("evalflow_name".equals(fieldName)) {
			IFormView formView = this.getView();
			if (formView instanceof IListView) {
				// 行Id
				Object focusRowPkId  = getFocusRowPkId();
				ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
				DynamicObject[] objects = actEvalObjManageApplicationService.queryByPkValues(new Object[]{focusRowPkId});
				// Takes the flow of the focused row and opens it read-only as flow type "2" with
				// assess rule 0.
				Object flowId = objects[0].getDynamicObject("evalflow").getPkValue();
				BaseShowParameter showParameter = new BaseShowParameter();
				showParameter.setFormId(EPA_ASSESSWORKFLOW);
				showParameter.setCustomParam("flowType", "2");
				showParameter.setCustomParam("assessruleid", 0L);
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setPkId(flowId);
				// The page id carries the flow id, so clicking the same flow again reuses its tab.
				showParameter.setPageId("epa_assessworkflowEvaluateEvaluatingList" + flowId);
				getView().showForm(showParameter);
			}
		}
	}

	/**
	 * Shows the result of a job. A start run with no failures and no suspensions only shows a
	 * success notice and refreshes; anything else opens a result dialog with the parsed data and
	 * the selected ids.
	 */
	private void showMessageByPref(String data,String operationType) {

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(EPA_DIALOGTPL_MIDDLE);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		JSONObject resultDate = JSONObject.parseObject(data);
		String operationType1 = resultDate.getString("operationType");
		// The operationType argument is replaced by the value in the data: "0" means a validation
		// run, and anything else means a start run.
		operationType = (StringUtils.isNotEmpty(operationType1)&&StringUtils.equals(operationType1,"0"))?VALIDATE_TASK:"starttask";
		EvalStartBoxEnum evalStartBoxEnum = valAllDataStartSuccess(resultDate,operationType);
		if(EvalStartBoxEnum.ALL_SUCCESS_BOX == evalStartBoxEnum) {
			this.getView().showSuccessNotification(ResManager.loadKDString("全部启动成功", "TobeEvaluatedList_10", "opmc-epa-formplugin"));
			this.getView().invokeOperation("refresh");
			return ;
		}
		showParameter.setCustomParam("resultDate", resultDate);
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row->Long.parseLong(row.toString())).toArray(Long[]::new);
		showParameter.setCustomParam(EVALOBJECTIDLIST, evalObjectIdList);
		showParameter.setCustomParam("operationType", operationType);
		if(StringUtils.equals(operationType,VALIDATE_TASK)) {
			showParameter.setCloseCallBack(new CloseCallBack(this,VALIDATE_TASK_CLOSE_BACK_BYMODEL));
		}else {
			showParameter.setCloseCallBack(new CloseCallBack(this, START_TASK_CLOSE_BACK_BYMODEL));
		}
		// When only one of failures and suspensions is non-zero, the smaller detail form replaces
		// the middle dialog template.
		if(EvalStartBoxEnum.SMALL_BOX == evalStartBoxEnum) {
			showParameter.setFormId("epa_starteval_detail");
		}

		getView().showForm(showParameter);

	}

	/**
	 *
	 * @description: 根据启动评估结果确定提示框类型
	 * @param resultDate
	 * @return: EvalStartBoxEnum
	 */
	@SuppressWarnings("unchecked")
	private EvalStartBoxEnum valAllDataStartSuccess(JSONObject resultDate,String operationType) {

		// Validation results always use the middle box. For start results, zero failures and zero
		// suspensions give ALL_SUCCESS_BOX, exactly one non-zero count gives SMALL_BOX (for
		// example, failcount 2 with suspendcount 0), and both non-zero give MIDDLE_BOX.
		if(StringUtils.equals(operationType,VALIDATE_TASK)) {
			return EvalStartBoxEnum.MIDDLE_BOX;
		}
		Map<String, Object> data = (Map<String, Object>) resultDate.get("data");
		if(HRObjectUtils.isEmpty(data)){
			return EvalStartBoxEnum.MIDDLE_BOX;
		}
		Integer failcount = (Integer)data.get("failcount");
		Integer suspendcount = (Integer)data.get("suspendcount");
		if(0 == failcount && 0 == suspendcount) {
			return EvalStartBoxEnum.ALL_SUCCESS_BOX;
		} else if((0 == failcount&&0 != suspendcount)||(0!= failcount&&0 == suspendcount)) {
			return EvalStartBoxEnum.SMALL_BOX;
		} else {
			return EvalStartBoxEnum.MIDDLE_BOX;
		}
	}

	//转设置处理人界面
	private void showSetDealerPage() {
		// Opens the same evaluator setup page as showSetEvaluatorPage, reached after a validation
		// dialog sets the "setdealter" flag.
		Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
		FormShowParameter baseShowParameter = new FormShowParameter();
		baseShowParameter.setFormId("epa_setevaluator_base");
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		baseShowParameter.setStatus(OperationStatus.EDIT);
		baseShowParameter.setPageId("epa_setevaluator_base"+(Objects.isNull(activityId)?"":activityId.toString()));
		baseShowParameter.setCustomParam("activity", activityId);
		Object nodeIndex = this.getView().getFormShowParameter().getCustomParam("nodeindex");
		baseShowParameter.setCustomParam("nodeindex", nodeIndex);
		getView().showForm(baseShowParameter);
	}

	//刷新父页面的页签
	private void showGoQueryPage() {
		// Asks the parent view to run its tab-refresh operation; this is used when the
		// start-result dialog sets "goquery".
		this.getView().getParentView().invokeOperation("donothing_refreshtab");
	}

	/**
	 * Opens the not-participating dialog for the activity with the selected row count; its result
	 * is handled by noPartEvalBack.
	 */
	private void showNoPartEvalPage() {
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(EPA_NOTPARTICIPATEEVAL);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("activity", activityId);
		showParameter.setCustomParam("operationType", "0");
		showParameter.setCustomParam("evalCount", Integer.toString(this.getSelectedRows().size()));
		showParameter.setCloseCallBack(new CloseCallBack(this, NO_PARTEVAL_CLOSE_BACK_BYMODEL));
		getView().showForm(showParameter);
	}

	/**
	 * Loads the flow text for every object on the current page in one call, ahead of per-row
	 * formatting. When the page is empty or all rows are selected, the map from the previous load
	 * is kept.
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent dataEvent) {
		super.beforePackageData(dataEvent);
		DynamicObjectCollection pageData = dataEvent.getPageData();
		boolean selectedAllRows = ((ListModel)dataEvent.getSource()).isSelectedAllRows();
		//如果当前页有数据
		if (!pageData.isEmpty() && !selectedAllRows) {
			List<Long> actObjIds = pageData.stream()
					.map(actObj -> actObj.getLong("id"))
					.collect(Collectors.toList());
			ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
			OBJ_FLOWINFO_MAP=actEvalObjManageApplicationService.getObjFlowInfo(actObjIds);

		}
	}

	/**
	 * Only the dynamic text column "ruflowinfo" is filled; other columns keep their default
	 * values.
	 */
	@Override
	public void packageData(PackageDataEvent evt) {
		Object source = evt.getSource();
		if(source instanceof DynamicTextColumnDesc){
			DynamicTextColumnDesc columnDesc=(DynamicTextColumnDesc)source;
			switch (columnDesc.getKey()) {
				case "ruflowinfo":
					setRuFlowInfoValue(evt);
					break;
				default:
			}
		}

    }
	
	/**
	 * <h2>设置任务流程信息</h2>
	 *
	 * @param dataEvent 数据
	 */
	private void  setRuFlowInfoValue(PackageDataEvent dataEvent){
		// Rows with no id or id 0 are skipped, and a row without flow text keeps its default
		// display.
		DynamicObject actEvalObj=(DynamicObject)dataEvent.getRowData();
		if(actEvalObj!=null){
			Long objId=actEvalObj.getLong("id");
			if(objId==null||objId==0L){
				return;
			}
			String ruFlowInfo= OBJ_FLOWINFO_MAP.get(objId);
			if(!HRStringUtils.isEmpty(ruFlowInfo)){
				dataEvent.setFormatValue(ruFlowInfo);
			}
			
		}
	}
}
