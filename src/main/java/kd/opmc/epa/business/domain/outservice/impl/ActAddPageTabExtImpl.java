/*
 * Default implementation of the tab extension point of the process management page: the tabs of
 * each lab and panel, what each tab lists, and the counts of objects shown on the cards and tabs.
 */
package kd.opmc.epa.business.domain.outservice.impl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.outservice.IActAddPageTabExtService;
import kd.opmc.epa.business.domain.outservice.entity.ProcessManageApBo;

public class ActAddPageTabExtImpl implements IActAddPageTabExtService {

    /** The tab with that key (the joined-objects tab when the key is unknown). */
    @Override
    public ProcessManageApBo reqProcessManageABoByTab(String tab) {
        ProcessManageApEnum apEnum = Stream.of(ProcessManageApEnum.values()).filter(ap -> ap.getTab().equals(tab))
                .findFirst().orElse(ProcessManageApEnum.JOINED);
        return new ProcessManageApBo(apEnum.getTab(), apEnum.getLabId(), apEnum.getFormId());
    }

    /** The tabs of a lab; the fixed object panels without tabs of their own list on the joined tab. */
    @Override
    public List<String> getTabsByLabId(String labId) {
        List<String> tabs = Stream.of(ProcessManageApEnum.values()).filter(ap -> ap.getLabId().equals(labId))
                .map(ProcessManageApEnum::getTab).distinct().collect(Collectors.toList());
        if (tabs.isEmpty() && labId != null && labId.startsWith("-")) {
            tabs.add(ProcessManageApEnum.JOINED.getTab());
        }
        return tabs;
    }

    /**
     * "all" (not exited), "exited", "completed", "joined" (not started), "coorCount" (co-organizers)
     * and, for each node of the time plan, its sequence number to the objects at it.
     */
    @Override
    public Map<String, Integer> assemblePageTabCount(Long activityId, DynamicObjectCollection timePlanEntry) {
        ActEvalObjManageDomainService manageDomainService = new ActEvalObjManageDomainService();
        Map<String, Integer> counts = manageDomainService.queryJoinInCountByActId(activityId);
        ActivityEvaluationObjectEntityService evalObjEntityService = new ActivityEvaluationObjectEntityService();
        for (DynamicObject node : timePlanEntry) {
            int seq = node.getInt("seq");
            counts.put(String.valueOf(seq), evalObjEntityService.count(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus()), new QFilter("nodeindex", "=", seq)}));
        }
        return counts;
    }
}
