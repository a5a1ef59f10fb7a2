/*
 * The to-be-confirmed list the process page opens: the evaluated objects with their level names,
 * counted on the page's tab; "start confirmation" moves the selected ones to confirming, and refuses
 * an object whose user is disabled.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.TabPage;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Drives the to-be-confirmed list from a launcher opened by ConfirmStart. It checks the rows and
 * the parent tab's count before and after rows 1 and 2 are started, then reloads the stored object
 * to see its status and node change. A second start, on the list after it has shrunk, checks that
 * a refused object keeps status "30".
 */
class ToBeConfirmedListTest {
    @Test
    void startsConfirmationOfSelectedObjects() {
        ConsoleLauncher start = ConfirmStart.open();
        ListView list = (ListView) start.getCurrent();
        assertEquals(3, list.getShownRows().size());
        // The count label sits on the parent form's tab, not on the list. The same tab is read
        // again after the operation, so it must show the refreshed text.
        TabPage tab = ((FormView) list.getParentView()).getControl("tobeconfirmedap");
        assertEquals("待确认（3）", tab.getText().getLocaleValue());
        assertEquals("A", list.getShownRows().get(2).get("flop"));
        start.execute("select 1 2");
        assertTrue(start.execute("op confirm_startup").contains("success: 启动确认成功。"));
        // Three rows less the two started leaves one, and the tab text follows, from "（3）" to
        // "（1）".
        assertEquals(1, list.getShownRows().size());
        assertEquals("待确认（1）", tab.getText().getLocaleValue());
        DynamicObject started = BusinessDataServiceHelper.loadSingle(3000000701L, "epa_actevalobj");
        assertEquals("20", started.getString("nodestatus"));
        assertEquals(8L, started.getLong("assessnode.id"));
        assertEquals(0, started.getBigDecimal("cfsop").compareTo(new BigDecimal(88)));

        // Index 0 now means the only row left, and its stored status is read afterwards from
        // 3000000703.
        start.execute("select 0");
        assertTrue(start.execute("op confirm_startup").contains("error: 员工的系统账号已禁用。"));
        assertEquals("30", BusinessDataServiceHelper.loadSingle(3000000703L, "epa_actevalobj").getString("nodestatus"));
    }
}
