/*
 * Overwriting summary results from the waiting list: scores are rounded as the activity keeps them
 * and bring their mapped level, confirming needs the process permission and a level on every row,
 * and the saved results show in the list when the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class MpResultModifyPluginTest {
    @Test
    void savesModifiedResults() {
        ConsoleLauncher start = TobePerformSummaryListTest.start("epa_tobeperfsum");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0 1");
        start.execute("op modifympresult");
        FormView modify = start.getCurrent();
        assertEquals("epa_modifympeval", modify.getFormId());
        assertEquals(null, modify.getModel().getValue("scorefield", 0));
        start.execute("set scorefield 95.456 0");
        assertEquals("95.5", String.valueOf(modify.getModel().getValue("scorefield", 0)));
        assertEquals("3000005011", modify.getModel().getValue("levelfield", 0));
        start.execute("user 11");
        start.execute("op comfirm");
        assertEquals("error: 无“考核活动”的“执行过程管理”权限，请联系管理员。", modify.getMessages().get(modify.getMessages().size() - 1));

        start.execute("user 10");
        start.execute("set levelfield null 1");
        start.execute("op comfirm");
        assertEquals("error: 请填写“李二”（PF002） 的汇总等级。", modify.getMessages().get(modify.getMessages().size() - 1));
        start.execute("set scorefield 80.0 1");
        start.execute("set reason 复核 0");
        assertTrue(start.execute("op comfirm").contains("operation comfirm: success"));
        assertTrue(modify.isClosed());
        assertEquals(list, start.getCurrent());
        assertEquals("95.5", String.valueOf(list.getShownRows().get(0).get("mpsop")));
        assertEquals("优秀", list.getShownRows().get(0).get("mplop"));
        assertEquals("合格", list.getShownRows().get(1).get("mplop"));
    }
}
