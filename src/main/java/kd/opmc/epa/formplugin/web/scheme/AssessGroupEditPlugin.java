/*
 * Edit-form plugin for an assessment group record opened from an object scope. On bind it fills
 * scheme, object scope and an optional activity from the form's custom parameters. For a new
 * record it puts the scope record's number in front of the model's number, and it does so again at
 * save time. After save it returns the record's primary key to the parent view, and it hides the
 * success message for records linked to an activity.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.common.constants.ObjectScopeConstants;

/**
 * 考核组构成
 */
public class AssessGroupEditPlugin extends HRDataBaseEdit implements ObjectScopeConstants {

	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		Object scopeId = this.getView().getFormShowParameter().getCustomParam("scopeId");
		Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");
		ObjectScopeApplicationService objectScopeApplicationService = new ObjectScopeApplicationService();
		// The custom param is cast straight to Long, so the caller must pass scopeId as a Long;
		// the record found supplies the number prefix.
		DynamicObject schemeDyn = objectScopeApplicationService.queryOne((Long)scopeId);
		String number = (String) this.getModel().getValue("number");
		// An id of 0 marks a record not yet saved, and only then is the number prefixed; for
		// example, scope number G01 and model number 5 give G015.
		if ((Long) this.getModel().getValue("id") == 0L)
			    this.getModel().setValue("number", (schemeDyn.getString("number") + number));
		this.getModel().setValue("scheme", schemeId);
		this.getModel().setValue("objectscope", scopeId);
		Object activityId = this.getView().getFormShowParameter().getCustomParam("activityId");
		if (!ObjectUtils.isEmpty(activityId)) {
			this.getModel().setValue("activity", activityId);
			this.getModel().setValue("isactivity", Boolean.valueOf(true));
		}
		// Clears the changed flag so the values set during binding are not treated as user edits.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		// Runs only for the save operation; for a record with id 0 it prepends the scope number to
		// the number the model holds, unless that number already starts with it.
		if (HRStringUtils.equals("save", operate.getOperateKey())) {
			Object scopeId = this.getView().getFormShowParameter().getCustomParam("scopeId");
			ObjectScopeApplicationService objectScopeApplicationService = new ObjectScopeApplicationService();
			DynamicObject schemeDyn = objectScopeApplicationService.queryOne((Long)scopeId);
			String number = (String) this.getModel().getValue("number");
			String prefix = String.valueOf(schemeDyn.getString("number"));
			if ((
					(Long) this.getModel().getValue("id")) == 0L && (number == null || !number.startsWith(prefix)))
					this.getModel().setValue("number", (schemeDyn.getString("number") + number));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("save".equals(key)) {
			// The key is returned before the success check, so the parent receives it on every
			// save.
			this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
			Boolean isActivity = (Boolean) this.getModel().getValue("isactivity");
			OperationResult operationResult = args.getOperationResult();
			// Only the message is hidden, and only for activity-linked records whose save
			// succeeded.
			if (isActivity &&  operationResult.isSuccess())
				args.getOperationResult().setShowMessage(false);
		}
	}
}
