/*
 * Picking a summary group from the waiting list: the picker explains what a group change does,
 * and its "set groups" button hands back to the list, which opens the group settings instead.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class SetPerfSumGroupPluginTest {
    @Test
    void turnsToGroupSettings() {
        ConsoleLauncher start = TobePerformSummaryListTest.start("epa_tobeperfsum");
        start.execute("select 0");
        start.execute("op groupsettingps");
        ListView picker = (ListView) start.getCurrent();
        assertEquals("epa_listff7grouptis", picker.getFormId());
        assertEquals(2, picker.getShownRows().size());
        assertTrue(String.valueOf(picker.getModel().getValue("grouptips")).startsWith("评估对象将按指定后分组的汇总计算规则自动重新计算"));
        start.execute("op transfersumgroup");
        assertTrue(picker.isClosed());
        FormView groups = start.getCurrent();
        assertEquals("epa_groupconf", groups.getFormId());
    }
}
