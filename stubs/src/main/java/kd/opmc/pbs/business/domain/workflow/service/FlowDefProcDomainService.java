/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Flow definitions and their nodes, by definition or by flow.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

public class FlowDefProcDomainService {

    public DynamicObject[] getFlowDefProc(List<Long> procIds) {
        return new FlowDefProcEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", procIds)});
    }

    /** The definition nodes of the flow's definitions, in their order (entryseq). */
    public DynamicObjectCollection getAllNodeDefByWorkflowId(long workflowId) {
        DynamicObjectCollection nodes = new DynamicObjectCollection();
        DynamicObject workflow = new WorkFlowEntityService().loadSingle(workflowId);
        if (workflow == null) {
            return nodes;
        }
        List<Long> procIds = new ArrayList<>(4);
        for (DynamicObject entry : workflow.getDynamicObjectCollection("entryentity")) {
            procIds.add(entry.getLong("flowdefproc"));
        }
        nodes.addAll(Arrays.asList(new FlowDefNodeEntityService().loadDynamicObjectArray(
            new QFilter[]{new QFilter("flowdefproc", "in", procIds)}, "entryseq")));
        return nodes;
    }
}
