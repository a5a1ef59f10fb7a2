/*
 * The member page of a calibration group: header, members and toolbar by the group's status,
 * paging through the activity's groups, the flow of a group that calibrates, notes saved as
 * typed, the records of a member, and the lock that keeps a second user out while the page is
 * open.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CalibGrpMemListTest {
    /**
     * The second user's open further down repeats these parameters through child instead of this
     * constant.
     */
    private static final String OPEN = "open epa_calibgrpmemlist calibgroup=3000006001 calibActivityId=\"3000005001\"";

    @Test
    void showsMembersPagesGroupsAndLocks() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute(OPEN);
        FormView view = start.getCurrent();
        // The header labels show the activity name, status 待校准 and position 1 of 2 groups.
        // startcalib is shown and push hidden for a group still to calibrate.
        assertEquals("2024 calibration", ((Label) view.getControl("calibact")).getText());
        assertEquals("待校准", ((Label) view.getControl("datastatus")).getText());
        assertEquals("1", ((Label) view.getControl("currindex")).getText());
        assertEquals("2", ((Label) view.getControl("total")).getText());
        assertTrue(view.isVisible("startcalib"));
        assertFalse(view.isVisible("push"));
        assertEquals(3000008001L, view.getModel().getEntryEntity("entryentity").get(0).getLong("actevalobj.id"));

        // next moves to group 2 of 2, which is calibrating: push becomes visible and the member
        // row changes to object 3000008002.
        start.execute("op next");
        assertEquals("校准中", ((Label) view.getControl("datastatus")).getText());
        assertTrue(view.isVisible("push"));
        assertEquals(3000008002L, view.getModel().getEntryEntity("entryentity").get(0).getLong("actevalobj.id"));
        // wfview opens the running flow 3000003501, listing its nodes from Leader calibration
        // onwards.
        start.execute("op wfview");
        FormView flow = start.getCurrent();
        assertEquals(3000003501L, flow.getModel().getDataEntity().getLong("flowruproc.id"));
        assertEquals("Leader calibration", flow.getModel().getEntryEntity("entryentity").get(0).getString("name"));
        start.execute("close");
        // prev returns the page to group 3000006001, whose member row the note is written to.
        start.execute("op prev");
        assertEquals(3000006001L, view.getModel().getDataEntity().getLong("calibgroup.id"));

        // Setting the note on row 0 is stored straight into link 3000009001 without a save
        // operation.
        start.execute("set description checked 0");
        assertEquals("checked", BusinessDataServiceHelper.loadSingle(3000009001L, "epa_calibgroupobj").getString("description"));
        // Clicking row 0 selects the member, and crview then opens that member's records.
        start.execute("click entryentity 0");
        start.execute("op crview");
        assertEquals("Zhao Yi的校准记录", start.getCurrent().getTitle());
        start.execute("close");

        // User 10's member page is still open when the user switches to 11. That page holds the
        // lock, so user 11 opening the same group gets the lock error naming the holder.
        start.execute("user 11");
        start.execute("open epa_calibactivitylist");
        FormView list = start.getCurrent();
        start.execute("child epa_calibgrpmemlist calibgroup=3000006001 calibActivityId=\"3000005001\"");
        List<String> messages = list.getMessages();
        assertEquals("error: Zhang San正在PC端编辑该记录，请稍后再试或联系系统管理员。", messages.get(messages.size() - 1));
        // Closing the first user's view last keeps the lock in place for the whole check above.
        view.close();
    }
}
