/*
 * Default implementation: nothing is verified here, so the form checks the batch's tasks itself.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.impl;

import kd.bos.form.FormShowParameter;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.IEvaluateObjDetailPreOpenService;

public class EvaluateObjDetailPreOpenService implements IEvaluateObjDetailPreOpenService {

    @Override
    public Boolean verifyPreOpenForm(FormShowParameter parameter) {
        return Boolean.FALSE;
    }
}
