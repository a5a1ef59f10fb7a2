/*
 * Fills four display columns of a list (area name, indicator name, role status and role turnover
 * sort) from TaskCrossBo data fetched once per page. beforePackageData collects the primary keys
 * of the current page's rows and loads their TaskCrossBo values in a single query. packageData
 * then formats each cell by looking up its row's key in that map. The map belongs to each
 * instance of the class, and each non-empty page load replaces it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;

/**
 * kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist
 */
public class EvalTaskCrossList extends HRDataBaseList {

    private Map<Long, TaskCrossBo> taskCrossInfo = new HashMap<>(16);

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // An empty page skips the query and keeps the previous map.
        if (!pageData.isEmpty()) {
            List<Object> idList = pageData.stream()
                    .map(DataEntityBase::getPkValue).collect(Collectors.toList());
            taskCrossInfo.clear();
            ActEvalObjManageApplicationService OBJ_MANAGE_APPLICATION
                    = new ActEvalObjManageApplicationService();
            taskCrossInfo = OBJ_MANAGE_APPLICATION.queryTaskCrossInfo(idList);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        Object source = e.getSource();
        // When no cross data has been loaded, every column keeps its default formatting.
        if (ObjectUtils.isEmpty(taskCrossInfo)) {
            return;
        }
        String key = ((AbstractColumnDesc) source).getFieldKey();
        TaskCrossBo taskCrossBo = taskCrossInfo.get(e.getRowData().getPkValue());
        // Only these four field keys are reformatted; all other columns fall through unchanged.
        switch (key) {
            case "areaname":
                e.setFormatValue(taskCrossBo.getAreaName());
                break;
            case "indicatorname":
                e.setFormatValue(taskCrossBo.getIndicatorName());
                break;
            case "rolestatus":
                e.setFormatValue(taskCrossBo.getRoleStatus());
                break;
            case "roleturnoversort":
                e.setFormatValue(taskCrossBo.getRoleTurnoverSort());
                break;
            default:
                break;
        }
    }
}
