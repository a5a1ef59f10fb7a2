/*
 * The activity picker of a calibration activity shows per activity how many of its evaluation
 * objects wait at the calibration node.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class CalibEpaActivityF7ListPluginTest {
    @Test
    void countsObjectsAtCalibrationNode() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("open epa_activity_calib");
        ListView view = (ListView) start.getCurrent();
        assertEquals("3", view.getShownRows().get(0).get("calibactobjcount"));
    }
}
