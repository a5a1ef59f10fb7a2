/*
 * The custom area of an assessment form: one text slot per configured text field, named after it,
 * the configuration's description, and the edited copy going back to the form.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CustomAreaEditTest {
    @Test
    void showsConfiguredSlotsAndEdits() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000404");
        FormView form = start.getCurrent();
        start.execute("op bar_next");
        FormView area = start.getCurrent();
        assertEquals("epa_customarea", area.getFormId());
        // There is one text slot per configured text field. Slot 1 shows and slot 2 hides, so this
        // configuration has exactly one text field.
        assertTrue(area.isVisible("customfield1"));
        assertFalse(area.isVisible("customfield2"));
        // The slot is cast to a text edit so that its caption can be read in the current locale.
        // The caption is the field's name, Plan.
        assertEquals("Plan", ((kd.bos.form.field.TextEdit) area.getControl("customfield1")).getCaption().getLocaleValue());
        // The configuration's description is copied into the area's own model.
        assertEquals("Next year", area.getModel().getValue("description"));
        start.execute("op editarea");
        FormView conf = start.getCurrent();
        // Save and close hand the copy back to the form's first area row.
        start.execute("op save");
        start.execute("close");
        assertEquals(conf.getModel().getDataEntity().getPkValue(), form.getModel().getEntryEntity("areaconfentry").get(0).get("areaconfnew"));
    }
}
