/*
 * The custom comment area of an indicator group: captions come from the area's configuration, and
 * a value entered is saved at once.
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

class CustomAreaGroupEditTest {
    @Test
    void captionsFromConfigAndSavesOnChange() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/areas.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        // Navigates to the custom comment area page by the same route as the other area tests.
        for (String command : new String[]{"user 10", "grant epa_activity 37LTQSOQE94P", "open epa_processmanage pkid=3000001001",
                "child epa_indicatorgroupset activityid=3000001001", "page epa_customareag"}) {
            start.execute(command);
        }
        FormView view = start.getCurrent();
        // The caption is read from the control metadata of customfield1, where the area's
        // configuration set "Remark".
        assertEquals("Remark", String.valueOf(view.getControlMetas().get("customfield1").get("caption")));
        start.execute("set customfield1 Remember");
        // No save operation runs; the reloaded record, found by the page's own primary key,
        // already holds "Remember".
        assertEquals("Remember", BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "epa_customareag")
                .getString("customfield1"));
    }
}
