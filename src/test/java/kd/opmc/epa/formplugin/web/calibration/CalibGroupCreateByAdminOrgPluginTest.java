/*
 * Creating calibration groups by administrative organisation from the activity's group tab: the
 * picked organisation becomes a row named after it, OK creates the group with the organisation's
 * calibration objects as members and the activity's tree shows it.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The creation runs from the activity page, and the launcher reports the created group back to it
 * through return data.
 */
class CalibGroupCreateByAdminOrgPluginTest {
    @Test
    void createsGroupPerOrganisation() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 22");
        start.execute("grant epa_calibactivity 37LTQSOQE94P");
        // Closing the nested list makes the activity page current, and the test opens the
        // organisation form from there.
        start.execute("open epa_calibactivityprocess calibactivityid=3000005001 defaultTab=calibobj");
        FormView process = (FormView) start.getCurrent().getParentView().getParentView();
        start.execute("close");
        FormView activity = start.getCurrent();
        start.execute("op addbyadminorg");
        FormView view = start.getCurrent();
        // The activity id reaches the form as a string custom parameter.
        assertEquals("3000005001", view.getFormShowParameter().getCustomParam("calibActivityId"));
        // addgroup opens the organisation picker. Picking row 0 returns one organisation, which
        // becomes row 0 of the form.
        start.execute("op addgroup");
        start.execute("select 0");
        start.execute("op returndata");
        // The row's default group name is the organisation name followed by 校准组.
        assertEquals("Sales校准组", view.getModel().getValue("groupname", 0));
        start.execute("set dealuser 11 0");
        // OK needs the handler set on row 0 first. It then creates the group and closes the form.
        start.execute("click btnok");
        assertTrue(view.isClosed());
        // The return data is a map whose refreshTree entry is TRUE, which tells the activity page
        // to rebuild its tree.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) view.getReturnData()).get("refreshTree"));

        DynamicObject group = BusinessDataServiceHelper.load("epa_calibgroup", "id", new QFilter[]{new QFilter("name", "=", "Sales校准组")})[0];
        // The new group is stored with datastatus 10 and one member link, the organisation's one
        // calibration object.
        assertEquals("10", group.getString("datastatus"));
        assertEquals(1, BusinessDataServiceHelper.load("epa_calibgroupobj", "id", new QFilter[]{new QFilter("calibgroup", "=", group.getPkValue())}).length);
        String tree = ((TreeView) activity.getControl("grouptree")).getNodes().toString();
        // The tree text is passed as the failure message so a mismatch shows the actual nodes.
        assertTrue(tree.contains(group.getPkValue() + ":Sales校准组（1）"), tree);
        process.close();
    }
}
