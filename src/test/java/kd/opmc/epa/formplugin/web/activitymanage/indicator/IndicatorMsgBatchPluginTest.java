/*
 * The indicator workbench of a batch of tasks, opened from the task message: one card per task of
 * the user (the object of the message first, its single page opened beside), and batch mode
 * submitting the checked tasks in the background with the counts shown; nothing checked is refused.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class IndicatorMsgBatchPluginTest {

    @Test
    void listsTasksAndSubmitsCheckedInBatch() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/assignindicator/indicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("open epa_indicatormsg batchTaskId=\"3000009001\" mask=\"3000000102\"");
        start.execute("page epa_indicatorworkbench");
        FormView workbench = start.getCurrent();
        DynamicObjectCollection cards = workbench.getModel().getEntryEntity("personcartentity");
        assertEquals(2, cards.size());
        assertEquals(3000000102L, cards.get(0).getLong("evalobj.id"));
        String single = workbench.getPageCache().get("children_page");
        assertEquals(3000000102L, ((BaseShowParameter) workbench.getView(single).getFormShowParameter()).getPkId());

        start.execute("op batch");
        start.execute("op assindsubmit");
        List<String> messages = workbench.getMessages();
        assertEquals("tip: 请选择数据", messages.get(messages.size() - 1));
        start.execute("set selectcheck true 0");
        start.execute("set selectcheck true 1");
        start.execute("op assindsubmit");
        assertEquals("message: 数据总条数：2，提交成功：2，失败：0。", messages.get(messages.size() - 2));
        assertEquals("40", BusinessDataServiceHelper.loadSingle(3000000301L, "pbs_flowrutask").getString("taskstatus"));
        assertEquals("40", BusinessDataServiceHelper.loadSingle(3000000304L, "pbs_flowrutask").getString("taskstatus"));
    }
}
