/*
 * Performance files of joined objects whose employment changed since they joined: only files with
 * such a change record are listed; "exit" runs while the activity executes and is refused after.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class RecentOutputListTest {
    @Test
    void listsChangedFilesAndExitsWhileExecuting() {
        ConsoleLauncher start = RecentInputObjListTest.start("3000001001", "epa_recentoutputlist");
        ListView list = (ListView) start.getCurrent();
        assertEquals(1, list.getShownRows().size());
        assertEquals("Ann", list.getShownRows().get(0).get("name"));
        start.execute("select 0");
        assertTrue(start.execute("op exitact").contains("operation exitact: success"));
        assertTrue(list.getSelectedRows().isEmpty());

        start = RecentInputObjListTest.start("3000001002", "epa_recentoutputlist");
        assertTrue(start.execute("op exitact").contains("error: 状态为“执行中”的考核活动才能使用此功能。"));
    }
}
