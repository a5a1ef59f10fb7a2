/*
 * The calibration result import page, opened from the calibrating list: it embeds the selected
 * objects' list for the import and, on download, has that list start its template export.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.TobePerformSummaryListTest;

/**
 * Walks from the calibrating list to the result import page. User 28 gets the evaluation object
 * and activity permissions, opens activity 3000000001 at node 3, selects one row and runs the
 * import operation, which leaves the embedded list current. Download on the page then writes the
 * activity and export source into the list's cache and yields a header and one data row.
 */
class CalibResultImportPagePluginTest {
    @Test
    void embedsListAndStartsTemplateExport() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 28");
        start.execute("grant epa_actevalobj 47150e89000000ac");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_perfcalibrating activity=3000000001 nodeindex=(int)3 prenode=(int)5");
        // Selecting row 2 limits the embedded list to that object, so the export has a single data
        // row.
        start.execute("select 2");
        start.execute("op donothing_importcalibresult");
        ListView list = (ListView) start.getCurrent();
        FormView page = (FormView) list.getParentView();
        assertEquals("epa_calibresultimport", page.getFormId());
        assertEquals("epa_actcalibobj", list.getBillFormId());
        // The page keeps the embedded list's page id in its cache under calibResultImportPageId.
        assertEquals(list.getPageId(), page.getPageCache().get("calibResultImportPageId"));
        assertEquals("kd.opmc.epa.formplugin.web.calibration.CalibResultImportPlugin", page.getFormShowParameter().getCustomParam("importPlugin"));
        // Reading through Number accepts the parameter whatever numeric type it is stored as.
        assertEquals(3000000001L, ((Number) list.getFormShowParameter().getCustomParam("activity")).longValue());

        // page moves the console's focus to the import page, so downloaddata runs there and not on
        // the list.
        start.execute("page epa_calibresultimport");
        start.execute("op downloaddata");
        assertEquals("3000000001", list.getPageCache().get("activityId"));
        assertEquals("epa_perfcalibrating_export_from_impttpl_hr", list.getPageCache().get("exportSource"));
        // The expected lines join the exported columns with pipes, header row first.
        assertEquals(Arrays.asList("perffile.number|perffile.name|activity.number", "PF-8103|Sun San|ACT-2024"),
                TobePerformSummaryListTest.downloaded(list));
    }
}
