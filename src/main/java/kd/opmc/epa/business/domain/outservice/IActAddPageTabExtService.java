/*
 * Extension point on the tabs of the process management page. The page asks it which tabs a lab
 * has, what a tab shows and the counts on the tabs; the refresh hooks run after the page has set
 * its own captions, so an extension can decorate the view (the defaults hand it back as it is).
 */
package kd.opmc.epa.business.domain.outservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.opmc.epa.business.domain.outservice.entity.ProcessManageApBo;

public interface IActAddPageTabExtService {

    ProcessManageApBo reqProcessManageABoByTab(String tab);

    List<String> getTabsByLabId(String labId);

    Map<String, Integer> assemblePageTabCount(Long activityId, DynamicObjectCollection timePlanEntry);

    default IFormView refreshAddTab(IFormView view, Map<String, Integer> joinInCountMap) {
        return view;
    }

    default IFormView refreshTargetFormulateTab(IFormView view, Integer nodeIndex, String labId) {
        return view;
    }

    default IFormView refreshTobeEvaluatedTab(IFormView view, Integer nodeIndex, String labId) {
        return view;
    }

    default IFormView refreshPerformSummaryTab(IFormView view, Long preNode, Long currNodeId) {
        return view;
    }

    default IFormView refreshPerfCalibrationTab(IFormView view, Long preNode, Long currNodeId) {
        return view;
    }

    default IFormView refreshConfirmTab(IFormView view, Integer nodeIndex, String labId) {
        return view;
    }

    default IFormView showOrRefreshRightList(IFormView view) {
        return view;
    }

    default IFormView refreshFormulatedCount(IFormView view, Long activityId) {
        return view;
    }

    default IFormView refreshEvaluateCount(IFormView view) {
        return view;
    }

    default IFormView refreshConfirmCount(IFormView view) {
        return view;
    }

    default IFormView refreshPerformSummaryCount(IFormView view, Long preNode, Long activityId) {
        return view;
    }

    default IFormView refreshPerfCalibrationCount(IFormView view, Long preNode, Long activityId) {
        return view;
    }
}
