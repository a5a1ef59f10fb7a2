/*
 * Editing an execution plan whose permission was set: changing its assessment form asks to set the
 * permission again; saved after the answer, the plan's card opens the permission setting.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads executescheme.json, acts as user 10 with one permission item granted, opens the plan card
 * of scheme 3000000201 and edits the plan in its first row. It checks three things. The time tag
 * starts disabled. Saving with assessment form 3000000402 raises a confirm, and the stored plan
 * 3000000901 keeps form 3000000401 until the answer yes stores the new one. After the edit form
 * closes, a permission setting form is among the forms the card opened.
 */
class ExecuteSchemeEditPluginTest {
    @Test
    void changedFormAsksToSetPermissionAgain() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/scheme/executescheme.json")), StandardCharsets.UTF_8));
        start.execute("user 10");
        start.execute("grant epa_scheme 4715a0df000000ac");
        start.execute("open epa_scheme pkid=3000000201");
        start.execute("child epa_executeschemedynamic schemeId=3000000201 cycletype=3000000012");
        // Kept before the row click, because the edit form opened next becomes the current view
        // and the last assertion inspects what this card opened.
        FormView card = start.getCurrent();
        start.execute("click treeentryentity 0");
        start.execute("op donothing_modify");
        FormView plan = start.getCurrent();
        assertEquals(Boolean.FALSE, plan.getEnable().get("timetag"));
        start.execute("set assessform 3000000402");
        start.execute("op save");
        assertEquals("评估表单或绩效流程发生调整，请重新设置权限。", plan.getConfirms().get(0).message);
        // Read before the confirm: the save waits for the answer, so the stored plan still holds
        // the old form.
        assertEquals(3000000401L, BusinessDataServiceHelper.loadSingle(3000000901L, "epa_executescheme").getLong("assessform.id"));
        start.execute("confirm yes");
        assertEquals(3000000402L, BusinessDataServiceHelper.loadSingle(3000000901L, "epa_executescheme").getLong("assessform.id"));
        start.execute("close");
        // Any form the card opened counts; a null view is skipped before its form id is read.
        assertTrue(card.getOpened().stream().map(card::getView).anyMatch(v -> v != null && "epa_permissionsetting".equals(v.getFormId())));
    }
}
