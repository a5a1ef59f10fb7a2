/*
 * An indicator group shown beside its card: the activity's score system and calculation, no
 * import or export for custom areas only, and the indicator guide written back and saved; a
 * group whose objects are formulating only shows its guide.
 */
package kd.opmc.epa.formplugin.web.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * From the formulating template list of activity 3000001001, indicatorgroupset opens the custom
 * area view, and closing it leaves the group page. The page's labels show the activity's score
 * system and calculation way, and its import and export are hidden. The guide link opens the guide
 * editor, and returning its data saves the guide on group 3000001201. A group whose objects are
 * formulating gets a view-only guide link instead.
 */
class IndicatorGroupEditPluginTest {
    @Test
    void showsScoreSystemAndSavesGuide() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/indicator/indicatorgroup.json")), StandardCharsets.UTF_8));
        start.execute("open epa_tobeformaletemplate activity=3000001001 nodeindex=(int)1");
        start.execute("op indicatorgroupset");
        // indicatorgroupset puts the custom area view on top of the group page.
        assertEquals("epa_customareag", start.getCurrent().getFormId());
        start.execute("close");
        FormView group = start.getCurrent();
        assertEquals("Hundred", ((Label) group.getControl("scoresystem")).getText());
        assertEquals("权重", ((Label) group.getControl("scorecalcway")).getText());
        // Import and export are hidden because the activity has custom areas only.
        assertFalse(group.isVisible("imptlap1"));
        assertFalse(group.isVisible("exportlap"));

        start.execute("click guideap");
        FormView guide = start.getCurrent();
        assertEquals("epa_indicatorguide", guide.getFormId());
        // indguide is a per-language value, and only zh_CN is set.
        start.execute("set indguide {\"zh_CN\":\"Two-to-five-indicators\"}");
        // returndata writes the guide back and saves it, so storage holds the text without a
        // separate save.
        start.execute("op returndata");
        assertEquals("Two-to-five-indicators", BusinessDataServiceHelper.loadSingle(3000001201L, "epa_indicatorgroup")
                .getDynamicObjectCollection("indicatorguide").get(0).getString("indguide"));

        start.execute("close");
        // Row 1 of the group entry is a group whose objects are formulating.
        start.execute("click indicatorgroupentry 1");
        FormView formulating = start.getCurrent();
        // The link reads "view indicator filling guide" and opens the read-only guide form.
        assertEquals("查看指标填写指引", ((Label) formulating.getControl("guideap")).getText());
        start.execute("click guideap");
        assertEquals("epa_indicatorguideview", start.getCurrent().getFormId());
    }
}
