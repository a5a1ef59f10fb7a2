/*
 * Changing one object's summary rule from the waiting list: the dialog shows the object's period
 * results and its rule's weights, refuses weights that do not sum to 100%, takes further period
 * results picked from the object's unused ones, and saves the rule, recalculates the summary and
 * closes back to the refreshed list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class MpModifyRulePluginTest {
    @Test
    void savesRuleAndRecalculates() {
        ConsoleLauncher start = TobePerformSummaryListTest.start("epa_tobeperfsum");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0");
        start.execute("op modifyrule");
        FormView rule = start.getCurrent();
        assertEquals("Q1*40.00%+Q2*60.00%", rule.getModel().getValue("mpresult"));
        assertEquals("优秀", rule.getModel().getValue("lopfield", 0));
        start.execute("set percent 50 0");
        start.execute("op sumcalc");
        assertFalse(rule.isClosed());
        assertEquals("tip: 各汇总项的“权重”之和须等于100%。", rule.getMessages().get(rule.getMessages().size() - 1));

        start.execute("op addcalcitem");
        ListView items = (ListView) start.getCurrent();
        assertEquals("I3", items.getShownRows().get(0).get("number"));
        assertEquals("合格", items.getShownRows().get(0).get("lop"));
        start.execute("select 0");
        start.execute("op returndata");
        assertEquals("Q1*40.00%+Q2*60.00%+Q3*0.00%", rule.getModel().getValue("mpresult"));
        start.execute("set percent 30 1");
        start.execute("set percent 30 2");
        start.execute("op sumcalc");
        assertTrue(rule.isClosed());
        assertEquals("81.0", String.valueOf(list.getShownRows().get(0).get("mpsop")));
        assertEquals("success: 修改成功，且汇总结果已重新计算。", list.getMessages().get(list.getMessages().size() - 1));
    }
}
