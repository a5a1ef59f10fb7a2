/*
 * The evaluation object picker of a calibration activity lists the objects of the chosen activity
 * at the calibration node that are not in the calibration yet, and names a clicked row after its
 * person.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class CalibActObjectF7ListPluginTest {
    @Test
    void listsObjectsNotYetInCalibration() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 20");
        start.execute("grant epa_activity 47150e89000000ac");
        start.execute("open epa_caliactivityf7list calibact=3000005001");
        ListView view = (ListView) start.getCurrent();
        assertEquals(1, view.getShownRows().size());
        assertEquals("Sun San", view.getShownRows().get(0).get("person.name"));
        start.execute("click billlistap 0");
        assertEquals("Sun San", view.getSelectedRows().get(0).getName());
    }
}
