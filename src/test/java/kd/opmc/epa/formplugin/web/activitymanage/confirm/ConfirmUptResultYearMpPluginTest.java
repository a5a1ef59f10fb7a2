/*
 * Changing the result of an object in disagreement of a year activity with a mid-period summary:
 * the dialog asks for a type of change first, shows the current-period fields for type 1, clears a
 * score out of the form's range, takes the level from a new score, and confirming stores the new
 * current-period result and sends the object back to confirmation.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ConfirmUptResultYearMpPluginTest {
    @Test
    void changesCurrentPeriodResult() {
        ConsoleLauncher start = ConfirmStart.openConfirming(3000001004L);
        start.execute("select 0");
        assertTrue(start.execute("op confirm_updateresult").contains("opened: epa_confirmuptrestpl_mp"));
        FormView dialog = start.getCurrent();
        assertTrue(dialog.getMessages().contains("error: 至少保留一个修改结果项。"));
        assertFalse(dialog.isVisible("sop"));
        start.execute("set modtype \"1\"");
        assertTrue(dialog.isVisible("lop"));
        assertFalse(dialog.isVisible("scorefield"));
        assertEquals(0, new BigDecimal(70).compareTo((BigDecimal) dialog.getModel().getValue("sop")));
        start.execute("set sop 120.0");
        assertNull(dialog.getModel().getValue("sop"));
        start.execute("set sop 95.0");
        assertEquals("1", dialog.getModel().getValue("lop"));
        start.execute("set reason Rechecked");
        assertTrue(start.execute("op confirm").contains("success: 启动确认成功。"));
        DynamicObject eve = BusinessDataServiceHelper.loadSingle(3000000711L, "epa_actevalobj");
        assertEquals("20", eve.getString("nodestatus"));
        assertEquals(0, new BigDecimal(95).compareTo(eve.getBigDecimal("sop")));
        assertEquals("1", eve.getString("lop"));
        assertEquals(0, new BigDecimal(65).compareTo(eve.getBigDecimal("cfsop")));
    }
}
