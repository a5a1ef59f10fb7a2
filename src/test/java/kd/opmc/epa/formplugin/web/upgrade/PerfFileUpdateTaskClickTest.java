/*
 * A click in the task centre on the performance file upgrade, which runs to its end: the task is
 * reported ended and cleared from the task centre.
 */
package kd.opmc.epa.formplugin.web.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.form.JobForm;

class PerfFileUpdateTaskClickTest {
    @Test
    void clearsEndedTask() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/upgrade/updatemanage.json")), StandardCharsets.UTF_8));
        start.execute("open epa_updatemanagelist");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 1");
        start.execute("op dataupdate");
        start.execute("confirm yes");
        assertEquals(1, JobForm.getTaskIds(list.getPageId()).size());
        assertTrue(start.execute("task").contains("tip: 任务已结束。"));
        assertTrue(JobForm.getTaskIds(list.getPageId()).isEmpty());
    }
}
