/*
 * The result changes tab of the completion detail: one card per score record of the object, its
 * score rounded to the form's precision and its level name.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class CompeteEvalModInfoEditTest {
    @Test
    void listsScoreRecords() {
        ConsoleLauncher start = AssessCompleteListTest.start("3000001001");
        start.execute("link perffile_name 0");
        start.execute("close");
        assertTrue(start.execute("click tabap tabpageap1").contains("opened: epa_complete_evalmodinfo"));
        FormView records = start.getCurrent();
        assertEquals(2, records.getModel().getEntryRowCount("entryentity"));
        assertEquals(new BigDecimal("88.46"), records.getModel().getValue("ose", 0));
        assertEquals("A", records.getModel().getValue("ole", 0));
        assertEquals("B", records.getModel().getValue("ole", 1));
    }
}
