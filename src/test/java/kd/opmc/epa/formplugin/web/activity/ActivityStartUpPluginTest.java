/*
 * The start-up dialog of an assessment activity, opened as the start opens it: the period message,
 * a panel choosing the option, and OK returning the activity and option for a user with the start
 * permission on epa_activity, or showing the error and staying open for a user without it.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ActivityStartUpPluginTest {
    /**
     * Base command for opening the start-up dialog on activity 3000001001 with a 2024 period. The
     * first open appends confirmupdate=true and the second does not, and the two opens expect
     * different labels and panels: the question in "datemessagenewline" with flexpanelap11
     * visible, or the statement in "datemessage" with flexpanelap1 visible.
     */
    private static final String OPEN = "open epa_activitystartup activity_id=3000001001 periodstartdate=2024-01-01 periodenddate=2024-12-31";

    @Test
    void startsWithPermissionAndRefusesWithout() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        // The "\\A" delimiter makes the Scanner read the whole fixture stream as one token, so the
        // console loads the JSON as a single string.
        try (InputStream in = getClass().getResourceAsStream("/start/activitystartup.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        // Only user 10 gets this grant on epa_activity; user 11 gets none later, and that is why
        // the second OK is refused.
        start.execute("grant epa_activity 1//K7E3YE3D6");
        start.execute(OPEN + " confirmupdate=true");
        FormView view = start.getCurrent();
        assertEquals("启动后“考核周期起止日期”将不支持修改（起止日期：“2024-01-01至2024-12-31”），确定启动？",
                ((Label) view.getControl("datemessagenewline")).getText());
        assertTrue(view.isVisible("flexpanelap11"));
        assertFalse(view.isVisible("flexpanelap1"));
        // Clicking flexpanelap31 chooses option "2", which the dialog then returns under "data".
        start.execute("click flexpanelap31");
        start.execute("click btnok");
        assertTrue(view.isClosed());
        // The dialog returns a map holding the activity id under "activityId" and the chosen
        // option under "data".
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        assertEquals(3000001001L, returned.get("activityId"));
        assertEquals("2", returned.get("data"));

        start.execute("user 11");
        start.execute(OPEN);
        FormView refused = start.getCurrent();
        assertEquals("启动后考核周期的起止日期“2024-01-01 至 2024-12-31”不支持修改。",
                ((Label) refused.getControl("datemessage")).getText());
        assertTrue(refused.isVisible("flexpanelap1"));
        // Clicking flexpanelap3 sets radiogroupfield to "1", as the next assertion checks.
        start.execute("click flexpanelap3");
        assertEquals("1", refused.getModel().getValue("radiogroupfield"));
        start.execute("click btnok");
        // Without the permission, OK neither closes the dialog nor returns data, and the error
        // appears as the newest message.
        assertFalse(refused.isClosed());
        assertNull(refused.getReturnData());
        assertEquals("error: 无“考核活动”的“启动”权限，请联系管理员。",
                refused.getMessages().get(refused.getMessages().size() - 1));
    }
}
