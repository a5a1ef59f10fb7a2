/*
 * The list of indicators of objects that finished the node before, for setting their cross
 * evaluators: each row shows its evaluators and whether they are set; set evaluators opens the
 * evaluator dialog for the selected rows and runs the setting with the users it returns.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class SetEvaluatorCorssListTest {
    @Test
    void showsEvaluatorsAndSetsThemThroughDialog() throws IOException {
        ConsoleLauncher start = EvaluatorStart.start();
        ListView list = (ListView) start.getCurrent();
        assertEquals(2, list.getShownRows().size());
        assertEquals("Evaluator B", list.getShownRows().get(0).get("evaluaties"));
        assertEquals(1, list.getShownRows().get(0).get("issetted"));
        assertEquals(0, list.getShownRows().get(1).get("issetted"));

        start.execute("select 1");
        start.execute("op seteval");
        FormView dialog = start.getCurrent();
        assertEquals("epa_setevaluator_corss", dialog.getFormId());
        assertEquals(1L, ((Number) dialog.getModel().getValue("count")).longValue());
        start.execute("click evaluaties");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op confirm");
        assertTrue(dialog.isClosed());
        assertEquals(Collections.singletonList(23L), dialog.getReturnData());
        assertSame(list, start.getCurrent());
        assertNull(list.getPageCache().get("evaluaties"));
    }
}
