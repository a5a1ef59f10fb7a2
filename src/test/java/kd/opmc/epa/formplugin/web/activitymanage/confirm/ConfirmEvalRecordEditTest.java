/*
 * The confirmed result page inside the confirmation detail: activity, group and person labels,
 * the summary area named as configured with the final score and level name, and the page title.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ConfirmEvalRecordEditTest {
    private static String text(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void showsConfirmedResult() {
        ConsoleLauncher start = ConfirmStart.open();
        start.execute("close");
        start.execute("click righttabap confirmedap");
        start.execute("link perffile_name 0");
        FormView page = start.getCurrent();
        assertEquals("epa_confirmmsg_info", page.getFormId());
        assertEquals("Gus-确认结果详情页", page.getTitle());
        assertEquals("Sales", text(page, "assgrouplab"));
        assertEquals("Overall", text(page, "sumareanamelab"));
        assertEquals("Final score", text(page, "labelap"));
        assertEquals("92", text(page, "topsoplabel"));
        assertEquals("A", text(page, "toploplabel"));
        assertTrue(page.isVisible("sumareaflex"));
        assertFalse(page.isVisible("flowinfoap"));
    }
}
