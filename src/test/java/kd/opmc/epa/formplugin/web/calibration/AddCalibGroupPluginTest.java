/*
 * Choosing the group to move calibration objects into: a calibrating group is refused, a group
 * still to calibrate is handed back; "new group" hands back add_group.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class AddCalibGroupPluginTest {
    /**
     * JUnit 5 creates a new instance for each test method by default, so each test gets its own
     * launcher and data.
     */
    private final ConsoleLauncher start = new ConsoleLauncher();

    private FormView open() {
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one string.
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("open epa_addgroupf7 calibact=3000005001");
        return start.getCurrent();
    }

    @Test
    void refusesCalibratingGroupAndReturnsOpenOne() {
        FormView view = open();
        // Row 1 is the calibrating group. The confirm is refused, the page stays open, and the
        // error is the first message.
        start.execute("select 1");
        start.execute("op confirm");
        assertFalse(view.isClosed());
        assertEquals("error: 校准组状态为“校准中”，不支持调整校准对象。", view.getMessages().get(0));
        // Row 0 is still to calibrate. Confirming it closes the page and returns its group id,
        // 3000006001.
        start.execute("select 0");
        start.execute("op confirm");
        assertTrue(view.isClosed());
        assertEquals(3000006001L, view.getReturnData());
    }

    @Test
    void newGroupReturnsAddGroup() {
        FormView view = open();
        // New group needs no selected row; the page closes and returns the string add_group.
        start.execute("op newgroup");
        assertTrue(view.isClosed());
        assertEquals("add_group", view.getReturnData());
    }
}
