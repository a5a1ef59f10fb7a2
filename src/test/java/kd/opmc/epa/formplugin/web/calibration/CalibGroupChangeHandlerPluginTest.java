/*
 * Changing handlers of a calibrating group from its member page: the running flow's nodes with
 * their handlers, a changed row marked, and saving only with the change-handler permission, which
 * hands the node's task to the new handler.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Only the group that is already calibrating, 3000006002, is used. Its member page opens the
 * handler-change form rather than the flow setup.
 */
class CalibGroupChangeHandlerPluginTest {
    @Test
    void marksChangedHandlerAndChecksPermission() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 24");
        // calibActivityId is passed quoted, so it arrives as a string parameter, while calibgroup
        // arrives unquoted.
        start.execute("open epa_calibgrpmemlist calibgroup=3000006002 calibActivityId=\"3000005001\"");
        FormView members = start.getCurrent();
        start.execute("op wfsetup");
        FormView view = start.getCurrent();
        assertEquals("epa_changehandler", view.getFormId());
        // The first procentry row mirrors the running flow: its node name, the current handler 10
        // and the running task 3000004002 it belongs to.
        DynamicObject row = view.getModel().getEntryEntity("procentry").get(0);
        assertEquals("Leader calibration", row.getString("nodename"));
        assertEquals(10L, row.getLong("dealuser.id"));
        assertEquals(3000004002L, row.getLong("taskid"));

        // Setting handler 11 on row 0 flags that row with ischange.
        start.execute("set dealuser 11 0");
        assertTrue(row.getBoolean("ischange"));
        // Saving without the change-handler grant keeps the form open and reports the permission
        // error as its first message.
        start.execute("op save");
        assertFalse(view.isClosed());
        assertEquals("error: 无校准组的“变更处理人”权限，请联系管理员。", view.getMessages().get(0));
        // After this grant the same save closes the form and writes the new handler 11 onto task
        // 3000004002.
        start.execute("grant epa_calibgroup 38B7ERJG=OP1");
        start.execute("op save");
        assertTrue(view.isClosed());
        assertEquals(11L, BusinessDataServiceHelper.loadSingle(3000004002L, "pbs_flowrutask").getLong("handler.id"));
        members.close();
    }
}
