/*
 * Ending the confirmation of a terminated object from the confirming list: the level is required,
 * and confirming with a score completes the object with that result.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ConfirmEndConfirmSinglePluginTest {
    @Test
    void endsConfirmationWithEnteredResult() {
        // Starts on the confirming tab of activity 3000001001, whose list shows three rows.
        ConsoleLauncher start = ConfirmStart.openConfirming();
        ListView list = (ListView) start.getCurrent();
        start.execute("select 1");
        assertTrue(start.execute("op confirm_endconfirm").contains("opened: epa_confirmendsingletpl"));
        // Clearing the level makes the required check refuse the confirm before anything is saved.
        start.execute("set levelfield null");
        assertTrue(start.execute("op confirm").contains("error: 请填写““综合绩效确认等级””。"));
        // Only the score is typed; the level saved afterwards is "1", which comes from the score
        // and not from this step.
        start.execute("set scorefield 85.0");
        start.execute("op confirm");
        // The success message is reported on closing the dialog, not by the confirm that ends it.
        assertTrue(start.execute("close").contains("success: 已结束确认"));
        assertEquals(3, list.getShownRows().size());
        DynamicObject fay = BusinessDataServiceHelper.loadSingle(3000000706L, "epa_actevalobj");
        assertEquals("30", fay.getString("assessstaus"));
        // compareTo ignores the scale, so a stored 85.00 still equals 85.
        assertEquals(0, new BigDecimal(85).compareTo(fay.getBigDecimal("fsop")));
        assertEquals("1", fay.getString("flop"));
    }
}
