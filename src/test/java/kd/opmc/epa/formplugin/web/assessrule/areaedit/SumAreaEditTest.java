/*
 * The summary area of an assessment form: it takes its title and field captions from its
 * configuration, opens a copy of it to edit, and hands the id that the saved copy returns to the form.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SumAreaEditTest {
    @Test
    void showsConfigurationAndHandsEditBack() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000401");
        FormView form = start.getCurrent();
        start.execute("op bar_next");
        // The area is looked up among the form's opened pages with the shared helper.
        FormView area = EmpInfoAreaEditTest.area(form, "epa_sumarea");
        // The area's title and its score caption, ose, come from the summary configuration:
        // Summary and Score.
        assertEquals("Summary", area.getControlMetas().get("lblareaname").get("caption"));
        assertEquals("Score", area.getControlMetas().get("ose").get("caption"));
        // The page command makes the area current, so that editarea opens its configuration.
        start.execute("page epa_sumarea");
        start.execute("op editarea");
        FormView conf = start.getCurrent();
        assertEquals("epa_sumconf", conf.getFormId());
        Object copy = conf.getModel().getDataEntity().getPkValue();
        // The edit page holds a new record, not the one with id 3000000721.
        assertTrue(!Long.valueOf(3000000721L).equals(copy));
        // The name is changed before the save, so that the stored copy can be told apart as Total.
        start.execute("set areacustname Total");
        start.execute("op save");
        // returndata closes both the configuration and the area. The copy's key lands in the
        // form's sumconfnew field, not in an area row.
        start.execute("op returndata");
        assertTrue(conf.isClosed());
        assertTrue(area.isClosed());
        assertEquals(copy, form.getModel().getValue("sumconfnew"));
        assertEquals("Total", BusinessDataServiceHelper.loadSingle(copy, "epa_sumconf").getString("areacustname"));
    }
}
