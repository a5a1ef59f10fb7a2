/*
 * The custom area of an evaluation record: titled from its configuration, each configured field
 * captioned with its custom name, the fields not configured hidden.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.RecordStart;

class EvalCustomAreaEditTest {
    @Test
    void showsConfiguredFieldsOnly() throws IOException {
        FormView area = RecordStart.page(RecordStart.start(3000000101L), "epa_custom_areains");
        assertEquals("Comments", ((Label) area.getControl("areatitle")).getText());
        assertEquals("Strengths", ((FieldEdit) area.getControl("customfield1")).getCaption().getLocaleValue());
        assertEquals("Leads well", area.getModel().getValue("customfield1"));
        assertTrue(area.isVisible("customfield2"));
        assertFalse(area.isVisible("customfield3"));
    }
}
