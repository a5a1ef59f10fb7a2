/*
 * The items taking part in the summary, with level names for their level codes: items already
 * used by a summary cannot be deleted, others can.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class MpPlaningResultListTest {
    @Test
    void deletesOnlyUnusedItems() {
        ConsoleLauncher start = TobePerformSummaryListTest.start("epa_tobeperfsum");
        start.execute("op viewcalcitem");
        ListView list = (ListView) start.getCurrent();
        assertEquals("合格", list.getShownRows().get(0).get("lop"));
        assertEquals("优秀", list.getShownRows().get(1).get("lop"));
        start.execute("select 0 1");
        start.execute("op delete");
        assertEquals("error: 不支持对已被“引用”的数据执行删除操作，请重新选择。", list.getMessages().get(list.getMessages().size() - 1));
        assertEquals(3, list.getShownRows().size());
        start.execute("select 0");
        start.execute("op delete");
        assertEquals(2, list.getShownRows().size());
        assertEquals("I1", list.getShownRows().get(0).get("number"));
    }
}
