/*
 * F7 list plugin for picking activity evaluation objects to add to a calibration activity.
 * setFilter limits rows either to one assessment activity taken from an incoming filter or to all
 * activities from CalibActivityUtils. It then removes objects already recorded on the calibration
 * activity given by the "calibact" custom parameter with status "10". listRowClick relabels the
 * selected rows with each object's person name, both in the event's selection and in the list
 * control's sorted selection.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.formplugin.web.utils.CalibActivityUtils;

public class CalibActObjectF7ListPlugin extends HRDataBaseList {
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// A value of 0 means no activity filter was found, which selects the all-activities branch
		// below.
		Long activityId=0L;
		for(QFilter qFilter : e.getQFilters()){
			if (qFilter == null){
				continue;
			}
			else if (qFilter.getProperty().contains("activity")){
				if (qFilter.getValue() instanceof Long){
					activityId=(Long)qFilter.getValue();
				}
				break;
			}
		}
		// For example, an incoming filter activity.id = 5L gives activityId 5, and only that
		// activity's evaluation-object filter is added.
		if (activityId != 0) {
			QFilter qFilter = CalibActivityUtils.getCalibActEvaObjFilter(activityId);
			e.getQFilters().add(qFilter);
		}else{
			DynamicObject[] activityDyns = CalibActivityUtils.getAllActivity();
			Set<Long> activities = Arrays.stream(activityDyns).map(activity->activity.getLong("id")).collect(Collectors.toSet());
			// The base filter on assessnode and nodestatus is OR-combined with one filter per
			// activity, each tied to its own activity.id, and the whole is then ANDed with the
			// activity id set.
			QFilter allFilter = new QFilter("assessnode", "=",6L);
			allFilter.and(new QFilter("nodestatus", "=","20"));
			activities.forEach(data->{
				QFilter qFilter = CalibActivityUtils.getCalibActEvaObjFilter(data);
				qFilter.and(new QFilter("activity.id", "=",data));
				allFilter.or(qFilter);
			});
			allFilter.and(new QFilter("activity.id", "in",activities));
			e.getQFilters().add(allFilter);
		}
		Long calibactivityId=(Long) this.getView().getFormShowParameter().getCustomParam("calibact");
		QFilter qFilter = new QFilter("calibactivity", "=",calibactivityId);
		// Only calibration-object records with status "10" count as already taken. Records in
		// other statuses do not hide their evaluation object from the picker.
		qFilter.and(new QFilter("status","=","10"));
		CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
		DynamicObject[] calibActObjs=CALIB_ACT_OBJ_ENTITY_SERVICE.query("actevalobj.id",new QFilter[] {qFilter});
		List<Long> existActObjIds = Arrays.stream(calibActObjs).map(data->data.getLong("actevalobj.id")).collect(Collectors.toList());
		// The exclusion matches the picker's "id" against the "actevalobj.id" values, so the
		// listed rows are evaluation-object ids.
		e.getQFilters().add(new QFilter("id", "not in", existActObjIds));
	}
	@Override
	public void listRowClick(ListRowClickEvent evt) {
    	super.listRowClick(evt);
    	
    	ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
    	if(listSelectedRows.size() == 0) return;
    	
    	// sortIds keeps the selection order as strings, because sortListSelectedRowsByKeys is
    	// called with string keys below.
    	List<Long> selectIds = listSelectedRows.stream().map(data -> (Long)data.getPrimaryKeyValue()).collect(Collectors.toList());
    	List<String> sortIds = listSelectedRows.stream().map(data -> data.getPrimaryKeyValue() + "").collect(Collectors.toList());
    	ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
    	DynamicObject[] datas = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.loadDynamicObjectArray(selectIds.toArray());
    	// toMap throws on duplicate ids. The selection is built from primary keys, so each id
    	// should appear once.
    	Map<Long, String> map = Arrays.stream(datas).collect(Collectors.toMap(data -> data.getLong("id"),data -> data.getString("person.name")));
    	
    	for(ListSelectedRow row : listSelectedRows) {
    		row.setName(map.get(row.getPrimaryKeyValue()));
    	}
    	
    	BillList list = this.getControl("billlistap");     
    	
    	// Names are set again on the control's re-sorted selection, because those row objects are
    	// obtained separately from the event's rows.
    	ListSelectedRowCollection all = list.sortListSelectedRowsByKeys(sortIds);
    	for(ListSelectedRow row : all) {
    		row.setName(map.get(row.getPrimaryKeyValue()));
    	}
    	
	}
}
