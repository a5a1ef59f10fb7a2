/*
 * The general area of the evaluation page at the second node: the indicator rows start from the
 * score of the earlier evaluating role, so the area score is there before the evaluator edits, and
 * an edit recomputes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvalDetailStart;

class GenAreaEvaluationEditTest {
    @Test
    void startsFromTheEarlierRolesScore() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_actevalobj_evalmsg batchTaskId=\"3000009003\"");
        FormView area = start.getCurrent();
        assertEquals("epa_genarearecord", area.getFormId());
        assertEquals(0, new BigDecimal("75").compareTo((BigDecimal) area.getModel().getValue("soe", 0)));
        assertEquals(0, new BigDecimal("75").compareTo((BigDecimal) area.getModel().getValue("ssr")));
        start.execute("set soe 82.0 0");
        assertEquals(0, new BigDecimal("82").compareTo((BigDecimal) area.getModel().getValue("ssr")));
    }
}
