/*
 * The upgrade scheme list: the data update of the performance file scheme asks first, refuses a
 * second start while one is pending, runs the field update job and marks the scheme upgraded, and
 * then refuses another run; the activity scheme opens the upgrade page.
 */
package kd.opmc.epa.formplugin.web.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class UpdateManageListPluginTest {
    @Test
    void upgradesPerfFileSchemeOnce() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/upgrade/updatemanage.json")), StandardCharsets.UTF_8));
        start.execute("open epa_updatemanagelist");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 1");
        start.execute("op dataupdate");
        start.execute("op dataupdate");
        List<String> messages = list.getMessages();
        assertEquals("error: 该任务正在升级。", messages.get(messages.size() - 1));
        start.execute("confirm cancel");
        start.execute("select 1");
        start.execute("op dataupdate");
        start.execute("confirm yes");
        assertEquals(true, list.getShownRows().get(1).get("isupgrade"));
        start.execute("select 1");
        start.execute("op dataupdate");
        assertEquals("error: 该方案不支持重复升级。", messages.get(messages.size() - 1));


        start.execute("select 0");
        start.execute("op dataupdate");
        assertEquals("epa_upgradepage", start.getCurrent().getFormId());
    }
}
