/*
 * The list of evaluation tasks waiting to be sent: after the confirm, the selected task is sent
 * (its handler may evaluate) and leaves the list; without permission the send is refused.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Both tests open the same waiting-task list and differ only in the permission of the start.
 */
class SendEvalTaskListPluginTest {
    /**
     * Opens the list for node index 1, checks Sun Qi is the first row, selects it and runs the
     * send, leaving any confirm unanswered so each test decides what follows.
     */
    private static ListView open(ConsoleLauncher start) {
        // flowDefId goes into the page cache as well as into the parameters of the list.
        start.execute("cache flowDefId 3000000901");
        start.execute("child epa_sendevaltasklist activity=3000001001 flowDefId=3000000901 nodeindex=(int)1");
        ListView list = (ListView) start.getCurrent();
        assertEquals("Sun Qi", list.getShownRows().get(0).get("epa_actevalobj.person.name"));
        start.execute("select 0");
        start.execute("op donothing_sendtask");
        return list;
    }

    @Test
    void sendsWaitingTask() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        ListView list = open(start);
        // Answering yes carries out the send: task 3000000303 gets status 20, the status the other
        // lists show for a task waiting for its evaluator, and the list then shows no rows.
        start.execute("confirm yes");
        assertEquals("success: 发送成功", list.getMessages().get(list.getMessages().size() - 1));
        assertTrue(list.getShownRows().isEmpty());
        assertEquals("20", BusinessDataServiceHelper.loadSingle(3000000303L, "pbs_flowrutask").getString("taskstatus"));
    }

    @Test
    void refusedWithoutPermission() throws IOException {
        // User 11 has no grant, so the send shows the permission error at once and asks no
        // confirm.
        ListView list = open(EvaluatingStart.start(false));
        assertTrue(list.getConfirms().isEmpty());
        assertEquals("error: 无“考核活动”的“执行过程管理”权限，请联系管理员。", list.getMessages().get(list.getMessages().size() - 1));
    }
}
