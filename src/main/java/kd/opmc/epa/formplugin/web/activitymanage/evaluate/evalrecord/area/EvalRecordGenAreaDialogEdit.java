/*
 * Fills a dialog with the evaluation details for one indicator in a normal indicator area. It
 * reads the "indicatorId" and "confid" show parameters, which are names EvalResultAreaBaseEdit
 * passes when it opens an evaluation dialog. It loads the indicator and its records for the normal
 * area type, and loads the normal area configuration. It then lets EvalResultViewUtils fill the
 * evaluation-record part and the indicator part of the view from them.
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
 *
 * @Description 查询弹出框，查询常规区域的评估信息详情
 */
public class EvalRecordGenAreaDialogEdit extends HRDataBaseEdit {
    /**
     * @see HRDataBaseEdit#afterBindData(EventObject)
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long indicatorId = (Long)getView().getFormShowParameter().getCustomParam("indicatorId");
        //根据指标查询指标信息
        ActEvalObjDetailApplicationService EVAL_OBJ_SERVICE = new ActEvalObjDetailApplicationService();
        // The indicator lookup and the record lookup both use NORM_INDCTR_AREA, so they read the
        // same area type.
        DynamicObject indicatorDy = EVAL_OBJ_SERVICE.queryIndicatorById(indicatorId, AreaRegEnum.NORM_INDCTR_AREA);
        //根据指标查询评估记录
        DynamicObject[] evalRecords = EVAL_OBJ_SERVICE.queryEvalRecordByIndicator(indicatorId,AreaRegEnum.NORM_INDCTR_AREA);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        // The normal configuration loader is used to match NORM_INDCTR_AREA.
        // EvalRecordAddSubAreaDialogEdit uses the plus/minus loader instead.
        DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);

        //初始化评估记录界面
        EvalResultViewUtils.initEvalRecordInfo(evalRecords,conf,getView());
        //初始化指标界面
        EvalResultViewUtils.initIndicatorInfo(indicatorDy,conf,getView());
    }
}
