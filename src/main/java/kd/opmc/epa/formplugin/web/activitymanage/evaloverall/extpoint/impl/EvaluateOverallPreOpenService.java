/*
 * Default implementation: nothing is verified here, so the form checks the batch's tasks itself.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint.impl;

import kd.bos.form.FormShowParameter;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint.IEvaluateOverallPreOpenService;

public class EvaluateOverallPreOpenService implements IEvaluateOverallPreOpenService {

    @Override
    public Boolean verifyPreOpenForm(FormShowParameter parameter) {
        return Boolean.FALSE;
    }
}
