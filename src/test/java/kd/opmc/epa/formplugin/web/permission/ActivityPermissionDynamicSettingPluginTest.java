/*
 * The dynamic permission of an activity whose workflow only sums up: the finished-assessment page
 * shows the areas and fields of the saved permission; hiding the only field of an area hides the
 * area, and saving needs the permission-change right and stores the change.
 */
package kd.opmc.epa.formplugin.web.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ActivityPermissionDynamicSettingPluginTest {
    @Test
    void hidesFieldAndSavesPermission() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        // The data file is read through a relative path, which resolves against the working
        // directory, so the test must run from the project root.
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/permission/permission.json")), StandardCharsets.UTF_8));
        start.execute("user 10");
        // The form reads stored permission 3000000951 of activity 3000001001; the reopening at the
        // end passes the same parameters to check what was saved.
        start.execute("open epa_act_permissionsetting processpermsetting=3000000951 activityId=3000001001 FromWhere=Process BATCH_SETTING=false status=EDIT");
        FormView view = start.getCurrent();
        // The label text and the hidden actentryentity show that the finished-assessment page was
        // chosen for this workflow.
        assertEquals("控制完成考核被考核人的评估记录、评估表单内容、汇总信息区内容。", ((Label) view.getControl("labelap6")).getText());
        assertFalse(view.isVisible("actentryentity"));
        // The first area row is kept in area so its display flag can be read again after the field
        // change below.
        DynamicObject area = view.getModel().getEntryEntity("contentareaentry").get(0);
        assertEquals("Indicators", area.getString("areapageinsname"));
        assertEquals("Indicator", area.getDynamicObjectCollection("contentfieldentry").get(0).getString("areafieldname"));

        // Turning off field 0 of the area also turns off the area itself, because that field is
        // the only one it has.
        start.execute("set fielddisplayitem false 0");
        assertFalse(area.getBoolean("areadisplayitem"));
        // The first save runs before any grant, so it must fail with the permission error and
        // store nothing.
        start.execute("op donothing_savepermission");
        List<String> messages = view.getMessages();
        assertEquals("error: 无“权限修改”权限，请联系管理员。", messages.get(messages.size() - 1));
        // After the right on epa_activity is granted, the same save operation succeeds without
        // reopening the form.
        start.execute("grant epa_activity 41QGUMQT=JKC");
        start.execute("op donothing_savepermission");
        assertEquals("success: 保存成功", messages.get(messages.size() - 1));
        DynamicObject permission = BusinessDataServiceHelper.loadSingle(3000000951L, "epa_dynamicpermission");
        // contentareas holds the areas as JSON text, so the field and area flags are checked as
        // substrings of it.
        String stored = permission.getDynamicObjectCollection("nodeentryentity").get(0).getString("contentareas");
        assertTrue(stored.contains("\"fieldDisplay\":false"), stored);
        assertTrue(stored.contains("\"areaDisplay\":false"), stored);
        // The node entry keeps node 9 after the save.
        assertEquals(9L, permission.getDynamicObjectCollection("nodeentryentity").get(0).getLong("assessnode"));

        // Reopening loads number and name from storage, so these values come from the saved
        // record, not from the edited page.
        start.execute("open epa_act_permissionsetting processpermsetting=3000000951 activityId=3000001001 FromWhere=Process BATCH_SETTING=false status=EDIT");
        assertEquals("P-1", start.getCurrent().getModel().getValue("permissnumber"));
        assertEquals("Managers Q1", start.getCurrent().getModel().getValue("permissname"));
    }
}
