/*
 * The calibrated objects of an activity, with the time each calibration was completed: resetting
 * puts an object back in calibration.
 */
package kd.opmc.epa.formplugin.web.activitymanage.perfcalibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class PerfCalibratedListTest {
    @Test
    void resetsCalibration() {
        // The shared helper opens the process page and, for this list id, switches to the
        // calibrated tab.
        ConsoleLauncher start = PerfCalibratingListTest.start("epa_perfcalibrated");
        ListView list = (ListView) start.getCurrent();
        assertEquals("赵三", list.getShownRows().get(0).get("perffile.name"));
        assertEquals("优秀", list.getShownRows().get(0).get("oclop"));
        // Only the date part is compared, so the time of day of completion does not affect the
        // check.
        assertEquals("2024-06-05", new java.text.SimpleDateFormat("yyyy-MM-dd").format(list.getShownRows().get(0).get("completetime")));
        start.execute("select 0");
        start.execute("op calibration_reset");
        assertEquals("success: 重置成功", list.getMessages().get(list.getMessages().size() - 1));
        assertTrue(list.getShownRows().isEmpty());
        // After closing this list, the calibrating tab is clicked and its embedded bos_list page
        // is taken, where the reset object appears again.
        start.execute("close");
        start.execute("click righttabap perfcalibrating");
        start.execute("page bos_list");
        assertEquals("赵三", ((ListView) start.getCurrent()).getShownRows().get(0).get("perffile.name"));
    }
}
