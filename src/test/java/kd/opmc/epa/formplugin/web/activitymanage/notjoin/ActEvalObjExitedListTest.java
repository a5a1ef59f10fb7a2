/*
 * The list of objects that exited an activity, opened from the activity's page: it shows only the
 * activity's exited objects, readd runs while the activity executes (an object that never reached
 * a node joins again waiting to start, and leaves the list) and is refused once it ended.
 */
package kd.opmc.epa.formplugin.web.activitymanage.notjoin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ActEvalObjExitedListTest {
    private static ConsoleLauncher start(String activity) {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = ActEvalObjExitedListTest.class.getResourceAsStream("/data/actevalobj/actevalobj.json");
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("open epa_activity pkid=" + activity);
        start.execute("child epa_actevalobjexited activity=" + activity);
        start.execute("select 0");
        return start;
    }

    @Test
    void readdsWhileExecutingAndRefusesWhenEnded() {
        ConsoleLauncher start = start("3000001001");
        ListView list = (ListView) start.getCurrent();
        assertEquals(1, list.getShownRows().size());
        assertEquals("Ann", list.getShownRows().get(0).get("perffile.name"));
        assertTrue(start.execute("op readd").contains("operation readd: success"));
        assertTrue(list.getShownRows().isEmpty());
        assertEquals("10", QueryServiceHelper.query("epa_actevalobj", "assessstaus",
                new QFilter[]{new QFilter("id", "=", 3000000501L)}).get(0).getString("assessstaus"));

        start = start("3000001002");
        list = (ListView) start.getCurrent();
        assertEquals("Cid", list.getShownRows().get(0).get("perffile.name"));
        assertTrue(start.execute("op readd").contains("operation readd: failed"));
        assertEquals("error: 考核活动“已结束”，不支持此操作。", list.getMessages().get(list.getMessages().size() - 1));
    }
}
