/*
 * The upgrade page: the activity upgrade waits for the scheme upgrade; the scheme upgrade migrates
 * the process permission settings once; the activity upgrade binds the activity to the migrated
 * permission once; a failed record's row opens its log, which shows the record.
 */
package kd.opmc.epa.formplugin.web.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Opens the upgrade list from upgradepage.json and runs the data update of row 0 to reach the
 * upgrade page. The first scheme row opens a log form showing record ES-01 and its error text. The
 * activity upgrade is refused before the scheme upgrade, a second scheme upgrade is refused, and
 * after refresh the second scheme row reads result 1. The activity upgrade then marks its first
 * row 1 and binds the activity to the migrated permission; a second activity upgrade is refused.
 */
class UpgradePagePluginTest {
    @Test
    void upgradesSchemesThenActivities() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/upgrade/upgradepage.json")), StandardCharsets.UTF_8));
        start.execute("open epa_updatemanagelist");
        start.execute("select 0");
        start.execute("op dataupdate");
        FormView view = start.getCurrent();
        // The same list is read after later steps, so its last element is always the newest
        // message of the upgrade page.
        List<String> messages = view.getMessages();
        start.execute("click schemeentryentity 0");
        assertEquals("ES-01", start.getCurrent().getModel().getValue("number"));
        assertEquals("no workflow", start.getCurrent().getModel().getValue("errorinfo"));
        start.execute("close");

        start.execute("op activityupgrade");
        assertEquals("tip: 请先升级考核计划。", messages.get(messages.size() - 1));
        start.execute("op schemeupgrade");
        start.execute("op schemeupgrade");
        assertEquals("tip: 已完成升级，请勿重复操作。", messages.get(messages.size() - 1));
        start.execute("op refreshscheme");
        // Row 1, not row 0: row 0 is the failed record whose log was opened above.
        assertEquals("1", view.getModel().getEntryRowEntity("schemeentryentity", 1).getString("schemeupgraderesult"));

        start.execute("op activityupgrade");
        start.execute("click tabap activitytab");
        assertEquals("1", view.getModel().getEntryRowEntity("activityentryentity", 0).getString("activityupgraderesult"));
        DynamicObjectCollection activity = QueryServiceHelper.query("epa_activity", "dynamicpermission", null);
        DynamicObjectCollection permission = QueryServiceHelper.query("epa_dynamicpermission", "id,excutescheme", null);
        // The migrated permission carries plan 3000000301, and the activity's dynamicpermission
        // holds that permission's id, which is the binding the activity upgrade makes.
        assertEquals(3000000301L, permission.get(0).getLong("excutescheme"));
        assertEquals(permission.get(0).getLong("id"), activity.get(0).getLong("dynamicpermission"));
        start.execute("op activityupgrade");
        // The refusal differs from the scheme one, so each upgrade keeps its own once-only check.
        assertEquals("tip: 业务升级已完成，不支持重复操作。", messages.get(messages.size() - 1));
    }
}
