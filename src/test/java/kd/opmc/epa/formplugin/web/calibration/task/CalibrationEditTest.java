/*
 * The calibration task page of a handler lists the handler's task cards and embeds the task that
 * opened it; a task of another handler or a message without ids is refused.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

/**
 * User 10 opens calibration task 3000004002 of group 3000006002. The current view is the embedded
 * task, whose parent is the card page. The first card points at the same task and group, leftap is
 * hidden, and the task receives both ids as parameters. User 11 is refused the same task, and an
 * opening with only pkId is refused as a bad message.
 */
class CalibrationEditTest {
    @Test
    void embedsOwnTaskAndRefusesOthers() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("open epa_calibration pkId=\"3000006002\" taskId=\"3000004002\"");
        FormView task = start.getCurrent();
        FormView cards = (FormView) task.getParentView();
        assertEquals("绩效校准任务", cards.getTitle());
        DynamicObject card = cards.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(3000004002L, card.getLong("rutask.id"));
        assertEquals(3000006002L, card.getLong("calibgroup.id"));
        assertFalse(cards.isVisible("leftap"));
        assertEquals("epa_calibration_task", task.getFormId());
        assertEquals("3000006002", task.getFormShowParameter().getCustomParam("pkId"));
        assertEquals("3000004002", task.getFormShowParameter().getCustomParam("taskId"));

        start.execute("user 11");
        // The opening is cancelled rather than shown, and the console output carries the reason.
        assertTrue(start.execute("open epa_calibration pkId=\"3000006002\" taskId=\"3000004002\"").contains("cancelled: 该任务已失效或不属于当前处理人。"));
        assertTrue(start.execute("open epa_calibration pkId=\"3000006002\"").contains("cancelled: 消息参数异常，请联系管理员。"));
    }
}
