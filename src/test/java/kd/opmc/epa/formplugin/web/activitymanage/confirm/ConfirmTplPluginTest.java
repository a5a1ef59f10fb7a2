/*
 * The result dialog of a batch start of confirmation with a failure: the counts, the failed
 * object's message, and the Excel export of every object's outcome.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ConfirmTplPluginTest {
    @Test
    void showsCountsAndExportsResults() {
        ConsoleLauncher start = ConfirmStart.open();
        start.execute("select 0 1 2");
        assertTrue(start.execute("op confirm_startup").contains("opened: epa_confirmtpl"));
        FormView dialog = start.getCurrent();
        assertEquals("3", ((Label) dialog.getControl("totalnumlap")).getText());
        assertEquals("2", ((Label) dialog.getControl("sucessnumlab")).getText());
        assertEquals("1", ((Label) dialog.getControl("failnumlap")).getText());
        assertEquals("CidF33：员工的系统账号已禁用。", ((Label) dialog.getControl("labelap11")).getText());
        start.execute("op exportexcel");
        assertEquals(1, dialog.getClientViewProxy().getActions().size());
        assertTrue(dialog.getClientViewProxy().getActions().get(0).startsWith("download "));
    }
}
