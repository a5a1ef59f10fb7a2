/*
 * The list of an activity's completed objects: scores and level names; archiving the selected
 * ones reports those already archived; ending the activity after the confirm ends and archives it,
 * and an activity with objects still in hand cannot end.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AssessCompleteListTest {
    /**
     * Shared by the completion detail and score record tests as well as this one, so any change to
     * its steps changes their starting point too. It returns with the completed list of the given
     * activity as the current view.
     */
    static ConsoleLauncher start(String activity) {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = AssessCompleteListTest.class.getResourceAsStream("/data/complete/complete.json");
        // The "\\A" delimiter makes next() return the whole resource as one string; a missing
        // resource or an empty file fails here, before any form opens.
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 74");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_activity pkid=" + activity);
        // The list is opened as a child after the activity page, so getCurrent() in callers
        // returns the list, not the activity.
        start.execute("child epa_assesscompletelist activity=" + activity);
        return start;
    }

    @Test
    void archivesAndEndsActivity() {
        ConsoleLauncher start = start("3000001001");
        ListView list = (ListView) start.getCurrent();
        assertEquals(2, list.getShownRows().size());
        assertEquals("A", list.getShownRows().get(0).get("flop"));
        // Selecting both rows makes the archive count two objects, one archived now and one
        // refused because it was archived before.
        start.execute("select 0 1");
        assertTrue(start.execute("op file")
                .contains("message: 数据总条数：2，归档成功：1，失败：1。 / Bob（P52）：绩效结果已归档，不支持重复归档。"));
        // Ending only asks for confirmation here; nothing changes until "confirm yes" answers it.
        assertTrue(start.execute("op complete").contains("confirm: 考核活动将结束，未归档的评估对象将自动归档，确定结束？"));
        assertTrue(start.execute("confirm yes").contains("success: 结束成功"));
        assertEquals("40", BusinessDataServiceHelper.loadSingle(3000001001L, "epa_activity").getString("activitystatus"));

        // A new launcher reloads the data, so this activity is checked without the first one's
        // archiving or ending.
        start = start("3000001002");
        assertTrue(start.execute("op complete").contains("tip: 考核活动中存在未完成考核的评估对象，不支持结束。"));
    }
}
