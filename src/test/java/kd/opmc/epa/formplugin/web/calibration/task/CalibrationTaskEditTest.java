/*
 * A calibration task starts from the members' original results and keeps them as the task's
 * records; a changed level is recorded at once and redraws the chart, and submitting asks first
 * and then reports success on the task page of the handler.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CalibrationTaskEditTest {
    private static DynamicObject record() {
        return BusinessDataServiceHelper.load("epa_calibrecord", "id", new QFilter[]{new QFilter("flowrutask", "=", 3000004002L)})[0];
    }

    @Test
    void calibratesAndSubmits() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("open epa_calibration pkId=\"3000006002\" taskId=\"3000004002\"");
        FormView view = start.getCurrent();
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("1", row.getString("clop"));
        assertEquals(3000008002L, row.getLong("actevalobj.id"));
        assertEquals("1", record().getString("clop"));
        assertFalse(view.isVisible("rollback"));

        start.execute("set clop 2 0");
        assertEquals("2", record().getString("clop"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(3000009002L, "epa_calibgroupobj").getString("clop"));
        Map<?, ?> levelCount = (Map<?, ?>) ((Map<?, ?>) ((CustomControl) view.getControl("customcontrolap")).getData()).get("levelCount");
        assertEquals(1, ((Number) levelCount.get("2")).intValue());

        start.execute("op submit");
        assertEquals("提交后当前校准任务将处理完成，确定提交？", view.getConfirms().get(0).message);
        FormView cards = (FormView) view.getParentView();
        start.execute("confirm yes");
        assertTrue(cards.getMessages().contains("success: 提交成功。"));
    }
}
