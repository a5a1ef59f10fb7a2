/*
 * The to-be-formulated list of an activity, opened in the process management page: the joined
 * objects with the handlers of their formulation flow; copying indicators of a past activity of the
 * same scheme (the look-up, the background task, the result dialog and the copied indicators); and
 * deleting the indicators preset by an indicator group after a confirm.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Shares one launcher and one list across both tests. Before each test, the tobeformulate fixture
 * is loaded, user 10 gets the grant, the to-be-formulated list opens under process management, and
 * its two rows are selected. One test copies indicators from a past activity through the look-up
 * and checks the result dialog and the stored assignment. The other deletes group-preset
 * indicators after a confirm.
 */
class TobeFormulateListTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own launcher
     * and loaded data.
     */
    private final ConsoleLauncher start = new ConsoleLauncher();
    private ListView list;

    @BeforeEach
    void openList() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/data/targetformulate/tobeformulate.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_processmanage pkid=3000001001");
        // The list template is opened with node index 1 and object scope 3000000003.
        start.execute("child epa_tobeformaletemplate activity=3000001001 nodeindex=(int)1 objectscope=3000000003");
        list = (ListView) start.getCurrent();
        start.execute("select 0 1");
    }

    @Test
    void copiesIndicatorsOfPastActivity() {
        assertEquals(2, list.getShownRows().size());
        assertEquals("Wang Wu", list.getShownRows().get(0).get("formulateflowinfo"));
        start.execute("op copyhisindicator");
        // The look-up's selected label counts the list rows the copy will cover, here the two
        // selected in setup.
        assertEquals("2", ((Label) start.getCurrent().getControl("selected")).getText());
        start.execute("select 0");
        start.execute("op returndata");
        FormView result = start.getCurrent();
        assertEquals("epa_indicatorcopyresult", result.getFormId());
        // Of the two objects one is copied and one fails because the chosen activity lacks that
        // person; msg1 carries that failure.
        assertEquals("数据总条数：2，复制成功：1，失败：1。", ((Label) result.getControl("title")).getText());
        assertEquals("Zhou Ba（P002）：所选考核活动中没有该人员。", ((Label) result.getControl("msg1")).getText());
        DynamicObjectCollection copied = BusinessDataServiceHelper.loadSingle(3000000301L, "epa_genareains_assign")
                .getDynamicObjectCollection("entryentity");
        // The copied indicator is appended, so it is read from the last entry row of assignment
        // 3000000301.
        assertEquals("Sales", copied.get(copied.size() - 1).getString("indctrname"));
    }

    @Test
    void deletesPresetIndicatorsAfterConfirm() {
        start.execute("op groupdelete");
        start.execute("confirm yes");
        // Only the object with an indicator group is cleared: its indigroup becomes null, and the
        // assignment keeps the one indicator that was not from the group.
        assertEquals("message: 数据总条数：2，删除成功：1，失败：1。 / Zhou Ba（P002）：该制定对象没有“指标组”，不支持删除。",
                list.getMessages().get(list.getMessages().size() - 1));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(3000000011L, "epa_actevalobj");
        assertNull(obj.get("indigroup"));
        DynamicObjectCollection left = BusinessDataServiceHelper.loadSingle(3000000301L, "epa_genareains_assign")
                .getDynamicObjectCollection("entryentity");
        assertEquals(1, left.size());
        assertEquals("Own", left.get(0).getString("indctrname"));
    }
}
