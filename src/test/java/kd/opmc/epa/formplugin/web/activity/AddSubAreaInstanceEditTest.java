/*
 * The plus/minus area of an indicator group: score bounds edited are stored (both at zero with a
 * tip); deleting a selected indicator asks first, then removes and stores it.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AddSubAreaInstanceEditTest {
    @Test
    void storesBoundsAndDeletesIndicator() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/areas.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        // Same fixture and route as the other area tests: user 10, the grant, process management
        // of activity 3000001001, its indicator group set, and then the plus/minus area page.
        for (String command : new String[]{"user 10", "grant epa_activity 37LTQSOQE94P", "open epa_processmanage pkid=3000001001",
                "child epa_indicatorgroupset activityid=3000001001", "page epa_addsubareains"}) {
            start.execute(command);
        }
        FormView view = start.getCurrent();
        // The tip on setting the upper bound to 0.0 says both bounds are 0, so the fixture's lower
        // bound is already zero.
        start.execute("set maxareascore 0.0");
        assertEquals("tip: 现区域的“评分上限”、“评分下限”都为0。", view.getMessages().get(view.getMessages().size() - 1));
        // compareTo is used because BigDecimal.equals also compares scale, so 0.0 and 0 would not
        // be equal.
        assertEquals(0, BigDecimal.ZERO.compareTo(BusinessDataServiceHelper.loadSingle(3000008002L, "epa_addsubareains").getBigDecimal("maxareascore")));

        start.execute("select entryentity 0");
        // Delete first asks for confirmation; the row goes only after the "yes" answer.
        start.execute("op deleteindicator");
        start.execute("confirm yes");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        // Reloading record 3000008002 shows the deletion was stored, not only removed from the
        // page.
        assertEquals(0, BusinessDataServiceHelper.loadSingle(3000008002L, "epa_addsubareains").getDynamicObjectCollection("entryentity").size());
    }
}
