/*
 * Default implementation: the computed total score is kept as it is.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl;

import java.math.BigDecimal;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService;

public class SumAreaEvaluationUpdateOseServiceImpl implements ISumAreaEvaluationUpdateOseService {

    @Override
    public BigDecimal updateOse(IFormView view, BigDecimal totalScore) {
        return totalScore;
    }
}
