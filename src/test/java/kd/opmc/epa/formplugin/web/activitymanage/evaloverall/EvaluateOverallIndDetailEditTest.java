/*
 * The indicator detail dialog: for a general area indicator it shows the fields its area
 * configuration describes, by their custom names, numbers at the form's precision, and hides the
 * other slots; close closes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvalDetailStart;

class EvaluateOverallIndDetailEditTest {
    @Test
    void showsTheIndicatorFields() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json",
                "open epa_evaluateoverallinddetail indId=3000003011 formId=epa_gen_areains confid=3000000201 numaccuracy=\"2\"");
        FormView dialog = start.getCurrent();
        assertEquals("Indicator", ((Label) dialog.getControl("indkey0")).getText());
        assertEquals("Sales", ((Label) dialog.getControl("indval0")).getText());
        assertEquals("Weight", ((Label) dialog.getControl("indkey1")).getText());
        assertEquals("60.00", ((Label) dialog.getControl("indval1")).getText());
        assertFalse(dialog.isVisible("indap2"));
        start.execute("click close");
        assertTrue(dialog.isClosed());
    }
}
