/*
 * The to-be-evaluated list the process page opens on its evaluation card: "start" runs the
 * start job on the selected objects; the one with a flow starts evaluating, the other is reported
 * in the result dialog, and closing it leaves the objects not started in the list. Setting
 * evaluators with nothing waiting shows a tip.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TobeEvaluatedListTest {
    @Test
    void startsEvaluationOfSelectedObjects() {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = getClass().getResourceAsStream("/data/evaluated/tobeevaluated.json");
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 72");
        start.execute("grant epa_activity 37LTQSOQE94P");
        assertTrue(start.execute("open epa_processmanage pkid=3000001001").contains("opened: epa_tobeevaltemplate"));
        ListView list = (ListView) start.getCurrent();
        assertEquals(3, list.getShownRows().size());
        assertTrue(start.execute("op setevaluator").contains("tip: 暂无数据"));

        start.execute("select 0 1");
        assertTrue(start.execute("op startevaluated").contains("opened: epa_starteval_detail"));
        DynamicObject started = BusinessDataServiceHelper.loadSingle(3000000601L, "epa_actevalobj");
        assertEquals(4L, started.getLong("assessnode.id"));
        assertEquals("20", started.getString("nodestatus"));
        assertEquals(1L, BusinessDataServiceHelper.loadSingle(3000000602L, "epa_actevalobj").getLong("assessnode.id"));
        start.execute("close");
        assertEquals(2, list.getShownRows().size());
        assertEquals("Bob", list.getShownRows().get(0).get("perffile.name"));
    }
}
