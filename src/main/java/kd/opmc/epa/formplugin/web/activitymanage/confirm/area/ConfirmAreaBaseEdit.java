/*
 * Base plugin for the area blocks on the confirm page. afterBindData reads "confid", loads the
 * area config through the subclass's getAreaConfig, and sets the label text and hover tip. It then
 * runs the subclass's customHandle and finally hides fields the current user may not see. The
 * "evalview" operation opens the subclass's evaluation dialog for the selected indicator,
 * forwarding this form's scoring parameters.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;

public abstract class ConfirmAreaBaseEdit extends HRDataBaseEdit {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		// Every later step reads this config, so getAreaConfig must return a record for the given
		// id.
		DynamicObject conf = getAreaConfig(confId);
		setAreaName(conf);
		setAreaTips(conf);
		// customHandle runs before permissionControl, so a column made visible from the config can
		// still be hidden by the permission check.
		customHandle(conf);
		permissionControl();
	}
	
	protected abstract DynamicObject getAreaConfig(Long confId);
	
	protected void setAreaName(DynamicObject conf) {
		Label areaNameLab = (Label) this.getControl("lblareaname");
		areaNameLab.setText(setCustomAreaName(conf));
	}
	
	/**
	 * Overridable label text. The tip title in setAreaTips always uses "areacustname" directly,
	 * even when this is overridden.
	 */
	protected String setCustomAreaName(DynamicObject conf) {
		return conf.getString("areacustname");
	}
	
	protected void setAreaTips(DynamicObject conf) {
		String areaName = conf.getString("areacustname");
		String content = setAreaTipContent(conf);
		// No tip is attached when the content is empty. By default, that means when the config has
		// no description.
		if (!HRStringUtils.isEmpty(content)) {
			Map<String, Object> props = new HashMap<>(16);
			Tips tips = new Tips();
			tips.setTitle(new LocaleString(areaName));
			tips.setTriggerType("hover");
			tips.setType("text");
			tips.setContent(new LocaleString(content));
			tips.setIconClassName("kdfont kdfont-gengduo2");
			tips.setPlace("right");
			props.put("tips", tips);
			this.getView().updateControlMetadata("lblareaname", props);
		} 
	}
	protected String setAreaTipContent(DynamicObject conf) {
		String content = "";
		String description = conf.getString("description");
		if (!HRStringUtils.isEmpty(description)) {
			// Fills the {0} placeholder of the localized "description:" template with the config's
			// description.
			content = ResManager.loadKDString("描述：{0}","ConfirmAreaBaseEdit_0","opmc-epa-formplugin",description);
		}
		return content;
	}

	protected void customHandle(DynamicObject conf) {}
	
	/**
	 * Formats the area's entry grid: preset column resizing, rounding of SOZ and the given number
	 * columns, matching client editor scale, and config-driven visibility and headers for the
	 * optional columns.
	 */
	protected void entryEntityCommonHandle(DynamicObject conf, String[] numberFields, Set<String> configFields) {
		Map<String, Object> map = new HashMap<>(16);
		map.put("columnResizeMode", "preset");
		this.getView().updateControlMetadata("entryentity", map);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// "numaccuracy" arrives as a String. If it is missing, parseInt throws a
		// NumberFormatException.
		Integer numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
		String scaleType = (String) formShowParameter.getCustomParam("scaletype");
		// SOZ is rounded to numaccuracy places using the rounding mode ScalaTypeEnum maps
		// scaletype to. For example, with "2", 3.456 becomes 3.46 or 3.45 depending on that mode.
		BigDecimal soz = this.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOZ.getCode()).setScale(numAccuracy,ScalaTypeEnum.get(scaleType).getType());
		this.getModel().setValue(AssessScoreAbbrEnum.SOZ.getCode(), soz);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			for (String numberField : numberFields) {
				BigDecimal numberFieldValue = entry.getBigDecimal(numberField).setScale(numAccuracy,ScalaTypeEnum.get(scaleType).getType());
				// Rows are changed directly on the entry objects, not through the model, so the
				// grid is refreshed explicitly afterwards.
				entry.set(numberField, numberFieldValue);
			}
		}
		this.getView().updateView("entryentity");
		this.getView().updateControlMetadata(AssessScoreAbbrEnum.SOZ.getCode(), DrawAreaUtils.getPcScItemMap(formShowParameter));
		ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		for (String numberField : numberFields) {
			// Sets the client editor scale of each number column to numaccuracy, so values typed
			// in match the rounding above.
			clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp",
					new Object[] { numberField, "sc", numAccuracy });
		}
		// Hides all optional columns first; the loop then shows only those the config's field
		// entries name and renames their headers to "fieldcustname".
		this.getView().setVisible(Boolean.FALSE, configFields.toArray(new String[0]));
		DynamicObjectCollection fieldEntity = conf.getDynamicObjectCollection("entryentity");
		for (DynamicObject fieldInfo : fieldEntity) {
			String fieldKey = fieldInfo.getString("areafield.number");
			if(configFields.contains(fieldKey)) {
				this.getView().setVisible(Boolean.TRUE, new String[] {fieldKey});
				clientViewProxy.invokeControlMethod("entryentity", "setColProp",
						new Object[] { fieldKey, "header", fieldInfo.get("fieldcustname") });
			}
		}
	}
	
	protected void permissionControl() {
		Set<String> permissionNotShowSet = permissionNotShowSet();
		// A null or empty set leaves every field visible.
		if (permissionNotShowSet != null && !permissionNotShowSet.isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, permissionNotShowSet.toArray(new String[0]));
		}
	}
	
	/**
	 * 获取当前登陆人无权查看的字段
	 */
	protected Set<String> permissionNotShowSet() {
		return ListUtils.getShowAreaNotShowFieldSet(
				this.getView(), 
				(Long) this.getView().getFormShowParameter().getCustomParam("confid"));
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (HRStringUtils.equals(operateKey,"evalview")) {
			EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
			// The dialog opens only when exactly one indicator row is selected; with none or
			// several, nothing happens.
			if (entryGrid.getSelectRows().length == 1) {
				DynamicObject indicatorDy = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(entryGrid.getSelectRows()[0]);
				Long indicatorId = (Long) indicatorDy.getPkValue();
				BaseShowParameter showParameter = new BaseShowParameter();
				showParameter.setFormId(getEvalDialogViewNumber());
				showParameter.setCustomParam("indicatorId", indicatorId);
				showParameter.setCustomParam("actevalobjId", this.getModel().getDataEntity().getLong("areaactevalobj"));
				// Passes this form's permission map through unchanged to the dialog.
				showParameter.setCustomParam("permMap", this.getView().getFormShowParameter().getCustomParam("permMap"));
				setAssessFormParamInfo(showParameter);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setHasRight(true);
				this.getView().showForm(showParameter);
			}
		}
	}

	protected abstract String getEvalDialogViewNumber();
	
	/**
	 * Copies the rule, config and scoring settings (accuracy, scale type, score system and others)
	 * so the dialog scores and rounds the same way as this area.
	 */
	protected void setAssessFormParamInfo(BaseShowParameter showParameter) {
		FormShowParameter currParam = this.getView().getFormShowParameter();
		showParameter.setCustomParam("ruleid", currParam.getCustomParam("ruleid"));
		showParameter.setCustomParam("confid", currParam.getCustomParam("confid"));
		showParameter.setCustomParam("scorecalcway", currParam.getCustomParam("scorecalcway"));
		showParameter.setCustomParam("evalway", currParam.getCustomParam("evalway"));
		showParameter.setCustomParam("numaccuracy", currParam.getCustomParam("numaccuracy"));
		showParameter.setCustomParam("scoresystem", currParam.getCustomParam("scoresystem"));
		showParameter.setCustomParam("scaletype", currParam.getCustomParam("scaletype"));
		showParameter.setCustomParam("issupcalcsum", currParam.getCustomParam("issupcalcsum"));
		showParameter.setCustomParam("consistentwitharea", currParam.getCustomParam("consistentwitharea"));
	}
}
