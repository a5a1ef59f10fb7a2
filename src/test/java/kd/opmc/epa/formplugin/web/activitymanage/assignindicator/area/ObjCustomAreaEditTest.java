/*
 * The custom area of an evaluation object, opened inside its single indicator page in a formulation
 * task: the title and the fields of the area configuration with their captions and the task's field
 * permissions (others hidden), and an edited field saved at once.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ObjCustomAreaEditTest {

    @Test
    void showsConfiguredFieldsAndSavesEdits() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/assignindicator/indicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("open epa_indicatormsg taskId=3000000305 pkId=3000000103");
        start.execute("page epa_objcustomarea");
        FormView area = start.getCurrent();
        assertEquals("Review", ((Label) area.getControl("areatitle")).getText());
        TextEdit strengths = area.getControl("customfield1");
        assertEquals("Strengths", strengths.getCaption().getLocaleValue());
        assertTrue(area.isVisible("customfield1"));
        assertFalse(area.isVisible("customfield2"));

        start.execute("set customfield1 Teamwork");
        assertEquals("Teamwork", BusinessDataServiceHelper.loadSingle(3000000433L, "epa_objcustomarea").getString("customfield1"));
    }
}
