/*
 * Setting the calibration flow of a group still to calibrate, from its member page: the flow's
 * nodes in order, saved back as edited by a user with the member list's modify permission.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Group 3000006001 is still to calibrate, so wfsetup on its member page opens the flow setup form
 * instead of the handler-change form.
 */
class CalibGroupProcPluginTest {
    @Test
    void savesEditedNodes() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 23");
        start.execute("open epa_calibgrpmemlist calibgroup=3000006001 calibActivityId=\"3000005001\"");
        FormView members = start.getCurrent();
        start.execute("op wfsetup");
        FormView view = start.getCurrent();
        // The group id reaches the setup form as a string custom parameter.
        assertEquals("3000006001", view.getFormShowParameter().getCustomParam("calibGroupId"));
        List<DynamicObject> rows = view.getModel().getEntryEntity("procentry");
        // The rows follow the flow's node order. The first is named Leader, and the second has
        // calibtype 20 and handler 11.
        assertEquals("Leader", rows.get(0).getString("customname"));
        assertEquals("20", rows.get(1).getString("calibtype"));
        assertEquals(11L, rows.get(1).getLong("dealuser.id"));

        // Only row 0's name is changed. Row 1 is left as loaded, which shows untouched rows are
        // saved back unchanged.
        start.execute("set customname Check 0");
        start.execute("op confirm");
        assertFalse(view.isClosed());
        // Confirming without the member list's modify grant keeps the form open and shows a
        // permission error.
        assertEquals("error: 无校准组成员的“修改”权限，请联系管理员。", view.getMessages().get(0));
        start.execute("grant epa_calibgrpmemlist 4715a0df000000ac");
        start.execute("op confirm");
        assertTrue(view.isClosed());
        // The success message lands on the member page, not on the closed setup form, and is
        // matched with contains.
        assertTrue(members.getMessages().contains("success: 保存成功。"));
        List<DynamicObject> nodes = BusinessDataServiceHelper.loadSingle(3000003001L, "pbs_flowdefproc").getDynamicObjectCollection("nodeentry");
        // Flow 3000003001's first node takes the new name Check. The second keeps dealusers 11.
        assertEquals("Check", nodes.get(0).getString("nodename"));
        assertEquals("11", nodes.get(1).getString("dealusers"));
        members.close();
    }
}
