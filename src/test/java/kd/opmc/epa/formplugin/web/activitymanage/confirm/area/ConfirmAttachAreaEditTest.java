/*
 * The attached-table area embedded in the confirmed result page: its grid drawn with the columns
 * its configuration names, and its name without a tip where the configuration has no description.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmStart;

class ConfirmAttachAreaEditTest {
    @Test
    void drawsConfiguredColumns() {
        ConsoleLauncher start = ConfirmStart.openAreas();
        start.execute("page epa_confirm_attacharea");
        FormView area = start.getCurrent();
        assertEquals("Files", ((Label) area.getControl("lblareaname")).getText());
        assertNull(area.getControlMetas().get("lblareaname"));
        String columns = String.valueOf(area.getControlMetas().get("entryentity").get("columns"));
        assertTrue(columns.contains("key=keyactname") && columns.contains("name=Key action"));
        assertEquals("Report", area.getModel().getValue("keyactname", 0));
    }
}
