/*
 * A custom area opened from a task's page (the process page with the task) takes the field
 * permissions of the task's node: a field the node may not see is hidden.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.RecordStart;

class EvalCustomAreaInsEditTest {
    @Test
    void hidesFieldsTheNodeMayNotSee() throws IOException {
        ConsoleLauncher start = RecordStart.process("taskId=3000000304");
        start.execute("child epa_custom_areains pkid=3000002801 confid=3000001804");
        FormView area = start.getCurrent();
        assertTrue(area.isVisible("customfield1"));
        assertFalse(area.isVisible("customfield2"));
    }
}
