/*
 * The flow choice dialog of an activity's evaluation: it lists the evaluation flows of the
 * activity's performance workflow, refuses confirm without a selection, and returns the chosen
 * flows with their versions.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class AddActivityGroupFlowPluginTest {
    @Test
    void listsEvaluationFlowsAndReturnsSelected() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/flows.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("open epa_addassgroupflowsingle activityId=3000001001");
        FormView view = start.getCurrent();
        // The flows.json fixture gives the activity's performance workflow two evaluation flows,
        // so the flow entry has two rows.
        assertEquals(2, view.getModel().getEntryRowCount("flowentry"));
        // A confirm with no row selected only adds a tip; the dialog stays open and returns
        // nothing.
        start.execute("op confirm");
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
        assertEquals("tip: 请选择要执行的数据。", view.getMessages().get(0));
        // Selects rows 0 and 1 of flowentry, so both flows are confirmed together.
        start.execute("select flowentry 0 1");
        start.execute("op confirm");
        // Expected result maps each selected flow id to its version id: 3000000602 to 3000007002
        // and 3000000603 to 3000007003.
        Map<Long, Long> expected = new HashMap<>();
        expected.put(3000000602L, 3000007002L);
        expected.put(3000000603L, 3000007003L);
        assertEquals(expected, view.getReturnData());
        // The dialog closes only after the confirm that has a selection.
        assertTrue(view.isClosed());
    }
}
