/*
 * The dialog choosing formulators, opened from the formulators' task list: employees picked in the
 * hidden employment look-up become users in the visible field (a user without a usable account is
 * refused and the field cleared), and confirm returns the users with the tasks.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

/**
 * Opens the formulator dialog from the task list in two modes through one helper. With addhandler,
 * the multi-user handlers field shows and formulator is hidden. With adjusthandler, the single
 * formulator field shows and handlers is hidden. Each test picks employees in the look-up opened
 * by clicking the visible field and returns them with returndata. It then confirms and reads the
 * map of handlers and selectIds the dialog hands back.
 */
class TargetFormulateSetFormulatorPluginTest {

    /**
     * Builds a fresh launcher from the fixture and opens the progress page under process
     * management. It closes that page to reach the task list, selects the list's first row and
     * runs the given operation, leaving the dialog as the current view. No user is switched, so
     * the launcher's default user runs it.
     */
    private ConsoleLauncher openDialog(String operation) throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/targetformulate/formulate.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("open epa_processmanage pkid=3000001001");
        start.execute("child epa_formulateprocess activity=3000001001 objectscope=3000000003");
        start.execute("close");
        start.execute("select 0");
        start.execute("op " + operation);
        return start;
    }

    @Test
    void addsFormulatorsWithUsableAccounts() throws IOException {
        ConsoleLauncher start = openDialog("addhandler");
        FormView dialog = start.getCurrent();
        assertEquals("选择新增的制定人", ((Label) dialog.getControl("labelap")).getText());
        assertFalse(dialog.isVisible("formulator"));
        start.execute("click handlers");
        start.execute("select 2");
        start.execute("op returndata");
        // Look-up row 2 is the employee without a usable system user, so an error is shown and the
        // field is left empty rather than holding a partial pick.
        assertEquals("error: 所选人员没有可用的系统用户。", dialog.getMessages().get(dialog.getMessages().size() - 1));
        assertTrue(((DynamicObjectCollection) dialog.getModel().getValue("handlers")).isEmpty());

        start.execute("click handlers");
        start.execute("select 1");
        start.execute("op returndata");
        start.execute("op confirm");
        // HashMap equality compares entries regardless of order, so the return data must hold
        // exactly these two keys with these list values.
        Map<String, Object> expected = new HashMap<>();
        expected.put("handlers", Collections.singletonList(21L));
        expected.put("selectIds", Arrays.asList(3000000942L));
        assertEquals(expected, dialog.getReturnData());
        assertTrue(dialog.isClosed());
    }

    @Test
    void adjustsToOneFormulator() throws IOException {
        ConsoleLauncher start = openDialog("adjusthandler");
        FormView dialog = start.getCurrent();
        assertEquals("请选择修改后的制定人 。", ((Label) dialog.getControl("labelap")).getText());
        assertFalse(dialog.isVisible("handlers"));
        start.execute("click formulator");
        start.execute("select 0");
        start.execute("op returndata");
        // Adjust fills a single-valued field, so the chosen employee is stored as one user object,
        // here user 20, not as a collection.
        assertEquals(20L, ((DynamicObject) dialog.getModel().getValue("formulator")).getPkValue());
        start.execute("op confirm");
        // Even the single formulator comes back under the handlers key, as a one-element list.
        assertEquals(Collections.singletonList(20L), ((Map<?, ?>) dialog.getReturnData()).get("handlers"));
    }
}
