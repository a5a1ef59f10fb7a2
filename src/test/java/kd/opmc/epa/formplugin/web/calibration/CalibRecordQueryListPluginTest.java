/*
 * The calibration record list shows level names instead of level numbers and hides a score that
 * is marked empty.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

/**
 * Opens the calibration record list and checks its first shown row. The original and calibrated
 * level columns read as the names B and A, the original score reads 85, and the calibrated score
 * comes back null.
 */
class CalibRecordQueryListPluginTest {
    @Test
    void showsLevelNames() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("open epa_calibrecordlist");
        Map<String, Object> row = ((ListView) start.getCurrent()).getShownRows().get(0);
        assertEquals("B", row.get("oclop"));
        assertEquals("A", row.get("clop"));
        // String.valueOf lets the check hold whether the row value is a number or a string.
        assertEquals("85", String.valueOf(row.get("ocsop")));
        assertNull(row.get("csop"));
    }
}
