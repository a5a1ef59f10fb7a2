/*
 * The calibration activity form: a new activity is saved after the rule warning and activated,
 * which opens its process page; the group tab shows the group tree with object counts, where only
 * a group still to calibrate can be deleted, by a user with the process management permission.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CalibActivityFormEditTest {
    /**
     * Each test method gets a fresh instance and so a fresh launcher, and load must run before any
     * open command.
     */
    private final ConsoleLauncher start = new ConsoleLauncher();

    private void load() {
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    void savesAfterWarningAndActivates() {
        load();
        // Acting as user 10, so the saved modifier is expected to be 10.
        start.execute("user 10");
        start.execute("open epa_calibactivity");
        FormView view = start.getCurrent();
        start.execute("set name NewCal");
        start.execute("set calibway 20");
        // The save first raises a confirm that the default rule can't be changed after saving.
        // Only the yes answer stores the record, switches the page to EDIT and titles it with the
        // activity name.
        start.execute("op save");
        assertEquals("保存后“默认校准规则”信息将不支持修改，确定保存？", view.getConfirms().get(0).message);
        start.execute("confirm yes");
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        assertEquals("校准活动-NewCal", view.getTitle());
        Object id = view.getModel().getDataEntity().getPkValue();
        assertEquals(10L, BusinessDataServiceHelper.loadSingle(id, "epa_calibactivity").getLong("modifier.id"));

        // Activation stores data status 20 and opens the jump dialog. Its OK closes this form and
        // opens the process page, carrying the activity id as calibactivityid.
        start.execute("op activateactivity");
        assertEquals("20", BusinessDataServiceHelper.loadSingle(id, "epa_calibactivity").getString("datastatus"));
        assertEquals("epa_calibact_jump", start.getCurrent().getFormId());
        start.execute("click btnok");
        assertTrue(view.isClosed());
        FormView process = start.getCurrent();
        assertEquals("epa_calibactivityprocess", process.getFormId());
        assertEquals(id, process.getFormShowParameter().getCustomParam("calibactivityid"));
        // The process page is closed so that it does not stay open under this user.
        process.close();
    }

    @Test
    void deletesOnlyGroupToCalibrate() {
        load();
        // User 21 starts without the process management permission, which the first delete attempt
        // relies on.
        start.execute("user 21");
        start.execute("open epa_calibactivityprocess calibactivityid=3000005001 defaultTab=calibobj");
        // Opening the process page leaves a page two levels below it current. After the close, the
        // current page is the group tab.
        FormView process = (FormView) start.getCurrent().getParentView().getParentView();
        start.execute("close");
        FormView view = start.getCurrent();
        TreeView tree = view.getControl("grouptree");
        // Each tree node reads as id:name（count）. The root counts 2 objects, none unassigned, and
        // one in each group.
        assertEquals("[root:全部（2）[0:未分配（0）, 3000006001:Group A（1）, 3000006002:Group B（1）]]", tree.getNodes().toString());
        // Each click on a group is followed by close before the delete runs on the tab.
        start.execute("click grouptree 3000006001");
        start.execute("close");
        start.execute("op deletegroup");
        start.execute("confirm yes");
        List<String> messages = view.getMessages();
        assertEquals("error: 无校准活动的“执行过程管理”权限，请联系管理员。", messages.get(messages.size() - 1));

        // With the permission granted, Group B is refused because it isn't to calibrate. Group A
        // is then deleted: its one object moves to unassigned (0 to 1), the root stays at 2, and
        // no group object rows remain for it.
        start.execute("grant epa_calibactivity 37LTQSOQE94P");
        start.execute("click grouptree 3000006002");
        start.execute("close");
        start.execute("op deletegroup");
        start.execute("confirm yes");
        assertEquals("tip: 校准组“Group B”不是“待校准”状态，不支持删除。", messages.get(messages.size() - 1));
        start.execute("click grouptree 3000006001");
        start.execute("close");
        start.execute("op deletegroup");
        start.execute("confirm yes");
        assertEquals("[root:全部（2）[0:未分配（1）, 3000006002:Group B（1）]]", tree.getNodes().toString());
        assertEquals(0, BusinessDataServiceHelper.load("epa_calibgroupobj", "id", new QFilter[]{new QFilter("calibgroup", "=", 3000006001L)}).length);
        process.close();
    }
}
