/*
 * The activity tree of the evaluation object picker: the activities in progress that the user may
 * see hang under "All", the newest is focused and lists its objects; clicking "All" lists none.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class CalibActivityTreeListPluginTest {
    @Test
    void focusesNewestActivityAndFiltersByNode() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 20");
        start.execute("grant epa_activity 47150e89000000ac");
        start.execute("open epa_caliactivityf7list calibact=3000005001");
        ListView view = (ListView) start.getCurrent();
        TreeView tree = view.getControl("treeview");
        assertEquals("3000000001", tree.getTreeState().getFocusNodeId());
        assertEquals("2024 annual assessment", tree.getCheckedNodes().get(0).getText());
        assertEquals(1, view.getShownRows().size());
        start.execute("click treeview root");
        assertEquals(0, view.getShownRows().size());
    }
}
