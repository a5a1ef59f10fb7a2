/*
 * The completion detail of an object, opened from the completed list's name link: the activity,
 * scope and scoring labels, the summary area hidden as its configuration says, and the process tab
 * opened in its page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class CompleteActEvalRecordEditTest {
    @Test
    void showsCompletionDetail() {
        ConsoleLauncher start = AssessCompleteListTest.start("3000001001");
        String shown = start.execute("link perffile_name 0");
        assertTrue(shown.contains("opened: epa_complete_evalinfo"));
        assertTrue(shown.contains("opened: epa_evaluatingprocessnode"));
        assertEquals("流程详情", start.getCurrent().getTitle());
        start.execute("close");
        FormView detail = start.getCurrent();
        assertEquals("“Ann”的考核完成详情页", detail.getTitle());
        assertEquals("2024 annual", ((Label) detail.getControl("activitynamelab")).getText());
        assertEquals("All staff", ((Label) detail.getControl("assessscopelab")).getText());
        assertEquals("权重", ((Label) detail.getControl("scorecalcwaylab")).getText());
        assertFalse(detail.isVisible("sumareaflex"));
        assertFalse(detail.isVisible("allowexceedap"));
        assertTrue(detail.isVisible("tabpageap1"));
    }
}
