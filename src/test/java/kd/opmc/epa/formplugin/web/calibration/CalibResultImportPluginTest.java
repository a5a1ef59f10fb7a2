/*
 * Importing calibration results: a row of an object in a calibration activity is refused, a
 * score with too many decimals and an unknown level are reported, and the other rows are marked
 * correct when the sheet has errors.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;

class CalibResultImportPluginTest {
    @Test
    void validatesImportedRows() {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 30");
        start.execute("grant epa_actevalobj 47150e89000000ac");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_perfcalibrating activity=3000000001 nodeindex=(int)3 prenode=(int)5");
        start.execute("op donothing_importcalibresult");
        String out = start.execute("import src/test/resources/data/calibration/calibresult.json");
        assertTrue(out.contains("import row 1: [评估对象正在参与校准活动校准中，不支持导入。]"), out);
        assertTrue(out.contains("import row 2: [第F列的字段“校准后得分”小数位不满足小数位要求：2位。, "
                + "第G列的字段“校准后等级”在等级规则中无此等级，可选等级包括（A,B,C）。]"), out);
        assertTrue(out.contains("import row 3: [数据校验正确。]"), out);
    }
}
