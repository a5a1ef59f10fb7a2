/*
 * Supports the interview scheme list: it finds the performance workflow of the current interview
 * activity, given by the "interact" custom parameter, and caches it per page. List filters on
 * interflow.id are rewritten to cover the ids of every workflow returned for the chosen flows. F7
 * lookups for flow, activity and role fields are narrowed to values tied to that activity or to
 * the flownode parameter.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.pbs.business.domain.workflow.service.WorkFlowDomainService;

/**
 * 访谈方案列表页查询工具类
 */
public class InterviewSchemeSearchUtils {

    /**
     * 查询当前访谈活动的绩效流程id
     * @param view 访谈方案列表页
     */
    public static Long getPerfWorkFlowId(IFormView view) {
        // The page cache stores the id as a string. Once cached, later calls skip the query.
        String perfworkflow = (String) view.getPageCache().get("perfworkflow");
        if (HRStringUtils.isNotEmpty(perfworkflow)) {
            return Long.valueOf(perfworkflow);
        }
        //获取当前访谈活动id
        Long activityId = (Long) view.getFormShowParameter().getCustomParam("interact");
        //查询当前访谈活动的绩效流程id
        InterviewActivityConfApplication interviewActivityConfApp = new InterviewActivityConfApplication();
        DynamicObject interviewActivityDy = interviewActivityConfApp.queryInterviewProcessInfoById(activityId);
        if (interviewActivityDy != null) {
            // Caches the id only when the activity is found.
            long perfWorkFlowId = interviewActivityDy.getLong("perfworkflow.id");
            view.getPageCache().put("perfworkflow", String.valueOf(perfWorkFlowId));
            return perfWorkFlowId;
        }
        // When the activity is not found, 0 is returned and nothing is cached, so the next call
        // queries again.
        return 0L;
    }

    /**
     * 组装访谈方案列表的查询条件
     */
    public static void assembleSchemeSearchFilter(List<QFilter> qFilters) {
        // Filters are changed in place; none are added or removed.
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            //面向流程查询所有历史版本流程
            if (HRStringUtils.equals("interflow.id", next.getProperty())) {
                Object qValue = next.getValue();
                List<Long> flowIdList = new ArrayList<>(10);
                // The filter value may be a single Long or a List of ids; both are normalized to a
                // list.
                if (qValue instanceof List) {
                    flowIdList = (List<Long>) qValue;
                } else {
                    flowIdList.add((Long) qValue);
                }
                //查询所有历史版本流程
                WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
                // Collects the ids of every workflow returned for the given flow ids.
                DynamicObject[] flowvidArr = workFlowDomainService.getAllHisWorkFlowByBoids(flowIdList);
                List<Long> flowvidList = Arrays.stream(flowvidArr).map(dy -> dy.getLong("id"))
                        .collect(Collectors.toList());
                // Only the value is replaced; the property and operator of the filter stay as they
                // were.
                next.__setValue(flowvidList);
            }
        }
    }

    /**
     * 过滤F7查询
     */
    public static void filterF7Select(IFormView view, BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        // Switching on a String throws NullPointerException if the event has no field name.
        switch (fieldName) {
            //依据访谈活动的绩效流程选择流程
            case "interflow.name":
                //获取访谈活动的绩效流程
                Long perfWorkFlowId = InterviewSchemeSearchUtils.getPerfWorkFlowId(view);
                //查询绩效流程下指定类型的流程
                PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
                // Limits the flow F7 to ids returned for the activity's performance workflow and
                // type "3".
                List<Long> flowvidList = perfWorkFlowDomainService.queryFlowById(perfWorkFlowId, "3");
                args.addCustomQFilter(new QFilter("id", "in", flowvidList));
                break;
            // Both activity field keys fall through to the same branch.
            case "evalobj.activity.name":
                //评估活动
            case "epa_interobj.evalobj.activity.name":
                //获取当前访谈活动的参与活动
                Long activityId = (Long) view.getFormShowParameter().getCustomParam("interact");
                InterviewActivityConfApplication interviewActivityConfApp = new InterviewActivityConfApplication();
                DynamicObject interviewActivityDy = interviewActivityConfApp.queryInterviewProcessInfoById(activityId);
                if (interviewActivityDy != null) {
                    DynamicObjectCollection relActivityList = interviewActivityDy.getDynamicObjectCollection("activityids");
                    // Takes the activity ids from the multi-select entries; if the interview
                    // activity is not found, no filter is added and the F7 stays unrestricted.
                    List<Long> activityIdList = relActivityList.stream().map(dy -> dy.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    args.addCustomQFilter(new QFilter("id", "in", activityIdList));
                }
                break;
            // Both role field keys fall through to the same branch.
            case "flowdefrole.rolename":
                //流程角色（已经选定节点）
            case "flowrurole.flowdefrole.rolename":
                //获取流程节点
                Long flowNodeId = (Long) view.getFormShowParameter().getCustomParam("flownode");
                // Without a flownode parameter, role selection is not restricted to a node.
                if (flowNodeId != null) {
                    args.addCustomQFilter(new QFilter("defnode", "=", flowNodeId));
                }
                break;
            default:
                break;
        }

    }
}
