/*
 * Field display permissions of an area at a node of a run flow: by the number of each area field,
 * whether the dynamic permission of the activity lets that node show it.
 */
package kd.opmc.epa.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;

public class EvalOverallPermUtils {

    private EvalOverallPermUtils() {
    }

    /**
     * Field number to display permission for the area of the configuration at the run node; the
     * activity is the node's process's, else the evaluation object's. Empty when nothing is set.
     */
    public static Map<String, Boolean> getSonPermMapByRunnode(DynamicObject conf, Long evalObjId, Long runNodeId) {
        Map<String, Boolean> perm = new HashMap<>(16);
        DynamicObject node = runNodeId == null ? null : new FlowRuNodeEntityService().loadSingle(runNodeId);
        if (conf == null || node == null) {
            return perm;
        }
        long activityId = node.getLong("flowruproc.activity");
        if (activityId == 0L && evalObjId != null) {
            DynamicObject evalObj = new ActivityEvaluationObjectEntityService().queryOne("activity", new QFilter("id", "=", evalObjId));
            activityId = evalObj == null ? 0L : evalObj.getLong("activity");
        }
        DynamicObject activity = new AssessActivityEntityService().queryOne(activityId);
        if (activity == null) {
            return perm;
        }
        Long confId = conf.getLong("id");
        for (ContentAreaEntry area : new ActEvalObjDetailDomainService().queryNodeAreaPerm(
                activity.getLong("dynamicpermission"), node.getLong("flownodedef"))) {
            if (!confId.equals(area.getAreapageInsId()) || area.getFieldEntries() == null) {
                continue;
            }
            List<Long> fieldIds = area.getFieldEntries().stream().map(ContentFieldEntry::getAreaFieldId).collect(Collectors.toList());
            Map<Long, String> numbers = QueryServiceHelper.query("epa_areafieldreg", "id,number",
                    new QFilter[]{new QFilter("id", "in", fieldIds)}).stream()
                    .collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getString("number"), (a, b) -> a));
            for (ContentFieldEntry field : area.getFieldEntries()) {
                perm.put(numbers.get(field.getAreaFieldId()), Boolean.TRUE.equals(field.getFieldDisplay()));
            }
        }
        return perm;
    }
}
