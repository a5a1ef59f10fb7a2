/*
 * The interview record of a task: only its handler may open it; the interviewer fills it in and
 * submits (the record is stored, the task done from now and the confirming task waits), and the confirming
 * handler returns it with a reason (confirming the reason dialog empty returns nothing).
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One test runs three users in turn against the same record page, each time opened through OPEN
 * with a task id appended. As user 10, set by load, task 921 is refused. User 11 then opens it and
 * submits. User 12, granted on epa_activity, opens confirming task 922 and returns it twice, first
 * with an empty reason and then with one. After each step the task status is read back from
 * pbs_flowrutask.
 */
class InterviewTaskProcessPluginTest {
    /**
     * The string ends at taskId=, so each caller appends the task id; pkId is interview object
     * 3000000802.
     */
    static final String OPEN = "open epa_intertaskprocess pkId=\"3000000802\" taskId=";

    @Test
    void fillsInSubmitsAndReturns() {
        ConsoleLauncher start = ToBeInterviewObjListTest.load();
        // User 10 is not the handler of task 921, so the open is cancelled before any page shows.
        assertTrue(start.execute(OPEN + "3000000921").contains("cancelled: 该任务已失效或不属于当前处理人。"));

        start.execute("user 11");
        start.execute(OPEN + "3000000921");
        FormView record = start.getCurrent();
        assertEquals("Bob的面谈记录表", record.getTitle());
        assertEquals("处理中", ((Label) record.getControl("interstatustxt")).getText());
        start.execute("set interplace Room2");
        // The time is cut to whole seconds before the submit, so the later check still holds if
        // the stored time has lost its milliseconds; for example, 1700000000123 becomes
        // 1700000000000.
        long submitted = System.currentTimeMillis() / 1000 * 1000;
        start.execute("op intersubmit");
        assertEquals("success: 提交成功", ToBeInterviewObjListTest.last(record.getMessages()));
        assertEquals("Room2", BusinessDataServiceHelper.loadSingle(3000001201L, "epa_actins").getString("interplace"));
        // The submitted task reads 40 and its update time is no earlier than the submit, while the
        // confirming task 922 moves to 20.
        assertEquals("40", BusinessDataServiceHelper.loadSingle(3000000921L, "pbs_flowrutask").getString("taskstatus"));
        assertTrue(BusinessDataServiceHelper.loadSingle(3000000921L, "pbs_flowrutask").getDate("updatestatustime").getTime() >= submitted);
        assertEquals("20", BusinessDataServiceHelper.loadSingle(3000000922L, "pbs_flowrutask").getString("taskstatus"));
        start.execute("close");

        start.execute("user 12");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute(OPEN + "3000000922");
        FormView confirming = start.getCurrent();
        start.execute("op interviewback");
        FormView empty = start.getCurrent();
        // Confirming the reason dialog with no reason closes it, and task 922 is left at 30 rather
        // than returned.
        start.execute("op confirm");
        assertTrue(empty.isClosed());
        assertEquals("30", BusinessDataServiceHelper.loadSingle(3000000922L, "pbs_flowrutask").getString("taskstatus"));
        start.execute("op interviewback");
        start.execute("set reason Redo");
        // With reason Redo, the return succeeds and task 922 moves to 80.
        start.execute("op confirm");
        assertEquals("success: 退回成功", ToBeInterviewObjListTest.last(confirming.getMessages()));
        assertEquals("80", BusinessDataServiceHelper.loadSingle(3000000922L, "pbs_flowrutask").getString("taskstatus"));
    }
}
