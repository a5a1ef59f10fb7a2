/*
 * A calibration task starts from the members' original results and keeps them as the task's
 * records; a changed level is recorded at once and redraws the chart, and submitting asks first,
 * handles the task, completes the group after its last node and reports success on the task page
 * of the handler. A task of a later node goes back to the node before it with the reason given.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.TobePerformSummaryListTest;

/**
 * Three flows through the calibration task page. The first changes one level on task 3000004002
 * and submits it, checking the stored record, the group object, the chart data and the task and
 * group statuses. The second exports the grid after a confirmation. The third runs a two-node
 * flow: the second node rolls back to the first, the first submits, and the second submits again,
 * which ends the process and completes the group. record() reads the task's stored calibration
 * record straight from storage.
 */
class CalibrationTaskEditTest {
    /**
     * Index 0 needs at least one record for the task; the callers use it only after the task page
     * has opened.
     */
    private static DynamicObject record() {
        return BusinessDataServiceHelper.load("epa_calibrecord", "id", new QFilter[]{new QFilter("flowrutask", "=", 3000004002L)})[0];
    }

    @Test
    void calibratesAndSubmits() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("open epa_calibration pkId=\"3000006002\" taskId=\"3000004002\"");
        FormView view = start.getCurrent();
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        // The row starts from the member's original level 1, and the stored record already holds
        // the same level.
        assertEquals("1", row.getString("clop"));
        assertEquals(3000008002L, row.getLong("actevalobj.id"));
        assertEquals("1", record().getString("clop"));
        // rollback is hidden on this task; in the third flow a later node's task shows it.
        assertFalse(view.isVisible("rollback"));

        // set clop 2 0 sets row 0's level to 2; without any save, both the record and group object
        // 3000009002 hold 2 at once.
        start.execute("set clop 2 0");
        assertEquals("2", record().getString("clop"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(3000009002L, "epa_calibgroupobj").getString("clop"));
        // The chart control's data holds a levelCount map keyed by level; after the change exactly
        // one member counts under level 2.
        Map<?, ?> levelCount = (Map<?, ?>) ((Map<?, ?>) ((CustomControl) view.getControl("customcontrolap")).getData()).get("levelCount");
        assertEquals(1, ((Number) levelCount.get("2")).intValue());

        start.execute("op submit");
        // Submit first raises a confirmation, and nothing is handled until confirm yes.
        assertEquals("提交后当前校准任务将处理完成，确定提交？", view.getConfirms().get(0).message);
        // The parent is taken before confirming because the success message appears on the card
        // page.
        FormView cards = (FormView) view.getParentView();
        start.execute("confirm yes");
        assertTrue(cards.getMessages().contains("success: 提交成功。"));
        // After this only submit, the task is at 40 and the group at 30, complete because the task
        // was its last node.
        assertEquals("40", BusinessDataServiceHelper.loadSingle(3000004002L, "pbs_flowrutask").getString("taskstatus"));
        assertEquals("30", BusinessDataServiceHelper.loadSingle(3000006002L, "epa_calibgroup").getString("datastatus"));
    }

    @Test
    void exportsTheRowsAfterYes() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("open epa_calibration pkId=\"3000006002\" taskId=\"3000004002\"");
        start.execute("op exportdata");
        FormView embedded = start.getCurrent();
        // exportdata waits for a yes, so no client action has been queued yet.
        assertTrue(embedded.getClientViewProxy().getActions().isEmpty());
        start.execute("confirm yes");
        List<String> rows = TobePerformSummaryListTest.downloaded(embedded);
        assertTrue(rows.get(0).startsWith("calibgroupobj|actevalobj|person|perffile|"), rows.get(0));
        // The data row leaves the first two columns empty and then carries P202 and PF-8102.
        assertTrue(rows.get(1).startsWith("||P202|PF-8102|"), rows.get(1));
        assertEquals(2, rows.size());
    }

    @Test
    void returnsToThePreviousNodeAndSubmitsThroughTheFlow() {
        ConsoleLauncher start = new ConsoleLauncher();
        // This flow uses a data set with two nodes, and users are given by full ids.
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibflow.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 3000000011");
        start.execute("open epa_calibration pkId=\"3000006001\" taskId=\"3000004002\"");
        FormView cards = (FormView) start.getCurrent().getParentView();
        // The second node's task shows rollback.
        assertTrue(start.getCurrent().isVisible("rollback"));
        // rollback opens the reason dialog; setting the reason and confirming hands it back to the
        // task page, which returns the task.
        start.execute("op rollback");
        start.execute("set reason too_many_A");
        start.execute("op confirm");
        assertTrue(cards.getMessages().contains("success: 退回成功。"));
        DynamicObject returned = BusinessDataServiceHelper.loadSingle(3000004002L, "pbs_flowrutask");
        // The returned task gets status 80 and keeps the reason; the previous node's task
        // 3000004001 is at 20.
        assertEquals("80", returned.getString("taskstatus"));
        assertEquals("too_many_A", returned.getString("rollbackreason"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(3000004001L, "pbs_flowrutask").getString("taskstatus"));

        start.execute("user 3000000010");
        start.execute("open epa_calibration pkId=\"3000006001\" taskId=\"3000004001\"");
        // The first node's task has no node before it, so rollback is hidden.
        assertFalse(start.getCurrent().isVisible("rollback"));
        start.execute("op submit");
        start.execute("confirm yes");
        // After the first node submits, the second node's task is at 20 and the group stays at 20,
        // not yet complete.
        assertEquals("20", BusinessDataServiceHelper.loadSingle(3000004002L, "pbs_flowrutask").getString("taskstatus"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(3000006001L, "epa_calibgroup").getString("datastatus"));

        start.execute("user 3000000011");
        start.execute("open epa_calibration pkId=\"3000006001\" taskId=\"3000004002\"");
        start.execute("op submit");
        start.execute("confirm yes");
        // This submit on the last node ends process 3000003501 at 40 and completes the group at
        // 30.
        assertEquals("40", BusinessDataServiceHelper.loadSingle(3000003501L, "pbs_flowruproc").getString("procstatus"));
        assertEquals("30", BusinessDataServiceHelper.loadSingle(3000006001L, "epa_calibgroup").getString("datastatus"));
    }
}
