/*
 * Rules on performance workflows: a whole workflow, and its flows of one type ("1" target
 * formulation, "2" evaluation, "3" interview) that are not deleted.
 */
package kd.opmc.epa.business.domain.perfworkflow.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;

public class PerfWorkFlowDomainService {

    private final PerfWorkFlowEntityService workFlowService = new PerfWorkFlowEntityService();

    /** The workflow with its nodes ("entryentity") and flows ("flowentry"), or null. */
    public DynamicObject loadSingleWorkFlow(long perfWorkFlowId) {
        return workFlowService.queryOne(perfWorkFlowId);
    }

    /** The workflow's flow rows of that type that are not deleted. */
    public DynamicObjectCollection queryAssFlowById(Long perfWorkFlowId, String flowType) {
        DynamicObject workflow = perfWorkFlowId == null ? null : loadSingleWorkFlow(perfWorkFlowId);
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (workflow != null) {
            long node = "1".equals(flowType) ? PassNodeConstants.SET_INDICATOR : "3".equals(flowType)
                ? PassNodeConstants.INTERVIEW_PERFORMANCE : PassNodeConstants.EVALUATE_PERF;
            workflow.getDynamicObjectCollection("flowentry").stream()
                .filter(row -> row.getLong("passnode") == node && !row.getBoolean("isdelete")).forEach(result::add);
        }
        return result;
    }

    /** The flow versions of those rows. */
    public List<Long> queryFlowById(Long perfWorkFlowId, String flowType) {
        return queryAssFlowById(perfWorkFlowId, flowType).stream().map(row -> row.getLong("flowvid")).collect(Collectors.toList());
    }
}
