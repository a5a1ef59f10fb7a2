/*
 * The process page of a calibration activity: its header, the group list in the default tab, the
 * base information link, and the lock that keeps a second user out while it is open.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Drives the calibration process page through a console launcher. User 10 opens activity
 * 3000005001 on the group tab, checks the header labels and the embedded group list, then follows
 * the base information link. User 11 then tries to open the same activity from the activity list
 * and is refused with the first user's name. The process view is closed only at the end, so the
 * refusal is checked while it is still open.
 */
class CalibProcessExecuteEditPluginTest {
    @Test
    void showsActivityAndLocksIt() {
        ConsoleLauncher start = new ConsoleLauncher();
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one string.
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("open epa_calibactivityprocess calibactivityid=3000005001 defaultTab=calibgroup");
        // With defaultTab=calibgroup the current view is the group list embedded in the tab, not
        // the process form; its parent is the process page.
        ListView groups = (ListView) start.getCurrent();
        FormView process = (FormView) groups.getParentView();
        assertEquals("2024 calibration", ((Label) process.getControl("activitynamelab")).getText());
        assertEquals("已启动", ((Label) process.getControl("datastatus")).getText());
        assertEquals("epa_calibgrouplist", groups.getBillFormId());
        assertEquals(2, groups.getShownRows().size());
        // Closing the list makes the process page current again, so the following click goes to
        // its viewbaseinfo link.
        start.execute("close");
        start.execute("click viewbaseinfo");
        FormView activity = start.getCurrent();
        assertEquals("epa_calibactivity", activity.getFormId());
        assertEquals("2024 calibration", activity.getModel().getValue("name"));
        assertFalse(activity.isVisible("nextstep"));

        start.execute("user 11");
        start.execute("open epa_calibactivitylist");
        FormView list = start.getCurrent();
        // child opens the process page as a child of the list; the refusal lands as the list's
        // last message, and the list stays current because nothing opened.
        start.execute("child epa_calibactivityprocess calibactivityid=3000005001 defaultTab=calibgroup");
        List<String> messages = list.getMessages();
        assertEquals("error: Zhang San正在PC端编辑该记录，请稍后再试或联系系统管理员。", messages.get(messages.size() - 1));
        assertSame(list, start.getCurrent());
        // Closed only here, so the first user's hold lasts through the second user's attempt.
        process.close();
    }
}
