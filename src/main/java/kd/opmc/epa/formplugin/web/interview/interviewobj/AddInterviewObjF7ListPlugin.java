/*
 * Fills in display names for the rows picked in a list of evaluation objects. On each row click it
 * loads the selected objects by primary key and maps each id to its person's name. It then writes
 * that name onto the event's selected rows and onto the rows that the list control returns after
 * re-sorting them by the same keys.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;

public class AddInterviewObjF7ListPlugin extends HRDataBaseList {

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
		// With nothing selected there is nothing to load or name, so the handler stops before
		// querying.
		if(listSelectedRows.size() == 0) {
			return;
		}
		
		List<Long> selectIds = listSelectedRows.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
		
		// These are the same keys as strings, in selection order, which sortListSelectedRowsByKeys
		// uses to order the control's rows.
		List<String> sortIds = listSelectedRows.stream().map(data -> data.getPrimaryKeyValue() + "").collect(Collectors.toList());
		
		ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
		DynamicObject[] datas = activityEvaluationObjectEntityService.loadDynamicObjectArray(selectIds.toArray());
		// Collectors.toMap throws if two loaded objects share an id. A row whose id was not loaded
		// gets a null name in both loops below.
		Map<Long, String> map = Arrays.stream(datas).collect(Collectors.toMap(data -> data.getLong("id") , data -> data.getString("person.name")));

			for(ListSelectedRow row : listSelectedRows) {
				row.setName(map.get(row.getPrimaryKeyValue()));
			}
			
		BillList list = this.getControl("billlistap");
		// The rows that the control returns in sortIds order get the same id-to-name lookup as the
		// event rows.
		ListSelectedRowCollection all = list.sortListSelectedRowsByKeys(sortIds);
			for(ListSelectedRow row : all) {
				row.setName(map.get(row.getPrimaryKeyValue()));
			}
	}
	
	
	
}
