/*
 * The list of main evaluation tasks of a flow node: its rows, setting a cooperator through the
 * cooperator dialog (stored as a co-task and shown in the cooperator column; the cooperator it
 * replaces expires) and removing it again, the task status rule that refuses a processed task;
 * adding evaluators through the add dialog, each with a task of the selected running role (none in
 * a finished one); changing a task's evaluator through the change dialog, and returning an open
 * task with a reason, which sends its node back to the node before.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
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
        DynamicObjectCollection coTasks = QueryServiceHelper.query("pbs_flowrutask", "handler",
                new QFilter[]{new QFilter("hosttask", "=", 3000000301L), new QFilter("taskstatus", "!=", "60")});
        assertEquals(1, coTasks.size());
        assertEquals(23L, coTasks.get(0).getLong("handler"));

        start.execute("select 0");
        start.execute("op delcooperator");
        start.execute("confirm yes");
        assertEquals("", list.getShownRows().get(0).get("cohandler"));
        assertTrue(QueryServiceHelper.query("pbs_flowrutask", "taskstatus",
                new QFilter[]{new QFilter("hosttask", "=", 3000000301L), new QFilter("taskstatus", "!=", "60")}).isEmpty());
    }

    @Test
    void addsEvaluatorsToOpenRolesOnly() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        start.execute(EvaluatingStart.PERSON_LIST);
        ListView list = (ListView) start.getCurrent();
        // Wang Wu's role is running, Sun Qi's is finished
        start.execute("select 0 2");
        assertTrue(start.execute("op addevalperson").contains("opened: epa_addevaldialog {roleIds=[3000000251]}"));
        FormView add = start.getCurrent();
        start.execute("set evaluator [22,23]");
        start.execute("op btnok");
        assertTrue(add.isClosed());
        DynamicObjectCollection tasks = QueryServiceHelper.query("pbs_flowrutask", "handler,taskstatus,flowrurole",
                new QFilter[]{new QFilter("handler", "in", new Long[]{22L, 23L}), new QFilter("iscotask", "=", false)});
        assertEquals(3, tasks.size());
        assertEquals(2, tasks.stream().filter(task -> task.getLong("flowrurole") == 3000000251L
                && "20".equals(task.getString("taskstatus"))).count());
        assertEquals(5, list.getShownRows().size());
        assertEquals("Helper C", list.getShownRows().get(2).get("handler.name"));
        assertEquals("Wang Wu", list.getShownRows().get(2).get("epa_actevalobj.person.name"));
    }

    @Test
    void changesEvaluatorAndReturnsTask() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        start.execute(EvaluatingStart.PERSON_LIST);
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0");
        start.execute("op modifyevalperson");
        start.execute("click evaluaties");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op confirm");
        assertEquals("Helper C", list.getShownRows().get(0).get("handler.name"));
        assertEquals(23L, task(3000000301L).getLong("handler"));

        start.execute("select 0");
        start.execute("op returneval");
        start.execute("set reason late");
        start.execute("op confirm");
        assertEquals("80", list.getShownRows().get(0).get("taskstatus"));
        assertEquals("late", task(3000000301L).getString("rollbackreason"));
        // the node before (index 1) is evaluated again
        assertEquals("20", task(3000000304L).getString("taskstatus"));
    }

    private static DynamicObject task(long id) {
        return QueryServiceHelper.query("pbs_flowrutask", "handler,taskstatus,rollbackreason",
                new QFilter[]{new QFilter("id", "=", id)}).get(0);
    }
}
