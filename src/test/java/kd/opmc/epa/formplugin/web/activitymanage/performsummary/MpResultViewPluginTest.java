/*
 * The summary result of one object, opened from the file name in the waiting list: its summary
 * score and the rule's formula, and one row per period result with its level and weight.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class MpResultViewPluginTest {
    @Test
    void showsPeriodResultsAndWeights() {
        ConsoleLauncher start = TobePerformSummaryListTest.start("epa_tobeperfsum");
        start.execute("select 0");
        start.execute("op donothing_sumcal");
        start.execute("link perffile_name 0");
        FormView view = start.getCurrent();
        assertEquals("epa_mpresultdialog", view.getFormId());
        assertEquals("84.0/合格", ((Label) view.getControl("score")).getText());
        assertEquals("Q1*40%+Q2*60%", ((Label) view.getControl("yearresult")).getText());
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals("90.0|优秀", rows.get(0).getString("result"));
        assertEquals("40.00", rows.get(0).getString("proportion"));
        assertEquals("60.00", rows.get(1).getString("proportion"));
    }
}
