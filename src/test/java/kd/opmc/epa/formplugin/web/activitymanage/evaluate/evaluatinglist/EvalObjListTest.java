/*
 * The list of objects being evaluated at a flow node: the roles their open tasks are at, and
 * urging the handlers of the selected object's open tasks (a message to each).
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class EvalObjListTest {
    @Test
    void urgesOpenTasksOfSelectedObject() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        start.execute("child epa_evalobjlist activity=3000001001 evalflow=3000000901 nodeId=3000000801");
        ListView list = (ListView) start.getCurrent();
        assertEquals(2, list.getShownRows().size());
        assertEquals("Wang Wu", list.getShownRows().get(0).get("person.name"));
        assertEquals("Superior", list.getShownRows().get(0).get("rolestatus"));
        start.execute("select 0");
        start.execute("op evalobjpush");
        assertEquals("success: 共选择数据条数：1，可催办评估任务：1，全部催办成功。", list.getMessages().get(list.getMessages().size() - 1));
        assertEquals(21L, QueryServiceHelper.query("pbs_msgsendrecord", "receiver",
                new QFilter[]{new QFilter("tag", "=", "urge")}).get(0).getLong("receiver"));
    }
}
