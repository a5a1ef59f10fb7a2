/*
 * The group details popup of the member page shows the page's group and opens the group bill
 * for editing; for a group being calibrated the edit button is hidden.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

/**
 * The popup opened for the group still to calibrate offers editing, and the popup opened after
 * moving to the calibrating group does not.
 */
class CalibGroupTipsEditTest {
    @Test
    void showsGroupAndOpensItForEdit() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("open epa_calibgrpmemlist calibgroup=3000006001 calibActivityId=\"3000005001\"");
        FormView members = start.getCurrent();
        // child opens the popup under the current member page, so its group comes from that page.
        start.execute("child epa_calibgrouptips");
        FormView tips = start.getCurrent();
        assertEquals("Group A", tips.getModel().getDataEntity().getString("calibgroup.name"));
        assertTrue(tips.isVisible("edit"));
        start.execute("op edit");
        FormView group = start.getCurrent();
        assertEquals("epa_calibgroup", group.getFormId());
        // The edit action opens the group bill in EDIT status with the group's data and the
        // activity id as a string parameter.
        assertEquals(OperationStatus.EDIT, group.getFormShowParameter().getStatus());
        assertEquals("Group A", group.getModel().getValue("name"));
        assertEquals("3000005001", group.getFormShowParameter().getCustomParam("calibActivityId"));
        // The two closes return to the member page: the first closes the group bill, the second
        // the popup.
        start.execute("close");
        start.execute("close");

        // next moves the member page to the activity's next group, which is calibrating. A popup
        // opened there hides edit.
        start.execute("op next");
        start.execute("child epa_calibgrouptips");
        assertFalse(start.getCurrent().isVisible("edit"));
        members.close();
    }
}
