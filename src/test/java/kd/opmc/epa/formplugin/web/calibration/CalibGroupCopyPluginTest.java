/*
 * Copying a calibration group from the activity's group tab: one handler column per node of the
 * copied group's flow, headed by the node; copying needs a row and creates the named group with
 * the flow and the handler chosen for a node, and the activity's tree shows it.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The copy runs from the activity page with a tree node selected. The copied group's id is read
 * from that selection.
 */
class CalibGroupCopyPluginTest {
    @Test
    void copiesGroupWithChosenHandler() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("open epa_calibactivityprocess calibactivityid=3000005001 defaultTab=calibobj");
        // The process page is the grandparent of the current list and is closed at the end.
        FormView process = (FormView) start.getCurrent().getParentView().getParentView();
        start.execute("page epa_calibactivity");
        FormView activity = start.getCurrent();
        // Clicking the node selects group 3000006001. The page command then returns to the
        // activity page, so copygroup runs there and not on the view the click opened.
        start.execute("click grouptree 3000006001");
        start.execute("page epa_calibactivity");
        start.execute("op copygroup");
        FormView view = start.getCurrent();
        // The copy form's targetgroup is preset to the group selected in the tree.
        assertEquals(3000006001L, view.getModel().getDataEntity().getLong("targetgroup.id"));
        // dealuser2 is shown and dealuser3 hidden, so the visible handler columns follow the
        // copied flow's node count.
        assertTrue(view.isVisible("dealuser2"));
        assertFalse(view.isVisible("dealuser3"));
        // The column header is the node name followed by 处理人.
        assertEquals("HR review处理人", ((LocaleString) ((EntryGrid) view.getControl("entryentity")).getColumnProperty("dealuser2", "header")).getLocaleValue());

        // Running copygroup with no entry row only reports an error and leaves the form open.
        start.execute("op copygroup");
        assertEquals("error: 您还未创建校准组，请检查后再执行。", view.getMessages().get(0));
        start.execute("op newentry");
        start.execute("set groupname Copied 0");
        // The handler 10 is set only in the dealuser2 column of row 0.
        start.execute("set dealuser2 10 0");
        start.execute("op copygroup");
        assertTrue(view.isClosed());
        // The new group is found by its name. Index 0 throws if no group was created.
        DynamicObject copy = BusinessDataServiceHelper.load("epa_calibgroup", "id", new QFilter[]{new QFilter("name", "=", "Copied")})[0];
        List<DynamicObject> nodes = BusinessDataServiceHelper.loadSingle(copy.getLong("workflow"), "pbs_flowdefproc").getDynamicObjectCollection("nodeentry");
        // Both nodes of the new flow end up with dealusers 10.
        assertEquals("10", nodes.get(0).getString("dealusers"));
        assertEquals("10", nodes.get(1).getString("dealusers"));
        // The tree node text is the group id, a colon, then the name with its member count in
        // full-width parentheses, here 0.
        assertTrue(((TreeView) activity.getControl("grouptree")).getNodes().toString().contains(copy.getPkValue() + ":Copied（0）"));
        process.close();
    }
}
