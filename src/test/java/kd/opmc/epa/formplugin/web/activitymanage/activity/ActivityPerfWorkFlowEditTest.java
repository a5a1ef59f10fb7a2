/*
 * The performance workflow page of an activity, opened for revision from its process page: the
 * evaluation tab lists the evaluation flows as cards (default first); a card's menu makes another
 * flow the default after the confirm, which save stores, or deletes a flow after the confirm, or
 * publishes a flow with the description given in the publish confirmation; a new flow of an
 * activity without an assessment form first copies the form chosen in the form dialog.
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
import kd.bos.servicehelper.QueryServiceHelper;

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

        start.execute("custom moreopap click {\"eventArgs\":\"publish\",\"rk\":0}");
        assertEquals("epa_publishconfirm", start.getCurrent().getFormId());
        start.execute("set flowdescription Reviewed");
        start.execute("op returndata");
        assertEquals("success: 发布成功", view.getMessages().get(view.getMessages().size() - 1));
        assertEquals("Reviewed", BusinessDataServiceHelper.loadSingle(3000007003L, "pbs_workflow")
                .getString("changedescription"));

        start.execute("op addnewflow");
        assertEquals("epa_selectassfrom", start.getCurrent().getFormId());
        start.execute("set assessFormId 3000000401");
        start.execute("op returndata");
        assertEquals(2, QueryServiceHelper.query("epa_assessform", "id", null).size());
        start.execute("op addnewflow");
        assertEquals("epa_assessworkflow", start.getCurrent().getFormId());
    }
}
