/*
 * The summary items of an activity, opened from the waiting list: the planning results tab opens
 * its list in place, the imported results tab lists only items imported from outside, and coming
 * back to a tab refreshes its list instead of opening another.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class JoinedMpResultManagePluginTest {
    @Test
    void opensOneListPerTab() {
        ConsoleLauncher start = TobePerformSummaryListTest.start("epa_tobeperfsum");
        start.execute("op viewcalcitem");
        ListView planning = (ListView) start.getCurrent();
        FormView joined = (FormView) planning.getParentView();
        assertEquals("epa_joinedmpresultmanage", joined.getFormId());
        assertEquals(3, planning.getShownRows().size());
        start.execute("page epa_joinedmpresultmanage");
        start.execute("click tabap importresulttb");
        ListView imported = (ListView) start.getCurrent();
        assertEquals("epa_mpimpresult", imported.getBillFormId());
        assertEquals(1, imported.getShownRows().size());
        assertEquals("I3", imported.getShownRows().get(0).get("number"));
        start.execute("page epa_joinedmpresultmanage");
        start.execute("click tabap planingresult");
        assertEquals(2, joined.getOpened().size());
    }
}
