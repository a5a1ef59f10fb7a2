/*
 * The calibration activity list shows each activity's object count and opens its process page
 * from the name link, unless another user has that page open; an activity ends once none of its
 * groups is calibrating.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CalibActivityListTest {
    @Test
    void opensProcessPageUnlessLocked() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("open epa_calibactivitylist");
        ListView list = (ListView) start.getCurrent();
        // The object count is shown as the string 2, not as a number.
        assertEquals("2", list.getShownRows().get(0).get("objcount"));
        // The name link opens the process page among the list's opened pages. It carries the
        // activity id as a Long, the calibgroup tab and a title made from the activity name.
        start.execute("link name 0");
        FormView process = (FormView) list.getView(list.getOpened().get(0));
        assertEquals("epa_calibactivityprocess", process.getFormId());
        assertEquals(Long.valueOf(3000005001L), process.getFormShowParameter().getCustomParam("calibactivityid"));
        assertEquals("calibgroup", process.getFormShowParameter().getCustomParam("defaultTab"));
        assertEquals("校准活动-2024 calibration", process.getTitle());

        // A second user opens the list while user 10 still has the process page open. The object
        // count link is then refused with a message naming the user who holds it, and nothing
        // opens.
        start.execute("user 11");
        start.execute("open epa_calibactivitylist");
        ListView other = (ListView) start.getCurrent();
        start.execute("link objcount 0");
        assertTrue(other.getOpened().isEmpty());
        assertEquals("error: “Zhang San”正在PC端编辑该记录，请稍后再试或联系系统管理员。", other.getMessages().get(0));
        process.close();
    }

    @Test
    void finishesActivityOnceNoGroupCalibrates() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("open epa_calibactivitylist");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0");
        // Finishing is refused while Group B is still calibrating, and the stored status stays 20.
        start.execute("op finish");
        assertEquals("error: 校准活动“2024 calibration”的校准组“Group B”正在校准中，请先结束校准组。",
                list.getMessages().get(list.getMessages().size() - 1));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(3000005001L, "epa_calibactivity").getString("datastatus"));

        // On the group tab, row 1 is finished and confirmed. After that, no group is calibrating.
        start.execute("open epa_calibactivityprocess calibactivityid=3000005001 defaultTab=calibgroup");
        start.execute("select 1");
        start.execute("op finish");
        start.execute("confirm yes");
        start.execute("close");
        // The page command brings the list back, so the second finish acts on its row 0. The row
        // then shows status 30, and the modifier is user 10.
        start.execute("page epa_calibactivitylist");
        start.execute("select 0");
        start.execute("op finish");
        assertEquals("30", list.getShownRows().get(0).get("datastatus"));
        assertEquals(10L, BusinessDataServiceHelper.loadSingle(3000005001L, "epa_calibactivity").getLong("modifier.id"));
    }
}
