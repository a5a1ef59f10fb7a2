/*
 * The indicator area configuration of a weighted form: the indicator fields can't be deleted or
 * changed, switching scoring off rebuilds the fields without the evaluation score, and a saved
 * configuration goes back to its area.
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

class NormalConfigEditTest {
    @Test
    void keepsRequiredFieldsAndSaves() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        // The data set is read whole as UTF-8 text and loaded before any page opens, so that the
        // open command can find the form record 3000000401.
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000401");
        // bar_next moves the form on to its area page, and editarea is issued while that page is
        // current, which is what makes the configuration page the current one.
        start.execute("op bar_next");
        start.execute("op editarea");
        FormView conf = start.getCurrent();
        // With this form weighted by weight, the first indicator field row is locked, so its
        // enable flag reads false rather than being absent. The weight field shows and the area
        // score stays hidden.
        assertEquals(Boolean.FALSE, conf.getEnable().get("areafield#0"));
        assertTrue(conf.isVisible("weight"));
        assertFalse(conf.isVisible("areascore"));
        // Row 1 is one of the required indicator fields, so the delete is refused. The refusal is
        // appended to the page's live message list, whose last element is always the newest.
        start.execute("select entryentity 1");
        start.execute("op deleteentry");
        List<String> messages = conf.getMessages();
        assertEquals("error: “名称”、“权重（%）”、“分值”、“评估得分”、“评分方式”为必选字段，不支持删除。", messages.get(messages.size() - 1));
        // Switching scoring off raises a tip and rebuilds the entry without the evaluation score.
        // Two rows remain, the indicator name field comes first, and evalmode hides.
        start.execute("set isalloweval false");
        assertEquals("tip: 切换开关将影响该区域是否参与评分/评级及相关配置参数。", messages.get(messages.size() - 1));
        DynamicObjectCollection rows = conf.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("indctrname", rows.get(0).getString("areafield.number"));
        assertFalse(conf.isVisible("evalmode"));
        // After the save, the stored record keeps the false flag. The page's return data is its
        // own primary key, which is how the area receives the saved configuration.
        start.execute("op save");
        assertFalse(BusinessDataServiceHelper.loadSingle(conf.getModel().getDataEntity().getPkValue(), "epa_normalconf").getBoolean("isalloweval"));
        assertEquals(conf.getModel().getDataEntity().getPkValue(), conf.getReturnData());
    }
}
