/*
 * The confirmed result page of an object that did not take part in evaluation: only the summary
 * area, with its score and level name, and the page title.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ConfirmEvalRecordSumEditTest {
    @Test
    void showsSummaryResultOnly() {
        ConsoleLauncher start = ConfirmStart.open();
        start.execute("close");
        start.execute("click righttabap confirmedap");
        start.execute("link perffile_name 1");
        FormView page = start.getCurrent();
        assertEquals("epa_confirmmsg_suminfo", page.getFormId());
        assertEquals("Ivy-确认结果详情页", page.getTitle());
        assertEquals("60", ((Label) page.getControl("topsoplabel")).getText());
        assertEquals("B", ((Label) page.getControl("bottomloplabel")).getText());
    }
}
