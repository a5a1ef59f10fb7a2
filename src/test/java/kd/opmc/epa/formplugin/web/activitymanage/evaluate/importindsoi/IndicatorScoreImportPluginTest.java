/*
 * The import of indicator scores from the import start page, opened from the evaluating list with its
 * selected object: the rows of the activity's chosen objects pass the checks and their scores are
 * stored on the score rows of their ids.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.importindsoi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class IndicatorScoreImportPluginTest {
    @Test
    void importsScoresOfChosenObjects() throws IOException {
        ConsoleLauncher start = ImportStart.start();
        start.execute("child epa_evallisttemplate activity=3000001001 nodeindex=(int)2");
        start.execute("select 0");
        assertTrue(start.execute("op importindsoi").contains("opened: epa_importindsoistart"));
        assertEquals("引入数据", start.getCurrent().getTitle());
        String shown = start.execute("import src/test/resources/data/evaluate/indscores.json");
        assertTrue(shown.contains("imported: 2 of 2"), shown);
        DynamicObject score = BusinessDataServiceHelper.loadSingle(3000001601L, "epa_objimportscoreind");
        assertEquals("88.5", score.getString("iecs"));
        assertEquals(3000001701L, score.getLong("indicator.id"));
    }
}
