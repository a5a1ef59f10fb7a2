/*
 * The list of objects in calibration: names of their activities and groups, the latest
 * calibrated level as a name, ending calibration (an object already calibrated fails) and the
 * object's calibration records.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The single test covers listing, ending and records in order. Ending changes stored data, and the
 * records step relies on the row that remains.
 */
class CalibEvalObjListTest {
    @Test
    void endsCalibrationAndShowsRecords() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        // User 10 with the epa_actevalobj grant opens the person list epa_calibpersonlist.
        start.execute("user 10");
        start.execute("grant epa_actevalobj 47150e89000000ac");
        start.execute("open epa_calibpersonlist");
        ListView list = (ListView) start.getCurrent();
        Map<String, Object> row = list.getShownRows().get(0);
        // Activity and group are shown by name rather than id. clop and oclop show level names,
        // here A and B.
        assertEquals("2024 calibration", row.get("calibactivity"));
        assertEquals("Group A", row.get("calibgroup"));
        assertEquals("A", row.get("clop"));
        assertEquals("B", row.get("oclop"));

        start.execute("select 0 1");
        start.execute("op donothing_calibend");
        // No message exists before this operation, so index 0 is the ending result. Of the 2
        // selected, 1 is ended and the other fails because its calibration is already over.
        assertEquals("message: 数据总条数：2，成功：1，失败：1。 / Qian Er（P202）：校准已结束。\r\n", list.getMessages().get(0));
        // Object 3000008001 is stored with calibstatus 30 after ending.
        assertEquals("30", BusinessDataServiceHelper.loadSingle(3000008001L, "epa_actevalobj").getString("calibstatus"));

        start.execute("select 0");
        start.execute("op donothing_viewcalibrecord");
        FormView records = start.getCurrent();
        // The records window's title is the person's name followed by 的校准记录, and the list shows
        // that person's one record.
        assertEquals("Zhao Yi的校准记录", records.getTitle());
        assertEquals(1, ((ListView) records).getShownRows().size());
    }
}
