/*
 * Extension point that decides whether the general area evaluation validates the indicator
 * scores. False turns the validation off.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint;

import kd.bos.form.IFormView;

public interface IsValidateScoreService {

    Boolean isValidateScore(IFormView view);
}
