/*
 * The person information area of an assessment form: past the three fixed fields, each shown field
 * of its configuration labels its slot; editing the configuration opens a copy, and the saved copy
 * goes back to the form, which shows the area again on it.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Public so that its page lookup can be reused by the summary area check.
 */
public class EmpInfoAreaEditTest {
    @Test
    void handsEditedConfigurationToForm() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000010404");
        FormView form = start.getCurrent();
        start.execute("op bar_next");
        // The area is found among the form's opened pages instead of being taken as the current
        // page.
        FormView area = area(form, "epa_empinfoarea");
        assertTrue(area.isVisible("areaopap"));
        // The first three slots belong to the fixed fields, so key3 carries no text. key4 labels
        // the first shown configuration field, with a full-width colon appended.
        assertNull(((Label) area.getControl("key3")).getText());
        assertEquals("Grade：", ((Label) area.getControl("key4")).getText());
        assertTrue(area.isVisible("key4"));
        // The page command makes the area current again, so editarea is issued on it and not on
        // the form.
        start.execute("page epa_empinfoarea");
        start.execute("op editarea");
        FormView conf = start.getCurrent();
        assertEquals("epa_empinfoconf", conf.getFormId());
        start.execute("op save");
        start.execute("close");
        // Closing the configuration also closes this area page, because the form shows the area
        // again on the new configuration. The old reference is therefore stale, and the area is
        // looked up afresh for its confid parameter.
        assertTrue(area.isClosed());
        Object saved = conf.getModel().getDataEntity().getPkValue();
        assertEquals(saved, form.getModel().getValue("empinfoconfnew"));
        assertEquals(saved, area(form, "epa_empinfoarea").getFormShowParameter().getCustomParam("confid"));
        assertEquals("Person", BusinessDataServiceHelper.loadSingle(saved, "epa_empinfoconf").getString("areacustname"));
    }

    /**
     * Walks the form's opened page ids from the newest to the oldest and skips ids with no view,
     * so the latest page with that form id wins. For opened pages [a, b, c], c is checked first.
     * If none matches, it throws an AssertionError naming the form id, which fails the calling
     * test.
     */
    public static FormView area(FormView form, String formId) {
        List<String> pages = form.getOpened();
        for (int i = pages.size() - 1; i >= 0; i--) {
            FormView view = (FormView) form.getView(pages.get(i));
            if (view != null && formId.equals(view.getFormId())) {
                return view;
            }
        }
        throw new AssertionError("no page " + formId);
    }
}
