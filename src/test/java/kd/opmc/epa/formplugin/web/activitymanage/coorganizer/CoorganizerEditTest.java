/*
 * A coorganizer record opened from the start: the user fields' pickers open the employment
 * pickers; the picked employments become users (a disabled user's pick is refused and cleared),
 * and save stores them. The period field shows its configured tip.
 */
package kd.opmc.epa.formplugin.web.activitymanage.coorganizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads the coorganizer fixture into a fresh console, opens one record and makes three picker
 * round trips. In each, a click opens a picker, then "select" and "op returndata" hand the chosen
 * row back to the record. The model is read after each return. The record saved at the end is
 * reloaded from storage to check the ids that were stored.
 */
class CoorganizerEditTest {
    @Test
    void picksUsersThroughEmploymentsAndSaves() {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = getClass().getResourceAsStream("/data/actevalobj/coorganizer.json");
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("open epa_cooporganizer pkid=3000000601");
        FormView view = start.getCurrent();
        assertEquals("Tasks of Helpers", String.valueOf(view.getControlMetas().get("period").get("tips")));

        assertTrue(start.execute("click coorganizer").contains("opened: hrpi_depemp"));
        start.execute("select 0");
        start.execute("op returndata");
        // The multi-user field holds a collection whose rows point at users through fbasedataid;
        // picking employment row 0 gives user 10.
        DynamicObjectCollection users = (DynamicObjectCollection) view.getModel().getValue("coorganizer");
        assertEquals(10L, users.get(0).getLong("fbasedataid.id"));

        start.execute("click depemp");
        start.execute("select 1");
        start.execute("op returndata");
        // The refused pick from the depemp picker also empties the coorganizer collection filled
        // in the step before.
        assertEquals("error: 所选人员没有可用的系统用户。", view.getMessages().get(view.getMessages().size() - 1));
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("coorganizer")).isEmpty());

        start.execute("click authorized");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(3000000601L, "epa_cooporganizer");
        // Save stores both the user and the employment it was picked from: user 10 and employment
        // 41.
        assertEquals(10L, saved.getLong("authorized.id"));
        assertEquals(41L, saved.getLong("authdepemp.id"));
    }
}
