/*
 * The general area of an evaluation record: its name with the area weight, its score and each
 * indicator's score at the form's precision, only the configured columns, and the evaluation
 * detail dialog of a selected indicator.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.RecordStart;

class EvalResultGenAreaEditTest {
    @Test
    void showsAreaScoresAndOpensDetail() throws IOException {
        ConsoleLauncher start = RecordStart.start(3000000101L);
        FormView area = RecordStart.page(start, "epa_gen_areains");
        assertEquals("Performance（60.00%）", ((Label) area.getControl("lblareaname")).getText());
        assertEquals("87.45", ((Label) area.getControl("sozlab")).getText());
        assertEquals("87.45", area.getModel().getValue("iestext", 0));
        assertTrue(area.isVisible("weight"));
        assertFalse(area.isVisible("indctrscore"));
        start.execute("select entryentity 0");
        start.execute("op evalview");
        assertEquals("epa_genarearecord_dv", start.getCurrent().getFormId());
        assertEquals("“Sales”（60.00%）的评估详情", start.getCurrent().getTitle());
    }
}
