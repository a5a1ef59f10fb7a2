/*
 * The confirmation detail of an object of an activity with a performance summary node that did not
 * take part in evaluation: the summary-only page with the middle-price area, the confirmed score
 * and level, and the summary level hidden where the workflow sets none.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ConfirmEvalRecordSumMpEditTest {
    @Test
    void showsSummaryResultOfMpActivity() {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = getClass().getResourceAsStream("/data/confirm/confirm.json");
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 73");
        assertTrue(start.execute("open epa_actevalobj_confirm pkid=3000000710 skipValidate=\"true\"")
                .contains("opened: epa_confirmmsg_mpsuminfo"));
        FormView page = start.getCurrent();
        assertEquals("“Jon”确认结果详情页", page.getTitle());
        assertEquals("2024H1", ((Label) page.getControl("periodlab")).getText());
        assertEquals("77", ((Label) page.getControl("bottomsoplabel")).getText());
        assertEquals("B", ((Label) page.getControl("bottomloplabel")).getText());
        assertFalse(page.isVisible("mpcontainer"));
        assertFalse(page.isVisible("toploplabel"));
    }
}
