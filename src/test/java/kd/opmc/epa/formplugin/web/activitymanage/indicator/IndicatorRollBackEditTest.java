/*
 * The send-back dialog of indicator tasks: from the single page of an audit task it sends the task
 * back to the node before and tells the page; from the workbench the chosen tasks are sent back by
 * a background job whose counts are shown.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * JUnit builds a new instance for each test method, so each test gets its own console and its own
 * copy of the data.
 */
class IndicatorRollBackEditTest {
    private final ConsoleLauncher start = new ConsoleLauncher();

    @BeforeEach
    void load() throws IOException {
        // The data is loaded again before every test, so a task sent back in one test does not
        // change the other test.
        try (InputStream in = getClass().getResourceAsStream("/data/assignindicator/indicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
    }

    /**
     * Reads the stored status of a flow task, so the tests can check the result without relying on
     * the page.
     */
    private String taskStatus(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, "pbs_flowrutask").getString("taskstatus");
    }

    @Test
    void sendsAuditTaskBackFromSinglePage() {
        // Task 3000000304 is an audit task of object 3000000102, so the single page shows the
        // audit buttons.
        start.execute("open epa_indicatormsg taskId=3000000304 pkId=3000000102");
        start.execute("page epa_indicator_single");
        FormView page = start.getCurrent();
        assertTrue(page.isVisible("auditap"));
        // Send back opens the confirm dialog for a reason before anything changes.
        start.execute("op rollback");
        FormView dialog = start.getCurrent();
        assertEquals("epa_indicatorback_confirm", dialog.getFormId());
        start.execute("set reason Incomplete");
        start.execute("op confirm");
        assertTrue(dialog.isClosed());
        assertTrue(page.getMessages().contains("success: 退回成功"));
        // After confirming, the audit task moves to status 80 and the task before it, 3000000303,
        // goes back to 20.
        assertEquals("80", taskStatus(3000000304L));
        assertEquals("20", taskStatus(3000000303L));
    }

    @Test
    void sendsBatchBackInBackground() {
        start.execute("open epa_indicatormsg batchTaskId=\"3000009001\" mask=\"3000000102\"");
        start.execute("page epa_indicatorworkbench");
        // Batch mode has to be on before the task check boxes can be set.
        start.execute("op batch");
        // Row 0 is object 3000000102's card, placed first by the mask, so its task id is the only
        // one passed to the dialog.
        start.execute("set selectcheck true 0");
        start.execute("op rollback");
        FormView dialog = start.getCurrent();
        assertEquals("3000000304", dialog.getFormShowParameter().getCustomParam("batchTaskIds"));
        start.execute("set reason Redo");
        start.execute("op confirm");
        assertTrue(dialog.isClosed());
        // The background job posts its counts to the dialog: 1 task in total, 1 sent back, 0
        // failed.
        assertEquals("message: 数据总条数：1，退回成功：1，失败：0。", dialog.getMessages().get(dialog.getMessages().size() - 1));
        assertEquals("80", taskStatus(3000000304L));
        // Sending back 3000000304 in a batch returns task 3000000301 to status 20.
        assertEquals("20", taskStatus(3000000301L));
    }
}
