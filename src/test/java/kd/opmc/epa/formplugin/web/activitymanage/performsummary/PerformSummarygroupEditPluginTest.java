/*
 * A summary group with its own rule, opened from the group settings: turning the rule on asks for
 * confirmation, the weights edited in the embedded rule must sum to 100, and saving stores the
 * rule, hands the group back to the settings row and recalculates the group's objects by it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class PerformSummarygroupEditPluginTest {
    @Test
    void savesGroupRuleAndRecalculates() {
        ConsoleLauncher start = TobePerformSummaryListTest.load();
        start.execute("open epa_groupconf pkid=1");
        FormView settings = start.getCurrent();
        start.execute("child epa_mpgroup pkid=3000009001 currentRow=(int)0 activity=2024000000001 ismodify=\"true\"");
        FormView rule = start.getCurrent();
        assertEquals("epa_mpruleset_inh", rule.getFormId());
        start.execute("set q1weight 50.0");
        start.execute("set q2weight 40.0");
        start.execute("page epa_mpgroup");
        FormView group = start.getCurrent();
        start.execute("set ismpruleset true");
        start.execute("op save");
        assertEquals("confirm: 当前分组的“汇总规则”已开启，分组中的“评估对象”将按照分组的“汇总规则”汇总计算，确定保存？",
                group.getMessages().get(group.getMessages().size() - 1));
        start.execute("confirm yes");
        assertEquals("error: 权重之和须=100", group.getMessages().get(group.getMessages().size() - 1));

        start.execute("page epa_mpruleset_inh");
        start.execute("set q2weight 50.0");
        start.execute("page epa_mpgroup");
        assertTrue(start.execute("op save").contains("operation save: success"));
        assertEquals(3000009001L, settings.getModel().getEntryRowEntity("indicatorgroupentry", 0).getLong("indicatorgroup_id"));
        assertEquals(true, settings.getModel().getValue("isconfirm"));
        start.execute("open epa_tobeperfsum activity=2024000000001 nodeindex=(int)2 prenode=(int)4");
        assertEquals("85.0", String.valueOf(((ListView) start.getCurrent()).getShownRows().get(0).get("mpsop")));
    }
}
