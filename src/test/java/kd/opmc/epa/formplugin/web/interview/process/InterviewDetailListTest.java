/*
 * The interview tasks at one node of an activity's interview flow, on the interview process page:
 * a waiting task may not be returned, a reminder is confirmed first, adjusting the handler opens
 * the handler dialog and runs again with its answer, and closing closes the process page too.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.opmc.epa.formplugin.web.interview.interviewobj.ToBeInterviewObjListTest;

class InterviewDetailListTest {
    /** The task list of node 1 of flow 3000000601 of activity 3000000702, on its interview process page. */
    static ConsoleLauncher start() {
        ConsoleLauncher start = ToBeInterviewObjListTest.load();
        start.execute("open epa_interviewprocess");
        start.execute("child epa_interprocess interact=3000000702");
        start.execute("child epa_interviewdetaillist nodeseq=(int)1 interact=3000000702 interflow=3000000601");
        return start;
    }

    @Test
    void handlesTasksOfTheNode() {
        ConsoleLauncher start = start();
        ListView list = (ListView) start.getCurrent();
        FormView process = (FormView) list.getParentView();
        assertEquals(1, list.getShownRows().size());
        assertEquals("Bob", list.getShownRows().get(0).get("epa_interobj.perffile.name"));
        start.execute("select 0");
        start.execute("op returnformulate");
        assertEquals("error: Bob（PF32）：处理人“Lee”的任务状态为“待处理”，不支持退回。", last(list.getMessages()));
        start.execute("select 0");
        assertTrue(start.execute("op urging").contains("confirm waiting: 将发送催办消息给面谈任务未处理完成的处理人，确定催办？"));
        start.execute("confirm yes");

        start.execute("select 0");
        start.execute("op adjusthandler");
        FormView dialog = start.getCurrent();
        assertEquals("epa_setupinterviewer", dialog.getFormId());
        start.execute("close");
        assertEquals(list, start.getCurrent());
        start.execute("op closeinterview");
        assertTrue(list.isClosed());
        assertTrue(process.isClosed());
    }

    static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }
}
