/*
 * The group list of a calibration activity's process page: member counts and the running node of
 * each group, deleting a group (with the delete permission, only one still to calibrate), changing
 * its handlers, opening its member page and ending a calibrating group after a confirm (its open
 * task expires, its flow and the group are finished; a group still to calibrate can't be ended); a
 * new group saved from the list closes and shows in the list.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The steps depend on order: deleting Group A makes row 0 Group B, and the later steps act on that
 * row.
 */
class CalibGroupListTest {
    @Test
    void managesGroups() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 25");
        // With defaultTab=calibgroup the group list is current and its direct parent is the
        // process page, one level up instead of two as in the object tab.
        start.execute("open epa_calibactivityprocess calibactivityid=3000005001 defaultTab=calibgroup");
        ListView list = (ListView) start.getCurrent();
        FormView process = (FormView) list.getParentView();
        Map<String, Object> groupB = list.getShownRows().get(1);
        assertEquals(1, list.getShownRows().get(0).get("personcount"));
        assertEquals("Leader calibration", groupB.get("currentnode"));
        assertEquals("Zhang San", groupB.get("currcalibperson"));
        // Group B is running: it shows its current node, the person calibrating and progress 0/1.
        assertEquals("0/1", groupB.get("calibprocess"));

        List<String> messages = list.getMessages();
        start.execute("select 0 1");
        // Finishing Group A together with Group B reports that Group A is not calibrating. Group
        // 3000006002 keeps datastatus 20 in this case.
        start.execute("op finish");
        start.execute("confirm yes");
        assertEquals("error: 校准组“Group A”不是“校准中”状态，不支持结束。", messages.get(messages.size() - 1));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(3000006002L, "epa_calibgroup").getString("datastatus"));

        start.execute("select 0");
        start.execute("op deletegroup");
        assertEquals("confirm: 确定删除校准组“Group A”?", messages.get(messages.size() - 1));
        start.execute("confirm yes");
        // The confirm passes, but deleting without the group delete grant ends in a permission
        // error.
        assertEquals("error: 无校准组的“删除”权限，请联系管理员。", messages.get(messages.size() - 1));
        // After this grant the same delete succeeds and leaves 1 row.
        start.execute("grant epa_calibgroup 4715e1f1000000ac");
        start.execute("select 0");
        start.execute("op deletegroup");
        start.execute("confirm yes");
        assertEquals("success: 删除成功。", messages.get(messages.size() - 1));
        assertEquals(1, list.getShownRows().size());

        // A group saved from the list closes its form and shows as row 1, after the remaining
        // group.
        start.execute("op newgroup");
        FormView group = start.getCurrent();
        assertEquals("epa_calibgroup", group.getFormId());
        start.execute("set name NewGroup");
        start.execute("set number G3");
        start.execute("set nordisrule 3000000401");
        start.execute("op save");
        assertTrue(group.isClosed());
        assertEquals("NewGroup", list.getShownRows().get(1).get("name"));

        start.execute("select 0");
        // changehandler on row 0 opens epa_changehandler, which is closed without changes.
        start.execute("op changehandler");
        assertEquals("epa_changehandler", start.getCurrent().getFormId());
        start.execute("close");
        // Clicking the name in row 0 opens the member page of the remaining group 3000006002. Its
        // id is passed as a Long custom parameter.
        start.execute("link name 0");
        FormView members = start.getCurrent();
        assertEquals("epa_calibgrpmemlist", members.getFormId());
        assertEquals(Long.valueOf(3000006002L), members.getFormShowParameter().getCustomParam("calibgroup"));
        members.close();

        start.execute("select 0");
        start.execute("op finish");
        // Finishing a calibrating group asks for a confirm that the latest calibration result will
        // count.
        assertEquals("confirm: 校准组的状态为“校准中”，提前结束将以最新的校准结果为准，确定结束？", messages.get(messages.size() - 1));
        start.execute("confirm yes");
        // After the confirm the row's datastatus is 30. Task 3000004002 becomes 60, process
        // 3000003501 becomes 40 and role 3000003521 becomes 60.
        assertEquals("30", list.getShownRows().get(0).get("datastatus"));
        assertEquals("60", BusinessDataServiceHelper.loadSingle(3000004002L, "pbs_flowrutask").getString("taskstatus"));
        assertEquals("40", BusinessDataServiceHelper.loadSingle(3000003501L, "pbs_flowruproc").getString("procstatus"));
        assertEquals("60", BusinessDataServiceHelper.loadSingle(3000003521L, "pbs_flowrurole").getString("rolestatus"));
        process.close();
    }
}
