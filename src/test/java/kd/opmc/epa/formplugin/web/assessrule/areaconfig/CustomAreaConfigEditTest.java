/*
 * The custom area configuration: fields are added from the area fields not listed yet, with their
 * name, type and length; the name may not repeat another area; the saved configuration goes back.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Edits the custom area configuration of form 3000000404. addfield opens a list of area fields,
 * the mobile row is chosen and returned, and it becomes a second entry row with its name, type and
 * length filled in. Save is refused for a name another area uses. It then succeeds under a new
 * name, returning the id of the stored configuration.
 */
class CustomAreaConfigEditTest {
    @Test
    void addsFieldsAndSaves() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000404");
        start.execute("op bar_next");
        start.execute("op editarea");
        FormView conf = start.getCurrent();
        start.execute("op addfield");
        ListView fields = (ListView) start.getCurrent();
        // The mobile row is located by its number rather than by a fixed index; the same loop
        // asserts customfield1 is never among the offered fields.
        int mobile = -1;
        for (int i = 0; i < fields.getShownRows().size(); i++) {
            assertFalse("customfield1".equals(fields.getShownRows().get(i).get("number")));
            if ("mobile".equals(fields.getShownRows().get(i).get("number"))) {
                mobile = i;
            }
        }
        start.execute("select " + mobile);
        start.execute("op returndata");
        DynamicObjectCollection rows = conf.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("Mobile", rows.get(1).getString("fieldcustname"));
        // The added mobile row carries type code 1 and length 20.
        assertEquals("1", rows.get(1).getString("fieldtype"));
        assertEquals(20, rows.get(1).getInt("fieldlength"));
        List<String> messages = conf.getMessages();
        start.execute("set areacustname Summary");
        start.execute("op save");
        assertEquals("error: 评估表单中已存在“名称”相同的区域。", messages.get(messages.size() - 1));
        start.execute("set areacustname Plans2");
        start.execute("op save");
        // The stored configuration holds both entry rows once the save succeeds.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(conf.getReturnData(), "epa_customareaconf")
                .getDynamicObjectCollection("entryentity").size());
    }
}
