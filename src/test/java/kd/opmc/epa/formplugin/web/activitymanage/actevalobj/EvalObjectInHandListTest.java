/*
 * The list of an activity's objects in hand: the activity's objects that have not exited, each
 * node status shown as its text; after "exit" the list reads its rows again.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class EvalObjectInHandListTest {
    @Test
    void listsObjectsInHandAndRefreshesAfterExit() {
        ConsoleLauncher start = EvalObjectJoinedListTest.start("3000001001", "epa_evalobjectinhandlist");
        ListView list = (ListView) start.getCurrent();
        assertEquals(1, list.getShownRows().size());
        assertEquals("Bob", list.getShownRows().get(0).get("perffile.name"));
        assertEquals("评估中", list.getShownRows().get(0).get("nodestatus"));
        start.execute("select 0");
        assertTrue(start.execute("op assessexit").contains("operation assessexit: success"));
        assertTrue(list.getSelectedRows().isEmpty());
    }
}
