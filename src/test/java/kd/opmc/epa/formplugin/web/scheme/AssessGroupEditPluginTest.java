/*
 * A new assessment group of an object scope: the scope's number goes in front of the number typed,
 * the group is saved with its scheme and scope (and the activity it was opened for) and its id goes
 * back to the parent.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AssessGroupEditPluginTest {
    @Test
    void savesGroupWithScopeNumber() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/scheme/assessgroup.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessgroup scopeId=3000000301 schemeId=3000000201 activityId=3000001001");
        FormView view = start.getCurrent();
        start.execute("set number N7");
        start.execute("set name Team");
        start.execute("op save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(view.getReturnData(), "epa_assessgroup");
        assertEquals("G01N7", saved.getString("number"));
        assertEquals(3000000301L, saved.getLong("objectscope.id"));
        assertEquals(3000000201L, saved.getLong("scheme.id"));
        assertEquals(3000001001L, saved.getLong("activity.id"));
        assertTrue(saved.getBoolean("isactivity"));
    }
}
