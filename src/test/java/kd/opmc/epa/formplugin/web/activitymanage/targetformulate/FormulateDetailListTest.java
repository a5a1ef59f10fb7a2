/*
 * The formulators' task list of a node, opened from the progress page's node card: each stored task
 * of the node (not the co-handlers' tasks) with its handler, co-handlers and days in status; adding
 * a formulator through the dialog (the chosen users come back, the operation runs again and the
 * list keeps its row); deleting a formulator asks first and then needs the process management
 * permission; urging messages the handler of an open task (and fails when none is open), adjusting
 * hands the task to the user picked, returning sends the task's node back to the formulator of the
 * node before it; sending activates a waiting task, deleting a formulator makes the task expire,
 * adding one gives that user a task in the role; the co-organizers set or adjusted through their
 * dialog get co-tasks (those left out expire), and deleting them makes their co-tasks expire.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each test starts its own launcher and loads the formulation data set, then opens the process
 * page and the formulate-process child and closes the child; the view current after that close is
 * the formulators' task list.
 */
class FormulateDetailListTest {

    @Test
    void showsTasksAndAddsFormulatorThroughDialog() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/targetformulate/formulate.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 4011");
        start.execute("open epa_processmanage pkid=3000001001");
        start.execute("child epa_formulateprocess activity=3000001001 objectscope=3000000003");
        start.execute("close");
        ListView list = (ListView) start.getCurrent();
        assertEquals("epa_formulatedetailview", list.getBillFormId());
        assertEquals(2, list.getShownRows().size());
        Map<String, Object> row = list.getShownRows().get(0);
        assertEquals("Wang Wu", row.get("handler.name"));
        assertEquals("Zhao Liu", row.get("cohandler"));
        // Days in status are whole days from the start of the fixed day in the code, in the system
        // zone, to now, with a "d" suffix; 10 days and 5 hours gives "10d". The expected value is
        // worked out at run time, so it matches whenever the check runs.
        long days = Duration.between(LocalDate.of(2024, 3, 1).atStartOfDay(ZoneId.systemDefault()).toInstant(), Instant.now()).toDays();
        assertEquals(days + "d", row.get("duration"));
        assertEquals("Zhao Liu", list.getShownRows().get(1).get("handler.name"));

        start.execute("select 0");
        start.execute("op addhandler");
        FormView dialog = start.getCurrent();
        assertEquals("epa_setformulator", dialog.getFormId());
        // The dialog gets the selected task's id as ROW_DATA, a list holding one Long, which ties
        // the added formulator to the row chosen in the list.
        assertEquals(Arrays.asList(3000000942L), dialog.getFormShowParameter().getCustomParam("ROW_DATA"));
        // The handlers field opens a user picker; picking row 1 and returning fills the dialog,
        // and confirm closes it and sends the chosen users back to the list.
        start.execute("click handlers");
        start.execute("select 1");
        start.execute("op returndata");
        start.execute("op confirm");
        assertTrue(dialog.isClosed());
        // After confirm, the list is current again and still has exactly one selected row, the
        // task that was passed as ROW_DATA.
        assertEquals(list, start.getCurrent());
        assertEquals(1, list.getSelectedRows().size());
        assertEquals(3000000942L, list.getSelectedRows().get(0).getPrimaryKeyValue());

