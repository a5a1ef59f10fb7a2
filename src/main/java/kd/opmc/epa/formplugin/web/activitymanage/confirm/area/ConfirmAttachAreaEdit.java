/*
 * Confirm-page block for the attachment area. loadCustomControlMetas draws the area's controls
 * from its attachment config, and the inherited afterBindData loads the same config again by
 * "confid" for the label, tip and permissions. Each getAreaConfig call creates a new application
 * service and queries by primary key.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;

public class ConfirmAttachAreaEdit extends ConfirmAreaBaseEdit {

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);
		// Reads "confid" from the show parameter carried as the event source.
		FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
		Long confId = (Long) formShowParameter.getCustomParam("confid");
		DynamicObject conf = getAreaConfig(confId);
		DrawAreaUtils.customDrawAttachAreaOfEvalResult(args, conf);
	}
	
	@Override
	protected DynamicObject getAreaConfig(Long confId) {
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		return ACTIVITY_SERVICE.queryAttachConfigByPk(confId);
	}

	@Override
	protected String getEvalDialogViewNumber() {
		// No evaluation dialog form id is defined for this area.
		return null;
	}
	
}
