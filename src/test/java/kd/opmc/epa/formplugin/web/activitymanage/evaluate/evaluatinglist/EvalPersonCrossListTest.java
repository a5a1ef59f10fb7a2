/*
 * The cross evaluation task list (one row per indicator of a task): setting a cooperator of the
 * row's task, shown in the cooperator column, and removing it; the rule that only processed tasks
 * go back, and a processed task returned with a reason waits for its evaluator again, its object
 * evaluating again; changing the evaluator of a row's task keeps the row selected, and is refused
 * for a role that is no longer open, named by its status; deleting the cross evaluators of rows, whose
 * tasks are then no longer valid and whose rows leave the list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class EvalPersonCrossListTest {
    @Test
    void setsCooperatorAndReturnsProcessedOnly() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        start.execute("child epa_evalpersoncrosslist nodeseq=(int)2 activity=3000001001 evalflow=3000000901 nodeId=3000000801");
        ListView list = (ListView) start.getCurrent();
        assertEquals(3, list.getShownRows().size());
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
        start.execute("set reason redo");
        start.execute("op confirm");
        assertEquals("20", query("pbs_flowrutask", "taskstatus", 3000000302L).getString("taskstatus"));
        assertEquals("20", query("epa_actevalobj", "nodestatus", 3000000102L).getString("nodestatus"));

        // the returned object was modified last, so its row comes first now
        assertEquals("Sales", list.getShownRows().get(1).get("epa_actevalobjind.indctrname"));
        start.execute("select 1");
        start.execute("op delcooperator");
        start.execute("confirm yes");
        assertEquals("", list.getShownRows().get(1).get("cohandler"));
        start.execute("select 1");
        start.execute("op modifyevalcross");
        start.execute("click evaluaties");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op confirm");
        assertEquals("Helper C", list.getShownRows().get(1).get("epa_evalflowrutask.handler.name"));
        assertEquals(23L, query("pbs_flowrutask", "handler", 3000000301L).getLong("handler"));
        assertEquals(list, start.getCurrent());
        assertEquals(1, list.getSelectedRows().size());

        start.execute("select 2");
        start.execute("op modifyevalcross");
        assertEquals(list, start.getCurrent());
        assertEquals("message: 所选数据不支持调整评估人，请重新选择。 / Sun Qi（P005）：指标“Growth”在当前节点的角色“Superior”的状态为“已完成”，不支持调整评估人。",
                list.getMessages().get(list.getMessages().size() - 1));
    }

    @Test
    void deletesCrossEvaluatorsOfSelectedRows() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        start.execute("child epa_evalpersoncrosslist nodeseq=(int)2 activity=3000001001 evalflow=3000000901 nodeId=3000000801");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0 1");
        start.execute("op delevalcross");
        assertEquals(1, list.getShownRows().size());
        assertEquals("Growth", list.getShownRows().get(0).get("epa_actevalobjind.indctrname"));
        assertEquals("60", query("pbs_flowrutask", "taskstatus", 3000000301L).getString("taskstatus"));
        assertEquals("60", query("pbs_flowrutask", "taskstatus", 3000000302L).getString("taskstatus"));
        // the co-task of the task that is gone goes with it
        assertEquals("60", query("pbs_flowrutask", "taskstatus", 3000000305L).getString("taskstatus"));
        assertEquals("50", query("pbs_flowrutask", "taskstatus", 3000000303L).getString("taskstatus"));
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(3000001301L, "epa_actevalobjind");
        assertTrue(relation.getDynamicObjectCollection("evaluaties").isEmpty());
        assertNull(relation.getDynamicObject("rutask"));
        assertTrue(QueryServiceHelper.query("pbs_flowrutaskindentry", "id",
                new QFilter[]{new QFilter("rutask", "in", new Long[]{3000000301L, 3000000302L})}).isEmpty());
    }

    private static DynamicObject query(String entity, String fields, long id) {
        return QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("id", "=", id)}).get(0);
    }
}
