/*
 * The checks of imported indicator scores: a score outside the score system's limits and a score
 * with more decimals than the assessment form allows are row errors, and nothing is imported.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.importindsoi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class IndicatorScoreValidatorTest {
    @Test
    void refusesScoresOutOfLimitsOrPrecision() throws IOException {
        ConsoleLauncher start = ImportStart.start();
        start.execute(ImportStart.IMPORT_PAGE);
        String shown = start.execute("import src/test/resources/data/evaluate/indscores-bad.json");
        assertTrue(shown.contains("import row 1: [第J列“指标得分”：已超出评分上下限：0~100。]"), shown);
        assertTrue(shown.contains("import row 2: [第J列“指标得分”：已超过评估表单小数位限制：2。]"), shown);
        assertTrue(shown.contains("imported: 0 of 2"), shown);
        assertEquals(0, new BigDecimal("87.456").compareTo(
                BusinessDataServiceHelper.loadSingle(3000001601L, "epa_objimportscoreind").getBigDecimal("iecs")));
    }
}
