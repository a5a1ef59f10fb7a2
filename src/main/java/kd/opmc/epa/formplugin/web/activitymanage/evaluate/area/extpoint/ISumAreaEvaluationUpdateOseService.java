/*
 * Extension point that may replace the computed total score before it is stored.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint;

import java.math.BigDecimal;

import kd.bos.form.IFormView;

public interface ISumAreaEvaluationUpdateOseService {

    /**
     * @return 最终总评分
     */
    BigDecimal updateOse(IFormView view, BigDecimal totalScore);
}
