/*
 * The plus and minus area of an assessment form: editing its configuration with both limits at zero
 * asks first, and the saved copy goes back to the form.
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

class PlusMinusAreaEditTest {
    @Test
    void editsConfigurationWithZeroLimits() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000402");
        FormView form = start.getCurrent();
        start.execute("op bar_next");
        FormView area = start.getCurrent();
        assertEquals("epa_plusminusarea", area.getFormId());
        start.execute("op editarea");
        FormView conf = start.getCurrent();
        // The calculation way reaches this configuration page too, as the string 10.
        assertEquals("10", conf.getFormShowParameter().getCustomParam("scorecalcway"));
        // With both limits at 0.0, the check raises a confirm instead of storing right away. Its
        // first confirm asks whether to save with a scorable value of zero.
        start.execute("set pluslimit 0.0");
        start.execute("set minuslimit 0.0");
        start.execute("op donothing");
        assertEquals("加减分项区：可评分值为0（“区域加分上限”和“区域扣分下限”都为0），确定保存？", conf.getConfirms().get(0).message);
        // Answering yes stores the record. signum is checked so that a stored 0 and 0.0 both pass.
        start.execute("confirm yes");
        Object saved = conf.getModel().getDataEntity().getPkValue();
        assertEquals(0, BusinessDataServiceHelper.loadSingle(saved, "epa_plusminusconf").getBigDecimal("pluslimit").signum());
        // Closing hands the copy back to the form's first area row and leaves the area page
        // closed.
        start.execute("close");
        assertEquals(saved, form.getModel().getEntryEntity("areaconfentry").get(0).get("areaconfnew"));
        assertTrue(area.isClosed());
    }
}
