/*
 * The list of objects whose performance summary ended: resetting puts an object back in summary
 * (it leaves this list), and a row without a summary rule has no result to show.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class PerfSummaryCompletedListTest {
    @Test
    void resetsSummaryResult() {
        ConsoleLauncher start = TobePerformSummaryListTest.start("epa_perfsumcompleted");
        ListView list = (ListView) start.getCurrent();
        assertEquals("92.0", String.valueOf(list.getShownRows().get(0).get("mpsop")));
        start.execute("link perffile_name 0");
        assertEquals("error: 无结果汇总记录。", list.getMessages().get(list.getMessages().size() - 1));
        start.execute("select 0");
        start.execute("op donothing_resetsumresult");
        assertEquals("success: 重置成功", list.getMessages().get(list.getMessages().size() - 1));
        assertTrue(list.getShownRows().isEmpty());
        start.execute("close");
        start.execute("click righttabap toperformsum");
        start.execute("page bos_list");
        assertEquals(3, ((ListView) start.getCurrent()).getShownRows().size());
    }
}
