/*
 * Performance files of joined objects whose employment changed since they joined: only files with
 * such a change record are listed; "exit" makes the file's object leave the activity while it
 * executes (the file is no longer listed) and is refused after.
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
        assertTrue(list.getShownRows().isEmpty());
        assertEquals("40", EvalObjectInHandListTest.assessStatus(3000000501L));

        start = RecentInputObjListTest.start("3000001002", "epa_recentoutputlist");
        assertTrue(start.execute("op exitact").contains("error: 状态为“执行中”的考核活动才能使用此功能。"));
    }
}
