/*
 * Embeds the calibration task form (epa_calibration_task) in the calibresultflex container of this
 * import page and passes it the parent's pkId and taskId. It records the embedded page's id in the
 * page cache so later requests can reach that view. When the downloaddata operation finishes, the
 * embedded view is made to run export_entrydata_hr. Closing this page runs updatecustom on the
 * parent.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class CalibTaskImportPagePlugin extends HRDynamicFormBasePlugin {
	private static final Log LOG = LogFactory.getLog(CalibTaskImportPagePlugin.class);

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter viewParameter = this.getView().getFormShowParameter();

		FormShowParameter formShowParameter = new FormShowParameter();
		FormShowParameter parameter = this.getView().getParentView().getFormShowParameter();
		// The embedded form reads its group and task from pkId and taskId, so both are copied from
		// the parent view's parameters rather than this page's own.
		formShowParameter.setCustomParam("pkId", parameter.getCustomParam("pkId"));
		formShowParameter.setCustomParam("taskId", parameter.getCustomParam("taskId"));

		formShowParameter.setFormId("epa_calibration_task");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("calibresultflex");
		formShowParameter.setHasRight(true);
		this.getView().showForm(formShowParameter);

		viewParameter.setCustomParam("formId", "epa_calibration_task");
		// The page id is read after showForm and cached because afterDoOperation runs in a later
		// request and can find the embedded view only through this id.
		String calibResultImportPageId = formShowParameter.getPageId();
		this.getView().getPageCache().put("calibResultImportPageId", calibResultImportPageId);
		viewParameter.setCustomParam("pageId", calibResultImportPageId);
		// formId, pageId and importPlugin are set on this page's own show parameters, so they name
		// the embedded form and the import operation class.
		viewParameter.setCustomParam("importPlugin", "kd.opmc.epa.opplugin.web.calibration.task.CalibTaskImportOp");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (HRStringUtils.equals("downloaddata", operateKey)) {
			String calibResultImportPageId = this.getView().getPageCache().get("calibResultImportPageId");
			IFormView view = this.getView().getView(calibResultImportPageId);
			view.invokeOperation("export_entrydata_hr");
			// sendFormAction delivers the actions queued on the embedded view in this request,
			// including the export just invoked.
			this.getView().sendFormAction(view);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The parent runs updatecustom on every close, whether or not anything was imported.
		IFormView parentView = getView().getParentView();
		parentView.invokeOperation("updatecustom");
		getView().sendFormAction(parentView);
	}
}
