/*
 * The calibration objects of an activity, in the activity's group tab: their groups, adding an
 * evaluation object from the picker, deleting (an object of a calibrating group stays) and, in a
 * group's view, taking a member out of the group; adding the selected objects to a group chosen in
 * the group picker (an object already in it stays once); an object is added also where calibration
 * is the first shown node of the activity's workflow.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each test builds its own ConsoleLauncher and loads the calibration data itself, so none of them
 * depends on steps run by another test.
 */
class CalibActobjListPluginTest {
    @Test
    void addsDeletesAndExitsObjects() {
        ConsoleLauncher start = new ConsoleLauncher();
        // A Scanner with the \A delimiter returns the whole resource as one token. A missing
        // resource makes getResourceAsStream return null and the Scanner constructor throw, and an
        // empty one makes next() throw NoSuchElementException.
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        // The user and the grants come before the page is opened, because every later operation
        // runs as user 26 with exactly these rights.
        start.execute("user 26");
        start.execute("grant epa_activity 47150e89000000ac");
        start.execute("grant epa_calibactobj 47150e89000000ac");
        start.execute("grant epa_calibactivity 37LTQSOQE94P");
        // With defaultTab=calibobj the launcher lands on the calibration object list nested inside
        // the process page, which is why the current view is cast to ListView.
        start.execute("open epa_calibactivityprocess calibactivityid=3000005001 defaultTab=calibobj");
        ListView list = (ListView) start.getCurrent();
        // The process form is the list's grandparent. It is kept so the test can close the whole
        // page at the end.
        FormView process = (FormView) list.getParentView().getParentView();
        assertEquals("Group A", list.getShownRows().get(0).get("calibgroup"));
        assertEquals("Group B", list.getShownRows().get(1).get("calibgroup"));
        // In the activity-wide list the exit_group button is hidden. It becomes visible only once
        // a group node is clicked further down.
        assertFalse(list.isVisible("exit_group"));

        // add_person opens the picker epa_caliactivityf7list. Selecting its row 0 and running
        // returndata sends that evaluation object back to this list.
        start.execute("op add_person");
        assertEquals("epa_caliactivityf7list", start.getCurrent().getFormId());
        start.execute("select 0");
        start.execute("op returndata");
        // After each later operation the newest message is read as the last element of this same
        // list.
        List<String> messages = list.getMessages();
        assertEquals("success: 添加成功1条", messages.get(messages.size() - 1));
        // The added object shows as the third row, index 2, after the two rows present before the
        // add.
        assertEquals("Sun San", list.getShownRows().get(2).get("person.name"));

        // Rows 1 and 2 are the existing object in Group B and the object just added, so the
        // confirm reports 2 objects.
        start.execute("select 1 2");
        start.execute("op deletecalibobj");
        assertEquals("confirm: 将删除的校准对象数量：2。已加到校准组的对象也将同步删除，确定删除？", messages.get(messages.size() - 1));
        start.execute("confirm yes");
        // Of the 2 selected, the newly added object is deleted and the other fails because its
        // group is calibrating or finished. The result message ends in \r\n, so the exact text
        // must keep it.
        assertEquals("message: 数据总条数：2，成功：1，失败：1。 / Qian Er-所在校准组“Group B”正在校准或已完成，不支持删除。\r\n",
                messages.get(messages.size() - 1));
        // Three rows minus the one deleted object leaves 2.
        assertEquals(2, list.getShownRows().size());

        // The test switches to the activity page that holds the group tree. Clicking node
        // 3000006001 then makes that group's object list the current view.
        start.execute("page epa_calibactivity");
        start.execute("click grouptree 3000006001");
        ListView group = (ListView) start.getCurrent();
        assertTrue(group.isVisible("exit_group"));
        start.execute("select 0");
        start.execute("op exit_group");
        // Exiting removes the row from the view and also deletes the stored epa_calibgroupobj
        // link, so the group has 0 link records afterwards.
        assertEquals(0, group.getShownRows().size());
        assertEquals(0, BusinessDataServiceHelper.load("epa_calibgroupobj", "id", new QFilter[]{new QFilter("calibgroup", "=", 3000006001L)}).length);
        process.close();
    }

    @Test
    void addsSelectedObjectsToChosenGroup() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 26");
        // Only the epa_calibactobj grant is needed to add objects to a group.
        start.execute("grant epa_calibactobj 47150e89000000ac");
        start.execute("open epa_calibactivityprocess calibactivityid=3000005001 defaultTab=calibobj");
        ListView list = (ListView) start.getCurrent();
        FormView process = (FormView) list.getParentView().getParentView();
        // Rows 0 and 1 are selected. Row 0 is already in Group A and row 1 is in Group B.
        start.execute("select 0 1");
        start.execute("op add_group");
        assertEquals("epa_addgroupf7", start.getCurrent().getFormId());
        // Row 0 of the epa_addgroupf7 picker is chosen and confirmed.
        start.execute("select 0");
        start.execute("op confirm");
        // Row 1 now lists both of its groups joined by a comma, the older group first.
        assertEquals("Group B,Group A", list.getShownRows().get(1).get("calibgroup"));
        // Group 3000006001 ends with 2 link records. It keeps its existing member once and gains
        // the one from Group B, so adding an object already in the group creates no duplicate.
        assertEquals(2, BusinessDataServiceHelper.load("epa_calibgroupobj", "id", new QFilter[]{new QFilter("calibgroup", "=", 3000006001L)}).length);
        process.close();
    }

    @Test
    void addsObjectWhenCalibrationIsFirstShownNode() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        // The first entry of workflow 3000001101 gets isshow false, which makes calibration the
        // first shown node. This is saved after loadData and before the page opens, so the page
        // reads the changed flow.
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(3000001101L, "epa_perfworkflow");
        flow.getDynamicObjectCollection("entryentity").get(0).set("isshow", false);
        SaveServiceHelper.save(new DynamicObject[]{flow});
        start.execute("user 26");
        // No epa_calibactivity grant is given here, unlike the first test. The add must still
        // succeed with only these two.
        start.execute("grant epa_activity 47150e89000000ac");
        start.execute("grant epa_calibactobj 47150e89000000ac");
        start.execute("open epa_calibactivityprocess calibactivityid=3000005001 defaultTab=calibobj");
        ListView list = (ListView) start.getCurrent();
        start.execute("op add_person");
        start.execute("select 0");
        start.execute("op returndata");
        assertEquals("success: 添加成功1条", list.getMessages().get(list.getMessages().size() - 1));
        ((FormView) list.getParentView().getParentView()).close();
    }
}
