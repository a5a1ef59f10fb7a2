/*
 * The cross evaluation task list shows each task's area, indicators, role status and role order.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

/**
 * Checks the first shown row of the cross task list, which EvaluatingStart loads as user 10 with
 * the process permission.
 */
class EvalTaskCrossListTest {
    @Test
    void showsAreaIndicatorAndRole() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        // The cross task list opens with no parameters of its own.
        start.execute("child epa_evaltaskcrosslist");
        // Row 0 is a map of field names to shown values.
        Map<String, Object> row = ((ListView) start.getCurrent()).getShownRows().get(0);
        assertEquals("Normal indicators", row.get("areaname"));
        assertEquals("Sales", row.get("indicatorname"));
        assertEquals("进行中", row.get("rolestatus"));
        // roleturnoversort is compared with the int 1, so the shown value must be an Integer; a
        // Long 1 would not be equal.
        assertEquals(1, row.get("roleturnoversort"));
    }
}
