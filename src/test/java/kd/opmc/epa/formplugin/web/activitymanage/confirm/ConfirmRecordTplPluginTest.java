/*
 * The confirmation records of an object, opened from the lists' operation link: one card per
 * record with status, score and level name, the first and last results; the final result is
 * hidden while the object is still confirming.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ConfirmRecordTplPluginTest {
    @Test
    void showsRecordsOfConfirmedAndConfirmingObjects() {
        ConsoleLauncher start = ConfirmStart.open();
        start.execute("close");
        start.execute("click righttabap confirmedap");
        start.execute("link operation 0");
        FormView records = start.getCurrent();
        assertEquals(2, records.getModel().getEntryRowCount("entryentity"));
        assertEquals("已确认", records.getModel().getValue("nodestatus", 1));
        assertEquals("92.5", records.getModel().getValue("ose", 1));
        assertEquals("B", records.getModel().getValue("startole"));
        assertEquals("A", records.getModel().getValue("endole"));
        assertTrue(records.isVisible("flexpanelap2"));

        start = ConfirmStart.openConfirming();
        start.execute("link operation 3");
        records = start.getCurrent();
        assertEquals("epa_confirm_record", records.getFormId());
        assertEquals("75", records.getModel().getValue("startose"));
        assertFalse(records.isVisible("flexpanelap2"));
    }
}
