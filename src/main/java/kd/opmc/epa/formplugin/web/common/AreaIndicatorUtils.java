/*
 * Copies field values from a referenced indicator onto the current form. It looks up the
 * indicator's library and fetches a mapping from indicator property names to form field keys for
 * that library and area. Each mapped value is set only when the target field exists on the view,
 * and the evaluation mode is then forced to marking.
 */
package kd.opmc.epa.formplugin.web.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.pbs.business.domain.indicatorlib.entityservice.IndicatorEntityService;
import kd.opmc.pbs.business.domain.indicatorlib.entityservice.IndicatorLibForMapEntityService;

public class AreaIndicatorUtils {

    public static void initAreaFiledValue(IDataModel model,IFormView view,Long refIndicatorId,Long genAreaId){

        //引用指标初始化档案
        IndicatorEntityService indicatorEntityService = new IndicatorEntityService();
        DynamicObject indicatorDyn = indicatorEntityService.loadSingle(refIndicatorId);
        // The library id is read through the indicator's library reference and selects which field
        // mapping applies.
        Long indicatorLibId = indicatorDyn.getLong("indicatorlib.id");
        //图编码获取档案map的编码
        IndicatorLibForMapEntityService indicatorLibFormmapEntityService = new IndicatorLibForMapEntityService();
        // Keys are property names on the indicator; values are field keys on this form.
        Map<String, String> fieldNumberMap = indicatorLibFormmapEntityService.getFieldMap(indicatorLibId,genAreaId);

        for (Map.Entry<String, String> entry : fieldNumberMap.entrySet()) {
            // Null targets and fields without a control on this view are skipped, so one mapping
            // can serve forms that show only some of the fields.
            if(null != entry.getValue() && null != view.getControl(entry.getValue())){
                model.setValue(entry.getValue(), indicatorDyn.get(entry.getKey()));
            }
        }

        // Evaluation mode is set to MARK only when this form has that field.
        if(null != view.getControl("evalmode")){
            model.setValue("evalmode", EvalModeEnum.MARK.getCode());
        }
    }
}
