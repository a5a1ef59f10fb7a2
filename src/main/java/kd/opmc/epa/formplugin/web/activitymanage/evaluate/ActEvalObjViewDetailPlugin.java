/*
 * Fills a detail panel with evaluation history once the form's data is bound. It reads the
 * indicator ids and the area from the parent view's page cache and the task id from the parent's
 * show parameters, then queries records per indicator for that task. Only the first indicator's
 * records go into the "viewdetailap" panel. The parent must cache "indicatorIds" first, or nothing
 * is shown.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;

public class ActEvalObjViewDetailPlugin  extends HRDynamicFormBasePlugin {

    private static final int MAX_ROLE_COUNT = Integer.MAX_VALUE;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String areaMarker = (String) getView().getFormShowParameter().getCustomParam("areaMarker");
        String indicatorIdsStr = (String) getView().getParentView().getPageCache().get("indicatorIds");
        // With no cached ids it returns before taskId is read, so a missing taskId is never
        // parsed.
        if (indicatorIdsStr == null) {
            return;
        }
        String taskIdStr = (String) getView().getParentView().getFormShowParameter().getCustomParam("taskId");
        // Copies taskId onto this form's own show parameters.
        getView().getFormShowParameter().setCustomParam("taskId", taskIdStr);
        // A null or non-numeric taskId makes parseLong throw.
        long taskId = Long.parseLong(taskIdStr);
        List<Long> indicatorIds = SerializationUtils.fromJsonString(indicatorIdsStr, List.class);
        String indctrAreaStr = (String) getView().getParentView().getPageCache().get("indctrArea");
        AreaRegEnum indctrArea = SerializationUtils.fromJsonString(indctrAreaStr, AreaRegEnum.class);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        Map<Long, List<DynamicObject>> recordHisMap = APP_SERVICE.queryIndEvalRecordWithCoTask(indicatorIds, indctrArea, taskId);
        // An empty id list would make get(0) throw.
        List<DynamicObject> hisList = recordHisMap.get(indicatorIds.get(0));
        // With no history the panel is neither filled nor refreshed.
        if (!ObjectUtils.isEmpty(hisList)) {
            IndicatorDetailUtils.showEvaluationList(hisList, getView(), "viewdetailap", MAX_ROLE_COUNT, areaMarker, indctrArea);
            getView().updateView("viewdetailap");
        }
    }

}
