/*
 * The attachment area of an indicator group: deleting a selected key action asks first, then
 * removes and stores it; cancelling keeps it.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AttachAreaInstanceEditTest {
    @Test
    void deletesKeyActionAfterConfirm() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/areas.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        // Navigates to the attachment area page of activity 3000001001 by the same route as the
        // other area tests.
        for (String command : new String[]{"user 10", "grant epa_activity 37LTQSOQE94P", "open epa_processmanage pkid=3000001001",
                "child epa_indicatorgroupset activityid=3000001001", "page epa_attachareains"}) {
            start.execute(command);
        }
        FormView view = start.getCurrent();
        // Selects the first key action; the selection stays for both delete attempts.
        start.execute("select entryentity 0");
        start.execute("op deleteindicator");
        start.execute("confirm cancel");
        // Cancelling the confirmation keeps the single row.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        start.execute("op deleteindicator");
        start.execute("confirm yes");
        // After "yes", the stored record 3000008003 has no entries, which shows the delete was
        // saved.
        assertEquals(0, BusinessDataServiceHelper.loadSingle(3000008003L, "epa_attachareains").getDynamicObjectCollection("entryentity").size());
    }
}
