/*
 * The cooperator dialog opened from the evaluation task list: a click on the cooperators opens the
 * employee look-up; an employee without an enabled user is refused and clears the cooperators, an
 * employee with one becomes the cooperator, and confirm returns the cooperators with the tasks. One
 * selected task opens with its present cooperator.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class EvalSetCooperatorPluginTest {
    @Test
    void picksEnabledUsersAndReturnsThem() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        start.execute(EvaluatingStart.PERSON_LIST);
        start.execute("select 0");
        start.execute("op setcooperator");
        FormView dialog = start.getCurrent();
        assertEquals("epa_evalsetcooperator", dialog.getFormId());
        assertEquals(22L, ((DynamicObjectCollection) dialog.getModel().getValue("handlers")).get(0).getLong("fbasedataid.id"));
        start.execute("click handlers");
        start.execute("select 1");
        start.execute("op returndata");
        assertEquals("error: 所选人员没有可用的系统用户。", dialog.getMessages().get(dialog.getMessages().size() - 1));
        assertTrue(((DynamicObjectCollection) dialog.getModel().getValue("handlers")).isEmpty());

        start.execute("click handlers");
        start.execute("select 0");
        start.execute("op returndata");
        DynamicObjectCollection handlers = (DynamicObjectCollection) dialog.getModel().getValue("handlers");
        assertEquals(23L, handlers.get(0).getLong("fbasedataid.id"));
        start.execute("op confirm");
        Map<String, Object> returned = new HashMap<>();
        returned.put("handlers", Arrays.asList(23L));
        returned.put("selectIds", Arrays.asList(3000000301L));
        assertEquals(returned, dialog.getReturnData());
        assertTrue(dialog.isClosed());
    }
}
