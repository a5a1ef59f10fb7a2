/*
 * The evaluation record of an object: activity and person labels, one result page per area with
 * data, the overall score and level, one card per processed summary record, and the summary
 * detail dialog; an object that never went through the evaluation flow has no record page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ActEvalRecordEditTest {
    private static String text(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void showsRecordOfEvaluatedObject() throws IOException {
        ConsoleLauncher start = RecordStart.start(3000000101L);
        FormView record = RecordStart.page(start, "epa_actevalobj_evalres");
        assertEquals("“Wang Wu”的评估记录详情页", record.getTitle());
        assertEquals("2024 annual assessment", text(record, "activitynamelab"));
        assertEquals("All staff", text(record, "assessscopelab"));
        assertEquals("Hundred points", text(record, "scoresystemlab"));
        assertEquals("88.45", text(record, "topsoplabel"));
        assertEquals("Excellent", text(record, "toploplabel"));
        assertFalse(record.isVisible("tabpageap1"));
        for (String area : new String[]{"epa_gen_areains", "epa_addsub_areains", "epa_attach_areains", "epa_custom_areains"}) {
            assertEquals(area, RecordStart.page(start, area).getFormId());
        }
        assertEquals(1, record.getModel().getEntryEntity("sumrecordentry").size());
        start.execute("page epa_actevalobj_evalres");
        start.execute("op evaldetailview");
        assertEquals("epa_sumarearecord_dv", start.getCurrent().getFormId());
    }

    @Test
    void noRecordForObjectOutsideTheFlow() throws IOException {
        ConsoleLauncher start = RecordStart.start(3000000102L);
        FormView process = start.getCurrent();
        assertEquals("epa_evaluatingprocess", process.getFormId());
        assertTrue(process.getMessages().contains("tip: 当前评估对象未参与评估流程，没有评估记录。"));
    }
}
