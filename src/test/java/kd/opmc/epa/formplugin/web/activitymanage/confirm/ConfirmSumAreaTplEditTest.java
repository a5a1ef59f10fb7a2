/*
 * The overall evaluation detail opened from the confirmed result page: one card per summary
 * record with its score rounded to the form's precision, level name and comment; the field labels
 * as the summary configuration names them, and the comment hidden where it is not configured.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ConfirmSumAreaTplEditTest {
    @Test
    void showsSummaryRecords() {
        ConsoleLauncher start = ConfirmStart.open();
        start.execute("close");
        start.execute("click righttabap confirmedap");
        start.execute("link perffile_name 0");
        assertTrue(start.execute("click vectorap3").contains("opened: epa_confirm_sumareatpl"));
        FormView detail = start.getCurrent();
        assertEquals(1, detail.getModel().getEntryRowCount("sumrecordentry"));
        assertEquals(new BigDecimal("92.35"), detail.getModel().getValue("ose", 0));
        assertEquals("A", detail.getModel().getValue("ole", 0));
        assertEquals("Great work", String.valueOf(detail.getModel().getValue("evaldes", 0)));
        assertEquals("Final score", ((Label) detail.getControl("oselab")).getText());
        assertEquals(Boolean.FALSE, ((CardEntry) detail.getControl("sumrecordentry")).getChildVisible().get("evalap#0"));
    }
}
