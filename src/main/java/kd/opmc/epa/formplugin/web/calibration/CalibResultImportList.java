/*
 * Serves the calibration result import list and its template export. setFilter limits the list
 * either to the ids passed in "selectIds" or, on the import path, to the activity's records at the
 * previous completed node or at the current calibrating node. For the template export operation,
 * beforeDoOperation stores the activity id and an export source in the page cache. The export
 * hooks later read these back through the page id, so that operation must run first.
 * beforeShowConfirmMessage forwards the values as JSON ext params, and beforeWriteData has
 * CalibEvalObjApplicationService assemble the template rows.
 */
package kd.opmc.epa.formplugin.web.calibration;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.calibration.CalibEvalObjApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class CalibResultImportList extends HRDataBaseList implements HRExportPlugin {
	/**
	 * These keys name both the page cache entries and the ext param JSON fields.
	 */
	static final String ACTIVITY_ID = "activityId";
	static final String EXPORT_SOURCE = "exportSource";


	@Override
	public void setFilter(SetFilterEvent filterEvent) {

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		//如果是校准活动校准结果列表过来，不用执行以下代码，
		JSONArray selectdIds = (JSONArray)formShowParameter.getCustomParam("selectIds");
		// A non-empty "selectIds" limits the list to those ids and ends the method; an empty array
		// falls through to the import logic.
		if(selectdIds!=null) {
			List<Long> selectedIdList = selectdIds.toJavaList(Long.class);
			if(selectedIdList.size()>0) {
				QFilter idFilter = new QFilter("id", "in", selectedIdList);
				filterEvent.getQFilters().add(idFilter);
				filterEvent.setOrderBy("modifytime desc,nodeindex asc");
				return;
			}
		}

		//从导入入口过来进入如下逻辑
		if(filterEvent.getQFilters().size()<1) {
			Long activityId = (Long) formShowParameter.getCustomParam("activity");
			// "prenode" is read as an Integer and widened to long for the assessnode comparison.
			Long prenode = ((Integer) formShowParameter.getCustomParam("prenode")).longValue();
			QFilter preFilter = new QFilter("activity", "=", activityId)
					.and("assessnode", "=",   prenode)
					.and("nodestatus", "=", AssessStausEnum.COMPLETED.getStatus());
			QFilter currFilter = new QFilter("activity", "=", activityId)
					.and("assessnode", "=", AssessNodeStatusEnum.CALIBRATING.getNodeId())
					.and("nodestatus", "=", AssessNodeStatusEnum.CALIBRATING.getStatus());
			// For example, activity 100 and prenode 3 keep rows of activity 100 that are either at
			// node 3 with completed status or at the calibrating node with calibrating status.
			QFilter unionFilter = preFilter.or(currFilter);

			filterEvent.getQFilters().add(unionFilter);
			// The newest modified rows come first, with ties ordered by node index.
			filterEvent.setOrderBy("modifytime desc,nodeindex asc");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		IPageCache pageCache = this.getView().getPageCache();
		switch (operateKey) {
			case "export_from_impttpl_hr": //导出模板
				Long activity = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
				// An absent activity parameter is cached as the text "null".
				pageCache.put(ACTIVITY_ID, String.valueOf(activity));
				// With this operate key, the source is
				// "epa_perfcalibrating_export_from_impttpl_hr".
				pageCache.put(EXPORT_SOURCE, "epa_perfcalibrating_" + operateKey);
				break;
		}
	}

	@Override
	public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
		// The view is looked up by page id without plugins, only to read the values cached by
		// beforeDoOperation.
		IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
		IPageCache pageCache = view.getPageCache();
		String activityId = pageCache.get(ACTIVITY_ID);
		String exportSource = pageCache.get(EXPORT_SOURCE);
		Map<String, String> params = new HashMap<>(2);
		params.put(ACTIVITY_ID, activityId);
		params.put(EXPORT_SOURCE, exportSource);
		// Both values are serialised as a two-key JSON map on the event args.
		args.setExtParams(SerializationUtils.toJsonString(params));
		HRExportPlugin.super.beforeShowConfirmMessage(args);
	}

	@Override
	public void beforeWriteData(BeforeWriteDataEventArgs args) {
		HRExportPlugin.super.beforeWriteData(args);
		List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
		// With no template rows the service is not called.
		if (tplDataRows.isEmpty()) {
			return;
		}
		CalibEvalObjApplicationService CALIB_EVAL_OBJ_APPLICATION_SERVICE = new CalibEvalObjApplicationService();
		// The service gets both the event args and the row list.
		CALIB_EVAL_OBJ_APPLICATION_SERVICE.assembleExportData(args,tplDataRows);
	}
}
