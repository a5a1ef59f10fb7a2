/*
 * Extension point asked in preOpenForm of the evaluation object detail message form. When every
 * answer is true the opening is verified by the extension and the form's task checks are skipped.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint;

import kd.bos.form.FormShowParameter;

public interface IEvaluateObjDetailPreOpenService {

    Boolean verifyPreOpenForm(FormShowParameter parameter);
}
