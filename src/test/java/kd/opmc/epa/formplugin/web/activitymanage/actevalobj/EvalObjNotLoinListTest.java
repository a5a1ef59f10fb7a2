/*
 * The objects planned for the period but not joined, picked from the joined list: the scheme's
 * objects whose file is not in the activity; "join" with nothing selected asks for a selection,
 * and with rows selected adds those that may join through the background task and reports the
 * others.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class EvalObjNotLoinListTest {
    @Test
    void joinsSelectedObjectsAndReportsFailures() {
        ConsoleLauncher start = EvalObjectJoinedListTest.start("3000001001", "epa_actevalobjjoined");
        ListView joined = (ListView) start.getCurrent();
        assertTrue(start.execute("op addevaljoinobj").contains("opened: bos_listf7"));
        ListView list = (ListView) start.getCurrent();
        assertEquals(3, list.getShownRows().size());
        assertEquals("Cid", list.getShownRows().get(0).get("person.name"));
        assertTrue(start.execute("op joinactivity").contains("tip: 请选择要执行的数据。"));

        start.execute("click billlistap 0");
        assertEquals("Cid", list.getSelectedRows().get(0).getName());
        start.execute("select 0 2");
        assertTrue(start.execute("op joinactivity")
                .contains("message: 数据总条数：2，添加成功：1，失败：1。 / Eve（P55）：绩效档案已“停止考核”。"));
        assertEquals("Dan", list.getShownRows().get(0).get("person.name"));
        assertEquals(2, list.getShownRows().size());
        joined.refresh();
        assertEquals("Cid", joined.getShownRows().get(1).get("perffile.name"));
    }
}
