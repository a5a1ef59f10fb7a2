/*
 * The person card of the evaluation page: it shows the evaluated person's name and file number and
 * the fields the assessment form's person information configuration shows, with their values.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ActEvalObjPersonInfoPluginTest {
    @Test
    void showsTheConfiguredFields() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_actevalobj_evalmsg batchTaskId=\"3000009001\"",
                "page epa_actevalobj_eval", "child epa_personinfo");
        FormView card = start.getCurrent();
        assertEquals("Wang Wu", ((Label) card.getControl("name")).getText());
        assertEquals("F001", ((Label) card.getControl("number")).getText());
        assertEquals("Department：", ((Label) card.getControl("key1")).getText());
        assertEquals("Sales Dept", ((Label) card.getControl("value1")).getText());
        assertEquals("2020-03-05", ((Label) card.getControl("value2")).getText());
        assertFalse(card.isVisible("ap3"));
    }
}
