/*
 * The calibration group picker shows each group's member count.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

/**
 * The picker opens without a user or grant.
 */
class CalibGroupF7PluginTest {
    @Test
    void showsMemberCounts() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("open epa_calibgroup_f7");
        ListView view = (ListView) start.getCurrent();
        // assertEquals(1, ...) boxes to Integer, so each personcount must be stored as an Integer
        // with value 1. A Long would not be equal.
        assertEquals(1, view.getShownRows().get(0).get("personcount"));
        assertEquals(1, view.getShownRows().get(1).get("personcount"));
    }
}
