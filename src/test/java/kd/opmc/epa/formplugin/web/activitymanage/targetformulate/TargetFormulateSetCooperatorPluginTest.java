/*
 * The dialog choosing co-organizers of formulation tasks, opened from the formulators' task list:
 * only with the process management permission; employees picked become users (one whose user is
 * disabled clears the pick), and confirm returns them with the tasks, after the permission is
 * checked again.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

/**
 * Drives the co-organizer dialog through a console launcher loaded from the shared formulation
 * fixture. The test opens the progress page as a child of process management, then closes it to
 * land on the formulators' task list beneath. It runs setcooperator there first as user 4011, then
 * again as user 10 after a grant. The dialog's handlers field is filled by clicking it, selecting
 * rows in the look-up that opens, and returning them with returndata. Its return data is read only
 * after confirm has closed it.
 */
class TargetFormulateSetCooperatorPluginTest {

    @Test
    void setsCooperatorsWithPermission() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/targetformulate/formulate.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 4011");
        start.execute("open epa_processmanage pkid=3000001001");
        start.execute("child epa_formulateprocess activity=3000001001 objectscope=3000000003");
        // Closing the progress page leaves the task list as the current view, the page the
        // operation runs on; its row 0 becomes the one task in selectIds.
        start.execute("close");
        FormView list = start.getCurrent();
        start.execute("select 0");
        start.execute("op setcooperator");
        // A refused operation opens no dialog, so the list stays current and the refusal is its
        // last message.
        assertEquals(list, start.getCurrent());
        assertEquals("error: 无“考核活动”的“执行过程管理”权限，请联系管理员。", list.getMessages().get(list.getMessages().size() - 1));

        // The user switch and the grant leave the list current with row 0 still selected, so the
        // same operation is simply run again.
        start.execute("user 10");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("op setcooperator");
        FormView dialog = start.getCurrent();
        assertEquals("epa_setcooperator", dialog.getFormId());
        assertEquals("选择设置的协办人", ((Label) dialog.getControl("labelap")).getText());
        assertEquals("设置协办人后，将发送任务消息给新的协办人。", ((Label) dialog.getControl("tips")).getText());
        assertFalse(dialog.isVisible("formulator"));
        start.execute("click handlers");
        start.execute("select 0");
        start.execute("op returndata");
        // a person whose user is disabled clears both fields
        start.execute("click handlers");
        start.execute("select 2");
        // execute returns the console's output text, checked here so that clearing the field is
        // not reported as a failed operation.
        String cleared = start.execute("op returndata");
        assertFalse(cleared.contains("failed"), cleared);
        assertTrue(((DynamicObjectCollection) dialog.getModel().getValue("handlers")).isEmpty());
        start.execute("click handlers");
        start.execute("select 0 1");
        start.execute("op returndata");
        // Confirm checks the permission again; user 10 still holds the grant, so the dialog closes
        // and keeps its return data.
        start.execute("op confirm");
        assertTrue(dialog.isClosed());
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        // Look-up rows 0 and 1 come back as users 20 and 21, in that order.
        assertEquals(Arrays.asList(20L, 21L), returned.get("handlers"));
        assertEquals(Arrays.asList(3000000942L), returned.get("selectIds"));
    }
}
