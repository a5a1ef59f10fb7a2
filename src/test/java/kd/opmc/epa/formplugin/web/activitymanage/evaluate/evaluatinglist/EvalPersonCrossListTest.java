/*
 * The cross evaluation task list (one row per indicator of a task): setting a cooperator of the
 * row's task, shown in the cooperator column, the rule that only processed tasks go back (a reason
 * given runs the return again), changing the evaluator keeps the row selected and is refused for
 * a role that is no longer open, named by its status.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class EvalPersonCrossListTest {
    @Test
    void setsCooperatorAndReturnsProcessedOnly() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        start.execute("child epa_evalpersoncrosslist nodeseq=(int)2 activity=3000001001 evalflow=901 nodeId=801");
        ListView list = (ListView) start.getCurrent();
        assertEquals(3, list.getShownRows().size());
        assertEquals("Sales", list.getShownRows().get(0).get("epa_actevalobjind.indctrname"));
        start.execute("select 0");
        start.execute("op setcooperator");
        start.execute("click handlers");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op confirm");
        start.execute("close");
        assertEquals("success: 协助人设置成功。", list.getMessages().get(list.getMessages().size() - 1));
        assertEquals("Helper C", list.getShownRows().get(0).get("cohandler"));

        start.execute("select 0");
        start.execute("op returneval");
        assertEquals("tip: 状态为“已评估”的任务才能退回，请重新选择。", list.getMessages().get(list.getMessages().size() - 1));
        start.execute("select 1");
        start.execute("op returneval");
        assertEquals("epa_returntaskdialog", start.getCurrent().getFormId());
        start.execute("set reason Wrong");
        String shown = start.execute("op confirm");
        assertFalse(shown.contains("failed"), shown);
        assertEquals(list, start.getCurrent());

        start.execute("select 0");
        start.execute("op modifyevalcross");
        start.execute("click evaluaties");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op confirm");
        assertEquals(list, start.getCurrent());
        assertEquals(1, list.getSelectedRows().size());
        assertEquals(1301L, list.getSelectedRows().get(0).getPrimaryKeyValue());

        start.execute("select 2");
        start.execute("op modifyevalcross");
        assertEquals(list, start.getCurrent());
        assertEquals("message: 所选数据不支持调整评估人，请重新选择。 / Sun Qi（P005）：指标“Growth”在当前节点的角色“Superior”的状态为“已完成”，不支持调整评估人。",
                list.getMessages().get(list.getMessages().size() - 1));
    }
}
