/*
 * The performance workflow page of an activity, opened for revision from its process page: the
 * evaluation tab lists the evaluation flows as cards (default first); a card's menu makes another
 * flow the default after the confirm, which save stores, or deletes a flow after the confirm.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ActivityPerfWorkFlowEditTest {
    @Test
    void setsDefaultFlowAndDeletesFlow() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/process.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        for (String command : new String[]{"user 10", "grant epa_activity 37LTQSOQE94P", "grant epa_activity 41QGVNN=M9PQ",
                "open epa_assessactivityconflist", "link name 0", "page epa_processmanage", "click workflowedit",
                "page epa_activity_perfworkflow", "click activitycontenttabap evalprocess"}) {
            start.execute(command);
        }
        FormView view = start.getCurrent();
        assertEquals("Evaluation flow A", view.getModel().getValue("flowname", 0));
        assertEquals("Evaluation flow B", view.getModel().getValue("flowname", 1));

        start.execute("custom moreopap click {\"eventArgs\":\"default\",\"rk\":1}");
        start.execute("confirm yes");
        assertEquals("success: 设置成功。", view.getMessages().get(view.getMessages().size() - 1));
        assertEquals("Evaluation flow B", view.getModel().getValue("flowname", 0));
        assertEquals(true, view.getModel().getValue("isdefault", 0));
        start.execute("op save");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(3000005001L, "epa_perfworkflow");
        assertTrue(stored.getDynamicObjectCollection("flowentry").get(1).getBoolean("isdefaultflow"));

        start.execute("page epa_activity_perfworkflow");
        start.execute("custom moreopap click {\"eventArgs\":\"delete\",\"rk\":1}");
        start.execute("confirm yes");
        assertEquals(1, view.getModel().getEntryRowCount("evalentryentity"));
        assertEquals("success: 删除成功", view.getMessages().get(view.getMessages().size() - 1));
    }
}
