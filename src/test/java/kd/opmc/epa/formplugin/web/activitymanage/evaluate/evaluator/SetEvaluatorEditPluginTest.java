/*
 * The evaluator dialog: a click on the evaluators opens the employee look-up; an employee without
 * an enabled user is refused and clears the evaluators; picked users go back to the list on
 * confirm and the dialog closes. One selected row opens with its present evaluators.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class SetEvaluatorEditPluginTest {
    @Test
    void returnsEnabledPickedUsers() throws IOException {
        ConsoleLauncher start = EvaluatorStart.start();
        start.execute("select 0 1");
        start.execute("op seteval");
        FormView dialog = start.getCurrent();
        start.execute("click evaluaties");
        start.execute("select 1");
        start.execute("op returndata");
        assertEquals("error: 所选人员没有可用的系统用户。", dialog.getMessages().get(dialog.getMessages().size() - 1));
        assertTrue(((DynamicObjectCollection) dialog.getModel().getValue("evaluaties")).isEmpty());
        start.execute("click evaluaties");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op confirm");
        assertTrue(dialog.isClosed());
        assertEquals(Arrays.asList(23L), dialog.getReturnData());
    }

    @Test
    void showsTheEvaluatorsOfOneRow() throws IOException {
        ConsoleLauncher start = EvaluatorStart.start();
        start.execute("select 0");
        start.execute("op seteval");
        DynamicObjectCollection evaluators = (DynamicObjectCollection) start.getCurrent().getModel().getValue("evaluaties");
        assertEquals(1, evaluators.size());
        assertEquals("Evaluator B", evaluators.get(0).getString("fbasedataid.name"));
    }
}
