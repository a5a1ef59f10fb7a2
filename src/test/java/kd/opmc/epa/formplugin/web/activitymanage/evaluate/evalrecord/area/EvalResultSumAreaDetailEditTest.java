/*
 * The summary detail dialog of an evaluation record copies the record's summary cards and names
 * the configured summary fields.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.RecordStart;

class EvalResultSumAreaDetailEditTest {
    @Test
    void copiesSummaryCards() throws IOException {
        ConsoleLauncher start = RecordStart.start(3000000101L);
        // The returned view of the result page is not needed; the detail dialog is reached only
        // through evaldetailview on the current page.
        RecordStart.page(start, "epa_actevalobj_evalres");
        start.execute("op evaldetailview");
        // Once the operation runs, the detail dialog is the launcher's current view.
        FormView detail = start.getCurrent();
        // Card 0 of sumrecordentry is the copy of the record's first summary card.
        DynamicObject card = detail.getModel().getEntryEntity("sumrecordentry").get(0);
        assertEquals("Evaluator A", card.getString("handler.name"));
        // The ose and ole values are read as strings, so 88.45 and Excellent are compared as text.
        assertEquals("88.45", card.getString("ose"));
        assertEquals("Excellent", card.getString("ole"));
        // The oselab label takes the configured field name and ends with a full-width colon.
        assertEquals("Overall score：", ((Label) detail.getControl("oselab")).getText());
    }
}
