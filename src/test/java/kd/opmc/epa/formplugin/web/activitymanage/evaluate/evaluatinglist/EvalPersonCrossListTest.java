/*
 * The cross evaluation task list (one row per indicator of a task): setting a cooperator of the
 * row's task, shown in the cooperator column, and the rule that only processed tasks go back.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class EvalPersonCrossListTest {
    @Test
    void setsCooperatorAndReturnsProcessedOnly() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        start.execute("child epa_evalpersoncrosslist nodeseq=(int)2 activity=3000001001 evalflow=3000000901 nodeId=3000000801");
        ListView list = (ListView) start.getCurrent();
        assertEquals(2, list.getShownRows().size());
        assertEquals("Sales", list.getShownRows().get(0).get("epa_actevalobjind.indctrname"));
        start.execute("select 0");
        start.execute("op setcooperator");
        start.execute("click handlers");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op confirm");
        assertEquals(list, start.getCurrent());
        assertEquals("success: 协助人设置成功。", list.getMessages().get(list.getMessages().size() - 1));
        assertEquals("Helper C", list.getShownRows().get(0).get("cohandler"));

        start.execute("select 0");
        start.execute("op returneval");
        assertEquals("tip: 状态为“已评估”的任务才能退回，请重新选择。", list.getMessages().get(list.getMessages().size() - 1));
        start.execute("select 1");
        start.execute("op returneval");
        assertEquals("epa_returntaskdialog", start.getCurrent().getFormId());
    }
}
