/*
 * The responsible-person import of evaluation objects, started from the import page: the page's
 * import settings are hidden and locked, rows naming a disabled or unknown user fail with a
 * message, and the others override the responsible person of the object of that file and activity.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ActiveRespersonImportPluginTest {
    @Test
    void overridesResponsiblePersonOfUsableUsers() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/resperson.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("open bos_importstart formId=epa_actevalobj");
        String printed = start.execute("import src/test/resources/data/activity/resperson-rows.json");
        FormView page = start.getCurrent();
        assertFalse(page.isVisible("radiofield"));
        assertEquals(Boolean.FALSE, page.getEnable().get("keyfields"));
        assertTrue(printed.contains("import row 2: [导入失败，导入时找不到考核责任人.工号=u11的考核责任人。]"), printed);
        assertTrue(printed.contains("imported: 1 of 3"), printed);
        DynamicObject first = BusinessDataServiceHelper.loadSingle(3000003001L, "epa_actevalobj");
        assertEquals(10L, first.getDynamicObjectCollection("resperson").get(0).getLong("fbasedataid"));
        assertTrue(BusinessDataServiceHelper.loadSingle(3000003002L, "epa_actevalobj").getDynamicObjectCollection("resperson").isEmpty());
    }
}
