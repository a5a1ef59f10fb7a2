/*
 * The general indicator area of an indicator group, as the group page shows it: an area score above
 * the score system's maximum or below its indicators' sum is refused and restored, a valid one is
 * stored; deleting a selected indicator asks first, then removes and stores it. A score system
 * chosen on the page sets the maximum for the area score and for its indicators.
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

class GenAreaInstanceEditTest {
    @Test
    void checksScoreAndDeletesIndicator() throws IOException {
        ConsoleLauncher start = openGeneralArea();
        FormView view = start.getCurrent();
        start.execute("set areascore 150.0");
        assertEquals(new BigDecimal("60.0"), view.getModel().getValue("areascore"));
        assertEquals("error: 区域分值应低于评分分制的“基准最高分”。", last(view));
        start.execute("set areascore 30.0");
        assertEquals("error: 区域中指标“分值”之和须小于或等于区域“分值”。", last(view));
        start.execute("set areascore 80.0");
        assertEquals(new BigDecimal("80.0"), BusinessDataServiceHelper.loadSingle(3000008001L, "epa_genareainstance").getBigDecimal("areascore"));

        start.execute("select entryentity 0");
        start.execute("op deleteindicator");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        start.execute("confirm yes");
        assertEquals(0, BusinessDataServiceHelper.loadSingle(3000008001L, "epa_genareainstance").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void checksScoresAgainstTheScoreSystemChosenOnThePage() throws IOException {
        ConsoleLauncher start = openGeneralArea();
        start.execute("set scoresystem 3000000502");
        FormView view = start.getCurrent();
        start.execute("set areascore 80.0");
        assertEquals(new BigDecimal("60.0"), view.getModel().getValue("areascore"));
        assertEquals("error: 区域分值应低于评分分制的“基准最高分”。", last(view));

        start.execute("op addindicator");
        FormView dialog = start.getCurrent();
        start.execute("set indctrname Profit");
        start.execute("set indctrscore 15.0");
        start.execute("op save");
        assertEquals("error: 指标分值之和已超过分制最高基准分：50。", last(dialog));
    }

    private ConsoleLauncher openGeneralArea() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/areas.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        for (String command : new String[]{"user 10", "grant epa_activity 37LTQSOQE94P", "open epa_processmanage pkid=3000001001",
                "child epa_indicatorgroupset activityid=3000001001", "page epa_genareainstance"}) {
            start.execute(command);
        }
        return start;
    }

    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }
}
