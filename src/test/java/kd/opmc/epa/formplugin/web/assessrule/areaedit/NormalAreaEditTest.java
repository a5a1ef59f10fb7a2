/*
 * The indicator area of an assessment form weighted by weight: it shows the weight, not the score,
 * and edits or views a copy of its configuration with the form's scoring settings; the edited copy
 * goes back to the form with the area's row.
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

class NormalAreaEditTest {
    @Test
    void editsCopyOfConfiguration() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000401");
        FormView form = start.getCurrent();
        start.execute("op bar_next");
        FormView area = start.getCurrent();
        assertEquals("epa_normindctrarea", area.getFormId());
        // The form is weighted by weight, so the weight field shows and the score label hides.
        assertTrue(area.isVisible("weightfield"));
        assertFalse(area.isVisible("scorelab"));
        // compareTo is used so that a stored 100.00 still matches 100, since BigDecimal.equals
        // also compares scale.
        assertEquals(0, new java.math.BigDecimal("100").compareTo(area.getModel().getDataEntity().getBigDecimal("weightfield")));

        // The view operation opens the configuration read-only, with status VIEW. Closing it
        // returns to the area before editarea runs.
        start.execute("op view");
        FormView view = start.getCurrent();
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals("Indicators", view.getModel().getValue("areacustname"));
        start.execute("close");
        start.execute("op editarea");
        FormView conf = start.getCurrent();
        // The edit page holds a new record, not the one with id 3000000701.
        assertNotEquals(3000000701L, conf.getModel().getDataEntity().getPkValue());
        // The form's scoring settings travel as custom parameters: the calculation way as the
        // string 10 and the maximum score as a BigDecimal. The maximum is compared by value for
        // the same scale reason as the weight.
        assertEquals("10", conf.getFormShowParameter().getCustomParam("scorecalcway"));
        assertEquals(0, new java.math.BigDecimal("100").compareTo((java.math.BigDecimal) conf.getFormShowParameter().getCustomParam("maxScore")));
        start.execute("op save");
        start.execute("close");
        // The area's return data is a map that names the operation and the row index of the area.
        // Here that is editarea and 0, and it is how the form knows to write the copy into row 0.
        Map<?, ?> returned = (Map<?, ?>) area.getReturnData();
        assertEquals("editarea", returned.get("opcode"));
        assertEquals(0, returned.get("index"));
        assertEquals(conf.getModel().getDataEntity().getPkValue(), form.getModel().getEntryEntity("areaconfentry").get(0).get("areaconfnew"));
    }
}
