/*
 * The execution plans page of a scheme: one card per object scope, the tip of plans added against
 * the capacity (periods x scopes), batch add while below it, and the permission setting of the only
 * plan opened directly on its dynamic permission.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ExecuteSchemeDynamicPluginTest {
    @Test
    void showsCardsTipAndOpensPlanForms() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/scheme/executescheme.json")), StandardCharsets.UTF_8));
        start.execute("user 10");
        start.execute("open epa_scheme pkid=3000000201");
        start.execute("child epa_executeschemedynamic schemeId=3000000201 cycletype=3000000012");
        FormView card = start.getCurrent();
        FormView page = (FormView) card.getParentView();
        assertEquals("epa_excutescheme_entry", card.getFormId());
        assertEquals(3000000301L, (Object) card.getFormShowParameter().getCustomParam("objectscope"));
        assertEquals("明细计划待新增：（1/4）。", ((Label) page.getControl("content")).getText());
        assertTrue(page.getEnable().get("addbatch"));
        assertFalse(page.isVisible("permissionbatch"));

        start.execute("close");
        start.execute("op permissionbatch");
        FormView permission = start.getCurrent();
        assertEquals("epa_batch_permissionset", permission.getFormId());
        assertEquals(3000000951L, (Object) permission.getFormShowParameter().getCustomParam("processpermsetting"));
        assertEquals("Managers Q1", permission.getFormShowParameter().getCustomParam("locknumber"));
        start.execute("close");
        start.execute("op addbatch");
        assertEquals("epa_executescheme_add", start.getCurrent().getFormId());
    }
}
