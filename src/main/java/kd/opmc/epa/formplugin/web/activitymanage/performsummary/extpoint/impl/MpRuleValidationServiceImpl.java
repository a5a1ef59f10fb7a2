/*
 * Default implementation of the weight-check extension point: it ignores the form view and show
 * parameter and always asks for the 100% weight-sum check.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary.extpoint.impl;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.extpoint.IMpRuleValidationService;

public class MpRuleValidationServiceImpl implements IMpRuleValidationService {

    @Override
    public Boolean isCustomWeightValidationRequired(IFormView formView, FormShowParameter parameter) {
        // 默认执行原有权重之和等于100%校验
        return Boolean.TRUE;
    }

}
