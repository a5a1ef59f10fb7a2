/*
 * Performance files created since the activity, in the scheme's organisations and not yet joined:
 * "join" adds the selected ones through the background task and reports on the activity's page;
 * an activity that is not executing refuses.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class RecentInputObjListTest {
    /**
     * This helper is shared with the output-list test. It loads the recent-files data, opens the
     * activity and then opens the given list as its child, leaving that list current.
     */
    static ConsoleLauncher start(String activity, String list) {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = RecentInputObjListTest.class.getResourceAsStream("/data/actevalobj/recent.json");
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("open epa_activity pkid=" + activity);
        start.execute("child " + list + " activity=" + activity);
        return start;
    }

    @Test
    void joinsNewFilesAndRefusesUnlessExecuting() {
        ConsoleLauncher start = start("3000001001", "epa_recentinputobjlist");
        ListView list = (ListView) start.getCurrent();
        // The join result is posted to the activity page, not to the list, so messages are read
        // from the parent view.
        FormView activity = (FormView) list.getParentView();
        assertEquals(1, list.getShownRows().size());
        assertEquals("Cid", list.getShownRows().get(0).get("name"));
        start.execute("select 0");
        start.execute("op joinact");
        assertTrue(activity.getMessages().contains("message: 总数据条数：1，添加成功：1。"));
        // The joined file no longer qualifies as not yet joined, so the list empties after the
        // join.
        assertTrue(list.getShownRows().isEmpty());
        // Exactly one object row exists for this activity and file, so the join added it once.
        assertEquals(1, QueryServiceHelper.query("epa_actevalobj", "id", new QFilter[]{
            new QFilter("activity", "=", 3000001001L), new QFilter("perffile", "=", 3000000033L)}).size());

        // A fresh launcher opens activity 3000001002, which is not executing, and the same
        // operation is refused.
        start = start("3000001002", "epa_recentinputobjlist");
        assertTrue(start.execute("op joinact").contains("error: 状态为“执行中”的考核活动才能使用此功能。"));
    }
}
