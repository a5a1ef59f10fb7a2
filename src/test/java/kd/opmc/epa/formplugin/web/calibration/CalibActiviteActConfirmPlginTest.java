/*
 * The jump dialog shown after a calibration activity is activated: OK hands "isJumpDetail" back to
 * the parent and closes.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class CalibActiviteActConfirmPlginTest {
    @Test
    void okReturnsJumpDetail() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData("{}");
        start.execute("open epa_calibact_jump calibActivityId=3000005001");
        FormView view = start.getCurrent();
        start.execute("click btnok");
        assertTrue(view.isClosed());
        assertEquals(Collections.singletonMap("isJumpDetail", "1"), view.getReturnData());
    }
}
