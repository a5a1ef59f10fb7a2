/*
 * The list of main evaluation tasks of a flow node: its rows, setting a cooperator through the
 * cooperator dialog (stored as a co-task and shown in the cooperator column), and the task status
 * rule that refuses a processed task.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class EvalPersonListTest {
    @Test
    void setsCooperatorOfOpenTaskOnly() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        start.execute(EvaluatingStart.PERSON_LIST);
        ListView list = (ListView) start.getCurrent();
        assertEquals(3, list.getShownRows().size());
        assertEquals("Wang Wu", list.getShownRows().get(0).get("epa_actevalobj.person.name"));

        start.execute("select 1");
        start.execute("op setcooperator");
        assertTrue(start.getCurrent() == list);
        assertEquals("tip: 评估状态为“待评估、评估中”的数据才可以设置协办人，请重新选择。",
                list.getMessages().get(list.getMessages().size() - 1));

        start.execute("select 0");
        start.execute("op setcooperator");
        start.execute("click handlers");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op confirm");
        assertTrue(start.getCurrent() == list);
        assertEquals("success: 设置协办人成功", list.getMessages().get(list.getMessages().size() - 1));
        assertEquals("Helper C", list.getShownRows().get(0).get("cohandler"));
        assertEquals(23L, QueryServiceHelper.query("pbs_flowrutask", "handler",
                new QFilter[]{new QFilter("hosttask", "=", 3000000301L)}).get(0).getLong("handler"));
    }
}
