/*
 * The distribution settings of a group, from its member page: a chosen rule's ratio rows, head
 * counts worked out from the members, a checked edit from the chart control, and saving onto the
 * group for a user with the member list's modify permission.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Walks user 27 from the member page of group 3000006001 into the ratio settings: a rule is
 * chosen, head counts are precalculated, and the chart control sends one refused and one accepted
 * edit. A first confirm fails for lack of permission; after a grant the second confirm closes the
 * view, reports success on the member page and writes the rule, divide type and ratio rows onto
 * the stored group.
 */
class CalibRatioConfigTplPluginTest {
    /**
     * The two %d values are updateRow and the second row's numOne. With (1, 60) that row runs from
     * 60 to 50, so the minimum is not below the maximum and the edit is refused. With (0, 40) it
     * runs from 40 to 50, and the first row's numTwo of 10 is taken into the grid.
     */
    private static final String RULES = "{\"updateRow\":%d,\"lineRatioRules\":[{\"scoreLevels\":[\"A\"],\"expType\":\"1\",\"opeTwo\":\"<=\","
            + "\"numTwo\":10,\"personCountTwo\":0},{\"scoreLevels\":[\"B\",\"C\"],\"expType\":\"2\",\"numOne\":%d,\"numTwo\":50,"
            + "\"personCountOne\":1,\"personCountTwo\":1}]}";

    @Test
    void setsRatiosAndSavesThemOnGroup() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 27");
        start.execute("open epa_calibgrpmemlist calibgroup=3000006001 calibActivityId=\"3000005001\"");
        FormView members = start.getCurrent();
        start.execute("op ratioquota");
        FormView view = start.getCurrent();
        // dividetype is hidden while no rule is chosen.
        assertFalse(view.isVisible("dividetype"));
        // Choosing rule 3000000401 fills the entry grid from it; its first row's numtwo is 20
        // before any edit.
        start.execute("set nordisrule 3000000401");
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(20, rows.get(0).getInt("numtwo"));
        start.execute("set dividetype 20");
        start.execute("set scaletype 30");
        // precalculate turns the ratios into head counts from the group's members, using the
        // divide and scale types just set.
        start.execute("op precalculate");
        rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(0, rows.get(0).getInt("personcounttwo"));
        assertEquals(1, rows.get(1).getInt("personcountone"));

        start.execute("custom customcontrolap edit " + String.format(RULES, 1, 60));
        assertEquals("error: “区间”公式应满足：最低比例＜最高比例。", view.getMessages().get(0));
        start.execute("custom customcontrolap edit " + String.format(RULES, 0, 40));
        assertEquals(10, view.getModel().getEntryEntity("entryentity").get(0).getInt("numtwo"));
        // User 27 lacks the member list's modify permission, so this confirm fails; its error is
        // the view's second message, after the interval error.
        start.execute("op confirm");
        assertEquals("error: 无校准组成员的“修改”权限，请联系管理员。", view.getMessages().get(1));
        start.execute("grant epa_calibgrpmemlist 4715a0df000000ac");
        start.execute("op confirm");
        assertTrue(view.isClosed());
        assertTrue(members.getMessages().contains("success: 设置成功。"));
        // Reloading from storage shows that the rule, the divide type and the edited ratio were
        // written onto the group itself.
        DynamicObject group = BusinessDataServiceHelper.loadSingle(3000006001L, "epa_calibgroup");
        assertEquals(3000000401L, group.getLong("nordisrule.id"));
        assertEquals("20", group.getString("dividetype"));
        assertEquals(10, group.getDynamicObjectCollection("nordisruleentry").get(0).getInt("numtwo"));
        members.close();
    }
}
