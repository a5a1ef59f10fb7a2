/*
 * The copy-history-indicator look-up, opened with the selected evaluation objects: how many were
 * selected, how many already have indicators in an indicator area, and the tips hidden when none.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

/**
 * Opens the look-up twice on one data set, changing only the selectIds custom parameter, a JSON
 * array of evaluation object ids.
 */
class CopyIndicatorF7FormPluginTest {

    @Test
    void countsSelectedAndThoseWithIndicators() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/targetformulate/copyindicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        // With two ids selected, the selected label shows 2; in this data only one of them has
        // indicators, so have shows 1 and the tips are visible.
        start.execute("open epa_copyhisindecatolistf7 selectIds=\"[3000000011,3000000012]\"");
        FormView view = start.getCurrent();
        assertEquals("2", ((Label) view.getControl("selected")).getText());
        assertEquals("1", ((Label) view.getControl("have")).getText());
        assertTrue(view.isVisible("showtips"));

        // With only id 3000000012, have shows 0 and the tips are hidden; the view is read again
        // because each open makes a new current view.
        start.execute("open epa_copyhisindecatolistf7 selectIds=\"[3000000012]\"");
        view = start.getCurrent();
        assertEquals("0", ((Label) view.getControl("have")).getText());
        assertFalse(view.isVisible("showtips"));
    }
}