        // Delete asks first, with the count of selected tasks in the text; the permission is
        // checked only after the answer yes, so the refusal is the last message.
        start.execute("op delhandler");
        assertTrue(list.getConfirms().get(0).message.contains("删除选中的1条任务"));
        start.execute("confirm yes");
        assertEquals("error: 无“考核活动”的“执行过程管理”权限，请联系管理员。", list.getMessages().get(list.getMessages().size() - 1));
        // The message count is kept so the next check reads the first message that adjcooperator
        // adds; the list stays current because no dialog opens.
        int shown = list.getMessages().size();
        start.execute("op adjcooperator");
        assertEquals(list, start.getCurrent());
        assertEquals("error: 无“考核活动”的“执行过程管理”权限，请联系管理员。", list.getMessages().get(shown));
    }
    @Test
    void urgesAdjustsAndReturnsTasks() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/targetformulate/formulate.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_processmanage pkid=3000011001");
        start.execute("child epa_formulateprocess activity=3000011001 objectscope=3000000003");
        start.execute("close");
        ListView list = (ListView) start.getCurrent();
        assertEquals("Wang Wu", list.getShownRows().get(0).get("handler.name"));

        start.execute("select 0");
        start.execute("op urging");
        start.execute("confirm yes");
        assertEquals("success: 共选择任务条数：1，可催办的任务条数：1，催办成功：1，失败：0。", list.getMessages().get(list.getMessages().size() - 1));
        // The urge is checked in the message send records: exactly one record tagged urge for task
        // 3000010942 went to user 20.
        assertEquals(1, QueryServiceHelper.query("pbs_msgsendrecord", "id", new QFilter[]{new QFilter("receiver", "=", 20L),
            new QFilter("bizobject", "=", 3000010942L), new QFilter("tag", "=", "urge")}).size());

        start.execute("select 0");
        start.execute("op adjusthandler");
        // The formulator field opens a user picker; row 1 is user 21, who becomes the task's
        // handler, and the list row shows the new handler.
        start.execute("click formulator");
        start.execute("select 1");
        start.execute("op returndata");
        start.execute("op confirm");
        assertEquals(21L, BusinessDataServiceHelper.loadSingle(3000010942L, "pbs_flowrutask").getLong("handler.id"));
        assertEquals("Zhao Liu", list.getShownRows().get(0).get("handler.name"));

        start.execute("select 0");
        start.execute("op returnformulate");
        // The return dialog takes a reason, which is stored on the task as rollbackreason.
        start.execute("set reason Vague");
        start.execute("op confirm");
        DynamicObject returned = BusinessDataServiceHelper.loadSingle(3000010942L, "pbs_flowrutask");
        // Returning sets this task to "80", sets task 3000010941 to "20" and moves flow process
        // 3000010901 back to node 3000010911.
        assertEquals("80", returned.getString("taskstatus"));
        assertEquals("Vague", returned.getString("rollbackreason"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(3000010941L, "pbs_flowrutask").getString("taskstatus"));
        assertEquals(3000010911L, BusinessDataServiceHelper.loadSingle(3000010901L, "pbs_flowruproc").getLong("currentnode.id"));

        // After the return, the selected task counts as not urgeable, so the urgeable count is 0
        // and the summary comes back as an error.
        start.execute("select 0");
        start.execute("op urging");
        start.execute("confirm yes");
        assertEquals("error: 共选择任务条数：1，可催办的任务条数：0，催办成功：0，失败：0。", list.getMessages().get(list.getMessages().size() - 1));
    }

    /** The formulators' task list of activity 3000001001 (Wang Wu's waiting task, Zhao Liu's), as user 10 with the permission. */
    private static ConsoleLauncher grantedList() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = FormulateDetailListTest.class.getResourceAsStream("/data/targetformulate/formulate.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_processmanage pkid=3000001001");
        start.execute("child epa_formulateprocess activity=3000001001 objectscope=3000000003");
        start.execute("close");
        return start;
    }

    /**
     * Reads the task's status code straight from storage, so checks see what an operation saved
     * rather than what the list shows.
     */
    private static String status(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, "pbs_flowrutask").getString("taskstatus");
    }

    @Test
    void sendsDeletesAndAddsFormulators() throws IOException {
        ConsoleLauncher start = grantedList();
        start.execute("select 0");
        start.execute("op sendprocessingtask");
        start.execute("confirm yes");
        // Sending sets task 3000000942 to "20" and restarts its days in status, so the row shows
        // "0d".
        assertEquals("20", status(3000000942L));
        assertEquals("0d", ((ListView) start.getCurrent()).getShownRows().get(0).get("duration"));

        start.execute("select 1");
        start.execute("op delhandler");
        start.execute("confirm yes");
        // Deleting the formulator of row 1 sets its task 3000000944 to "60", and the other task
        // stays at "20".
        assertEquals("60", status(3000000944L));
        assertEquals("20", status(3000000942L));

        // Zhao Liu, whose task was deleted, is added to the role of Wang Wu's task again
        start.execute("select 1");
        start.execute("op addhandler");
        start.execute("click handlers");
        start.execute("select 1");
        start.execute("op returndata");
        start.execute("op confirm");
        // Exactly one non-co task in status "20" must now exist for user 21 in role 3000000922,
        // while task 3000000942 keeps handler 20.
        assertEquals(1, QueryServiceHelper.query("pbs_flowrutask", "id", new QFilter[]{new QFilter("flowrurole", "=", 3000000922L),
            new QFilter("handler", "=", 21L), new QFilter("iscotask", "=", false), new QFilter("taskstatus", "=", "20")}).size());
        assertEquals(20L, BusinessDataServiceHelper.loadSingle(3000000942L, "pbs_flowrutask").getLong("handler.id"));
    }

    @Test
    void setsAdjustsAndDeletesCooperators() throws IOException {
        ConsoleLauncher start = grantedList();
        ListView list = (ListView) start.getCurrent();
        start.execute("select 1");
        start.execute("op setcooperator");
        start.execute("click handlers");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op confirm");
        // Setting a co-organizer on row 1 creates one co-task of user 20 under host task
        // 3000000944, and the row's cohandler column shows that user.
        assertEquals(1, QueryServiceHelper.query("pbs_flowrutask", "id", new QFilter[]{new QFilter("hosttask", "=", 3000000944L),
            new QFilter("handler", "=", 20L), new QFilter("iscotask", "=", true)}).size());
        assertEquals("Wang Wu", list.getShownRows().get(1).get("cohandler"));

        // Zhao Liu is replaced by Li Si
        start.execute("select 0");
        start.execute("op adjcooperator");
        start.execute("click handlers");
        start.execute("select 3");
        start.execute("op returndata");
        start.execute("op confirm");
        // Adjusting with picker row 3 replaces row 0's co-organizer: the co-task left out,
        // 3000000943, goes to "60" and the column shows the new user.
        assertEquals("60", status(3000000943L));
        assertEquals("Li Si", list.getShownRows().get(0).get("cohandler"));

        start.execute("select 0");
        start.execute("op delcooperator");
        start.execute("confirm yes");
        // After the delete, host task 3000000942 has no co-task in any status other than "60", and
        // its cohandler column is an empty string.
        assertEquals(0, QueryServiceHelper.query("pbs_flowrutask", "id", new QFilter[]{new QFilter("hosttask", "=", 3000000942L),
            new QFilter("iscotask", "=", true), new QFilter("taskstatus", "!=", "60")}).size());
        assertEquals("", list.getShownRows().get(0).get("cohandler"));
    }
}
