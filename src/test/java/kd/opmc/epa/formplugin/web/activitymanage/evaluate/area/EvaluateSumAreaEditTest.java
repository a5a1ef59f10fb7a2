/*
 * The summary dialog of the summary area at the second node: it opens with the area's score and
 * the comment carried from the earlier role, a typed score differing from the indicators' total
 * shows the hint, and confirm hands score and comment back to the summary area.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvalDetailStart;

class EvaluateSumAreaEditTest {
    @Test
    void editsAndReturnsTheSummary() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_actevalobj_evalmsg batchTaskId=\"3000009003\"",
                "page epa_evalsumareains", "op evalsum");
        FormView sum = start.getCurrent();
        assertEquals("epa_evalsum", sum.getFormId());
        assertEquals("Solid work", sum.getModel().getValue("eval").toString());
        start.execute("set ose 95.0");
        assertTrue(sum.isVisible("tipsflex"));
        assertEquals("温馨提示：指标计算总分：75。", ((Label) sum.getControl("tipslab")).getText());
        start.execute("set eval Great");
        start.execute("op confirm");
        assertTrue(sum.isClosed());
        FormView area = start.getCurrent();
        assertEquals(0, new BigDecimal("95").compareTo((BigDecimal) area.getModel().getValue("ose")));
        assertEquals("Great", area.getModel().getValue("eval").toString());
    }
}
