/*
 * Default implementation: the total score is always checked against the range.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService;

public class SumAreaEvaluationIsNeedCheckServiceImpl implements ISumAreaEvaluationIsNeedCheckOseService {

    @Override
    public Boolean isNeedCheckOse(IFormView view) {
        // 默认校验评分与可评分范围
        return Boolean.TRUE;
    }
}
