/*
 * The confirmed tab of the process page: with confirmation the last node, the activity's completed
 * objects, their level name and confirmation time; the operation link opens the object's
 * confirmation records.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class ConfirmedListTest {
    @Test
    void listsCompletedObjects() {
        ConsoleLauncher start = ConfirmStart.open();
        start.execute("close");
        start.execute("click righttabap confirmedap");
        ListView list = (ListView) start.getCurrent();
        assertEquals(2, list.getShownRows().size());
        Map<String, Object> gus = list.getShownRows().get(0);
        assertEquals("Gus", gus.get("perffile.name"));
        assertEquals("A", gus.get("cflop"));
        assertEquals("2024-06-12 10:30", gus.get("assessendtime"));
        assertEquals("查看确认记录", gus.get("operation"));
        assertTrue(start.execute("link operation 0").contains("opened: epa_confirm_record"));
    }
}
