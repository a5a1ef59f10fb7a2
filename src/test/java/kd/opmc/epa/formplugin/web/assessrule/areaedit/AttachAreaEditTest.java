/*
 * The attachment area of an assessment form: its configuration is drawn into the area, and the
 * edited copy goes back to the form.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AttachAreaEditTest {
    @Test
    void editsConfiguration() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000403");
        // The form view is kept before bar_next, because its entry is read after the area and
        // configuration pages have moved on.
        FormView form = start.getCurrent();
        start.execute("op bar_next");
        FormView area = start.getCurrent();
        assertEquals("epa_attacharea", area.getFormId());
        // The area's title label takes its caption from the attachment configuration, here
        // Attachments.
        assertEquals("Attachments", area.getControlMetas().get("lblareaname").get("caption"));
        start.execute("op editarea");
        FormView conf = start.getCurrent();
        assertEquals("epa_attachconf", conf.getFormId());
        // The configuration page holds a new record, not the one with the fixed id 3000000703.
        assertNotEquals(3000000703L, conf.getModel().getDataEntity().getPkValue());
        // Save stores the copy and close hands it back. The form's first area row then carries the
        // copy's key in areaconfnew.
        start.execute("op save");
        start.execute("close");
        assertEquals(conf.getModel().getDataEntity().getPkValue(), form.getModel().getEntryEntity("areaconfentry").get(0).get("areaconfnew"));
    }
}
