/*
 * Permissions on the summary area of an evaluation: which of its fields (score "ose", level
 * "ole", comment "eval") a flow node shows, lets change and requires, from the dynamic
 * permission of the activity.
 */
package kd.opmc.epa.business.domain.evaloverall.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;

public class ActEvalObjOverallDomainService {

    /** The area id of the summary area. */
    private static final Long SUM_AREA_PK = 5L;

    public Map<String, Object> querySumMapByRunnode(Long nodeId) {
        return querySumMapByRunnode(nodeId, null);
    }

    /**
     * The summary field permissions of a node: a run node (its definition and activity are read
     * from it) or a node definition of the activity given.
     */
    public Map<String, Object> querySumMapByRunnode(Long nodeId, Long activityId) {
        DynamicObject runNode = new FlowRuNodeEntityService().queryOne(nodeId);
        long defNodeId = runNode == null ? nodeId : runNode.getLong("flownodedef.id");
        Long actId = runNode != null && (activityId == null || activityId == 0L)
                ? (Long) runNode.getLong("flowruproc.activity") : activityId;
        DynamicObject activity = actId == null ? null : new AssessActivityEntityService().queryOne("dynamicpermission", actId);
        if (activity == null) {
            return new HashMap<>(4);
        }
        ActEvalObjDetailDomainService detailDomainService = new ActEvalObjDetailDomainService();
        return detailDomainService.queryNodeAreaPerm(activity.getLong("dynamicpermission.id"), defNodeId).stream()
                .filter(area -> SUM_AREA_PK.equals(area.getAreapageId())).findFirst()
                .map(detailDomainService::fieldPermMap).orElseGet(() -> new HashMap<>(4));
    }
}
