/*
 * Shows a general area of an evaluation result and supplies the base class with the evaluation
 * dialog's form number and caption. After binding, it reads the area configuration ("confid") and
 * the display parameters "scorecalcway", "numaccuracy" and "scaletype". Every shown number is
 * rounded to the same scale with the same rounding type: the area score or weight, the SOZ result,
 * each row's ies text and the column editor scale. Columns of the indicator grid stay hidden
 * unless the configuration's field entry lists them. The area tips are assembled from the
 * description, the area scoring system and two yes/no flags.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * @ClassName: EvalResultGenAreaEdit
 * @Description: 综合评估-区域结果-常规区域
 */
public class EvalResultGenAreaEdit extends EvalResultAreaBaseEdit {

	/**
	 * 需要设置精度的字段
	 */
	private static final String[] NUMBER_FIELDS = { AssessScoreAbbrEnum.SOI.getCode(), "weight", "indctrscore" };

	/**
	 * 指标配置页面的字段
	 */
	private static final Set<String> CONFIG_FIELDS = Arrays
			.stream(new String[] { "indctrname", "weight", "indctrscore", "qualityres" }).collect(Collectors.toSet());

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 该区域的tabname,定值区域是areacustname
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long confId = (Long) formShowParameter.getCustomParam("confid");
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);

		Label areaNameLab = this.getControl("lblareaname");
		String areaName = conf.getString("areacustname");

		String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
		// 数值精度因子
		Integer numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
		// 小数位数处理
		String scaleType = formShowParameter.getCustomParam("scaletype");
		// Stays empty when the calculation way is neither SUM nor WEIGHT, and then neither the
		// weight column nor the indicator score column is hidden.
		String scoreOrWeight = "";
		// 计分方式等于求和评分
		if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
			// 获取区域分数
			scoreOrWeight = this.getModel().getDataEntity().getBigDecimal("areascore")
					.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString();
			// 隐藏权重字段
			this.getView().setVisible(Boolean.FALSE, "weight");
		} else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			// 获取区域权重
			scoreOrWeight = this.getModel().getDataEntity().getBigDecimal("areaweight")
					.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "%";
			// In weight mode the indicator score column is hidden, mirroring sum mode hiding the
			// weight column. For example, an areaweight of 30 with a precision of 2 gives
			// "30.00%".
			this.getView().setVisible(Boolean.FALSE, "indctrscore");
		}

		// Sum and weight modes append the formatted value to the title, e.g. "Area（30.00%）"; any
		// other way shows the name alone.
		if (!HRStringUtils.isEmpty(scoreOrWeight)) {
			areaNameLab.setText(areaName + '（' + scoreOrWeight + '）');
		} else {
			areaNameLab.setText(areaName);
		}

		// 设置区域结果
		Label sozLab = this.getControl("sozlab");
		sozLab.setText(this.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOZ.getCode())
				.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString());
		// 设置区域的说明
		setAreaTips(conf);

		// 设置控件精度
		ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		// Each column's editor scale is set on the client through setColEditorProp, so entered and
		// displayed values match numAccuracy.
		for (String numberField : NUMBER_FIELDS) {
			clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp",
					new Object[] { numberField, "sc", numAccuracy });
		}

		// 配置页面的所有字段先隐藏，再根据实际进入的区域显示
		this.getView().setVisible(Boolean.FALSE, CONFIG_FIELDS.toArray(new String[0]));
		DynamicObjectCollection fieldEntity = conf.getDynamicObjectCollection("entryentity");
		for (DynamicObject fieldInfo : fieldEntity) {
			String fieldKey = fieldInfo.getString("areafield.number");
			// Configured fields outside CONFIG_FIELDS are ignored. Listed ones are made visible,
			// and their header is replaced with the configured custom name.
			if (CONFIG_FIELDS.contains(fieldKey)) {
				// 配置页面的字段
				this.getView().setVisible(Boolean.TRUE, fieldKey);
				// 设置列名称
				clientViewProxy.invokeControlMethod("entryentity", "setColProp",
						new Object[] { fieldKey, "header", fieldInfo.get("fieldcustname") });
			}
		}

		// 支持评分时填充指标评分文本，否则隐藏
		if (conf.getBoolean("isalloweval")) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			// The iestext value is written row by row as the plain string of ies rounded to the
			// area's precision, so the text matches the other formatted numbers.
			for (int i = 0; i < entryEntity.size(); i++) {
				this.getModel().setValue("iestext",
						entryEntity.get(i).getBigDecimal("ies").setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString(), i);
			}
		} else {
			this.getView().setVisible(Boolean.FALSE, "iestext");
		}
	}

	@Override
	protected String getEvalDialogViewNumber() {
		Object isFromConfirm = this.getView().getFormShowParameter().getCustomParam("isFromConfirm");
		// Boolean.TRUE.equals treats a missing parameter as false, which falls back to the record
		// dialog.
		if (Boolean.TRUE.equals(isFromConfirm)) {
			return "epa_confirm_genareatpl";
		}
		return "epa_genarearecord_dv";
	}

	/**
	 * Builds a caption from the indicator name and its score (SUM) or weight (WEIGHT). For
	 * example, indicator "A" with weight 25 and precision 1 gives "“A”（25.0%）的评估详情". Any other way
	 * leaves the brackets empty.
	 */
	@Override
	protected String formatEvalDialogCaption(DynamicObject indicatorDy) {
		// 计分方式
		String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
		// 数值精度因子
		int numAccuracy = Integer.parseInt((String) this.getView().getFormShowParameter().getCustomParam("numaccuracy"));
		// 小数位数处理
		String scaleType = this.getView().getFormShowParameter().getCustomParam("scaletype");
		String scoreOrWeight = "";
		if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
			scoreOrWeight = indicatorDy.getBigDecimal("indctrscore").setScale(numAccuracy,
					ScalaTypeEnum.get(scaleType).getType()).toPlainString();
		} else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			scoreOrWeight = indicatorDy.getBigDecimal("weight").setScale(numAccuracy,
					ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "%";
		}
		return ResManager.loadKDString("“{0}”（{1}）的评估详情", "EvalResultGenAreaEdit_1", "opmc-epa-formplugin",
				indicatorDy.getString("indctrname"), scoreOrWeight);
	}

	/**
	 * 设置区域的说明
	 *
	 * @param conf 常规区域配置
	 */
	private void setAreaTips(DynamicObject conf) {
		String areaName = conf.getString("areacustname");
		String description = conf.getString("description");
		// A non-empty description gets a localized prefix and a trailing CRLF, so the lines added
		// later start on a new line.
		if (!HRStringUtils.isEmpty(description)) {
			description =
				ResManager.loadKDString("描述：{0}{1}", "EvalResultGenAreaEdit_2", "opmc-epa-formplugin", description, "\r\n");
		}
		String scoreCalcWayOfTable = (String) getView().getFormShowParameter().getCustomParam("scorecalcway");
		Boolean consistentWithArea = (Boolean) getView().getFormShowParameter().getCustomParam("consistentwitharea");
		// Thanks to the short-circuit &&, "consistentwitharea" is unboxed only when the table's
		// way is WEIGHT.
		boolean isShowAreaScoreSystem =
			ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayOfTable) == ScoreCalcWayEnum.WEIGHT && !consistentWithArea;
		// The area's scoring system name is put in front of the description, separated by CRLF.
		// This happens only for a weighted table whose area does not share its scoring system.
		if (isShowAreaScoreSystem) {
			description = ResManager.loadKDString("区域分制：{0}{1}{2}", "EvalResultGenAreaEdit_3",
					"opmc-epa-formplugin", conf.getString("scoresystem.name"), "\r\n", description);
		}
		StringBuilder content = new StringBuilder(description);
		String allowText = conf.getBoolean("isalloweval") ? ResManager.loadKDString("是", "EvalResultGenAreaEdit_4",
			"opmc-epa-formplugin")
			: ResManager.loadKDString("否", "EvalResultGenAreaEdit_5",
				"opmc-epa-formplugin");
		String partInText = conf.getBoolean("ispartin") ? ResManager.loadKDString("是", "EvalResultGenAreaEdit_4",
			"opmc-epa-formplugin")
			: ResManager.loadKDString("否", "EvalResultGenAreaEdit_5",
				"opmc-epa-formplugin");
		String allowTextBuilder =
			ResManager.loadKDString("支持评分、评级：{0}。", "EvalResultGenAreaEdit_6", "opmc-epa-formplugin", allowText);
		String partInTextBuilder = ResManager.loadKDString("参与总分计算：“{0}”。", "EvalResultGenAreaEdit_7",
			"opmc-epa-formplugin", partInText);
		// The final tip text reads, in order: scoring system, description, then the "支持评分、评级" line
		// and the "参与总分计算" line, each ending in CRLF.
		EvalResultViewUtils.showAreaInfoTips(this.getView(), areaName,
			content.append(allowTextBuilder).append("\r\n").append(partInTextBuilder).append("\r\n").toString());
	}
}
