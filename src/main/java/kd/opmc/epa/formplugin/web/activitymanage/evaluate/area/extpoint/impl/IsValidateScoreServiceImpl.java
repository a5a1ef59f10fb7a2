/*
 * Default implementation: the indicator scores are always validated.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IsValidateScoreService;

public class IsValidateScoreServiceImpl implements IsValidateScoreService {

    @Override
    public Boolean isValidateScore(IFormView view) {
        // The view is never read, so every form gets TRUE whatever its data, and the general area
        // evaluation keeps running its score validation.
        return Boolean.TRUE;
    }
}
