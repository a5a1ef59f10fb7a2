/*
 * Abstract base for evaluation-result area views that list indicators in an "entryentity" grid.
 * After binding, it switches the grid's column resize mode to "preset". When the "evalview"
 * operation has run, it opens a modal detail dialog for the single selected row. It passes the
 * row's primary key, the "areaactevalobj" id and the current view's assessment parameters.
 * Subclasses choose the dialog form through getEvalDialogViewNumber and may override the caption.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 说明　: 评估结果区域界面基类。<br/>
 */
public abstract class EvalResultAreaBaseEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> map = new HashMap<>(16);
        // The map carries only this one property for the grid's metadata update.
        map.put("columnResizeMode", "preset");
        getView().updateControlMetadata("entryentity", map);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals(operateKey, "evalview")) {
            EntryGrid entryGrid = getControl("entryentity");
            // Nothing opens when no row, or more than one row, is selected.
            if (entryGrid.getSelectRows().length == 1) {
                // The grid's selected index addresses the same row in the model's entry
                // collection.
                DynamicObject indicatorDy = getModel()
                        .getEntryEntity("entryentity").get(entryGrid.getSelectRows()[0]);
                // The primary key is cast to Long, which the dialog reads back as "indicatorId".
                Long indicatorId = (Long) indicatorDy.getPkValue();
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId(getEvalDialogViewNumber());
                showParameter.setCustomParam("indicatorId", indicatorId);
                // The evaluation-object id comes from the header field "areaactevalobj" of this
                // view's data.
                showParameter.setCustomParam("actevalobjId", getModel().getDataEntity().getLong("areaactevalobj"));
                setAssessFormParamInfo(showParameter);
                showParameter.setCaption(formatEvalDialogCaption(indicatorDy));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The dialog is opened with its permission flag set to true.
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 获取评审弹窗界面标识
     * @return 评审弹窗界面标识
     */
    protected abstract String getEvalDialogViewNumber();

    /**
     * 构建评审弹窗界面标题
     * @param indicatorDy 指标动态实体
     * @return 评审弹窗界面标题
     */
    protected String formatEvalDialogCaption(DynamicObject indicatorDy) {
        // The caption fills a localized template with the indicator's "indctrname". For example,
        // an indicator named Sales would be inserted in place of {0}.
        return ResManager.loadKDString("评估详情-{0}",
                "EvalResultAreaBaseEdit_0",
                "opmc-epa-formplugin",
                indicatorDy.getString("indctrname"));
    }

    /**
     * Nine parameters are copied unchanged under the same names. Missing ones are copied as
     * whatever getCustomParam returns. The dialogs read "confid" from these, and
     * EvalResultAddSubAreaEdit reads "numaccuracy" and "scaletype" under the same names from its
     * own show parameters.
     */
    private void setAssessFormParamInfo(BaseShowParameter showParameter){
        FormShowParameter currParam = getView().getFormShowParameter();
        showParameter.setCustomParam("ruleid",currParam.getCustomParam("ruleid"));
        showParameter.setCustomParam("confid",currParam.getCustomParam("confid"));
        showParameter.setCustomParam("scorecalcway",currParam.getCustomParam("scorecalcway"));
        showParameter.setCustomParam("evalway",currParam.getCustomParam("evalway"));
        showParameter.setCustomParam("numaccuracy",currParam.getCustomParam("numaccuracy"));
        showParameter.setCustomParam("scoresystem",currParam.getCustomParam("scoresystem"));
        showParameter.setCustomParam("scaletype",currParam.getCustomParam("scaletype"));
        showParameter.setCustomParam("issupcalcsum",currParam.getCustomParam("issupcalcsum"));
        showParameter.setCustomParam("consistentwitharea",currParam.getCustomParam("consistentwitharea"));
    }
}
