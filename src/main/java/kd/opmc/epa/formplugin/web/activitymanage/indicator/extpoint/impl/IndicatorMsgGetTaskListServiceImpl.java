/*
 * Supplies the task list for an indicator message. getTaskList reads the batchTaskId custom
 * parameter from the form's show parameters. When that parameter is present, it asks the workflow
 * domain service for the details of that batch's tasks. The tasks are narrowed to those waiting,
 * processing, processed or returned whose handler is the logged-in user.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorMsgGetTaskListService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

public class IndicatorMsgGetTaskListServiceImpl implements IndicatorMsgGetTaskListService {

	/**
	 * 查询当前用户身份的任务列表
	 */
	private List<Map<String, Object>> getCurrentsUserTaskList(Long batchTaskId) {

		// 仅查询待处理、处理中、已处理、已退回的任务
		QFilter taskStatusFilter = new QFilter("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
				FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));

		// 过滤当前处理人为当前登录用户的任务
		taskStatusFilter.and("handler", "=", Long.valueOf(RequestContext.get().getCurrUserId()));
		// The status and handler conditions are joined with and, so a task must match both to be
		// returned.
		FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
		return flowRuSecondDomainService.getBatchTaskDetails(batchTaskId, taskStatusFilter);
	}

	@Override
	public List<Map<String, Object>> getTaskList(FormShowParameter parameter) {
		Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
		if (batchTaskIdObj != null) {
			// The parameter must arrive as a numeric string, because it is cast to String before
			// parsing; for example "1001" becomes 1001L.
			Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
			return getCurrentsUserTaskList(batchTaskId);
		}
		// Without the parameter the result is null, not an empty list, so callers must handle
		// null.
		return null;
	}

}
