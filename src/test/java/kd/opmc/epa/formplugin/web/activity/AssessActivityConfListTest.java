/*
 * The assessment activity list: it shows each activity with its object counts, starts a waiting
 * activity through the start-up dialog (adding the scheme's assessment objects), refuses to start
 * one that is running, and ends a running one after the confirm.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class AssessActivityConfListTest {
    @Test
    void startsAndEndsActivities() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/activities.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("grant epa_activity 1//K7E3YE3D6");
        start.execute("open epa_assessactivityconflist");
        ListView list = (ListView) start.getCurrent();
        // Row 1 of the list shows 2 objects in all and 2 completed.
        assertEquals(2, list.getShownRows().get(1).get("all"));
        assertEquals(2, list.getShownRows().get(1).get("completed"));

        start.execute("select 1");
        start.execute("op startupactivity");
        // Row 1 is not waiting, so the start is refused on the list itself and no dialog opens.
        assertEquals(list, start.getCurrent());
        assertEquals("error: 状态为“待执行”的数据才能启动。", last(list.getMessages()));

        start.execute("select 0");
        start.execute("op startupactivity");
        // Row 0 is waiting, so the start opens the start-up dialog.
        assertEquals("epa_activitystartup", start.getCurrent().getFormId());
        start.execute("click flexpanelap3");
        start.execute("click btnok");
        // After OK in the dialog, row 0 becomes status "30" with one joined object, as the message
        // of one added confirms.
        assertEquals("30", list.getShownRows().get(0).get("activitystatus"));
        assertEquals(1, list.getShownRows().get(0).get("joined"));
        assertEquals("message: 总数据条数：1，添加成功：1。", last(list.getMessages()));

        start.execute("select 1");
        start.execute("op endactivity");
        // End first only asks; the status stays "30" until the "yes" answer, and then it becomes
        // "40".
        assertEquals("30", list.getShownRows().get(1).get("activitystatus"));
        assertTrue(last(list.getMessages()).startsWith("confirm: 考核活动将结束"));
        start.execute("confirm yes");
        assertEquals("40", list.getShownRows().get(1).get("activitystatus"));
        assertEquals("success: 结束成功", last(list.getMessages()));
    }

    /**
     * Returns the newest message; it throws on an empty list, so each call expects at least one
     * message.
     */
    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }
}
