/*
 * The interview tasks at one node of an activity's interview flow, on the interview process page,
 * each with the days since its status changed: a waiting task may not be returned, a reminder is
 * confirmed first, adjusting the handler opens the handler dialog and runs again with its answer,
 * and closing closes the process page too; a reminder reaches the handler of the open task, the
 * task goes to the handler picked, and a done task returned is open for its handler again; a
 * handler's task deleted after the confirm expires.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.opmc.epa.formplugin.web.interview.interviewobj.ToBeInterviewObjListTest;

/**
 * Every test reloads the data, so changes made in one never reach another. Each builds the same
 * chain of pages: the process page, its epa_interprocess child, and then the task list child with
 * a node number, activity and flow. The first test works node 1 of activity 3000000702 through
 * start. The other two work flow 3000010601 of activity 3000000703, whose node 2 list shows tasks
 * 944 and 945 and whose node 1 list shows task 943. Most checks read the list's last message, or
 * load a task from pbs_flowrutask after the operation.
 */
class InterviewDetailListTest {
    /** The task list of node 1 of flow 3000000601 of activity 3000000702, on its interview process page. */
    static ConsoleLauncher start() {
        ConsoleLauncher start = ToBeInterviewObjListTest.load();
        start.execute("open epa_interviewprocess");
        start.execute("child epa_interprocess interact=3000000702");
        // The (int) prefix passes nodeseq as an integer.
        start.execute("child epa_interviewdetaillist nodeseq=(int)1 interact=3000000702 interflow=3000000601");
        return start;
    }

    @Test
    void handlesTasksOfTheNode() {
        ConsoleLauncher start = start();
        ListView list = (ListView) start.getCurrent();
        // The parent is kept so the test can check later that closing the list also closes the
        // process page.
        FormView process = (FormView) list.getParentView();
        assertEquals(1, list.getShownRows().size());
        assertEquals("Bob", list.getShownRows().get(0).get("epa_interobj.perffile.name"));
        // The expected value is the whole days from midnight of the fixed day in the code, in the
        // system zone, up to now; for 10 days and 5 hours it is 10, so the column must read "10d".
        long days = Duration.between(LocalDate.of(2024, 3, 1).atStartOfDay(ZoneId.systemDefault()).toInstant(), Instant.now()).toDays();
        assertEquals(days + "d", list.getShownRows().get(0).get("duration"));
        start.execute("select 0");
        start.execute("op returnformulate");
        // The row's task is still waiting, so the return is refused, and the message names the
        // person, file number, handler and status.
        assertEquals("error: Bob（PF32）：处理人“Lee”的任务状态为“待处理”，不支持退回。", last(list.getMessages()));
        start.execute("select 0");
        // execute returns the confirm text; only the yes that follows sends the reminder.
        assertTrue(start.execute("op urging").contains("confirm waiting: 将发送催办消息给面谈任务未处理完成的处理人，确定催办？"));
        start.execute("confirm yes");

        start.execute("select 0");
        start.execute("op adjusthandler");
        FormView dialog = start.getCurrent();
        assertEquals("epa_setupinterviewer", dialog.getFormId());
        // Closing the dialog without confirming returns to the list and changes no handler.
        start.execute("close");
        assertEquals(list, start.getCurrent());
        start.execute("op closeinterview");
        assertTrue(list.isClosed());
        assertTrue(process.isClosed());
    }

    static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    void urgesAdjustsAndReturnsTasks() {
        ConsoleLauncher start = ToBeInterviewObjListTest.load();
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_interviewprocess");
        start.execute("child epa_interprocess interact=3000000703");
        start.execute("child epa_interviewdetaillist nodeseq=(int)2 interact=3000000703 interflow=3000010601");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0");
        start.execute("op urging");
        start.execute("confirm yes");
        // The single task selected can be reminded, and exactly one message record exists for
        // receiver 12 on task 944.
        assertEquals("success: 共选择任务条数：1，可催办的任务条数：1，催办成功：1，失败：0。", last(list.getMessages()));
        assertEquals(1, QueryServiceHelper.query("pbs_msgsendrecord", "id", new QFilter[]{new QFilter("receiver", "=", 12L),
            new QFilter("bizobject", "=", 3000000944L)}).size());
        start.execute("select 0");
        start.execute("op adjusthandler");
        start.execute("click formulator");
        // Row 1 of the person look-up is user 11, so task 944 is stored with handler 11 and the
        // list shows Lee.
        start.execute("select 1");
        start.execute("op returndata");
        start.execute("op confirm");
        assertEquals("Lee", list.getShownRows().get(0).get("handler.name"));
        assertEquals(11L, BusinessDataServiceHelper.loadSingle(3000000944L, "pbs_flowrutask").getLong("handler.id"));

        // The node 2 list is closed and the node 1 list of the same flow is opened under the same
        // process page.
        start.execute("close");
        start.execute("child epa_interviewdetaillist nodeseq=(int)1 interact=3000000703 interflow=3000010601");
        start.execute("select 0");
        start.execute("op returnformulate");
        start.execute("set reason Late");
        start.execute("op confirm");
        // Returning task 943 sets it back to 20 and the later task 944 to 80, and process
        // 3000010902 moves its current node to 3000010913.
        assertEquals("20", BusinessDataServiceHelper.loadSingle(3000000943L, "pbs_flowrutask").getString("taskstatus"));
        assertEquals("80", BusinessDataServiceHelper.loadSingle(3000000944L, "pbs_flowrutask").getString("taskstatus"));
        assertEquals(3000010913L, BusinessDataServiceHelper.loadSingle(3000010902L, "pbs_flowruproc").getLong("currentnode.id"));
    }

    @Test
    void deletesHandler() {
        ConsoleLauncher start = ToBeInterviewObjListTest.load();
        start.execute("open epa_interviewprocess");
        start.execute("child epa_interprocess interact=3000000703");
        start.execute("child epa_interviewdetaillist nodeseq=(int)2 interact=3000000703 interflow=3000010601");
        ListView list = (ListView) start.getCurrent();
        // Row 1 is Lee's task 945; the other task at the node is 944.
        assertEquals("Lee", list.getShownRows().get(1).get("handler.name"));
        start.execute("select 1");
        start.execute("op delhandler");
        start.execute("confirm yes");
        // Only the deleted handler's task expires to 60; task 944 at the same node stays at 20.
        assertEquals("60", BusinessDataServiceHelper.loadSingle(3000000945L, "pbs_flowrutask").getString("taskstatus"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(3000000944L, "pbs_flowrutask").getString("taskstatus"));
    }
}
