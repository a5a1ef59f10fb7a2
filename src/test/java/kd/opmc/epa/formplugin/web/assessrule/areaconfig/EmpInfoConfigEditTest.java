/*
 * The person information area configuration: the fixed fields keep their order, a field not listed
 * yet is added shown, and the saved configuration goes back to the area.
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
 * Edits the person-information area of form 3000000401; after bar_next, the page command makes
 * that area current so editarea runs on it. Row 0 is fixed: its isshow is disabled, and moving it
 * down is refused with a tip. addfield then appends mobile as row 1, shown by default, and save
 * stores both rows.
 */
class EmpInfoConfigEditTest {
    @Test
    void keepsFixedOrderAndAddsField() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000401");
        start.execute("op bar_next");
        start.execute("page epa_empinfoarea");
        start.execute("op editarea");
        FormView conf = start.getCurrent();
        // isshow#0 is the show switch of row 0 in the enable map, disabled for the fixed field.
        assertEquals(Boolean.FALSE, conf.getEnable().get("isshow#0"));
        start.execute("select entryentity 0");
        start.execute("op moveentrydown");
        List<String> messages = conf.getMessages();
        assertEquals("tip: 头像、姓名、工号、所属公司、行政组织、岗位，默认排序，不支持调整。", messages.get(messages.size() - 1));
        start.execute("op addfield");
        ListView fields = (ListView) start.getCurrent();
        // The mobile row is located by its number in the offered list rather than assumed at an
        // index.
        int mobile = -1;
        for (int i = 0; i < fields.getShownRows().size(); i++) {
            if ("mobile".equals(fields.getShownRows().get(i).get("number"))) {
                mobile = i;
            }
        }
        start.execute("select " + mobile);
        start.execute("op returndata");
        DynamicObjectCollection rows = conf.getModel().getEntryEntity("entryentity");
        // The added field lands right after the fixed row, at index 1.
        assertEquals("mobile", rows.get(1).getString("areafield.number"));
        assertTrue(rows.get(1).getBoolean("isshow"));
        start.execute("op save");
        // The return data is the saved configuration id, loaded here to count its stored rows.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(conf.getReturnData(), "epa_empinfoconf")
                .getDynamicObjectCollection("entryentity").size());
    }
}
