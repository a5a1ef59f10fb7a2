/*
 * Ending the confirmation of several objects from the confirming list: only the terminated ones
 * get a row and the others are counted and exported; a row without a level stops the batch; with
 * every row complete the objects are completed with their rows' results. A typed score takes the
 * level whose score range holds it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ConfirmEndConfirmMultiPluginTest {
    @Test
    void endsConfirmationOfTerminatedObjects() {
        ConsoleLauncher start = ConfirmStart.openConfirming();
        start.execute("select 0 1 2");
        assertTrue(start.execute("op confirm_endconfirm").contains("opened: epa_confirmendmultitpl"));
        FormView dialog = start.getCurrent();
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals("1", ((Label) dialog.getControl("labelap1")).getText());
        start.execute("click labelap3");
        assertTrue(dialog.getClientViewProxy().getActions().get(0).startsWith("download "));
        assertTrue(start.execute("op confirm").contains("error: 请输入第“1”行的““综合绩效确认等级””。"));

        start.execute("set fsop 86.0 0");
        start.execute("set flop \"1\" 0");
        assertTrue(start.execute("op confirm").contains("success: 已结束确认"));
        assertTrue(dialog.isClosed());
        DynamicObject fay = BusinessDataServiceHelper.loadSingle(3000000706L, "epa_actevalobj");
        assertEquals("30", fay.getString("assessstaus"));
        assertEquals(0, new BigDecimal(86).compareTo(fay.getBigDecimal("fsop")));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(3000000708L, "epa_actevalobj").getString("flop"));
    }

    @Test
    void typedScoreSetsLevelOfItsRange() {
        ConsoleLauncher start = ConfirmStart.openConfirming();
        start.execute("select 0 1 2");
        start.execute("op confirm_endconfirm");
        FormView dialog = start.getCurrent();
        assertEquals("2", dialog.getModel().getValue("flop", 1));
        assertFalse(start.execute("set fsop 81.0 1").contains("failed"));
        assertEquals("1", dialog.getModel().getValue("flop", 1));
        assertEquals(3000000911L, ((DynamicObject) dialog.getModel().getValue("flopid", 1)).getLong("id"));
    }
}
