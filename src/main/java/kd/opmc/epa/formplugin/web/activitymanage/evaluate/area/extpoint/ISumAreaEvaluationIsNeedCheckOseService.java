/*
 * Extension point that decides whether a typed total score (ose) is checked against the range
 * that may be scored. False skips the check.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint;

import kd.bos.form.IFormView;

public interface ISumAreaEvaluationIsNeedCheckOseService {

    Boolean isNeedCheckOse(IFormView view);
}
