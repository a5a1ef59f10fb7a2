/*
 * Extension point that decides whether the performance summary form runs its weights-sum-to-100%
 * check. Returning false skips that check.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary.extpoint;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public interface IMpRuleValidationService {

    /**
     * 是否需要权重之和100%校验
     * @param formView 当前绩效汇总表单
     * @param parameter 当前绩效汇总表单显示参数
     * @return true--执行原有权重之和等于100%校验 false--不执行权重之和等于100%校验，跳过校验
     */
    Boolean isCustomWeightValidationRequired(IFormView formView, FormShowParameter parameter);

}
