/*
 * A new indicator group of an activity: it gets a number, needs a name not used by the activity's
 * other groups, and is saved with the areas of the activity's assessment form.
 */
package kd.opmc.epa.formplugin.web.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Opens the formulating template list of activity 3000001001 at node 1, runs indicatorgroupset,
 * closes two views and creates a new group. Saving is tried three times: with an empty name, with
 * a name the activity already uses, and with a new name. Only the last save succeeds; its id comes
 * back as the page's return data and leads to the stored group with the activity and the form's
 * area.
 */
class IndicatorGroupBasePluginTest {
    @Test
    void savesUniquelyNamedGroupWithFormAreas() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        // The path is relative, so the data file is read from the working directory.
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/indicator/indicatorgroup.json")), StandardCharsets.UTF_8));
        start.execute("open epa_tobeformaletemplate activity=3000001001 nodeindex=(int)1");
        start.execute("op indicatorgroupset");
        // As the edit test shows, the first close leaves the custom area view that
        // indicatorgroupset opens; the second steps back once more before newindicatorgroup is
        // clicked.
        start.execute("close");
        start.execute("close");
        start.execute("click newindicatorgroup");
        FormView base = start.getCurrent();
        // A new group has a generated number starting with INDICATORGROUP before any save.
        assertTrue(base.getModel().getValue("number").toString().startsWith("INDICATORGROUP"));
        List<String> messages = base.getMessages();
        start.execute("op save");
        assertEquals("error: 请填写必填项。", messages.get(messages.size() - 1));
        start.execute("set name Sales");
        start.execute("op save");
        // Sales is already used by another group of the same activity, so the name check refuses
        // it.
        assertEquals("error: 制定分组的“指标组”名称已存在。", messages.get(messages.size() - 1));
        start.execute("set name Market");
        start.execute("op save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(base.getReturnData(), "epa_indicatorgroup");
        assertEquals("Market", saved.getString("name"));
        assertEquals(3000001001L, saved.getLong("activity.id"));
        // The first area entry is 3000000701, the area of the activity's assessment form.
        assertEquals(3000000701L, saved.getDynamicObjectCollection("indareaconfentry").get(0).getLong("areaconf"));
    }
}
