/*
 * The evaluation detail dialog of a general area indicator: one card per processed evaluation of
 * the indicator, with its handler, node and role.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.RecordStart;

class EvalRecordGenAreaDialogEditTest {
    @Test
    void showsEvaluationsOfIndicator() throws IOException {
        ConsoleLauncher start = RecordStart.start(3000000101L);
        RecordStart.page(start, "epa_gen_areains");
        start.execute("select entryentity 0");
        start.execute("op evalview");
        DynamicObjectCollection cards = start.getCurrent().getModel().getEntryEntity("entryentity");
        assertEquals(1, cards.size());
        assertEquals("Evaluator A", cards.get(0).getString("handler.name"));
        assertEquals(3000000200L, cards.get(0).getLong("flowrunode.id"));
    }
}
