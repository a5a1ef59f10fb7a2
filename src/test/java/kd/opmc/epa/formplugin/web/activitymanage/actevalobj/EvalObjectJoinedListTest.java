/*
 * The list of objects joined to an activity, opened from the activity's page: it shows the activity's
 * objects that have not exited, with their node status as text; "send back" asks for the handler and
 * refreshes once it is chosen; "add" picks performance files and
 * adds them through the background task; ended or not yet started activities refuse, and with the
 * start permission a not yet started one is started through the start-up dialog.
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

class EvalObjectJoinedListTest {
    static ConsoleLauncher start(String activity, String list) {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = EvalObjectJoinedListTest.class.getResourceAsStream("/data/actevalobj/actevalobj.json");
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 71");
        start.execute("open epa_activity pkid=" + activity);
        start.execute("child " + list + " activity=" + activity);
        return start;
    }

    @Test
    void addsPickedPerformanceFiles() {
        ConsoleLauncher start = start("3000001001", "epa_actevalobjjoined");
        start.execute("grant pmd_perffile 47150e89000000ac");
        ListView list = (ListView) start.getCurrent();
        assertEquals(1, list.getShownRows().size());
        assertEquals("评估中", list.getShownRows().get(0).get("nodestatus"));
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("select 0");
        assertTrue(start.execute("op back_to_node").contains("opened: epa_backnode"));
        FormView handler = start.getCurrent();
        start.execute("op btnok");
        assertTrue(handler.isClosed());
        assertEquals(list, start.getCurrent());
        assertTrue(start.execute("op addevalobj").contains("opened: pmd_perff7list"));
        ListView picker = (ListView) start.getCurrent();
        assertEquals("Cid", picker.getShownRows().get(0).get("name"));
        assertEquals(2, picker.getShownRows().size());
        start.execute("select 0 1");
        assertTrue(start.execute("op returndata").contains("message: 数据总条数：2，成功添加：2。"));
        start.execute("confirm yes");
        assertEquals(3, list.getShownRows().size());
        assertEquals("Dan", list.getShownRows().get(2).get("perffile.name"));
    }

    @Test
    void refusesOnEndedOrUnstartedActivity() {
        ConsoleLauncher start = start("3000001002", "epa_actevalobjjoined");
        assertTrue(start.execute("op assessexit").contains("error: 考核活动“已结束”，不支持此操作。"));
        start = start("3000001003", "epa_actevalobjjoined");
        String shown = start.execute("op addevalobj");
        assertTrue(shown.contains("error: 无“考核活动”的“启动”权限，请联系管理员。"));
        assertTrue(!shown.contains("opened:"));
        start.execute("grant epa_activity 1//K7E3YE3D6");
        start.execute("op addevalobj");
        start.execute("click flexpanelap31");
        assertTrue(start.execute("click btnok").contains("success: 启动成功。"));
    }
}
