/*
 * The batch evaluation dialog of the overall evaluation page: the score is taken within the score
 * system's range, and confirm hands score and comment to every selected row, stored as their
 * summary records.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvalDetailStart;

class EvaluateOverallBatchEvalEditTest {
    @Test
    void givesTheScoreToTheSelectedRows() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_evaloverall batchTaskId=\"3000009002\"",
                "select entryentity 0 1", "item toolbarap batcheval");
        FormView dialog = start.getCurrent();
        assertEquals("epa_batcheval", dialog.getFormId());
        start.execute("set ose 120.0");
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) dialog.getModel().getValue("ose")));
        start.execute("set eval Steady");
        start.execute("click confirm");
        assertTrue(dialog.isClosed());
        for (long task : new long[]{3000000306L, 3000000309L}) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle("epa_evalsumareains",
                    new QFilter[]{new QFilter("flowrutask", "=", task)});
            assertEquals(0, new BigDecimal("100").compareTo(record.getBigDecimal("ose")));
            assertEquals("Steady", record.getString("eval"));
        }
    }
}
