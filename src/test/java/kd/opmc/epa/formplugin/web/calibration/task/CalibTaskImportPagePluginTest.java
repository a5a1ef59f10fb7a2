/*
 * The import page of a calibration task embeds the task's grid for its template download; the
 * results it imports for the task's members are saved as the task's records (a row of another
 * file is refused), and closing it reloads the task page that opened it.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.TobePerformSummaryListTest;

/**
 * User 10 opens calibration task 3000004002 of group 3000006002, runs importentry and lands in an
 * embedded copy of the task grid whose parent is the import page. Download exports the grid as a
 * header and one member row. The import file holds two rows, and only the first belongs to the
 * task. Closing the import page must close the embedded grid and refresh the task view that opened
 * it.
 */
class CalibTaskImportPagePluginTest {
    @Test
    void embedsTaskAndReloadsParentOnClose() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("open epa_calibration pkId=\"3000006002\" taskId=\"3000004002\"");
        FormView task = start.getCurrent();
        start.execute("op importentry");
        FormView embedded = start.getCurrent();
        FormView page = (FormView) embedded.getParentView();
        assertEquals("epa_calibrationtask", page.getFormId());
        assertEquals("epa_calibration_task", embedded.getFormId());
        assertEquals("3000006002", embedded.getFormShowParameter().getCustomParam("pkId"));
        // The embedded page id is kept both in the page cache and in the page's show parameter.
        assertEquals(embedded.getPageId(), page.getPageCache().get("calibResultImportPageId"));
        assertEquals(embedded.getPageId(), page.getFormShowParameter().getCustomParam("pageId"));
        // Focus moves to the import page so downloaddata runs on it.
        start.execute("page epa_calibrationtask");
        start.execute("op downloaddata");
        List<String> rows = TobePerformSummaryListTest.downloaded(embedded);
        assertEquals(2, rows.size());
        // contains is used because other columns sit between; the row must carry P202 and PF-8102,
        // with 90 and 1 directly after the file number.
        assertTrue(rows.get(1).contains("|P202|PF-8102|") && rows.get(1).contains("|PF-8102|90|1|"), rows.get(1));
        String log = start.execute("import src/test/resources/data/calibration/taskresults.json");
        assertTrue(log.contains("import row 2: [该绩效档案编号的评估对象不在本校准任务中。]"), log);
        // Row 2 names a file outside the task and is refused, so 1 of 2 rows is imported.
        assertTrue(log.contains("imported: 1 of 2"), log);
        // The task's record is found through its flowrutask link and must hold level 3 and the
        // remark from the file.
        DynamicObject record = BusinessDataServiceHelper.load("epa_calibrecord", "id,clop,remark",
                new QFilter[]{new QFilter("flowrutask", "=", 3000004002L)})[0];
        assertEquals("3", record.getString("clop"));
        assertEquals("imported", record.getString("remark"));
        // One close shuts the import page; the embedded grid closes with it, and the task view
        // shows level 3 without being reopened.
        start.execute("close");
        assertTrue(embedded.isClosed());
        assertEquals("3", task.getModel().getEntryEntity("entryentity").get(0).getString("clop"));
    }
}
