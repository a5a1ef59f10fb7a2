/*
 * Answers whether the performance summary form must run its weights-sum-to-100% check. It does so
 * by calling the extension point through an HR plugin proxy, with MpRuleValidationServiceImpl as
 * the built-in implementation.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary.extpoint;

import java.util.List;

import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.extpoint.impl.MpRuleValidationServiceImpl;

public class MpExtPoint {

    /**
     * 是否需要权重之和100%校验
     * @param formView 当前绩效汇总表单
     * @param parameter 当前绩效汇总表单显示参数
     * @return true--执行原有权重之和等于100%校验 false--不执行权重之和等于100%校验，跳过校验
     */
    public static Boolean isCustomWeightValidationRequired(IFormView formView, FormShowParameter parameter) {
        IMpRuleValidationService mpRuleValidationService = new MpRuleValidationServiceImpl();

        // The proxy wraps the default implementation and is keyed by the interface's fully
        // qualified name.
        HRPluginProxy<IMpRuleValidationService> proxy = HRPlugInProxyFactory.create(
                mpRuleValidationService,
                IMpRuleValidationService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.performsummary.extpoint.IMpRuleValidationService",
                (PluginFilter) null);

        List<Boolean> result = proxy.callReplaceIfPresent(service -> service.isCustomWeightValidationRequired(formView, parameter));
        // Only the first returned value counts. An empty result falls back to TRUE, so the check
        // runs by default.
        return CollectionUtils.isEmpty(result) ? Boolean.TRUE : result.get(0);
    }

}
