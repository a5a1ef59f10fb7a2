/*
 * The general indicator area of an evaluation object, opened inside its single indicator page: the
 * indicators and the weight panel of the weight way; a valid area weight is saved at once, and one
 * above 100% is refused and put back.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AssignIndicatorGenAreaInstanceEditTest {

    @Test
    void savesValidAreaWeightAndRefusesTooHigh() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/assignindicator/indicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("open epa_indicatormsg taskId=3000000301 pkId=3000000101");
        FormView area = start.getCurrent();
        assertEquals("epa_genareains_assign", area.getFormId());
        assertEquals(2, area.getModel().getEntryRowCount("entryentity"));
        assertTrue(area.isVisible("weightflex"));
        assertFalse(area.isVisible("scoreflex"));

        start.execute("set areaweight 80.0");
        assertEquals(0, new BigDecimal("80").compareTo(
                BusinessDataServiceHelper.loadSingle(3000000401L, "epa_genareains_assign").getBigDecimal("areaweight")));
        start.execute("set areaweight 120.0");
        assertEquals("error: 区域“权重”应小于或等于100%。", area.getMessages().get(area.getMessages().size() - 1));
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) area.getModel().getValue("areaweight")));
    }
}
