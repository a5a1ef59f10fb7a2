/*
 * The handler dialog of the interview task list: it tells how many tasks are selected, a person
 * picked for the handler becomes that person's user, and confirm returns that user with the tasks.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class InterviewAdjHandlerPluginTest {
    @Test
    void returnsPickedHandlerWithTheTasks() {
        ConsoleLauncher start = InterviewDetailListTest.start();
        start.execute("select 0");
        start.execute("op adjusthandler");
        FormView dialog = start.getCurrent();
        assertEquals("已选择1个面谈任务，请选择修改后的处理人。", ((Label) dialog.getControl("labelap")).getText());
        assertFalse(dialog.isVisible("handlers"));
        start.execute("click formulator");
        start.execute("select 0");
        start.execute("op returndata");
        assertEquals(12L, dialog.getModel().getDataEntity().getLong("formulator.id"));
        start.execute("op confirm");
        Map<String, Object> returned = new HashMap<>();
        returned.put("handlers", Arrays.asList(12L));
        returned.put("selectIds", Arrays.asList(3000000921L));
        assertEquals(returned, dialog.getReturnData());
        assertTrue(dialog.isClosed());
    }
}
