/*
 * The rollback reason dialog of a calibration task: confirm hands the reason and the operation key
 * back to the parent.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class CalibrationTaskRollBackTplTest {
    @Test
    void confirmReturnsReason() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData("{}");
        start.execute("open epa_calibrollbacktpl");
        FormView view = start.getCurrent();
        start.execute("set reason scores_too_high");
        start.execute("op confirm");
        assertTrue(view.isClosed());
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        assertEquals("scores_too_high", returned.get("reason"));
        assertEquals("confirm", returned.get("operateKey"));
    }
}
