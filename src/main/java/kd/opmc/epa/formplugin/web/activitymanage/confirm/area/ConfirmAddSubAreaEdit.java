/*
 * Confirm-page block for the plus/minus score area. The config is loaded by id through the
 * activity application service. The shared entry handler then rounds the IES, subscoremin and
 * addscoremax columns and shows the indicator name column only if the config lists it. The
 * evaluation dialog opened from this block is "epa_confirm_addsubareatpl".
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;

public class ConfirmAddSubAreaEdit extends ConfirmAreaBaseEdit {

	private static final String[] NUMBER_FIELDS = new String[]{
			AssessScoreAbbrEnum.IES.getCode(),
			"subscoremin",
			"addscoremax"};
	/**
	 * Columns hidden by default; each is shown, with its configured header, only when the area
	 * config's field entries name it.
	 */
	private final static Set<String> CONFIG_FIELDS = Arrays.stream(
			new String[] { "indctrname" }).collect(Collectors.toSet());

	@Override
	protected DynamicObject getAreaConfig(Long confId) {
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		return ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);
	}

	@Override
	protected void customHandle(DynamicObject conf) {
		super.customHandle(conf);
		super.entryEntityCommonHandle(conf, NUMBER_FIELDS, CONFIG_FIELDS);
	}

	@Override
	protected String getEvalDialogViewNumber() {
		return "epa_confirm_addsubareatpl";
	}

}
