/*
 * Extension point asked in preOpenForm of the overall evaluation form. When every answer is true
 * the opening is verified by the extension and the form's task checks are skipped.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint;

import kd.bos.form.FormShowParameter;

public interface IEvaluateOverallPreOpenService {

    Boolean verifyPreOpenForm(FormShowParameter parameter);
}
