/*
 * The change-evaluator dialog opened from the evaluation task list: a click on the evaluator opens
 * the employee look-up, the pick becomes the evaluator (its user), and confirm returns that user
 * and closes; without the process management permission confirm shows the error and stays open.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ModifyEvalDialogPluginTest {
    private static FormView pickEvaluator(ConsoleLauncher start) {
        start.execute(EvaluatingStart.PERSON_LIST);
        start.execute("select 0");
        start.execute("op modifyevalperson");
        FormView dialog = start.getCurrent();
        assertEquals("epa_modifyevaldialog", dialog.getFormId());
        assertEquals(1L, ((Number) dialog.getModel().getValue("count")).longValue());
        start.execute("click evaluaties");
        assertEquals("hrpi_depemp", start.getCurrent().getFormId());
        start.execute("select 0");
        start.execute("op returndata");
        return dialog;
    }

    @Test
    void confirmReturnsPickedUser() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        FormView dialog = pickEvaluator(start);
        start.execute("op confirm");
        assertTrue(dialog.isClosed());
        assertEquals(23L, dialog.getReturnData());
    }

    @Test
    void confirmRefusedWithoutPermission() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(false);
        FormView dialog = pickEvaluator(start);
        start.execute("op confirm");
        assertFalse(dialog.isClosed());
        assertEquals("error: 无“考核活动”的“执行过程管理”权限，请联系管理员。",
                dialog.getMessages().get(dialog.getMessages().size() - 1));
    }
}
