/*
 * Fills the calibactobjcount text column of a calibration activity selection list with the number
 * of evaluation objects that take part in each row's activity. The count is computed per row from
 * the row id with one count query, so a page of 20 rows runs 20 queries.
 */
package kd.opmc.epa.formplugin.web.calibration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.formplugin.web.utils.CalibActivityUtils;

/**
 * 校准活动F7列表
 */
public class CalibEpaActivityF7ListPlugin extends HRDataBaseList {
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        if(source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            if ("calibactobjcount".equals(columnDesc.getKey())) {
                //参与校准人员数量
                DynamicObject rowData = evt.getRowData();
                Long id = rowData.getLong("id");
                // The helper's filter for the activity's evaluation objects is joined with an
                // activity = id condition, so the count only covers objects of this row's
                // activity.
                QFilter qFilter  = CalibActivityUtils.getCalibActEvaObjFilter(id);
                qFilter.and(new QFilter("activity", "=", id));
                ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
                int count = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.count(new QFilter[]{qFilter});
                // The integer count is shown as plain text, for example 12 becomes "12".
                evt.setFormatValue(count + "");
            }
        }
    }
}
