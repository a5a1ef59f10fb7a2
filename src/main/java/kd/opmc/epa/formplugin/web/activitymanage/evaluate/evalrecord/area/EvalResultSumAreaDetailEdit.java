/*
 * Shows the details of a summed area result. It copies the parent view's "sumrecordentry" rows
 * into its own model and then sets card-row visibility from the assessment form's sum
 * configuration. The copy is done during model initialization, then pushed to the view, and the
 * model is marked unchanged. First, each row gets its node-level visibility: node info on a node's
 * first row only, and the evaluation title on row 0. Then each configured field is applied per
 * row: cross-node rows show a marker in place of evaluation info, and the other rows show fields
 * by their configured flags. Each field's label takes its custom or default name.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * @ClassName: EvalResultSumAreaDetailEdit
 * @Description: 综合评估-区域结果-求和结果区域详情
 */
public class EvalResultSumAreaDetailEdit extends HRDataBaseEdit {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 为了不影响父页面的sumrecordentry，所以先复制一份分录数据，便于此页面操作
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The rows are loaded inside beginInit/endInit as initialization rather than as edits. The
		// later setDataChanged(false) keeps the page from counting as modified.
		model.beginInit();
		// Existing rows are cleared first, so rebinding does not add a second copy after the
		// parent's rows.
		model.deleteEntryData("sumrecordentry");
		TableValueSetter vs = new TableValueSetter();
		vs.addField("handler");
		vs.addField("flowrunode");
		vs.addField("flowrurole");
		vs.addField("nodeweight");
		vs.addField("roleweight");
		vs.addField("handlerhead");
		vs.addField("ose");
		vs.addField("eval");
		vs.addField("ole");

		DynamicObjectCollection recordList = this.getView().getParentView().getModel().getEntryEntity("sumrecordentry");
		for (DynamicObject recordDy : recordList) {
			// Values must follow the addField order. Basedata fields are copied by their ids.
			vs.addRow(new Object[]{ recordDy.get("handler.id"), recordDy.get("flowrunode.id"), recordDy.get("flowrurole.id"),
					recordDy.get("nodeweight"), recordDy.get("roleweight"), recordDy.get("handlerhead"),
					recordDy.get("ose"), recordDy.get("eval"), recordDy.get("ole") });
		}
		model.batchCreateNewEntryRow("sumrecordentry", vs);
		// 复制到本页面的评估记录分录
		DynamicObjectCollection sumRecordEntry = model.getEntryEntity("sumrecordentry");

		// 总评配置
		Long assessFormId = (Long) this.getView().getFormShowParameter().getCustomParam("assessformId");
		model.endInit();
		// 直接更新页面和值
		this.getView().updateView("sumrecordentry");
		this.getModel().setDataChanged(false);

		CardEntry sumRecordCard = this.getControl("sumrecordentry");
		// 先隐藏评估结果区域
		this.getView().setVisible(Boolean.FALSE, "oseap", "oleap", "evalap");

		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		// 查询总评的配置
		DynamicObject assessformDy = APP_SERVICE.queryAssessForm(assessFormId);
		DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
		DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
		// 用于处理设置隐藏一次节点评估信息问题
		Map<Long, Boolean> nodeIdMap = sumRecordEntry.stream().collect(
				Collectors.toMap(filedInfo1 -> filedInfo1.getLong("flowrunode.id"), filedInfo1 -> true, (v1, v2) -> v1));
		ActEvalObjOverallDomainService actEvalObjOverallDomainService = new ActEvalObjOverallDomainService();

		Map<String, Object> oseMapDetail = new HashMap<>(16);

		for (int i = 0; i < sumRecordEntry.size(); i++) {
			// 同一节点只在首条记录显示节点信息
			Long nodeId = sumRecordEntry.get(i).getLong("flowrunode.id");
			// Rows from nodes A, A, B: rows 0 and 2 keep the node info, and row 1 hides it.
			if (nodeIdMap.get(nodeId)) {
				nodeIdMap.put(nodeId, Boolean.FALSE);
			} else {
				sumRecordCard.setChildVisible(false, i, "nodeinfoap");
			}
			// 仅首行显示评估详情标题
			sumRecordCard.setChildVisible(i == 0, i, "evaldetaillab");

			// 隐藏评估结果
			sumRecordCard.setChildVisible(false, i, "oseap", "oleap", "evalap", "iscrosslab");

			// 节点权重为空时隐藏
			EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, "nodeweight");
		}

		// Every configured field decides that field's visibility on every row. Its label is set
		// once after the row loop.
		for (DynamicObject filedInfo : filedEntry) {
			DynamicObject filed = filedInfo.getDynamicObject("areafield");
			String filedKey = filed.getString("number");
			boolean isShow = filedInfo.getBoolean("isshow");

			// 根据返回的结果集设置隐藏
			int size = sumRecordEntry.size();
			for (int i = 0; i < size; i++) {
				// 判定是不是跨节点
				boolean isCross = sumRecordEntry.get(i).getBoolean("flowrunode.iscrossnode");
				Long nodeId = sumRecordEntry.get(i).getLong("flowrunode.id");
				// 查询该节点在总评配置中的字段显示设置
				oseMapDetail = actEvalObjOverallDomainService.querySumMapByRunnode(nodeId,
						assessformDy.getLong("activity_id"));
				// Cross-node rows hide the whole evaluation info block and show the cross-node
				// marker, no matter which field is being processed.
				if (isCross) {
					// 隐藏评估信息区域
					sumRecordCard.setChildVisible(Boolean.FALSE, i, "evalinfoap");
					// 显示跨节点标识
					sumRecordCard.setChildVisible(Boolean.TRUE, i, "iscrosslab");
				} else {
					if (HRStringUtils.equals(filedKey, "ose")) {
						// The ose block shows only when the configuration allows it and the node's
						// "fielddisplayitem" is true. With an empty map, it stays hidden from the
						// first loop.
						if (oseMapDetail.size() > 0) {
							Map<String, Boolean> oseMap = (Map<String, Boolean>) oseMapDetail.get("ose");
							Boolean oseDisplayItem = oseMap.get("fielddisplayitem");
							sumRecordCard.setChildVisible(isShow && oseDisplayItem, i, filedKey + "ap");
						}
					} else {
						// Fields other than ose follow only the configuration's isshow flag.
						sumRecordCard.setChildVisible(isShow && Boolean.TRUE, i, filedKey + "ap");
					}

					// 如果评分（评级）为空，则不显示
					if (isShow && (HRStringUtils.equals(filedKey, "ole")
							|| HRStringUtils.equals(filedKey, "eval"))) {
						// A shown score or grade is still hidden on a row whose value is null.
						EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, filedKey);
					}
				}
			}

			Label filedNameLab = this.getView().getControl(filedKey + "lab");
			String fieldCustName = filedInfo.getString("fieldcustname");
			// The label uses the configured custom name, falls back to the field's basedata name
			// when that is empty, and gets a full-width colon suffix.
			String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
			filedNameLab.setText(fieldName + "：");
		}

	}

}
