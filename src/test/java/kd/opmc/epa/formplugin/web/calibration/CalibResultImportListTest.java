/*
 * The list behind the calibration result import: the objects chosen in the calibrating list, or
 * with none chosen all objects of the activity waiting for calibration; its template export runs
 * with the activity the download named.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class CalibResultImportListTest {
    private final ConsoleLauncher start = new ConsoleLauncher();

    private ListView openImport(String selection) {
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 29");
        start.execute("grant epa_actevalobj 47150e89000000ac");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_perfcalibrating activity=3000000001 nodeindex=(int)3 prenode=(int)5");
        start.execute(selection);
        start.execute("op donothing_importcalibresult");
        return (ListView) start.getCurrent();
    }

    @Test
    void listsChosenObjectsAndExportsTemplate() {
        ListView list = openImport("select 2");
        assertEquals(1, list.getShownRows().size());
        assertEquals("PF-8103", list.getShownRows().get(0).get("perffile.number"));
        start.execute("page epa_calibresultimport");
        start.execute("op downloaddata");
        start.execute("page bos_list");
        assertTrue(start.execute("export perffile.number,activity.number").contains("exported: hr/export/epa_actevalobj_"));
    }

    @Test
    void listsAllWaitingObjectsWithoutChoice() {
        ListView list = openImport("show");
        assertEquals(3, list.getShownRows().size());
    }
}
