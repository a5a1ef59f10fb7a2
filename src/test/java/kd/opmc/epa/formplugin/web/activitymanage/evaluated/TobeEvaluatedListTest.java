/*
 * The to-be-evaluated list the process page opens on its evaluation card, counted on the page's
 * tab: "start" runs the start job on the selected objects; the one with a flow starts evaluating,
 * the other is reported in the result dialog, and its OK leaves the objects not started in the
 * list. Setting evaluators opens its page while objects wait to be evaluated.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.TabPage;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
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
        TabPage tab = ((FormView) list.getParentView()).getControl("tobeevaluatedap");
        assertEquals("待评估（3）", tab.getText().getLocaleValue());
        assertTrue(start.execute("op setevaluator").contains("opened: epa_setevaluator_base"));
        start.execute("close");

        start.execute("select 0 1");
        assertTrue(start.execute("op startevaluated").contains("opened: epa_starteval_detail"));
        DynamicObject started = BusinessDataServiceHelper.loadSingle(3000000601L, "epa_actevalobj");
        assertEquals(4L, started.getLong("assessnode.id"));
        assertEquals("20", started.getString("nodestatus"));
        assertEquals(1L, BusinessDataServiceHelper.loadSingle(3000000602L, "epa_actevalobj").getLong("assessnode.id"));
        assertEquals("启动评估结果", start.getCurrent().getTitle());
        start.execute("op btnok");
        assertEquals(2, list.getShownRows().size());
        assertEquals("Bob", list.getShownRows().get(0).get("perffile.name"));
        assertEquals("待启动（2）", tab.getText().getLocaleValue());
    }
}
