/*
 * Fills a dialog with the evaluation details for one indicator in a plus/minus scoring area. It
 * reads the "indicatorId" and "confid" show parameters, which are names EvalResultAreaBaseEdit
 * sets when it opens an evaluation dialog. It loads the indicator and its evaluation records for
 * the plus/minus area type, and loads the plus/minus configuration. All of this is handed to
 * EvalResultViewUtils to fill the record part and the indicator part of the view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * @Description 加减分评估指标详情界面
 */
public class EvalRecordAddSubAreaDialogEdit extends HRDataBaseEdit {
    /**
     * @see HRDataBaseEdit#afterBindData(EventObject)
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long indicatorId = (Long)getView().getFormShowParameter().getCustomParam("indicatorId");
        //根据指标查询指标信息
        ActEvalObjDetailApplicationService EVAL_OBJ_SERVICE = new ActEvalObjDetailApplicationService();
        // The indicator lookup and the record lookup both use PLUS_MINUS_AREA, so both read the
        // same area's data.
        DynamicObject indicatorDy = EVAL_OBJ_SERVICE.queryIndicatorById(indicatorId, AreaRegEnum.PLUS_MINUS_AREA);
        //根据指标查询评估记录
        DynamicObject[] evalRecords = EVAL_OBJ_SERVICE.queryEvalRecordByIndicator(indicatorId,AreaRegEnum.PLUS_MINUS_AREA);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        // The plus/minus configuration is used here, not the custom or normal configuration, to
        // match the area type above.
        DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);

        //初始化评估记录界面
        EvalResultViewUtils.initEvalRecordInfo(evalRecords,conf,getView());
        //初始化指标界面
        EvalResultViewUtils.initIndicatorInfo(indicatorDy,conf,getView());
    }
}
