/*
 * A new calibration group from the activity's group tab takes the activity's settings and a
 * default calibration node; choosing a distribution rule copies its ratio rows and fixes the
 * level; saving closes it, stores its process rows as the group's calibration flow, and the
 * activity's tree shows the group.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The group is created from the activity page, so it inherits that activity's settings and is
 * added to its tree.
 */
class CalibGroupFormEditTest {
    @Test
    void newGroupTakesActivitySettingsAndRule() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("open epa_calibactivityprocess calibactivityid=3000005001 defaultTab=calibobj");
        FormView process = (FormView) start.getCurrent().getParentView().getParentView();
        // Closing the nested object list makes the activity page current, and its tree is checked
        // after saving.
        start.execute("close");
        FormView activity = start.getCurrent();
        start.execute("op addcalibgroup");
        FormView view = start.getCurrent();
        assertEquals("epa_calibgroup", view.getFormId());
        DynamicObject group = view.getModel().getDataEntity();
        // A new group starts with calibway 20, the activity's level 3000000301 and one process row
        // named 负责人校准. The dealway field is hidden at this point.
        assertEquals("20", group.getString("calibway"));
        assertEquals(3000000301L, group.getLong("perflevel.id"));
        assertEquals("负责人校准", group.getDynamicObjectCollection("procentry").get(0).getString("customname"));
        assertFalse(view.isVisible("dealway"));

        start.execute("set name NewGroup");
        start.execute("set number G3");
        // Choosing rule 3000000401 copies its 2 ratio rows into nordisruleentry, with row 1 linked
        // to rule entry 3000004102. It also disables perflevel and makes dealway mandatory.
        start.execute("set nordisrule 3000000401");
        // The handler 11 goes on process row 0, and it becomes the dealusers of the saved flow's
        // first node.
        start.execute("set dealuser 11 0");
        assertEquals(2, group.getDynamicObjectCollection("nordisruleentry").size());
        assertEquals(3000004102L, group.getDynamicObjectCollection("nordisruleentry").get(1).getLong("nordisruleentryid"));
        assertEquals(Boolean.FALSE, view.getEnable().get("perflevel"));
        assertTrue(((ComboEdit) view.getControl("dealway")).isMustInput());
        start.execute("op save");
        assertTrue(view.isClosed());
        DynamicObject saved = BusinessDataServiceHelper.load("epa_calibgroup", "id", new QFilter[]{new QFilter("name", "=", "NewGroup")})[0];
        // The saved group is tied to activity 3000005001 and keeps both rule rows.
        assertEquals(3000005001L, saved.getLong("calibactivity.id"));
        assertEquals(2, saved.getDynamicObjectCollection("nordisruleentry").size());
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(saved.getLong("workflow.id"), "pbs_flowdefproc");
        // The flow takes the group's number, G3, as its own number.
        assertEquals("G3", flow.getString("number"));
        DynamicObject node = flow.getDynamicObjectCollection("nodeentry").get(0);
        assertEquals("负责人校准", node.getString("nodename"));
        assertEquals("11", node.getString("dealusers"));
        // The first node keeps the process row name, handler 11 and node type 1060.
        assertEquals(1060L, node.getLong("nodetype"));
        // The tree node shows the new group's id and name with count 0, since no member has been
        // added.
        assertTrue(((TreeView) activity.getControl("grouptree")).getNodes().toString().contains(saved.getPkValue() + ":NewGroup（0）"));
        process.close();
    }
}
