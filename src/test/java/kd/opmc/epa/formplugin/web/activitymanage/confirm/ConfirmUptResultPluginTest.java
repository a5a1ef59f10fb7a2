/*
 * Changing the result of an object in disagreement from the confirming list: the dialog starts
 * from the object's score and level, a score out of range is cleared, a new score gives its level,
 * and confirming sends the object back to confirmation with the new result.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ConfirmUptResultPluginTest {
    @Test
    void changesResultAndRestartsConfirmation() {
        ConsoleLauncher start = ConfirmStart.openConfirming();
        start.execute("select 2");
        assertTrue(start.execute("op confirm_updateresult").contains("opened: epa_confirmuptrestpl"));
        FormView dialog = start.getCurrent();
        assertEquals("修改结果", dialog.getTitle());
        assertEquals("2", dialog.getModel().getValue("levelfield"));
        start.execute("set scorefield 120.0");
        assertNull(dialog.getModel().getValue("scorefield"));
        start.execute("set scorefield 90.0");
        assertEquals("1", dialog.getModel().getValue("levelfield"));
        assertTrue(start.execute("op confirm").contains("success: 启动确认成功。"));
        DynamicObject eve = BusinessDataServiceHelper.loadSingle(3000000705L, "epa_actevalobj");
        assertEquals("20", eve.getString("nodestatus"));
        assertEquals(0, new BigDecimal(90).compareTo(eve.getBigDecimal("cfsop")));
        assertEquals("1", eve.getString("cflop"));
    }
}
