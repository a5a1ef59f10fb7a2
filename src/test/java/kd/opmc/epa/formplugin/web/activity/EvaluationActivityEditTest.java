/*
 * The new assessment activity page, opened from the list's add dialog: it fills the period, name,
 * dates and time axis from the chosen plan and year, refuses to save without the add permission,
 * and with it saves the activity and starts it through the start-up dialog; refreshed, the saved
 * activity shows its time axis once; the prompt after the start leads to the activity's process
 * page.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The test drives one scenario through a single launcher, so each step relies on the page, records
 * and permissions left by the steps before it.
 */
class EvaluationActivityEditTest {
    @Test
    void fillsSavesAndStarts() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/addactivity.json")) {
            // The "\A" delimiter makes Scanner return the whole resource as one token. next()
            // throws if the file is empty, and a missing resource fails earlier because the stream
            // is null.
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("open epa_assessactivityconflist");
        start.execute("op donothing_add");
        // The order matters: the date, scheme and radio choice come before the two pickers, and
        // each picker is confirmed with "select 0" and "op returndata". With these inputs the page
        // yields the 2024 second-quarter values asserted below.
        for (String command : new String[]{"set datefield 2024-01-01", "set scheme 3000000901", "set radiogroupfield 2",
                "click activity", "select 0", "op returndata", "click timetag", "select 0", "op returndata",
                "op donothing_ok"}) {
            start.execute(command);
        }
        // This view is kept and queried again after later navigation, so the assertions at the end
        // read the same activity page.
        FormView view = start.getCurrent();
        assertEquals("2024Q2All staff考核活动", view.getModel().getValue("name"));
        assertEquals("2024年2季度", view.getModel().getValue("periodname"));
        // The time axis has four rows. Row 1 holds the quarter's date range, which matches the
        // stored period end date checked later.
        assertEquals(4, view.getModel().getEntryRowCount("treeentryentity"));
        assertEquals("2024-04-01~2024-06-30", view.getModel().getValue("treedaterangefield", 1));

        start.execute("op donothing_save");
        // This reads the newest message and would throw if none had been posted. The message
        // refuses the save because the add permission is missing.
        assertEquals("error: 无“考核活动”的“新增”权限，请联系管理员。", view.getMessages().get(view.getMessages().size() - 1));
        assertNull(stored());

        // Both grants are needed before the save-and-start operation succeeds. Without them it is
        // refused like the plain save above.
        start.execute("grant epa_activity 47156aff000000ac");
        start.execute("grant epa_activity 1//K7E3YE3D6");
        start.execute("op donothing_savestartup");
        // At this point the activity is saved with status "20" while the start-up dialog is open.
        // Confirming the dialog moves the status to "30".
        assertEquals("20", stored().getString("activitystatus"));
        assertEquals("epa_activitystartup", start.getCurrent().getFormId());
        start.execute("click flexpanelap31");
        start.execute("click btnok");
        assertEquals("epa_activitysaveandstart", start.getCurrent().getFormId());
        DynamicObject activity = stored();
        assertEquals("30", activity.getString("activitystatus"));
        // "%tF" formats the date as yyyy-MM-dd.
        assertEquals("2024-06-30", String.format("%tF", activity.getDate("periodenddate")));
        start.execute("page epa_evalactivity");
        start.execute("op refresh");
        // After the refresh reloads the saved activity, the row count is still four, so the time
        // axis is not appended a second time.
        assertEquals(4, view.getModel().getEntryRowCount("treeentryentity"));
        start.execute("page epa_activitysaveandstart");
        start.execute("op returndata");
        FormView process = start.getCurrent();
        assertEquals("epa_processmanage", process.getFormId());
        assertEquals("执行过程管理-2024Q2All staff考核活动", process.getTitle());
        // The process page is bound to the same record that was stored, as its primary key shows.
        assertEquals(activity.getPkValue(), process.getModel().getDataEntity().getPkValue());
    }

    /**
     * This returns null when no activity with period 2024Q2 exists, which the refused save relies
     * on.
     */
    private static DynamicObject stored() {
        return BusinessDataServiceHelper.loadSingle("epa_activity", new QFilter[]{new QFilter("period", "=", "2024Q2")});
    }
}
