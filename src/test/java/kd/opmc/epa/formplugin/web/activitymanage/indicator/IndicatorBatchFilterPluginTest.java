/*
 * The filter panel of the indicator workbench, opened inside it: the status choices and the default
 * status from the workbench's tasks (kept in the workbench too), and confirm and reset handing the
 * filter back to the workbench.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class IndicatorBatchFilterPluginTest {

    @Test
    void offersStatusesAndHandsFilterBack() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        // The indicator data holds the batch tasks and objects that the workbench and the filter
        // are built from.
        try (InputStream in = getClass().getResourceAsStream("/data/assignindicator/indicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        // The batch id is quoted so that it stays a string; mask names the object whose card comes
        // first.
        start.execute("open epa_indicatormsg batchTaskId=\"3000009001\" mask=\"3000000102\"");
        // Switches to the filter page that the workbench opened inside itself, so its parent view
        // is the workbench.
        start.execute("page epa_indicator_batchfilter");
        FormView filter = start.getCurrent();
        FormView workbench = (FormView) filter.getParentView();
        ComboEdit status = filter.getControl("indstatus");
        // Only one status choice is offered for these tasks, and it is also the default value,
        // which the workbench keeps in its page cache under indstatus.
        assertEquals(1, status.getComboItems().size());
        assertEquals("1", filter.getModel().getValue("indstatus"));
        assertEquals("1", workbench.getPageCache().get("indstatus"));
        // The "filter set" marker is already shown, because a default status counts as a filter.
        assertTrue(workbench.isVisible("havefilterap"));

        // Save hands the filter back to the workbench as a map.
        start.execute("op save");
        Map<String, Object> empty = new HashMap<>();
        empty.put("affiliateadminorg", null);
        empty.put("job", null);
        empty.put("position", null);
        // The returned map has the org, job and position keys with null values, since none were
        // filled in; HashMap equality needs the keys present.
        assertEquals(empty, filter.getReturnData());
        assertEquals("false", workbench.getPageCache().get("customcontrolap"));

        // The filter page is opened again because the save above closed it.
        start.execute("page epa_indicator_batchfilter");
        start.execute("op reset");
        // Reset clears the filter, so the workbench hides its "filter set" marker.
        assertFalse(workbench.isVisible("havefilterap"));
    }
}
