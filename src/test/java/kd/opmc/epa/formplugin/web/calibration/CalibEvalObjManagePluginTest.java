/*
 * The calibration management page opens the calibration person list in its object tab, and
 * selecting the tab again refreshes that list instead of opening another.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class CalibEvalObjManagePluginTest {
    @Test
    void opensPersonListOnce() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("grant epa_actevalobj 47150e89000000ac");
        start.execute("open epa_calibevalobjmanage");
        ListView list = (ListView) start.getCurrent();
        FormView manage = (FormView) list.getParentView();
        assertEquals("epa_calibpersonlist", list.getBillFormId());
        assertEquals(list.getPageId(), manage.getPageCache().get("calibevalobjtab"));
        assertEquals(2, list.getShownRows().size());
        start.execute("page epa_calibevalobjmanage");
        start.execute("click tabap calibevalobjtab");
        assertEquals(1, manage.getOpened().size());
    }
}
