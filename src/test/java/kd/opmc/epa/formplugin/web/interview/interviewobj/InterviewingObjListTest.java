/*
 * The interview objects in their interview: each shows its current node's handlers by role, a
 * reminder goes to the open task's handler, reset asks first and then sends the object back to be
 * interviewed with its flow as before it started, and ending the interview moves the object out of
 * the list.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each test loads the data afresh and reaches the list as a child of the process page. The first
 * uses activity 3000000702 through the shared start helper, and the second opens activity
 * 3000000703 by hand. The first reads the handler columns, sends a reminder, cancels a reset and
 * then ends the interview, checking the stored status. The second confirms a reset and reads back
 * from the store the object and each level of its flow run: process, node and both tasks.
 */
class InterviewingObjListTest {
    @Test
    void remindsAndEndsInterviews() {
        ConsoleLauncher start = ToBeInterviewObjListTest.start("epa_interviewingobj");
        ListView list = (ListView) start.getCurrent();
        // Both columns are built as text of the role followed by the person; the handler column
        // also carries the user number in brackets.
        assertEquals("Interviewer：Lee（U11）", list.getShownRows().get(0).get("currenthandler"));
        assertEquals("Fill in：Lee", list.getShownRows().get(0).get("ruflowinfo"));
        start.execute("select 0");
        start.execute("op pushobj");
        assertEquals("success: 共选择数据条数：1，可催办的面谈任务总条数：1，全部催办成功。", ToBeInterviewObjListTest.last(list.getMessages()));
        start.execute("select 0");
        // execute returns the confirm prompt text with the count of people selected; cancelling
        // leaves the object in the list, so the next select 0 picks the same row.
        assertTrue(start.execute("op reset").contains("confirm waiting: 已选择人数：1，重置后面谈对象将退回至待面谈，确定重置？"));
        start.execute("confirm cancel");
        start.execute("select 0");
        start.execute("op interend");
        assertEquals("success: 结束成功", ToBeInterviewObjListTest.last(list.getMessages()));
        // The ended object leaves the list, which is then empty, and its stored status reads 30.
        assertTrue(list.getShownRows().isEmpty());
        assertEquals("30", BusinessDataServiceHelper.loadSingle(3000000802L, "epa_interobj").getString("interstatus"));
    }

    @Test
    void resetsObjectToBeInterviewed() {
        ConsoleLauncher start = ToBeInterviewObjListTest.load();
        start.execute("open epa_interviewprocess");
        // For activity 3000000703 the first row is Fay, object 3000000812.
        start.execute("child epa_interviewingobj interact=3000000703");
        ListView list = (ListView) start.getCurrent();
        assertEquals("Fay", list.getShownRows().get(0).get("perffile.name"));
        start.execute("select 0");
        start.execute("op reset");
        // After the confirm, the object, its run process, its node and both tasks all read 10, the
        // state before the flow started.
        start.execute("confirm yes");
        assertTrue(list.getShownRows().isEmpty());
        assertEquals("10", BusinessDataServiceHelper.loadSingle(3000000812L, "epa_interobj").getString("interstatus"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(3000010902L, "pbs_flowruproc").getString("procstatus"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(3000010914L, "pbs_flowrunode").getString("nodestatus"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(3000000943L, "pbs_flowrutask").getString("taskstatus"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(3000000944L, "pbs_flowrutask").getString("taskstatus"));
    }
}
