/*
 * The attachment area configuration: the key action field stays (its row can't be deleted or
 * changed), the name may not repeat another area of the form, and the saved configuration goes
 * back to the area.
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
 * Opens form 3000000403, moves past the base step and edits its attachment area configuration. The
 * test checks that row 0, the key action field, is disabled and cannot be deleted. It also checks
 * that save refuses a name another area already uses. It then saves under a new name and reads the
 * returned id.
 */
class AttachConfigEditTest {
    @Test
    void keepsKeyActionAndUniqueName() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000403");
        start.execute("op bar_next");
        start.execute("op editarea");
        FormView conf = start.getCurrent();
        // The getEnable map is keyed by field and row, so areafield#0 is the field of row 0, set
        // disabled.
        assertEquals(Boolean.FALSE, conf.getEnable().get("areafield#0"));
        assertEquals("TextProp", conf.getModel().getEntryEntity("entryentity").get(0).getString("proptype"));
        List<String> messages = conf.getMessages();
        start.execute("select entryentity 0");
        start.execute("op deleteentry");
        assertEquals("tip: “关键举措名称”为必选字段，不支持删除。", messages.get(messages.size() - 1));
        start.execute("set areacustname Summary");
        start.execute("op save");
        // Summary is another area's name in this form, so save is refused and the configuration
        // stays open.
        assertEquals("error: 评估表单区域名称不能重复。", messages.get(messages.size() - 1));
        start.execute("set areacustname Files");
        start.execute("op save");
        // A successful save returns the configuration's own primary key, used next to load the
        // stored record.
        assertEquals(conf.getModel().getDataEntity().getPkValue(), conf.getReturnData());
        assertEquals("Files", BusinessDataServiceHelper.loadSingle(conf.getReturnData(), "epa_attachconf").getString("areacustname"));
    }
}
