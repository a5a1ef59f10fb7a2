/*
 * The cross evaluation object list: urging the open tasks of the selected objects, and its
 * operations refused with a close prompt when the process page it was opened from is gone; yes
 * closes the page that holds it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class EvalObjCrossListTest {
    private static final String OPEN = "child epa_evalobjcrosslist activity=3000001001 evalflow=3000000901 nodeId=3000000801";

    @Test
    void urgesSelectedObjects() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        start.execute(OPEN);
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0 1");
        start.execute("op evalobjpush");
        assertEquals("success: 共选择数据条数：2，可催办评估任务：2，全部催办成功。", list.getMessages().get(list.getMessages().size() - 1));
    }

    @Test
    void refusedWhenProcessPageIsGone() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        start.execute("close");
        FormView holder = start.getCurrent();
        start.execute(OPEN);
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0");
        start.execute("op evalobjpush");
        assertEquals(1, list.getConfirms().size());
        start.execute("confirm yes");
        assertTrue(holder.isClosed());
    }
}
