/*
 * Shows an attached-table area of an evaluation result. It draws the area's controls from its
 * attach configuration, then titles the area and sets its tips. Both event hooks read the
 * configuration id from the "confid" custom parameter and query the configuration separately.
 * Control drawing happens first, while custom control metadata loads. The label and tips are
 * filled after data binding.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * @ClassName: EvalResultAttachAreaEdit
 * @Description: 综合评估-区域结果-附表区域
 */
public class EvalResultAttachAreaEdit extends HRDataBaseEdit {

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);

		// 拿到附表区域配置
		FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
		// The configuration key comes from the show parameter that raised the metadata event,
		// because the view's own show parameter is only read later, in afterBindData.
		Long confId = (Long) formShowParameter.getCustomParam("confid");
		AssessActivityApplicationService service = new AssessActivityApplicationService();
		DynamicObject conf = service.queryAttachConfigByPk(confId);
		// 按配置绘制附表区域控件
		DrawAreaUtils.customDrawAttachAreaOfEvalResult(args, conf);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 该区域的tabname,定值区域是areacustname
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long confId = (Long) formShowParameter.getCustomParam("confid");
		AssessActivityApplicationService service = new AssessActivityApplicationService();
		DynamicObject conf = service.queryAttachConfigByPk(confId);
		Label areaNameLab = this.getControl("lblareaname");
		// An attached area always shows the bare custom area name, with no score or weight suffix.
		areaNameLab.setText(conf.getString("areacustname"));

		// 设置区域的说明
		setAreaTips(conf);
	}

	/**
	 * 设置区域的说明
	 *
	 * @param conf 附表区域配置
	 */
	private void setAreaTips(DynamicObject conf) {
		String areaName = conf.getString("areacustname");
		String description = conf.getString("description");
		// The "描述：" prefix is added only when a description exists; otherwise the description is
		// passed to the tips helper unchanged.
		if (!HRStringUtils.isEmpty(description)) {
			description = ResManager.loadKDString("描述：{0}", "EvalResultAttachAreaEdit_0", "opmc-epa-formplugin",
					description);
		}
		EvalResultViewUtils.showAreaInfoTips(this.getView(), areaName, description);
	}

}
